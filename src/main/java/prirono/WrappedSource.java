/*
 * Provider decorator bound to a WrappedSyncChannel. It registers itself as that channel's cached
 * listener when built and again on every get, and reports each non-null buffer from the source to
 * the channel's sink through sizeOf. equals, hashCode and toString depend only on the source, so
 * wrappers around equal sources are equal even with different owners.
 */
package prirono;

import prirono.util.OctoBuffer;

/**
 * Wrapper for providers
 */
public final class WrappedSource implements Provider {

	final WrappedSyncChannel owner;
	final Provider source;

    @Override
	public OctoBuffer get() {
		WrappedSyncChannel.setCachedListener(this.owner, this);
		final OctoBuffer result = this.source.get();
		// A null from the source is returned as is, without being reported to the sink.
		if (result != null) {
			WrappedSyncChannel.getSink(this.owner).sizeOf(result);
		}
		return result;
	}

	WrappedSource(final WrappedSyncChannel owner1, final Provider source1) {
		this.owner = owner1;
		WrappedSyncChannel.setCachedListener(owner1, this);
		this.source = source1;
	}

	@Override
    public boolean equals(final Object obj) {
		boolean result = false;
		if (obj instanceof WrappedSource) {
			WrappedSource that = (WrappedSource) obj;
			if (this.source.equals(that.source)) {
				result = true;
            }
        }
        return result;
    }

	@Override
    public int hashCode() {
		return this.source.hashCode();
	}

	@Override
    public String toString() {
		return "(" + this.source + ")";
	}
}
