package ralretec.com.filmbox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

/**
 * The web-service stand-in (stubs/server) for the job tests, in a JVM of its own (Robolectric's
 * Conscrypt breaks the JDK's server-side TLS). Started only when nothing serves port 443 yet. Its
 * one test-only control: {@link #setPaid} marks a user paid, which the server itself never does.
 */
public final class StandIn {
    private static Process process;
    private static PrintStream control;

    /** Starts the server unless one is running; true if this call started it. */
    public static synchronized boolean start() throws Exception {
        if (process != null || serving())
            return false;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), StandIn.class.getName()).redirectErrorStream(true).start();
        control = new PrintStream(process.getOutputStream(), true);
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("StandInServer: http on"))
            throw new IllegalStateException("stand-in server did not start: " + line);
        return true;
    }

    /** Stops a server that start() started, and waits until its ports are free again. */
    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
        process = null;
        control = null;
    }

    /** Test-only: the user counts as paid from now on, on a server that this class started. */
    public static synchronized void setPaid(String username) {
        if (control != null)
            control.println("paid " + username);
    }

    static boolean serving() {
        try (Socket s = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** In the server's JVM: compiles and starts stubs/server, then takes "paid USER" lines. */
    public static void main(String[] args) throws Exception {
        Path out = Files.createTempDirectory("standin");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", out.toString(),
                "stubs/server/StandInServer.java") != 0)
            throw new IllegalStateException("stubs/server does not compile");
        Class<?> type = new URLClassLoader(new URL[] {out.toUri().toURL()}).loadClass("StandInServer");
        Object server = type.getMethod("start", int.class, int.class).invoke(null, 80, 443);
        System.out.println("StandInServer: http on 80, https on 443");
        Method find = type.getDeclaredMethod("findUser", String.class);
        find.setAccessible(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("paid ")) {
                Object user = find.invoke(server, line.substring(5));
                Field paid = user.getClass().getField("paid");
                paid.setBoolean(user, true);
            }
        }
        System.exit(0);
    }
}
