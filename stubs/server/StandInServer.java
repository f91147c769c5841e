/*
 * StandInServer: a stand-in for the web services of the app, JDK only.
 * It answers on this machine every call the app makes to its geo, content, video API, play list,
 * ticket, register, voucher, player log and EPG hosts, from the small data set in
 * stubs/server/data (content/ is served as /mobilev2/android/ of the content hosts; each name in
 * live.txt is a live stream at /live/<name>: a few seconds of generated MPEG-TS, PAT, PMT and PCR).
 * The app's host names resolve to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 * HTTP listens on port 80, HTTPS on 443 with a self-signed certificate for those names that is
 * made with keytool in target/stub-tls (keystore.p12, truststore.p12, standin.pem; password
 * changeit) when missing; the client JVM trusts truststore.p12 (javax.net.ssl.trustStore*).
 * Paid access is a billing check: every user starts unpaid, registration and vouchers never
 * charge, and nothing in this file makes a user paid.
 * Run from the project root: java stubs/server/StandInServer.java [httpPort httpsPort]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    public static final String PASSWORD = "changeit";
    static final String CONTENT = "http://www.app-content.example", JSON = "application/json; charset=utf-8";
    static final String SERVICES = "http://streaming-app.example/android/android_service_V2/services.aspx";
    static final Set<String> INTERNAL = Set.of("packages", "live", "priority", "channel", "epg");
    static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    // host -> what it serves; "svc" hosts list the services.aspx methods they answer
    static final Map<String, String> HOSTS = Map.ofEntries(
            Map.entry("mip.geo-service.example", "geo"),
            Map.entry("www.app-content.example", "content"),
            Map.entry("config.example", "content"),
            Map.entry("api.invideous.com", "plugin"),
            Map.entry("log.service.example", "log"),
            Map.entry("admin.epg-service.example", "epg"),
            Map.entry("streaming-app.example", "svc addtouserplaylist getsig redeem"),
            Map.entry("www.streaming-app.example", "svc registerex payex"),
            Map.entry("appservice.example", "svc addtouserplaylist"),
            Map.entry("app.service.example", "svc getip"),
            Map.entry("service.example", "svc listuserplaylist"),
            Map.entry("api.example", "svc listuserplaylist addtouserplaylist removefromuserplaylist getmovieticket"),
            Map.entry("media-service.example", "svc getmovieticket"),
            Map.entry("www.video-service.example", "svc getticket"));

    public static class User {
        public final String username, password, email, id, fullname, screenname;
        public boolean paid;

        User(String username, String password, String email, String id, String fullname, String screenname) {
            this.username = username; this.password = password; this.email = email;
            this.id = id; this.fullname = fullname; this.screenname = screenname;
        }
    }

    public static class Session {
        public final String id;
        public final User user;
        public final Map<String, Integer> stopTimes = new ConcurrentHashMap<>();
        public final Set<String> favorites = Collections.synchronizedSet(new LinkedHashSet<>());
        public final Set<String> watching = Collections.synchronizedSet(new LinkedHashSet<>());

        Session(String id, User user) { this.id = id; this.user = user; }
    }

    public record Ticket(String session, String video, String url) {}

    record Reply(int status, String type, byte[] body, String header, String value) {}

    static final Reply NOT_FOUND = new Reply(404, "text/plain", "not found".getBytes(UTF_8), null, null);

    public final Path data;
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    public final Map<Long, List<Map<String, String>>> logs = new ConcurrentHashMap<>();
    public final Map<String, String> geo = new ConcurrentHashMap<>();
    public final Map<String, String> packages = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();
    public final Set<String> live = new LinkedHashSet<>();
    final Map<String, String> vouchers = new ConcurrentHashMap<>();
    final AtomicLong logIds = new AtomicLong(1000), userIds = new AtomicLong(2000);
    final SecureRandom random = new SecureRandom();
    HttpServer http;
    HttpsServer https;
    ExecutorService pool;

    @SuppressWarnings("unchecked")
    StandInServer(Path data) throws IOException {
        this.data = data;
        Map<String, Object> catalogue = (Map<String, Object>) new Json(Files.readString(data.resolve("movies.json"))).value();
        ((Map<String, Object>) catalogue.get("packages")).forEach((id, name) -> packages.put(id, (String) name));
        for (Object v : (List<Object>) catalogue.get("videos"))
            videos.put((String) ((Map<String, Object>) v).get("id"), (Map<String, Object>) v);
        for (Object o : (List<Object>) new Json(Files.readString(data.resolve("users.json"))).value()) {
            Map<String, String> u = (Map<String, String>) o;
            users.put(u.get("username").toLowerCase(), new User(u.get("username"), u.get("password"), u.get("email"),
                    u.get("id"), u.get("fullname"), u.get("screenname")));
        }
        for (String line : Files.readAllLines(data.resolve("geo.txt"))) {
            String[] p = line.trim().split("\\s+");
            if (p.length == 2 && !p[0].startsWith("#")) geo.put(p[0], p[1]);
        }
        for (String line : Files.readAllLines(data.resolve("live.txt")))
            if (!line.isBlank() && !line.startsWith("#")) live.add(line.trim());
    }

    public static StandInServer start(int httpPort, int httpsPort) throws Exception {
        StandInServer s = new StandInServer(Path.of(System.getProperty("standin.data", "stubs/server/data")));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        s.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
        s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.pool = Executors.newCachedThreadPool();
        for (HttpServer h : List.of(s.http, s.https)) {
            h.createContext("/", s::handle);
            h.setExecutor(s.pool);
            h.start();
        }
        return s;
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int httpsPort() { return https.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("StandInServer: http on " + s.httpPort() + ", https on " + s.httpsPort());
    }

    void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String role = HOSTS.getOrDefault(host, "none"), path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if ("POST".equals(x.getRequestMethod())) q.putAll(query(new String(x.getRequestBody().readAllBytes(), UTF_8)));
            String method = q.getOrDefault("method", "").toLowerCase();
            r = switch (role.split(" ")[0]) {
                case "geo" -> path.equals("/CountryService.svc/CheckCountry") ? json(Map.of("Country", country(x))) : NOT_FOUND;
                case "content" -> content(path, q);
                case "plugin" -> path.startsWith("/plugin/") ? keepSession(plugin(path.substring(8), q, x), session(q, x)) : NOT_FOUND;
                case "log" -> log(path, q);
                case "epg" -> path.equals("/service/api/epg/GetItems") ? epg(q) : NOT_FOUND;
                case "svc" -> path.equalsIgnoreCase("/android/android_service_V2/services.aspx") && !method.isEmpty()
                        && (role + " ").contains(" " + method + " ") ? service(method, q, x) : NOT_FOUND;
                default -> NOT_FOUND;
            };
        } catch (Exception e) {
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8), null, null);
        }
        x.getResponseHeaders().set("Content-Type", r.type());
        if (r.header() != null) x.getResponseHeaders().set(r.header(), r.value());
        x.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        if (r.body().length > 0) x.getResponseBody().write(r.body());
        x.close();
    }

    // video API on api.invideous.com: envelope {"response":{"status":...}}
    Reply plugin(String call, Map<String, String> q, HttpExchange x) {
        Session s = session(q, x);
        String miss = missing(q, switch (call) {
            case "login" -> new String[] {"username", "password"};
            case "logout" -> new String[] {"session_id"};
            case "get_package_videos", "get_package_details" -> new String[] {"package_id", "publisher_id"};
            case "get_videos_details" -> new String[] {"videos", "publisher_id"};
            case "get_video_details" -> new String[] {"video_id"};
            case "set_video_stoptime" -> new String[] {"video_id", "stoptime"};
            default -> new String[0];
        });
        if (miss != null) return apiError("Missing parameter " + miss);
        String pkg = q.get("package_id"), id = q.get("video_id");
        if (pkg != null && !packages.containsKey(pkg)) return apiError("Unknown package " + pkg);
        if (id != null && !videos.containsKey(id)) return apiError("Unknown video " + id);
        switch (call) {
            case "login": {
                User u = findUser(q.get("username"));
                if (u == null || !u.password.equals(q.get("password"))) return apiError("Wrong username or password");
                Session n = new Session(token(), u);
                sessions.put(n.id, n);
                Map<String, Object> info = Map.of("username", u.username, "email", u.email, "id", u.id,
                        "session_id", n.id, "fullname", u.fullname, "screenname", u.screenname);
                Reply ok = api(Map.of("user_info", info));
                return new Reply(200, JSON, ok.body(), "Set-Cookie", "session_id=" + n.id + "; Path=/");
            }
            case "logout":
                return sessions.remove(q.get("session_id")) == null ? apiError("Unknown session") : api(null);
            case "get_package_videos": return packageVideos(pkg, q, s);
            case "get_videos_details": {
                List<Object> out = new ArrayList<>();
                for (String v : q.get("videos").split(",")) {
                    if (!videos.containsKey(v.trim())) return apiError("Unknown video " + v);
                    out.add(video(videos.get(v.trim()), s));
                }
                return api(Map.of("videos", out));
            }
            case "get_video_details": return api(video(videos.get(id), s));
            case "set_video_stoptime":
                if (s == null) return apiError("No session");
                if (!q.get("stoptime").matches("\\d{1,9}")) return apiError("Bad stoptime");
                s.stopTimes.put(id, Integer.parseInt(q.get("stoptime")));
                return api(null);
            case "get_package_details":
                return api(Map.of("package_id", pkg, "name", packages.get(pkg), "is_paid", paid(s)));
            default: return NOT_FOUND;
        }
    }

    // the video API hands a known session's cookie out again with each answer
    static Reply keepSession(Reply r, Session s) {
        return s == null || r.header() != null ? r : new Reply(r.status(), r.type(), r.body(), "Set-Cookie", "session_id=" + s.id + "; Path=/");
    }

    Reply packageVideos(String pkg, Map<String, String> q, Session s) {
        String genre = q.getOrDefault("custom_filter_by_genre", "").trim(), title = q.getOrDefault("filter_by_title", "").toLowerCase();
        String live = q.get("filter_by_live");
        List<Map<String, Object>> list = videos.values().stream()
                .filter(v -> ((List<?>) v.get("packages")).contains(pkg))
                .filter(v -> live == null || live.equals(String.valueOf(v.getOrDefault("live", "0"))))
                .filter(v -> genre.isEmpty() || Arrays.stream(attr(v, "genres_en").split(",")).anyMatch(g -> g.trim().equalsIgnoreCase(genre)))
                .filter(v -> title.isEmpty() || (v.get("title") + "\n" + attr(v, "title_en")).toLowerCase().contains(title))
                .sorted(Comparator.comparing(v -> new BigDecimal(String.valueOf(v.getOrDefault("priority", "0")))))
                .collect(Collectors.toCollection(ArrayList::new));
        if ("desc".equalsIgnoreCase(q.get("custom_order_by_order_priority"))) Collections.reverse(list);
        String per = q.getOrDefault("records_per_page", "20"), page = q.getOrDefault("page", "1");
        if (!per.matches("0*[1-9]\\d{0,5}") || !page.matches("0*[1-9]\\d{0,5}")) return apiError("Bad records_per_page or page");
        int n = Integer.parseInt(per), from = (int) Math.min(list.size(), (Integer.parseInt(page) - 1L) * n);
        List<Object> out = list.subList(from, Math.min(list.size(), from + n)).stream().map(v -> video(v, s)).collect(Collectors.toList());
        return api(Map.of("videos", out, "total", list.size()));
    }

    // play lists, tickets, IP, voucher and register on the services.aspx hosts
    Reply service(String m, Map<String, String> q, HttpExchange x) {
        switch (m) {
            case "getip": return json(Map.of("status", "success", "data", x.getRemoteAddress().getAddress().getHostAddress()));
            case "getsig": {
                String sig = token();
                if (missing(q, "email", "voucher_code") == null) vouchers.put(sig, q.get("email") + " " + q.get("voucher_code"));
                return new Reply(200, "text/plain; charset=utf-8", (SERVICES + "?method=Redeem&sig=" + sig).getBytes(UTF_8), null, null);
            }
            case "redeem":
                return apiError(vouchers.remove(q.getOrDefault("sig", "")) == null ? "Invalid request"
                        : "Invalid voucher code or voucher code expired");
            case "registerex": {
                String miss = missing(q, "PublisherId", "EMail", "Password", "PasswordRepeat", "FullName");
                if (miss != null) return registerReply("RegisterError", "Missing parameter " + miss);
                if (!q.get("Password").equals(q.get("PasswordRepeat"))) return registerReply("RegisterError", "Passwords differ");
                if (findUser(q.get("EMail")) != null) return registerReply("RegisterError", "E-mail already registered");
                String email = q.get("EMail");
                users.put(email.toLowerCase(), new User(email, q.get("Password"), email, String.valueOf(userIds.incrementAndGet()),
                        q.get("FullName"), q.get("FullName")));
                return registerReply("SaveCardError", "Account created; the card was not charged");
            }
            case "payex":
                return session(q, x) == null ? registerReply("RegisterError", "Unknown session")
                        : registerReply("SaveCardError", "The card was not charged");
        }
        boolean text = m.equals("getticket");
        Session s = session(q, x);
        if (s == null) return denied(text, "No session");
        String miss = missing(q, switch (m) {
            case "listuserplaylist" -> new String[] {"playlist_filter"};
            case "getmovieticket" -> new String[] {"mov_id", "mov_url"};
            case "getticket" -> new String[] {"video_id", "PrironoAuthid"};
            default -> new String[] {"video", "finished"};
        });
        if (miss != null) return denied(text, "Missing parameter " + miss);
        if (m.equals("listuserplaylist")) {
            String f = q.get("playlist_filter");
            Set<String> list = f.equalsIgnoreCase("favorites") ? s.favorites : f.equalsIgnoreCase("watching") ? s.watching : null;
            return list == null ? denied(false, "Unknown playlist_filter") : svc(List.of(Map.of("Videos", new ArrayList<>(list))));
        }
        String id = q.getOrDefault("video", q.getOrDefault("mov_id", q.get("video_id")));
        if (!videos.containsKey(id)) return denied(text, "Unknown video " + id);
        if (m.endsWith("userplaylist")) {
            String f = q.get("finished");
            if (!f.matches("[012]")) return denied(false, "Bad finished");
            Set<String> list = f.equals("2") ? s.favorites : s.watching;
            list.remove(id);
            if (m.startsWith("add") && !f.equals("1")) list.add(id);
            return svc("");
        }
        if (!s.user.paid) return denied(text, "Not paid");
        String t = token();
        if (text) {
            tickets.put(t, new Ticket(s.id, id, "prirono-auth:" + q.get("PrironoAuthid")));
            return new Reply(200, "text/plain; charset=utf-8", t.getBytes(UTF_8), null, null);
        }
        String url = q.get("mov_url") + (q.get("mov_url").contains("?") ? "&" : "?") + "ticket=" + t;
        tickets.put(t, new Ticket(s.id, id, url));
        return svc(url);
    }

    Reply log(String path, Map<String, String> q) {
        if (path.equals("/api/log/InitLoggin")) {
            String miss = missing(q, "ClientUniqueId", "Status");
            if (miss != null) return json(Map.of("Message", "Missing parameter " + miss));
            long id = logIds.incrementAndGet();
            logs.put(id, new CopyOnWriteArrayList<>(List.of(q)));
            return json(Map.of("LogId", id + ".0", "UtcDateTime", LocalDateTime.now(ZoneOffset.UTC).format(SECONDS)));
        }
        if (!path.equals("/api/log/UpdateLog")) return NOT_FOUND;
        List<Map<String, String>> log = q.getOrDefault("Id", "").matches("\\d{1,18}") ? logs.get(Long.parseLong(q.get("Id"))) : null;
        if (log == null) return json(Map.of("Message", "Unknown log id"));
        log.add(q);
        return json(Map.of("Message", "OK"));
    }

    Reply epg(Map<String, String> q) {
        Map<String, Object> ch = videos.values().stream().filter(v -> Objects.equals(v.get("channel"), q.get("channel"))).findFirst().orElse(null);
        LocalDateTime now;
        try {
            now = LocalDateTime.parse(q.getOrDefault("currentTime", ""), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).truncatedTo(ChronoUnit.HOURS);
        } catch (RuntimeException e) {
            now = null;
        }
        List<Object> out = new ArrayList<>();
        int offset = q.getOrDefault("offset", "0").matches("\\d") ? Integer.parseInt(q.get("offset")) : 0;
        for (int i = -offset; ch != null && now != null && i <= 1; i++) {
            List<?> titles = (List<?>) ch.get("epg");
            LocalDateTime st = now.plusHours(i);
            out.add(Map.of("Title", titles.get(st.getHour() % titles.size()), "StartTime", st.format(SECONDS), "EndTime", st.plusHours(1).format(SECONDS)));
        }
        return json(out);
    }

    Reply content(String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/img/")) return new Reply(200, "image/png", png(path), null, null);
        if (path.equals("/media/serverstream")) {
            if (!videos.containsKey(q.get("id"))) return NOT_FOUND;
            String base = CONTENT + "/media/" + q.get("id") + ("1".equals(q.get("trailer")) ? "t" : "");
            if ("xml".equals(q.get("action")))
                return new Reply(200, "text/xml", ("<r><u>" + base + ".1500.mp4</u><u>" + base + ".600.mp4</u></r>").getBytes(UTF_8), null, null);
            return new Reply(302, "text/plain", new byte[0], "Location", base + ("1".equals(q.get("format")) ? ".1500.mp4" : ".600.mp4"));
        }
        if (path.startsWith("/media/") || path.startsWith("/live/")) {
            Ticket t = q.containsKey("ticket") ? tickets.get(q.get("ticket")) : null;
            if (q.containsKey("ticket") && (t == null || !t.url().contains(path))) return new Reply(403, "text/plain", "bad ticket".getBytes(UTF_8), null, null);
            if (path.startsWith("/live/") && !path.substring(6).contains("."))
                return live.contains(path.substring(6)) ? new Reply(200, "video/mp2t", liveStream(), null, null) : NOT_FOUND;
            return path.endsWith(".m3u8") ? new Reply(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes(UTF_8), null, null)
                    : new Reply(200, "video/mp4", new byte[0], null, null);
        }
        Path root = data.resolve("content").toAbsolutePath().normalize();
        Path f = path.startsWith("/mobilev2/android/") ? root.resolve(path.substring(18)).normalize() : root;
        if (!f.startsWith(root) || !Files.isRegularFile(f)) return NOT_FOUND;
        String name = f.getFileName().toString(), ext = name.substring(name.lastIndexOf('.') + 1);
        String type = Map.of("xml", "text/xml", "json", "application/json", "html", "text/html").getOrDefault(ext, "text/plain");
        return new Reply(200, type + "; charset=utf-8", Files.readAllBytes(f), null, null);
    }

    // PAT (program 1, PMT on pid 0x1000), PMT (H.264 on pid 0x100, also the PCR pid), then three
    // seconds of PCR-only packets on pid 0x100, one every 100 ms
    static byte[] liveStream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(psiPacket(0x0000, new byte[] {0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                0x00, 0x01, (byte) 0xf0, 0x00}));
        out.writeBytes(psiPacket(0x1000, new byte[] {0x02, (byte) 0xb0, 0x12, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                (byte) 0xe1, 0x00, (byte) 0xf0, 0x00, 0x1b, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00}));
        for (long pcr = 0; pcr < 3 * 90000; pcr += 9000) {
            byte[] p = new byte[188];
            Arrays.fill(p, (byte) 0xff);
            p[0] = 0x47; p[1] = 0x01; p[2] = 0x00; p[3] = 0x20;
            p[4] = (byte) 183; p[5] = 0x10;
            p[6] = (byte) (pcr >> 25); p[7] = (byte) (pcr >> 17); p[8] = (byte) (pcr >> 9); p[9] = (byte) (pcr >> 1);
            p[10] = (byte) ((pcr & 1) << 7 | 0x7e); p[11] = 0;
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static byte[] psiPacket(int pid, byte[] section) {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xff);
        p[0] = 0x47; p[1] = (byte) (0x40 | pid >> 8); p[2] = (byte) pid; p[3] = 0x10; p[4] = 0x00;
        System.arraycopy(section, 0, p, 5, section.length);
        int crc = 0xffffffff;
        for (byte d : section) {
            crc ^= (d & 0xff) << 24;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80000000) != 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) p[5 + section.length + i] = (byte) (crc >>> 24 - 8 * i);
        return p;
    }

    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[32 * 48];
        Arrays.fill(px, Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.75f));
        img.setRGB(0, 0, 32, 48, px, 0, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    Session session(Map<String, String> q, HttpExchange x) {
        String sid = q.getOrDefault("session_id", q.get("SessionId"));
        for (String c : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String p : c.split(";")) {
                String[] kv = p.trim().split("=", 2);
                if (sid == null && kv.length == 2 && kv[0].equalsIgnoreCase("session_id")) sid = kv[1];
            }
        return sid == null ? null : sessions.get(sid);
    }

    User findUser(String name) {
        User u = users.get(name.toLowerCase());
        return u != null ? u : users.values().stream().filter(v -> v.email.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    String country(HttpExchange x) {
        String a = x.getRemoteAddress().getAddress().getHostAddress();
        return geo.entrySet().stream().filter(e -> a.startsWith(e.getKey()))
                .max(Comparator.comparingInt(e -> e.getKey().length())).map(Map.Entry::getValue).orElse("");
    }

    Map<String, Object> video(Map<String, Object> v, Session s) {
        Map<String, Object> m = new LinkedHashMap<>(v);
        m.keySet().removeAll(INTERNAL);
        m.put("is_paid", paid(s));
        m.put("resume_video_at", s == null ? 0 : s.stopTimes.getOrDefault((String) v.get("id"), 0));
        return m;
    }

    static String paid(Session s) { return s != null && s.user.paid ? "1" : "0"; }

    @SuppressWarnings("unchecked")
    static String attr(Map<String, Object> v, String key) {
        return String.valueOf(((Map<String, Object>) v.get("custom_attributes")).getOrDefault(key, ""));
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String missing(Map<String, String> q, String... keys) {
        for (String k : keys) if (q.getOrDefault(k, "").isEmpty()) return k;
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int e = p.indexOf('=');
            if (!p.isEmpty()) m.put(decode(e < 0 ? p : p.substring(0, e)), e < 0 ? "" : decode(p.substring(e + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Reply json(Object o) { return new Reply(200, JSON, write(o).getBytes(UTF_8), null, null); }

    static Reply api(Object result) {
        Map<String, Object> r = new LinkedHashMap<>(Map.of("status", "success", "message", "OK"));
        if (result != null) r.put("result", result);
        return json(Map.of("response", r));
    }

    static Reply apiError(String message) { return json(Map.of("response", Map.of("status", "error", "message", message))); }

    static Reply svc(Object data) { return json(Map.of("status", "success", "data", data)); }

    static Reply denied(boolean text, String message) {
        return text ? new Reply(200, "text/plain", new byte[0], null, null) : json(Map.of("status", "error", "data", "", "message", message));
    }

    static Reply registerReply(String status, String message) { return json(Map.of("Status", status, "Message", message)); }

    static String write(Object o) {
        if (o == null) return "null";
        if (o instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(StandInServer::write).collect(Collectors.joining(",", "[", "]"));
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray())
            b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 || ch > 0x7e ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        return b.append('"').toString();
    }

    // reads the data set's JSON (objects keep their order, numbers become BigDecimal)
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        char peek() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        Object value() {
            char c = peek();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                for (i++; peek() != (c == '{' ? '}' : ']'); ) {
                    if (c == '[') l.add(value());
                    else {
                        String k = (String) value();
                        peek();
                        i++;
                        m.put(k, value());
                    }
                    if (peek() == ',') i++;
                }
                i++;
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("nrtbf".indexOf(ch) >= 0) ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i);
            return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : new BigDecimal(t);
        }
    }

    static SSLContext sslContext() throws Exception {
        Path dir = Path.of(System.getProperty("standin.tls", "target/stub-tls"));
        Path ks = dir.resolve("keystore.p12"), ts = dir.resolve("truststore.p12"), pem = dir.resolve("standin.pem");
        if (!Files.exists(ks) || !Files.exists(ts)) {
            Files.createDirectories(dir);
            for (Path p : List.of(ks, ts, pem)) Files.deleteIfExists(p);
            String san = "SAN=dns:localhost" + HOSTS.keySet().stream().sorted().map(h -> ",dns:" + h).collect(Collectors.joining());
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=StandInServer", "-ext", san, "-keystore", ks.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.toString(), "-storepass", PASSWORD, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem.toString(), "-keystore", ts.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }
}
