package prirono.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import prirono.collect.util.DelimiterTokenizer;
import prirono.collect.util.ObjectComparator;
import prirono.syncexec2.SyncStatus;

/** The parts of the streaming library that are in the build: tokens, heaps, sorting, masking, escapes, status reasons. */
public class LibraryBasicsTest {

    static final ObjectComparator BY_LENGTH = new ObjectComparator() {
        public int compare(Object a, Object b) { return ((String) a).length() - ((String) b).length(); }
    };

    @Test
    public void tokenizerSkipsEmptyTokens() {
        DelimiterTokenizer tokens = new DelimiterTokenizer(",a,,bc,", ',');
        assertEquals(2, tokens.size2());
        assertEquals("a", tokens.nextToken());
        assertEquals("bc", tokens.next());
        assertFalse(tokens.hasNext2());
    }

    @Test
    public void heapPollsSmallestFirst() {
        PriorityHeap heap = new PriorityHeap(BY_LENGTH, 0);
        for (String s : new String[] {"ccc", "a", "dddd", "bb"}) heap.add(s);
        assertEquals("a", heap.poll());
        assertEquals("bb", heap.poll());
        assertEquals("ccc", heap.poll());
        assertEquals("dddd", heap.poll());
        assertNull(heap.poll());
    }

    @Test
    public void sortIsStableAndMaskingUndoesItself() {
        Object[] words = {"bb", "x", "aa", "y"};
        ArraySort.sort(words, BY_LENGTH);
        assertArrayEquals(new Object[] {"x", "y", "bb", "aa"}, words);
        byte[] body = {1, 2, (byte) 0xF0};
        ArraySort.unmask(body, (byte) 0x5A);
        ArraySort.unmask(body, (byte) 0x5A);
        assertArrayEquals(new byte[] {1, 2, (byte) 0xF0}, body);
    }

    @Test
    public void urlSafeEncoding() {
        assertEquals("a+b%2Fc.%C3%A9", PercentEncoder.URL_SAFE.encode("a b/c.\u00e9"));
    }

    @Test
    public void statusReasonsPrintTheInnermostReason() {
        SyncStatus wrapped = SyncStatus.of(SyncStatus.STOP_CALLED.withCause(null));
        assertEquals(40004, wrapped.getCode());
        assertEquals("[..]Stop called", wrapped.toString());
        assertEquals("[..]timeout", SyncStatus.of("timeout").toString());
    }

    @Test
    public void buildStampMainPrintsTheStampAsXml() {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed));
        try {
            prirono.build.BuildStamp.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String xml = printed.toString().replaceAll("\\s+", " ");
        assertEquals("<octoBuildStamp BRANCH=\"HEAD\" JARNAME=\"android-sdk\" RECIPE=\"android-sdk (dalvik)\" VERSION=\"130417A@v313\""
                + " VUNIXDLL=\"1208140\" VWINDOWSDLL=\"121211B\" WHEN=\"1366214111382\" WHO=\"buildbot\"/> ", xml);
    }
}
