/*
 * Stream factory that pairs a dispatcher factory with a kind; a negative kind builds PrefixGram
 * instances and any other kind builds GridgramElement. createChannel fails with code 40027 when
 * options are null, and otherwise connectAsync reuses a running channel over a compatible
 * registered prefix. When no such channel exists, it builds a PrefixDispatcherFactory and runs
 * SocketCheckTask once that completes. createUnit finds or registers a PrefixDispatcher2 for the
 * fully normalized dispatcher and returns a channel on it. Equality and hashing use kind and
 * dispatcher only.
 */
package prirono;

import prirono.collect.util.IMapIterator;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.SyncShutdownHandler;

public abstract class SocksConnector extends AbstractStreamFactory {

    public final AbstractStreamFactory dispatcher;

    @Override
    public final FreshDatagramHandler createChannel(final NetContext root,
            final ConnectionOptions options) {
        if (root.owner.config.logEnabled) {
            Logger.logLevel("Connect: " + this, 15, "socksys");
        }
        final FreshDatagramHandler z = new FreshDatagramHandler(root, this);
        if (options == null) {
            z.fail(40027);
        } else {
            this.connectAsync(z, root, options);
        }
        return z;
    }

    private void connectAsync(final FreshDatagramHandler z,
            final NetContext root,
            final ConnectionOptions options) {
        final SocketSystem owner = root.owner;
        DatagramSocketBase result;
        DispatcherCreator creator;
        // The lock on datagramStreams is also held by createUnit, so reading prefixes here and
        // inserting into it there do not interleave.
        synchronized (owner.datagramStreams) {
            IMapIterator ix =
                    owner.prefixes.mapIterator();
            IMapIterator iterator = ix;
            // There are three exits. An exhausted iterator leaves result null and breaks. An
            // incompatible prefix, or a channel that is not running, moves on to the next entry
            // and discards that channel. A running channel breaks with it as result.
            while (true) {
                if (!iterator.hasNext2()) {
                    result = null;
                } else {
                    final AbstractStreamFactory prefix = (AbstractStreamFactory) iterator.next();
                    if (!dispatcher.isCompatible(root, prefix)) {
                        continue;
                    }
                    Logger.logLevel("Using " + prefix
                            + " dispatcher for connecting to " + this, 15, "socksys");
                    final PrefixDispatcher2 listener = ((PrefixDispatcher2) iterator.currentValue());
                    result = new SocksChannel(root.component,
                            (this.kind < 0 ? new PrefixGram(this.kind, prefix) : new GridgramElement(this.kind, prefix)),
                            listener,
                            4, null);
                    if (!result.isRunning()) {
                        continue;
                    }
                }
                // creator is read under the lock on every exit, but it is used only when no
                // channel was found.
                creator = owner.rootConfig;
                break;
            }
        }

        if (result != null) {
            z.handleDatagram(result);
        } else {
            SyncShutdownHandler dc1 = new PrefixDispatcherFactory(this, creator, this.dispatcher, root.root, options);
            dc1.runOrDefer(root.component.toAction(new SocketCheckTask(this, dc1, z, root, options)));
        }
    }

	public final int kind;

	/**
	 * True only for another SocksConnector of the same kind whose dispatcher this dispatcher
	 * considers compatible.
	 */
	@Override
    protected final boolean isCompatible(final NetContext root, final AbstractStreamFactory delegate) {
		boolean result = false;
		if (delegate instanceof SocksConnector) {
			SocksConnector that = (SocksConnector) delegate;
			if (kind == that.kind) {
				if (this.dispatcher.isCompatible(root, that.dispatcher)) {
					result = true;
	            }
			}
		}
	    return result;
	}

	@Override
    public final AbstractStreamFactory rebind(final NormalizingRule rule) {
	    AbstractStreamFactory rebuilt1 = rule.apply(this.dispatcher);
	    MapCollection rebuilt2 = rule.normalize(this);
	    // The comparison is by reference: the same object is returned only when the rule changed
	    // neither the dispatcher nor the attributes. Otherwise a new instance of the kind's
	    // subclass is built from the rebuilt parts.
	    if ((rebuilt1 == this.dispatcher) && (rebuilt2 == this.attributes)) {
	        return this;
	    } else {
	        return (this.kind < 0 ? new PrefixGram(this.kind, rebuilt1, rebuilt2) : new GridgramElement(this.kind, rebuilt1, rebuilt2));
	    }
	}

	@Override
    public final ConfigElement getParent() {
	    return this.dispatcher;
	}

    SocksConnector(final int kind2,
            final AbstractStreamFactory delegate, final MapCollection c1) {
		super(c1);
		dispatcher=delegate;
		kind=kind2;
	}

    /**
     * Equal kind and equal dispatchers match regardless of attributes, which fits hashCode using
     * only those two values.
     */
    @Override
    public final boolean matches(final Object obj) {
		boolean result = false;
		if (obj instanceof SocksConnector) {
			SocksConnector b = (SocksConnector) obj;
			if (kind == b.kind) {
				if (dispatcher.equals(b.dispatcher)) {
					result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final DatagramSocketBase createUnit(final NetContext root) {
        if (root.owner.config.logEnabled) {
            Logger.logLevel("Listen: " + this, 15, "socksys");
        }
        AbstractStreamFactory locator;
        locator = this.dispatcher
                .rebind(NormalizingRule.FULL);
        // Any map value that is not a PrefixDispatcher2, including none, is replaced by a new one.
        // A later call with an equal locator then reuses that dispatcher.
        synchronized (root.owner.datagramStreams) {
            Object obj = root.owner.prefixes
                    .get(locator);
            PrefixDispatcher2 impl;
            if (obj instanceof PrefixDispatcher2) {
                impl = (PrefixDispatcher2) obj;
            } else {
                impl = new PrefixDispatcher2(root.root,
                        locator);
                root.owner.prefixes.put(locator, impl);
            }
            return new SocksChannel(root.component, this,
                    impl, 3, null);
        }
    }

	static void invokeConnect(final SocksConnector ctx,
	        final FreshDatagramHandler z, final NetContext root,
	        final ConnectionOptions options) {
		ctx.connectAsync(z, root, options);
	}

	/**
	 * Shifts the second value left by 8 and adds the first and the constant 19730813; int overflow
	 * wraps. For example, dispatcher hash 5 and kind 2 give 512 + 5 + 19730813 = 19731330.
	 */
	static int combineHash(final int n1, final int n2) {
		return ((n2 << 8) + n1 + 19730813);
	}

	@Override
    public final int hashCode() {
		return combineHash(this.dispatcher.hashCode(), this.kind);
	}
}
