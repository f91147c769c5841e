/*
 * Runs the library end to end from the command line: it logs to LOG_DIR, stages the engine's files
 * in a temporary client directory, and builds a system whose launcher starts the client and
 * connects to its loopback port. It then plays LINK and waits for either a player URL or a
 * problem, opens a push session for three seconds, and closes the system before listing the log
 * files. The two latches make each of these steps wait for callbacks that arrive from the
 * library's side.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import prirono.osa2.listeners.Connector;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.StatusChangedListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.platform.android.OctoLogMessageReceiver;
import prirono.platform.android.dalvik.NetworkEventListener;
import prirono.platform.android.dalvik.NetworkStatus;
import prirono.platform.android.dalvik.NetworkStatusService;
import prirono.platform.android.dalvik.PrironoClientCreator;
import prirono.platform.android.dalvik.PrironoClientIntf;
import prirono.stream.PrironoSystem;
import prirono.stream.Problem;
import prirono.stream.StreamPlayer;
import prirono.stream.StreamPusher;

/**
 * The library's API outside Android: plays a prirono:// link through the engine (the stand-in in
 * stubs/engine), opens a push session, and writes the library's log to a directory.
 *
 *   java -cp target/classes examples/PrironoExample.java LINK PUSH_URL LOG_DIR
 */
public class PrironoExample {
    public static void main(String[] args) throws Exception {
        // At least three arguments are needed; with fewer, the array access throws before anything
        // starts.
        String link = args[0], pushUrl = args[1], logDir = args[2];
        PrironoSystem.enableLog(true, logDir);

        // the engine's files in a client directory, marked as all copied, as the app unpacks its assets
        final File clientDir = Files.createTempDirectory("client").toFile();
        // The directory is new, so Files.copy finds no existing target to refuse; COPY_ATTRIBUTES
        // carries the source files' attributes along with their content.
        for (String name : new String[] {"PrironoClient", "Engine.java"})
            Files.copy(new File("stubs/engine", name).toPath(), new File(clientDir, name).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        // The marker is created only after both copies succeeded, because it tells the launcher
        // that the directory is complete.
        new File(clientDir, "AllFilesCopied").createNewFile();

        PrironoLauncher launcher = new PrironoLauncher() {
            public void launchPrironoClient(final Connector connector) {
                // A one-element array lets the Runnable read the client that get returns, since a
                // captured local cannot be assigned afterwards.
                final PrironoClientIntf[] client = new PrironoClientIntf[1];
                client[0] = PrironoClientCreator.get(clientDir.getPath(), new Runnable() {
                    // The client reports its API port only at run time, so the port is read here
                    // rather than when the launcher is built.
                    public void run() { connector.connect("127.0.0.1", client[0].getOsaPort()); }
                }, new NetworkStatusService() {
                    // The status is always connected over Wi-Fi, and addListener keeps no
                    // listener, so the library never hears of any network change.
                    public NetworkStatus getNetworkStatus() { return new NetworkStatus("CONNECTED", "CONNECTED", "WIFI", ""); }
                    public void addListener(NetworkEventListener listener) { }
                }, new OctoLogMessageReceiver() {
                    public void log(String tag, String message) { System.out.println(tag + ": " + message); }
                });
            }
        };
        PrironoSystem system = new PrironoSystem(launcher, "example");
        system.addPlayerNameAndVersion(PrironoSystem.MEDIA_PLAYER_ANDROID_NATIVE, "1", "example");
        system.open();

        // Whichever comes first, a URL or a problem, releases the wait; a later callback of the
        // other kind finds the count already at zero and does nothing.
        final CountDownLatch played = new CountDownLatch(1);
        StreamPlayer player = system.createStreamPlayer(link);
        player.setListener(new StreamPlayerListener() {
            public void gotUrl(String url, long seekOffset, boolean playAfterBuffer) {
                System.out.println("playerurl " + url);
                played.countDown();
            }
            public void resolvedNoSeek(boolean live, String playerId) { System.out.println("resolved live=" + live + " player=" + playerId); }
            public void resolvedOsaSeek(boolean live, long duration, String playerId) { System.out.println("resolved with seek, live=" + live); }
            public void resolvedNativeSeek(boolean live, String playerId) { System.out.println("resolved with native seek, live=" + live); }
            public void gotNewOnDemandStreamDuration(long duration) { }
        });
        player.setProblemListener(new ProblemListener() {
            public void gotProblem(Problem problem) {
                System.out.println("problem " + problem.getErrorCode() + ": " + problem);
                played.countDown();
            }
        });
        player.initialize(false);
        player.requestPlay();
        // After 30 seconds the wait returns false without throwing, and the example goes on to the
        // pusher anyway.
        played.await(30, TimeUnit.SECONDS);

        StreamPusher pusher = system.createStreamPusher(pushUrl, "ts", "");
        pusher.setStatusChangedListener(new StatusChangedListener() {
            public void statusChanged(byte oldStatus, byte newStatus) { System.out.println("pusher status " + oldStatus + " -> " + newStatus); }
        });
        // The pause gives the pusher time to report status changes before the system is closed.
        Thread.sleep(3000);

        final CountDownLatch closed = new CountDownLatch(1);
        // The close finishes asynchronously: the Runnable counts the latch down when it is done,
        // and the await below waits up to 30 seconds for that.
        system.close(closed::countDown);
        closed.await(30, TimeUnit.SECONDS);
        for (File log : new File(logDir).listFiles())
            System.out.println("log " + log.getPath());
        // System.exit ends the process whether or not other threads are still running.
        System.exit(0);
    }
}
