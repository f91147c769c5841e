// The engine stand-in for the native PrironoClient, used under Robolectric; plays no media of its own.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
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
    /** Raw paths of the player urls handed out so far; the http server serves only these. */
    static final Set<String> servedPaths = ConcurrentHashMap.newKeySet();
    static int httpPort;

    public static void main(String[] args) throws Exception
    {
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
                    if (type.equals("pull") || type.equals("push"))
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
                servedPaths.add(path);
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

    /** Answers GET of a handed-out player url with a few MPEG-TS packets: PAT, PMT and stuffing. */
    static void serveMedia(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        log("http: " + method + " " + path);
        if (!servedPaths.contains(path))
            ex.sendResponseHeaders(404, -1);
        else if (method.equals("GET"))
        {
            byte[] body = transportStream();
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody())
            {
                o.write(body);
            }
        }
        else
            ex.sendResponseHeaders(405, -1);
        ex.close();
    }

    static byte[] transportStream()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PAT: program 1 with its PMT on pid 0x1000.
        out.writeBytes(psiPacket(0x0000, new byte[] {
            0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
            0x00, 0x01, (byte) 0xf0, 0x00 }));
        // PMT: one H.264 stream on pid 0x100, which is also the PCR pid.
        out.writeBytes(psiPacket(0x1000, new byte[] {
            0x02, (byte) 0xb0, 0x12, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
            (byte) 0xe1, 0x00, (byte) 0xf0, 0x00, 0x1b, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00 }));
        for (int i = 0; i < 5; i++)
        {
            byte[] p = new byte[188];
            Arrays.fill(p, (byte) 0xff);
            p[0] = 0x47;
            p[1] = 0x1f;
            p[2] = (byte) 0xff;
            p[3] = 0x10;
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static byte[] psiPacket(int pid, byte[] section)
    {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xff);
        p[0] = 0x47;
        p[1] = (byte) (0x40 | (pid >> 8));
        p[2] = (byte) pid;
        p[3] = 0x10;
        p[4] = 0x00;
        System.arraycopy(section, 0, p, 5, section.length);
        int crc = crc32Mpeg(section);
        for (int i = 0; i < 4; i++)
            p[5 + section.length + i] = (byte) (crc >>> (24 - 8 * i));
        return p;
    }

    static int crc32Mpeg(byte[] data)
    {
        int crc = 0xffffffff;
        for (byte d : data)
        {
            crc ^= (d & 0xff) << 24;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
        }
        return crc;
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
