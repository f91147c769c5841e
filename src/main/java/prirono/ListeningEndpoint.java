/*
 * Presents a listening socket as a Status whose code is the port and whose detail is the object
 * itself. It also gives two text forms for logs. copyTo writes "Listening on <endpoint>: <label>",
 * and appendTo writes the shorter "(listening on <endpoint>)". getValue returns the label.
 */
package prirono;

import prirono.syncexec2.Status;
import prirono.syncexec2.ValueSource;
import prirono.util.AbstractTextAppender;
import prirono.util.AbstractTextSource;

public final class ListeningEndpoint extends AbstractTextSource
        implements Status, ValueSource {

    final ConfigElement endpoint;
    final Object label;
    final int port;

    ListeningEndpoint(AbstractSocketHandler handler, int port, Object l) {
        this.endpoint = handler.getEndpoint();
        this.port = port;
        this.label = l;
    }

    @Override
    public AbstractTextAppender copyTo(AbstractTextAppender out) {
        out.appendNullable("Listening on ").appendObject(endpoint).appendNullable(": ");
        return out.appendObject(label);
    }

    @Override
    public int getCode() {
        return this.port;
    }

    @Override
    public Object getDetail() {
        return this;
    }

    /**
     * Takes the port from the other status's code and the label from its detail.
     */
    ListeningEndpoint(AbstractSocketHandler p, Status s) {
        this(p, s.getCode(), s.getDetail());
    }

    @Override
    public Object getValue() {
        return this.label;
    }

    @Override
    public void appendTo(AbstractTextAppender out) {
        out.appendNullable("(listening on ").appendObject(endpoint).appendChar(')');
    }

}
