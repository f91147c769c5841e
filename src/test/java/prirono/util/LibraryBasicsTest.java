/*
 * Unit tests that pin the observable behaviour of the small utility classes: token splitting,
 * stable sorting and byte masking, URL encoding, the build stamp printed as XML, the growable byte
 * ring buffer and its big-endian helpers, and the config attribute readers over parsed XML nodes.
 * Each test builds its own inputs, so no state is shared between tests except the replaced and
 * restored System.out in the build stamp test.
 */
package prirono.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import prirono.collect.util.DelimiterTokenizer;
import prirono.collect.util.ObjectComparator;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/** The parts of the streaming library that are in the build: tokens, sorting, masking, escapes, buffers, config. */
public class LibraryBasicsTest {

    /**
     * Orders strings by length alone, so strings of equal length compare as 0 and only a stable
     * sort keeps their input order. Lengths are never negative, so the subtraction cannot
     * overflow; "bb" against "x" gives 2 - 1 = 1.
     */
    static final ObjectComparator BY_LENGTH = new ObjectComparator() {
        public int compare(Object a, Object b) { return ((String) a).length() - ((String) b).length(); }
    };

    @Test
    public void tokenizerSkipsEmptyTokens() {
        // The input has a leading, a doubled and a trailing comma, and all three empty tokens are
        // expected to be dropped, which leaves just "a" and "bc". Both nextToken and next are
        // expected to advance the same cursor.
        DelimiterTokenizer tokens = new DelimiterTokenizer(",a,,bc,", ',');
        assertEquals(2, tokens.size2());
        assertEquals("a", tokens.nextToken());
        assertEquals("bc", tokens.next());
        assertFalse(tokens.hasNext2());
    }

    @Test
    public void sortIsStableAndMaskingUndoesItself() {
        Object[] words = {"bb", "x", "aa", "y"};
        // "x" and "y" tie at length 1 and stay in input order, as do "bb" and "aa" at length 2; an
        // unstable sort could swap either pair and fail the check.
        ArraySort.sort(words, BY_LENGTH);
        assertArrayEquals(new Object[] {"x", "y", "bb", "aa"}, words);
        byte[] body = {1, 2, (byte) 0xF0};
        // Each expected byte is the input XOR 0x5A: 0x01 gives 0x5B, 0x02 gives 0x58 and 0xF0
        // gives 0xAA. Applying the same key a second time must restore the original array in
        // place.
        ArraySort.unmask(body, (byte) 0x5A);
        assertArrayEquals(new byte[] {0x5B, 0x58, (byte) 0xAA}, body);
        ArraySort.unmask(body, (byte) 0x5A);
        assertArrayEquals(new byte[] {1, 2, (byte) 0xF0}, body);
    }

    @Test
    public void urlSafeEncoding() {
        // The space becomes '+', '/' becomes %2F, '.' is kept, and é becomes its two UTF-8 bytes
        // %C3%A9.
        assertEquals("a+b%2Fc.%C3%A9", PercentEncoder.URL_SAFE.encode("a b/c.\u00e9"));
    }

    @Test
    public void buildStampMainPrintsTheStampAsXml() {
        // main prints to System.out, so the stream is swapped for a buffer and then restored in
        // finally. If it were not restored after a throw, later tests would print into the dead
        // buffer.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed));
        try {
            prirono.build.BuildStamp.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Every run of whitespace collapses to one space, so the line breaks and indentation of
        // the printed XML don't matter; the final newline becomes the trailing space in the
        // expected text.
        String xml = printed.toString().replaceAll("\\s+", " ");
        assertEquals("<octoBuildStamp BRANCH=\"HEAD\" JARNAME=\"android-sdk\" RECIPE=\"android-sdk (dalvik)\" VERSION=\"130417A@v313\""
                + " VUNIXDLL=\"1208140\" VWINDOWSDLL=\"121211B\" WHEN=\"1366214111382\" WHO=\"buildbot\"/> ", xml);
    }

    @Test
    public void bufferGivesBackIntsShortsAndStringsWhereverTheRingWraps() throws Exception {
        // Each offset from 0 to 7 shifts where the first value starts in the 8-byte ring, so every
        // int and short is written across the wrap point at some offset. The 4 + 2 + 2 bytes plus
        // two strings also exceed 8, so the ring must grow while its contents are wrapped.
        for (int offset = 0; offset < 8; offset++) {
            OctoBuffer buffer = new OctoBuffer(8);
            // Writing and then reading offset filler bytes moves the read and write positions
            // forward without leaving any data behind.
            buffer.writeBytes(new byte[offset]);
            buffer.readBytes2(offset);
            buffer.writeInt(0x81828384);
            buffer.writeShort(0x8586);
            // Written last but read first at 78, so pushShort is expected to put its two bytes in
            // front of everything already queued.
            buffer.pushShort(0x7071);
            // The full ring grows with its bytes in order.
            buffer.writeStringLength("h\u00e9llo");
            buffer.writeStringZero("<e id=\"\u00e9\"/>");
            assertEquals(0x7071, buffer.readShort2());
            assertEquals(0x81828384, buffer.readInt());
            // readShort2 is compared against a short, so 0x8586 is expected back sign-extended as
            // a negative value, while 0x7071 at 78 is positive either way.
            assertEquals((short) 0x8586, buffer.readShort2());
            assertEquals("h\u00e9llo", buffer.readUTF());
            assertEquals("<e id=\"\u00e9\"/>", buffer.readZeroTerminatedString());
            assertTrue(buffer.isEmpty());
        }
        // The buffer and the array helpers agree on big-endian order, high byte first.
        byte[] bytes = new byte[6];
        // -2 is stored as FF FF FF FE and 0x1234 as 12 34 at index 4, high byte first, which the
        // buffer must read back the same way.
        ByteOrderUtil.putInt(bytes, 0, -2);
        ByteOrderUtil.putShort(bytes, 4, 0x1234);
        OctoBuffer read = new OctoBuffer(bytes);
        assertEquals(-2, read.readInt());
        assertEquals(0x1234, read.readUnsignedShort());
        OctoBuffer written = new OctoBuffer();
        written.writeInt(0x01020304);
        assertEquals(0x01020304, ByteOrderUtil.getInt(written.copy(), 0));
        // Two hex digits per byte in buffer order, so the four bytes 1, 2, 3, 4 become "01020304",
        // and decode reverses it.
        assertEquals("01020304", StringCodec.encode(written));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, StringCodec.decode("01020304"));
    }

