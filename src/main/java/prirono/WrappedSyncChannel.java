/*
 * Decorates a ConnectionHandler, forwarding nearly every call to the delegate. Listeners,
 * callbacks and event listeners are wrapped in WrappedSource, FilterCallback and ListenerAdapter
 * objects tied to this instance. send either measures a caller-supplied buffer through the
 * Measurable sink or copies the data into a buffer from PacketBufferCache. The reported maximum
 * count is the delegate's plus the sink's size.
 */
package prirono;

import prirono.syncexec2.DelegatingEventBase;
import prirono.syncexec2.Operation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/** Wraps a ConnectionHandler, measuring or re-buffering the data it sends. */
public final class WrappedSyncChannel
extends DelegatingEventBase
implements ConnectionHandler
{
   @Override
   public boolean post (Runnable work) { return delegate.post(work); }

   @Override
   public void addListener (final Provider l) {
      delegate.addListener(wrapListener(l));
   }

   private WrappedSource cachedListener;

   @Override
   public TransportFactory secondary () { return delegate.secondary(); }

   /**
    * Reuses cachedListener when it wraps the same Provider, so the delegate receives the same
    * wrapper object. This method never fills the cache itself; only setCachedListener does. A null
    * Provider maps to null.
    */
   private WrappedSource wrapListener (Provider l) {
      return l == null ? null : (null != cachedListener
                                    && cachedListener.source == l
                                       ? cachedListener : new WrappedSource(this, l));
   }

   private final Measurable sink;

   private final PacketBufferCache codec;

   public ConnectionHandler getDelegate2 () { return delegate; }

   @Override
   public void onRemove (ConnectionCallback lis) {
      delegate.onRemove(wrapHandler(lis));
   }
   private final ConnectionHandler delegate;

   private final int bufferSize;

   @Override
   public boolean attach (SyncTSComponent owner, EventListener l) {
      Assert.checkAssertion(true);
      return delegate.attach(owner, new ListenerAdapter(this, l));
   }

   @Override
   public Object get (final int id, Object d) { return delegate.get(id, d); }

   @Override
   public void onMessage (final String msg) { delegate.onMessage(msg); }

   @Override
   public boolean isHandled () { return delegate.isHandled(); }

   @Override
   public void reject (String reason) { delegate.reject(reason); }

   @Override
   public int getPendingCount () { return delegate.getPendingCount(); }

   @Override
   public void removeListener (final Provider l) {
      delegate.removeListener(wrapListener(l));
      // The cache is cleared after removal, so a later add of the same Provider gets a new
      // wrapper.
      cachedListener = null;
   }

   WrappedSyncChannel (ConnectionHandler d, WrappedSyncChannel model, WrappedSyncChannel unused) {
      this(d, model);
   }

   /**
    * Copies sink and bufferSize from model but takes the codec from the new delegate's component;
    * the three-argument constructor ignores its last argument.
    */
   private WrappedSyncChannel (ConnectionHandler d, WrappedSyncChannel model) {
      delegate = d;
      sink = model.sink;
      codec = PacketBufferCache.getInstance(d.getComponent());
      bufferSize = model.bufferSize;
   }

   @Override
   public boolean isWritable () { return delegate.isWritable(); }

   @Override
   public int getMinSize () { return delegate.getMinSize(); }

   @Override
   protected Operation operationTarget () { return (Operation) getDelegate2(); }

   @Override
   public boolean send (DataReader cb, boolean flush, OctoBuffer z0) {
      // With z0, the caller's buffer is measured and sent with the caller's flush flag, and the
      // delegate's answer is returned. Otherwise cb is copied into a buffer of bufferSize, sent
      // with flush forced on and released according to the result, and false is returned either
      // way.
      boolean full;
      if (z0 != null) {
         sink.sizeOf(z0);
         full = delegate.send(z0, flush, z0);
      } else {
         OctoBuffer buffer = codec.obtainFrom(cb, bufferSize);
         full = delegate.send(buffer, true, buffer);
         codec.tryRelease(buffer, full);
         full = false;
      }
      return full;
   }

   @Override
   public TransportFactory primary () { return delegate.primary(); }

   private FilterCallback wrapHandler (ConnectionCallback lis) {
      return lis == null ? null : new FilterCallback(this, lis);
   }

   @Override
   public int getMaxCount () { return bufferSize; }

   @Override
   public void onAdd (ConnectionCallback lis) {
      delegate.onAdd(wrapHandler(lis));
   }

   public WrappedSyncChannel (ConnectionHandler d, Measurable size) {
      delegate = d; sink = size;
      codec = PacketBufferCache.getInstance(d.getComponent());
      // Example: a delegate reporting 1400 and a sink of size 28 give a bufferSize of 1428, which
      // getMaxCount then reports.
      bufferSize = d.getMaxCount() + size.getSize();
   }

   static Measurable getSink (WrappedSyncChannel m) {
      return m.sink;
   }

   static void setCachedListener (WrappedSyncChannel m, WrappedSource source) {
      m.cachedListener = source;
   }

}
