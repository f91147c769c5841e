/*
 * Wraps another connection callback. On connect it first writes the host span to the outer
 * channel's sink, then passes the same arguments to the wrapped callback and returns its answer.
 * Equality, hash code and text all come from the wrapped callback alone, so two filters around
 * equal delegates are equal even when their outer channels differ.
 */
package prirono;

import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.OctoBuffer;

/**
 * Intercepts connection callbacks.
 */
public final class FilterCallback implements ConnectionCallback {

    @Override
    public boolean onConnect(ByteSpan host, boolean accepted, OctoBuffer err2)
            throws ChainedException {
        WrappedSyncChannel.getSink(outerChannel).writeTo(host);

        /*
         * Now, trigger the original connect method.
         */
        return delegate.onConnect(host, accepted, err2);
    }


    @Override
    public String toString() {
        return "(" + delegate + ")";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FilterCallback && delegate.equals(((FilterCallback)obj).delegate);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

FilterCallback(WrappedSyncChannel object,ConnectionCallback delegate){
this.outerChannel = object;
this.delegate = delegate;
}
    private final ConnectionCallback delegate;
    final WrappedSyncChannel outerChannel;
}
