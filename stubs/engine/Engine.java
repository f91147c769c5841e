// The engine stand-in for the native PrironoClient, used under Robolectric; plays no media of its own.
// It relays the live stream a prirono:// link names (its last path segment) from the content host of
// the web-service stand-in (stubs/server): GET /live/<name> with Host www.app-content.example, sent to
// it on this machine, http://127.0.0.1:80.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Started as ./PrironoClient -dalvikport:N in the client directory. Connects back to the launcher,
 * opens the "dalvik" session with the port of its own stream API listener, and serves the pull and
 * push sessions the stream API opens there. Every message is one XML document ended by a zero byte.
 */
public class Engine
{
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final SecureRandom random = new SecureRandom();
    static final String CONTENT_HOST = "www.app-content.example";
    static final String CONTENT_SERVER = "http://127.0.0.1:80";
    /** Raw paths of the player urls handed out so far, to the stream each relays; only these are served. */
    static final Map<String, String> servedPaths = new ConcurrentHashMap<>();
    static int httpPort;

    public static void main(String[] args) throws Exception
    {
        // lets the content request carry the content host's name as its Host header
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        int dalvikPort = -1;
        for (String a : args)
            if (a.startsWith("-dalvikport:"))
                dalvikPort = Integer.parseInt(a.substring("-dalvikport:".length()));
        if (dalvikPort <= 0)
        {
            log("usage: PrironoClient -dalvikport:N");
            System.exit(2);
        }

        HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/", Engine::serveMedia);
        http.start();
        httpPort = http.getAddress().getPort();

        ServerSocket osa = new ServerSocket(0, 50, LOOPBACK);
        Thread acceptor = new Thread(() -> acceptApi(osa), "osa-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        Connection control = new Connection(new Socket(LOOPBACK, dalvikPort), "dalvik");
        control.send(node("e", "id", "m1", "cmd", "open", "type", "dalvik",
                          "osaport", String.valueOf(osa.getLocalPort()), "sendnwevents", "true"));
        // The control connection lives as long as the launcher; its end ends the engine.
        Element msg;
        while ((msg = control.read()) != null)
        {
            String cmd = msg.getAttribute("cmd");
            if (cmd.equals("close"))
                control.send(node("e", "id", msg.getAttribute("id"), "cmd", "close"));
            else if (!cmd.equals("nwstatus"))
                log("dalvik: ignored cmd " + cmd);
        }
        log("control connection closed, exiting");
        System.exit(0);
    }

    static void acceptApi(ServerSocket osa)
    {
        try
        {
            for (int n = 1; ; n++)
            {
                Connection c = new Connection(osa.accept(), "osa" + n);
                Thread t = new Thread(() -> serveApi(c), c.name);
                t.setDaemon(true);
                t.start();
            }
        }
        catch (IOException e)
        {
            log("osa listener: " + e);
        }
    }

    /** One stream API connection: the handshake, then the sessions routed by their id. */
    static void serveApi(Connection c)
    {
        try
        {
            Element hello = c.read();
            if (hello == null)
                return;
            if (!hello.getTagName().equals("prirono-connect"))
            {
                log(c.name + ": expected prirono-connect");
                return;
            }
            // A deny without a problem child reads as a version mismatch on the Java side.
            if (!(("," + hello.getAttribute("supportedversions") + ",").contains(",v1,")))
            {
                c.send(node("prirono-deny"));
                return;
            }
            c.send(node("prirono-accept"));
            Map<String, StreamSession> sessions = new HashMap<>();
            Element msg;
            while ((msg = c.read()) != null)
            {
                String id = msg.getAttribute("id");
                String cmd = msg.getAttribute("cmd");
                StreamSession s = sessions.get(id);
                if (cmd.equals("open") && s == null)
                {
                    String type = msg.getAttribute("type");
                    // A pull link the content host can't resolve is closed with a problem.
                    String name = streamName(msg.getAttribute("unexpandedoctolink"));
                    int status = type.equals("pull") ? resolve(name) : 200;
                    if (status != 200)
                        c.send(wrap(node("e", "id", id, "cmd", "close"),
                                    wrap(node("problem", "errno", String.valueOf(status),
                                              "debug", "content host has no stream " + name),
                                         wrap(node("pitem", "problemid", "nostream"), node("parg", "arg", name)))));
                    else if (type.equals("pull") || type.equals("push"))
                    {
                        s = new StreamSession(c, id, msg.getAttribute("unexpandedoctolink"));
                        sessions.put(id, s);
                        if (type.equals("pull"))
                            c.send(node("e", "id", id, "cmd", "isopen", "protocol2", "true",
                                        "authid", hex(8)));
                        else
                            c.send(node("e", "id", id, "cmd", "isopen"));
                    }
                    else
                        c.send(node("e", "id", id, "cmd", "close"));
                }
                else if (s == null)
                    log(c.name + ": no session " + id + " for cmd " + cmd);
                else if (cmd.equals("close"))
                {
                    sessions.remove(id);
                    c.send(node("e", "id", id, "cmd", "close"));
                }
                else
                    s.handle(cmd, msg);
            }
        }
        catch (IOException e)
        {
            log(c.name + ": " + e);
        }
        finally
        {
            c.close();
        }
    }

    /** A session the stream API opened: pull (listen, player type, play, time, stop) or push. */
    static class StreamSession
    {
        final Connection c;
        final String id;
        final String link;
        boolean playerSelected;
        long playStart = System.currentTimeMillis();

        StreamSession(Connection c, String id, String link)
        {
            this.c = c;
            this.id = id;
            this.link = link;
        }

        void handle(String cmd, Element msg) throws IOException
        {
            String pid = msg.getAttribute("pid");
            switch (cmd)
            {
            case "playertype":
                // The first player offered is selected; the stand-in offers no seeking.
                NodeList players = msg.getElementsByTagName("player");
                if (!playerSelected && players.getLength() > 0)
                {
                    playerSelected = true;
                    c.send(node("e", "id", id, "cmd", "selplayertype",
                                "player", ((Element) players.item(0)).getAttribute("id"),
                                "nativeseek", "false", "osaseek", "false", "cuepoints", "false"));
                }
                break;
            case "listen":
                c.send(node("e", "id", id, "cmd", "listeninfo", "type", "live"));
                if (!playerSelected)
                    c.send(node("e", "id", id, "cmd", "reqplayertype"));
                break;
            case "play":
                playStart = System.currentTimeMillis();
                String path = "/" + pathOf(link);
                servedPaths.put(path, streamName(link));
                c.send(node("e", "id", id, "cmd", "url", "pid", pid,
                            "playerurl", "http://127.0.0.1:" + httpPort + path,
                            "duration", "-1", "seekoffset", "0", "playafterbuffer", "false"));
                if (msg.getAttribute("sendtime").equals("true"))
                    c.send(timeInfo(pid, null));
                break;
            case "probetime":
                c.send(timeInfo(pid, msg.getAttribute("tid")));
                break;
            case "stop2":
                c.send(node("e", "id", id, "cmd", "isstopped2", "pid", pid));
                break;
            default:
                // setoptions (authinfo/authhash) and anything else are taken as they come.
                break;
            }
        }

        String timeInfo(String pid, String tid)
        {
            String now = String.valueOf(System.currentTimeMillis());
            String current = String.valueOf(System.currentTimeMillis() - playStart);
            if (tid == null)
                return node("e", "id", id, "cmd", "timeinfo", "pid", pid, "wallclock", now,
                            "current", current);
            return node("e", "id", id, "cmd", "timeinfo", "pid", pid, "tid", tid,
                        "wallclock", now, "current", current);
        }
    }

    /** The channel part of a prirono:// link, without scheme and query, as a url path. */
    static String pathOf(String link)
    {
        String s = link.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        int q = s.indexOf('?');
        if (q >= 0)
            s = s.substring(0, q);
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8))
        {
            char ch = (char) (x & 0xff);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                || "-._~/".indexOf(ch) >= 0)
                b.append(ch);
            else
                b.append(String.format("%%%02X", (int) ch));
        }
        return b.length() == 0 ? "live" : b.toString();
    }

    /** The stream a link names: the last segment of its path. */
    static String streamName(String link)
    {
        String p = pathOf(link);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** A GET of the content host's /live/<name>, not yet sent. */
    static HttpURLConnection content(String name) throws IOException
    {
        HttpURLConnection h = (HttpURLConnection) new URL(CONTENT_SERVER + "/live/" + name).openConnection();
        h.setRequestProperty("Host", CONTENT_HOST);
        return h;
    }

    /** The content host's status for the stream, or -1 when it can't be reached. */
    static int resolve(String name)
    {
        try
        {
            HttpURLConnection h = content(name);
            int status = h.getResponseCode();
            h.disconnect();
            return status;
        }
        catch (IOException e)
        {
            log("content host: " + e);
            return -1;
        }
    }

    /** Answers GET of a handed-out player url with the content host's stream, copied through. */
    static void serveMedia(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        log("http: " + method + " " + path);
        String name = servedPaths.get(path);
        if (name == null)
            ex.sendResponseHeaders(404, -1);
        else if (method.equals("GET"))
        {
            HttpURLConnection h = content(name);
            if (h.getResponseCode() != 200)
                ex.sendResponseHeaders(502, -1);
            else
            {
                ex.getResponseHeaders().set("Content-Type", "video/mp2t");
                ex.sendResponseHeaders(200, 0);
                try (InputStream i = h.getInputStream(); OutputStream o = ex.getResponseBody())
                {
                    i.transferTo(o);
                }
            }
        }
        else
            ex.sendResponseHeaders(405, -1);
        ex.close();
    }

    /** One zero-framed XML connection; sends may come from any thread. */
    static class Connection
    {
        final Socket socket;
        final String name;
        final InputStream in;
        final OutputStream out;

        Connection(Socket socket, String name) throws IOException
        {
            this.socket = socket;
            this.name = name;
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /** The next document, or null at the end of the stream. */
        Element read() throws IOException
        {
            while (true)
            {
                ByteArrayOutputStream doc = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) > 0)
                    doc.write(b);
                if (b < 0)
                    return null;
                String text = doc.toString(StandardCharsets.UTF_8).trim();
                if (text.isEmpty())
                    continue;
                log(name + " <- " + text.replaceAll("\\s*\n\\s*", " "));
                try
                {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)))
                        .getDocumentElement();
                }
                catch (Exception e)
                {
                    throw new IOException("unparsable document: " + e.getMessage());
                }
            }
        }

        synchronized void send(String xml) throws IOException
        {
            log(name + " -> " + xml);
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.write(0);
            out.flush();
        }

        void close()
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /** An empty element with the given name and attribute name/value pairs. */
    static String node(String name, String... attrs)
    {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i < attrs.length; i += 2)
        {
            b.append(' ').append(attrs[i]).append("=\"");
            for (int ch : attrs[i + 1].codePoints().toArray())
            {
                if (ch == '&')
                    b.append("&amp;");
                else if (ch == '<')
                    b.append("&lt;");
                else if (ch == '>')
                    b.append("&gt;");
                else if (ch == '"')
                    b.append("&quot;");
                else if (ch < 0x20 || ch > 0x7e)
                    b.append("&#").append(ch).append(';');
                else
                    b.append((char) ch);
            }
            b.append('"');
        }
        return b.append("/>").toString();
    }

    /** The empty element given, holding the given child. */
    static String wrap(String node, String child)
    {
        String name = node.substring(1, node.indexOf(' ') > 0 ? node.indexOf(' ') : node.length() - 2);
        return node.substring(0, node.length() - 2) + ">" + child + "</" + name + ">";
    }

    static String hex(int bytes)
    {
        byte[] r = new byte[bytes];
        random.nextBytes(r);
        StringBuilder b = new StringBuilder();
        for (byte x : r)
            b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    static void log(String line)
    {
        System.err.println("PrironoClient: " + line);
    }
}