    @Test
    public void readingPastTheEndThrowsAndKeepsTheBytes() throws Exception {
        OctoBuffer buffer = new OctoBuffer();
        buffer.writeString("<a/>");
        // The zero byte is what ends the first document; writeString itself adds no terminator.
        buffer.writeByte(0);
        buffer.writeString("<b x=\"1\"");
        assertEquals("<a/>", buffer.readZeroTerminatedString());
        // An incomplete document stays buffered until its terminator arrives.
        try {
            // The second document has no zero byte yet. The later read at 113 returning the whole
            // document shows that a failed read consumes nothing.
            buffer.readZeroTerminatedString();
            fail("no terminator yet");
        } catch (BufferEmptyException expected) {
        }
        buffer.writeStringZero("/>");
        assertEquals("<b x=\"1\"/>", buffer.readZeroTerminatedString());

        buffer.writeShort(7);
        buffer.writeByte(1);
        try {
            // A short and a byte make 3 bytes, one fewer than an int needs, and size() at 122
            // confirms all 3 are still buffered.
            buffer.readInt();
            fail("3 bytes read as an int");
        } catch (BufferEmptyException expected) {
        }
        assertEquals(3, buffer.size());
        assertEquals(7, buffer.readShort2());
        assertEquals(1, buffer.readByte());
        try {
            buffer.readByte();
            fail("read from empty buffer");
        } catch (BufferEmptyException expected) {
        }
        try {
            // The first four bytes give a length of 9, but only one byte follows.
            new OctoBuffer(new byte[] {0, 0, 0, 9, 'x'}).readUTF();
            fail("string longer than the buffer");
        } catch (BufferEmptyException expected) {
        }
        try {
            // 'g' is not a hex digit; decoding reports this as a ChainedException, not as a buffer
            // underrun.
            StringCodec.decode("0g");
            fail("not hex");
        } catch (ChainedException expected) {
        }
    }

    @Test
    public void configAttributesReadOrFallBackToTheirDefaults() throws Exception {
        // The leading space in " 4711" is still expected to read as the number 4711.
        XmlNode open = XmlParser.parse("<e cmd=\"open\" osaport=\" 4711\" sendnwevents=\"true\" unique=\"ab01\"/>");
        assertEquals(4711, ConfigParser.readInt(open, "osaport"));
        assertTrue(ConfigParser.readBoolRequired(open, "sendnwevents", false));
        // An absent attribute yields the given default here, even from the reader named Required;
        // the throwing cases are shown at 168 and 170.
        assertFalse(ConfigParser.readBoolRequired(open, "absent", false));
        assertEquals("ab01", ConfigParser.readStringOr(open, "unique", null));
        assertNull(ConfigParser.readStringOr(open, "absent", null));
        // A null node yields the default instead of failing.
        assertEquals("d", ConfigParser.readStringOr(null, "unique", "d"));
        assertTrue(ConfigParser.readBoolOr(open, "sendnwevents", false));
        assertTrue(ConfigParser.readBoolOr(open, "UseTimeserver", true));
        assertFalse(ConfigParser.readBoolOr(null, "UseTimeserver", false));
    }

    @Test
    public void aTimeOfThirtyDaysInSecondsReadsAsMilliseconds() throws Exception {
        XmlNode entry = XmlParser.parse("<entry ttl=\"2592000\"/>");
        // The first argument scales the value: 2592000 × 1000 = 2,592,000,000, which is beyond
        // Integer.MAX_VALUE (2,147,483,647), so the product must be computed as a long.
        assertEquals(2592000000L, ConfigParser.readTime(1000, entry, "ttl"));
    }

    @Test
    public void malformedConfigValuesThrowOrKeepTheDefault() throws Exception {
        // "47x" is not a number, and "True" is rejected by the strict reader, which accepts only
        // lowercase "true". The lenient reader treats "yes" as malformed too.
        XmlNode open = XmlParser.parse("<e osaport=\"47x\" sendnwevents=\"True\" UseTimeserver=\"yes\"/>");
        // Each pair names the reader to call and the attribute to read; an absent int counts as an
        // error, unlike an absent bool at 147.
        for (String[] read : new String[][] {{"int", "osaport"}, {"int", "absent"}, {"bool", "sendnwevents"}}) {
            try {
                if (read[0].equals("int")) {
                    ConfigParser.readInt(open, read[1]);
                } else {
                    ConfigParser.readBoolRequired(open, read[1], false);
                }
                fail("read " + read[1]);
            } catch (ChainedException expected) {
                // DalvikNetworkChannel logs the open message and drops it
            }
        }
        // The lenient reader logs the bad value and keeps the default.
        assertTrue(ConfigParser.readBoolOr(open, "UseTimeserver", true));
        // With both defaults tried, the result tracks the default each time, which shows that
        // "yes" is ignored rather than read as true.
        assertFalse(ConfigParser.readBoolOr(open, "UseTimeserver", false));
    }
}
