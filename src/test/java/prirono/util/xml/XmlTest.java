/*
 * Round-trip and rejection tests for the XML parser and the node formatters: a protocol message
 * parses into a named element with attributes and children, each formatter's output parses back to
 * equal values with entities escaped and restored, and malformed input fails with a
 * ChainedException.
 */
package prirono.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import prirono.util.ChainedException;

/** The engine protocol's documents: parsing messages, formatting them back, refusing malformed ones. */
public class XmlTest {

    /**
     * Mixes double and single quoted attribute values and puts newline indentation between tags;
     * childCount 1 at 208 shows this whitespace is not kept as a child.
     */
    static final String URL_MESSAGE = "<e id=\"s1\" cmd=\"url\" pid=\"1\" playerurl=\"http://127.0.0.1:9/x\" duration=\"-1\">"
            + "\n  <seek mode='time' max=\"3600\"/>\n</e>";

    @Test
    public void messageParsesToItsAttributesAndChildren() throws Exception {
        XmlNode e = XmlParser.parse(URL_MESSAGE);
        assertEquals("e", e.name());
        assertEquals("s1", e.getAttribute("id"));
        assertEquals("url", e.getAttributeOrDefault("cmd", ""));
        assertEquals("http://127.0.0.1:9/x", e.getAttribute("playerurl"));
        assertEquals("-1", e.getAttribute("duration"));
        // The default is returned for an absent attribute, here null.
        assertNull(e.getAttributeOrDefault("osaport", null));
        assertEquals(1, e.childCount());
        assertEquals("time", e.getChild("seek").getAttribute("mode"));
        assertEquals("3600", e.child("seek").getAttribute("max"));
        // What the connection sends (indented, flags 2) reads back as the same message.
        XmlNode again = XmlParser.parse(e.toStringIndented(2));
        // Only the counts and a few values are compared, so attribute order in the indented output
        // is free.
        assertEquals(e.attributes().size(), again.attributes().size());
        assertEquals("http://127.0.0.1:9/x", again.getAttribute("playerurl"));
        assertEquals("3600", again.getChild("seek").getAttribute("max"));
    }

    @Test
    public void escapedCharactersRoundTrip() throws Exception {
        // Covers the named entities for &, <, > and " plus the numeric reference &#65;, which is
        // 'A'.
        XmlNode parsed = XmlParser.parse("<p text=\"a&amp;b &lt;c&gt; &quot;d&quot; &#65;\">x &lt; y &amp;&amp; z</p>");
        assertEquals("a&b <c> \"d\" A", parsed.getAttribute("text"));
        assertEquals("x < y && z", parsed.onlyChild().text());

        // Holds both quote kinds, <, >, & and a non-ASCII letter, so every formatter has to escape
        // attribute text.
        String tricky = "say \"it's\" <now> & \u00e9";
        XmlNode node = new XmlNode("problem").setAttribute("text", tricky).setAttribute("quote", "\"q\"");
        node.addChild(new XmlTextNode(null, "1 < 2 & 3 > 2"));
        // Each formatted form is passed as the assertion message, so a failure names the output
        // that failed to round-trip.
        for (String formatted : new String[] {node.toString(), node.toStringIndented(2), node.toXmlString()}) {
            XmlNode back = XmlParser.parse(formatted);
            assertEquals(formatted, tricky, back.getAttribute("text"));
            assertEquals(formatted, "\"q\"", back.getAttribute("quote"));
            assertEquals(formatted, "1 < 2 & 3 > 2", back.onlyChild().text());
        }
    }

    @Test
    public void doctypeWithOnlyARootNameParses() throws Exception {
        // The DOCTYPE carries only a root name, with no external or internal subset, and is
        // skipped before the root element.
        XmlNode e = XmlParser.parse("<!DOCTYPE e>\n<e id=\"s1\"/>");
        assertEquals("e", e.name());
        assertEquals("s1", e.getAttribute("id"));
    }

    @Test
    public void malformedDocumentsThrow() {
        // In order: empty input, unclosed root, misnested tags, two roots, duplicate attribute,
        // raw '<' in a value, unknown entity, unterminated value, and a name starting with a
        // digit.
        String[] bad = {
            "",
            "<e id=\"s1\">",
            "<e><f></e></f>",
            "<e/><f/>",
            "<e id=\"s1\" id=\"s2\"/>",
            "<e a=\"x<y\"/>",
            "<e a=\"&bogus;\"/>",
            "<e a=\"unterminated/>",
            "<1e/>",
        };
        for (String xml : bad) {
            try {
                XmlParser.parse(xml);
                fail("parsed: " + xml);
            } catch (ChainedException expected) {
                // the reader closes the connection on this
            }
        }
    }
}
