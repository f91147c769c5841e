package prirono;

import prirono.util.CharArray;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlFormatter;

/**
 * Renders the log's records as text: entries through formatEvent, status records through
 * formatStatus.
 */
public abstract class LogFormatter implements ResultCallback {
    @Override
    public void onResult(Transformer source, CharArray name, ByteSink result, long time) {
        if (result instanceof LogEntry) {
            formatEvent(source, name, (LogEntry) result, time);
        } else if (result instanceof ProtocolError) {
            formatStatus(source, name, (ProtocolError) result);
        }
    }

    public abstract void formatStatus(Transformer source, CharArray buffer, ProtocolError status);

    public abstract void formatEvent(Transformer source, CharArray buffer, LogEntry entry, long time);

    public void formatPacket(CharArray buffer, ZeroValue disconnectEvent) {
        // Formatters that show no disconnect events keep this no-op.
    }

    /** Appends a payload; an XML element is written as XML, indented when asked. */
    protected static void formatObject(CharArray buffer, Object payload, boolean indent) {
        if (payload instanceof XmlElement) {
            new XmlFormatter(buffer, indent ? 0 : 0x100).write((XmlElement) payload);
        } else {
            buffer.appendObject(payload);
        }
    }
}
