package prirono.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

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
import ralretec.com.filmbox.StandIn;

/** The library's entry points against the engine stand-in (stubs/engine), launched through the Dalvik launcher. */
public class PrironoSystemTest {

    /** The engine relays channels from the web-service stand-in. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test. The matching stop runs after all tests of the class.
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StandIn.stop();
    }

    /** A system that starts the engine in a client directory, as the app's creator does. */
    static PrironoSystem system() throws Exception {
        // A new temp directory per system keeps the engines started by different tests from
        // sharing files.
        final File dir = Files.createTempDirectory("client").toFile();
        for (String name : new String[] {"PrironoClient", "Engine.java"})
            Files.copy(new File("stubs/engine", name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        new File(dir, "PrironoClient").setExecutable(true);
        new File(dir, "AllFilesCopied").createNewFile();
        PrironoLauncher launcher = new PrironoLauncher() {
            public void launchPrironoClient(final Connector connector) {
                final PrironoClientIntf[] client = new PrironoClientIntf[1];
                client[0] = PrironoClientCreator.get(dir.getPath(), new Runnable() {
                    public void run() { connector.connect("127.0.0.1", client[0].getOsaPort()); }
                }, new NetworkStatusService() {
                    // The network always reports connected Wi-Fi, and added listeners are ignored,
                    // so no network change ever reaches the library.
                    public NetworkStatus getNetworkStatus() { return new NetworkStatus("CONNECTED", "CONNECTED", "WIFI", ""); }
                    public void addListener(NetworkEventListener listener) { }
                }, new OctoLogMessageReceiver() {
                    // Engine log lines are printed to standard output with their tag.
                    public void log(String tag, String message) { System.out.println(tag + ": " + message); }
                });
            }
        };
        PrironoSystem system = new PrironoSystem(launcher, "test");
        // This player name is what resolvedNoSeek later reports as the playerId.
        system.addPlayerNameAndVersion("androidmediaplayer", "androidmediaplayer", "35");
        // Opening the system invokes the launcher above, which starts the engine.
        system.open();
        return system;
    }

    @Test
    public void playerGetsTheEnginesUrlAndTheSystemCloses() throws Exception {
        PrironoSystem system = system();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // The listener is set before initialize and requestPlay, so no early event is lost.
        StreamPlayer player = system.createStreamPlayer("prirono://test/live?ts=true");
        player.setListener(new StreamPlayerListener() {
            public void gotUrl(String url, long seekOffset, boolean playAfterBuffer) { events.add(url); }
            public void resolvedNoSeek(boolean live, String playerId) { events.add("resolved " + live + " " + playerId); }
            public void resolvedOsaSeek(boolean live, long duration, String playerId) { events.add("osaseek"); }
            public void resolvedNativeSeek(boolean live, String playerId) { events.add("nativeseek"); }
            public void gotNewOnDemandStreamDuration(long duration) { }
        });
        player.initialize(false);
        player.requestPlay();
        // The first event must be resolvedNoSeek with live true. Only after it does the URL
        // arrive.
        assertEquals("resolved true androidmediaplayer", events.poll(30, TimeUnit.SECONDS));
        String url = events.poll(30, TimeUnit.SECONDS);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // Fetches the stream from the engine's local HTTP URL. The first byte must be 0x47, the
        // MPEG-TS sync byte.
        InputStream media = new URL(url).openStream();
        assertEquals(0x47, media.read()); // an MPEG-TS packet
        media.close();
        assertEquals(StreamPlayer.STATUS_PLAYING, player.getStatus());
        final CountDownLatch closed = new CountDownLatch(1);
        // The callback runs once the system has closed. The latch lets the test wait up to 10 s
        // for it.
        system.close(new Runnable() {
            public void run() { closed.countDown(); }
        });
        assertTrue(closed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void unknownLinksProblemReachesTheProblemListener() throws Exception {
        PrironoSystem system = system();
        final BlockingQueue<Problem> problems = new LinkedBlockingQueue<Problem>();
        // The link "nosuch" must produce a problem with id nostream and error code 404.
        StreamPlayer player = system.createStreamPlayer("prirono://test/live/nosuch");
        player.setProblemListener(new ProblemListener() {
            public void gotProblem(Problem problem) { problems.add(problem); }
        });
        player.initialize(false);
        player.requestPlay();
        Problem problem = problems.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(problem), problem != null && problem.hasProblemId("nostream"));
        assertEquals(404, problem.getErrorCode());
        system.close(null);
    }

    @Test
    public void aConnectToAnUnparsableAddressLetsTheSystemLaunchAgain() throws Exception {
        final BlockingQueue<Connector> launches = new LinkedBlockingQueue<Connector>();
        // This launcher only records the connector and starts no engine, so the test calls connect
        // itself.
        PrironoSystem system = new PrironoSystem(new PrironoLauncher() {
            public void launchPrironoClient(Connector connector) { launches.add(connector); }
        }, "test");
        final BlockingQueue<Problem> problems = new LinkedBlockingQueue<Problem>();
        system.setProblemListener(new ProblemListener() {
            public void gotProblem(Problem problem) { problems.add(problem); }
        });
        system.open();
        // Connecting to "client.invalid" on port 1 must report a problem with id parseerr to the
        // system's problem listener.
        launches.poll(10, TimeUnit.SECONDS).connect("client.invalid", 1);
        Problem problem = problems.poll(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(problem), problem != null && problem.hasProblemId("parseerr"));
        // the failed connect is over, so opening again launches the client again
        system.open();
        assertTrue(launches.poll(10, TimeUnit.SECONDS) != null);
        system.close(null);
    }

    @Test
    public void pusherOpensAPushSessionThatStaysOpen() throws Exception {
        PrironoSystem system = system();
        final BlockingQueue<Byte> status = new LinkedBlockingQueue<Byte>();
        StreamPusher pusher = system.createStreamPusher("prirono://test/push", "ts", "");
        pusher.setStatusChangedListener(new StatusChangedListener() {
            public void statusChanged(byte oldStatus, byte newStatus) { status.add(newStatus); }
        });
        // the session starts on the system's component, maybe before the listener is set
        for (int i = 0; i < 600 && pusher.getStatus() != StreamSuperClass.STATUS_INITIALIZING; i++)
            Thread.sleep(50);
        // once the engine has answered the open, the session runs on instead of falling back
        PushSession session = (PushSession) pusher.getCore();
        // Polls every 50 ms, up to 600 times (30 s), until the pull session exists and is ready.
        for (int i = 0; i < 600 && !(session.getPullSession() != null && session.getPullSession().isReady()); i++)
            Thread.sleep(50);
        assertTrue("open answered", session.getPullSession().isReady());
        // The INITIALIZING event may or may not have been queued, depending on when the listener
        // was set, so it is removed. Any other status within 2 s means the session changed state
        // after the open was answered.
        status.remove(Byte.valueOf(StreamSuperClass.STATUS_INITIALIZING));
        assertEquals(null, status.poll(2, TimeUnit.SECONDS));
        assertTrue(session.getPullSession().isReady());
        assertEquals(StreamSuperClass.STATUS_INITIALIZING, pusher.getStatus());
        system.close(null);
        // Closing the system must move the pusher to STATUS_CLOSED and report it through the
        // listener.
        assertEquals(Byte.valueOf(StreamSuperClass.STATUS_CLOSED), status.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void enableLogWritesTheLogToAFile() throws Exception {
        // Logging is enabled statically before the system is created, so the whole run is written
        // to this directory.
        File dir = Files.createTempDirectory("log").toFile();
        PrironoSystem.enableLog(true, dir.getPath());
        PrironoSystem system = system();
        final CountDownLatch closed = new CountDownLatch(1);
        system.close(new Runnable() {
            public void run() { closed.countDown(); }
        });
        assertTrue(closed.await(30, TimeUnit.SECONDS));
        File[] logs = dir.listFiles();
        // The whole run must land in a single file, and that file must contain the close message.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("Closing Prirono system object"));
        // Matches timestamps of the form "| yyyy-mm-dd hh:". Each must be today or yesterday, so a
        // run that crosses midnight still passes, and at least two must be found.
        Matcher date = Pattern.compile("\\| (\\d{4}-\\d{2}-\\d{2}) \\d{2}:").matcher(log);
        int dates = 0;
        for (; date.find(); dates++) {
            LocalDate day = LocalDate.parse(date.group(1));
            assertTrue(day.toString(), day.equals(LocalDate.now()) || day.equals(LocalDate.now().minusDays(1)));
        }
        assertTrue(dates > 1);
    }
}
