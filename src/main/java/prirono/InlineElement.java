/*
 * Content source whose data is carried in its own key. The text after "INLINE." is decoded and
 * parsed as XML once, when the object is built, and read always returns that same node. Writes are
 * refused with a log entry, and close does nothing.
 */
package prirono;

import prirono.util.xml.XmlNode;

public final class InlineElement extends ContentSource
{
    private final TimedXmlNode content;

    @Override
    void write(TimedXmlNode node)
    {
        Logger.logLevel((Object) ("Attempt to update inline element " + name), 138,
            "dirclient");
    }

    InlineElement(String key)
    {
        super(key);
        Assert.checkAssertion(key.startsWith("INLINE."));
        String str = prirono.util.StringCodec.decodeValue(key
                .substring("INLINE.".length()));

        XmlNode node;

        try
        {
            node = prirono.util.xml.XmlParser.parse(new prirono.util.MessageReason("Inline data"), str);
        } catch (prirono.util.ChainedException e)
        {
            Logger.logFull(e, "While parsing inline key: " + key, 12,
                "dirclient");
            // A parse error is logged and leaves a TimedXmlNode that wraps null, so the
            // constructor never throws.
            node = null;
        }
        // Both time values are Long.MAX_VALUE.
        content = new TimedXmlNode(node, 9223372036854775807L,
                9223372036854775807L);
    }

    @Override
    void close(DirectoryLookup j)
    {
    }

    @Override
    TimedXmlNode read(DirectoryLookup j)
    {
        return content;
    }
}
