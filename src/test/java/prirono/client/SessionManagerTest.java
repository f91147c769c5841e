package prirono.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import prirono.ConfigFactory;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ChainedException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/** The xml session layer between the Java side and the engine: routing by id and the problem elements. */
public class SessionManagerTest {

    /** The channel a peer-opened session of type "echo" gets: records what reaches it, answers open with isopen. */
    static final class RecordingChannel extends BaseChannel {
        final List<String> got = new ArrayList<String>();

        RecordingChannel(SyncTSComponent component) {
            super(component);
        }

        @Override
        protected void processNode(XmlNode node) {
            String cmd = node.getAttributeOrDefault("cmd", null);
            got.add(cmd);
            if ("open".equals(cmd))
                sendNode(new XmlNode("e").setAttribute("cmd", "isopen"));
        }
    }

    private SyncTSComponent component;
    private SessionManager manager;
    private final List<XmlNode> sent = new ArrayList<XmlNode>();
    private final List<RecordingChannel> channels = new ArrayList<RecordingChannel>();

    @Before
    public void setUp() throws Exception {
        component = SyncTSComponent.create(ConfigFactory.getDefault(), "smtest", 8);
        component.scheduleSelf();
        onWorker(new Runnable() {
            public void run() {
                manager = new SessionManager(false, component);
                manager.setOutbound(new Receiver() {
                    public void receive(XmlNode node) { sent.add(node); }
                });
                manager.setFactory(new SessionFactory() {
                    public Channel2 openSession(String type, prirono.collect.util.MapCollection parameters) {
                        if (!"echo".equals(type))
                            return null;
                        RecordingChannel c = new RecordingChannel(component);
                        channels.add(c);
                        return c;
                    }
                });
                manager.start();
            }
        });
    }

    /** Runs r on the component's worker, then waits for anything r queued there. */
    private void onWorker(final Runnable r) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        component.scheduleMT(new Runnable() {
            public void run() {
                try { r.run(); } catch (Throwable t) { failure[0] = t; }
                component.scheduleMT(new Runnable() {
                    public void run() { done.countDown(); }
                });
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    private void receive(final String xml) throws Exception {
        onWorker(new Runnable() {
            public void run() {
                try { manager.receive(XmlParser.parse(xml)); }
                catch (ChainedException e) { throw new RuntimeException(e); }
            }
        });
    }

    private XmlNode lastSent() {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void nodesAreRoutedByIdAndANodeWithoutIdEndsTheManager() throws Exception {
        receive("<e id='s1' cmd='open' type='echo'/>");
        receive("<e id='s1' cmd='data'/>");
        assertEquals(1, channels.size());
        RecordingChannel channel = channels.get(0);
        assertEquals(List.of("open", "data"), channel.got);
        // The channel's answer goes out stamped with its session id.
        assertEquals(1, sent.size());
        assertEquals("isopen", lastSent().getAttributeOrDefault("cmd", null));
        assertEquals("s1", lastSent().getAttributeOrDefault("id", null));

        // An unknown id is dropped; the manager and the other session go on.
        receive("<e id='s2' cmd='data'/>");
        assertEquals(1, sent.size());
        assertEquals(2, channel.got.size());
        assertFalse(manager.isShutdown());

        // An open of a type no factory serves is refused with an unknowntype close.
        receive("<e id='s3' cmd='open' type='nosuch'/>");
        assertEquals("s3", lastSent().getAttributeOrDefault("id", null));
        assertEquals("close", lastSent().getAttributeOrDefault("cmd", null));
        Problem2 refused = Problem2.parseOrNull(lastSent(), false);
        assertEquals(601, refused.errno);
        assertEquals("nosuch", refused.findItem("unknowntype").argOr(0, null));
        assertFalse(manager.isShutdown());

        // A node without an id ends the whole manager with a protocol error, and its sessions close.
        receive("<e cmd='data'/>");
        assertTrue(manager.isShutdown());
        Problem2 p = (Problem2) manager.getReason();
        assertTrue(p.hasItem("protoerr"));
        assertTrue(channel.isShutdown());
        assertEquals("s1", lastSent().getAttributeOrDefault("id", null));
        assertEquals("close", lastSent().getAttributeOrDefault("cmd", null));
    }

    @Test
    public void aProblemInThePeersCloseReachesTheChannelAndIsEchoed() throws Exception {
        receive("<e id='s1' cmd='open' type='echo'/>");
        RecordingChannel channel = channels.get(0);
        receive("<e id='s1' cmd='close'><problem errno='2401' debug='old engine' msgs='A,B'>"
                + "<pitem problemid='version'><parg arg='v2'/></pitem><pitem problemid='other'/></problem></e>");

        // The session's channel is stopped with the parsed problem, which is how the player reads it.
        assertTrue(channel.isShutdown());
        Problem2 p = Problem2.fromRequestStrict(channel);
        assertEquals(2401, p.errno);
        assertEquals("v2", p.findItem("version").argOr(0, null));
        assertTrue(p.hasItem("other"));
        assertArrayEquals(new String[] {"A", "B"}, p.getMessages());

        // Our close answers with the same problem, and the id is free afterwards.
        XmlNode close = lastSent();
        assertEquals("close", close.getAttributeOrDefault("cmd", null));
        Problem2 echoed = Problem2.parseOrNull(close, false);
        assertEquals(2401, echoed.errno);
        assertTrue(echoed.hasItem("version"));
        int sentBefore = sent.size();
        receive("<e id='s1' cmd='data'/>");
        assertEquals(List.of("open"), channel.got);
        assertEquals(sentBefore, sent.size());
        assertFalse(manager.isShutdown());
    }

    @Test
    public void problemElementsParseAndAttach() throws Exception {
        Problem2 p = Problem2.parseElement(XmlParser.parse(
                "<problem><pitem problemid='ioerr'/><pitem problemid='connect'/></problem>"));
        assertEquals(0, p.errno);
        assertEquals("ioerr", ((ProblemItem) p.items.get(0)).problemId);
        assertEquals("connect", ((ProblemItem) p.items.get(1)).problemId);
        assertNull(p.findItem("ioerr").args);
        try {
            Problem2.parseElement(XmlParser.parse("<trouble/>"));
            fail("parsed an element not named problem");
        } catch (ChainedException expected) {
        }

        // A close without a problem: nothing, or a retryable problem where the caller allows that.
        XmlNode bare = XmlParser.parse("<e cmd='close'/>");
        assertNull(Problem2.parseOrNull(bare, false));
        assertTrue(Problem2.parseOrNull(bare, true).hasItem("retry"));
        // A broken problem element becomes a local protocol error rather than an exception.
        Problem2 broken = Problem2.parseOrNull(XmlParser.parse("<e><problem><pitem/></problem></e>"), false);
        assertTrue(broken.hasItem("protoerr"));

        // NONE attaches nothing; a built problem round-trips through its element.
        XmlNode n = new XmlNode("e");
        Problem2.attachTo(n, ProblemFactory.NONE);
        assertNull(n.attach("problem", null));
        Problem2.attachTo(n, ProblemFactory.ioError("refused"));
        Problem2 back = Problem2.parseOrNull(n, false);
        assertEquals(2400, back.errno);
        assertEquals("ioerr", ((ProblemItem) back.items.get(0)).problemId);
        assertArrayEquals(new String[] {"UserShouldMakePrironoReady", "StreamNotAvailable"}, back.getMessages());
    }
}
