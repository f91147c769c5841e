package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IMapIterator;
import prirono.syncexec2.LifecycleComponent;
import prirono.util.ChainedException;

/**
 * Keeps at most one open listener per address. Each address kind can only be opened once the
 * handler for that kind has been set.
 */
public final class ReconfigurableListener extends LifecycleComponent
{
																	  private final HashMap	   listeners = new HashMap();
																	  private final NetContext         config;
																	  private EventListener				   packetHandler;
																	  private ResultHandler 			   streamHandler;
																	  private ResultListener		   datagramHandler;
																	  private NamedLookup incompleteHandler;

	/** Throws if no handler is set for the kind of the given address. */
	private void checkAddressSupported(ConfigElement adr) throws ChainedException
	{
		// The kinds are tested in the same order as in openListener. An address matching several
		// kinds takes the first branch, so both chains must stay in step.
		if (adr instanceof AbstractStreamFactory)
		{ if (datagramHandler==null) throw new ChainedException(adr,"Datagram addresses not supported here"); }
		else if (adr instanceof ComponentRoute)
		{ if (streamHandler==null) throw new ChainedException(adr,"Stream addresses not supported here"); }
		else if (adr instanceof HttpAddress)
		{ if (incompleteHandler==null) throw new ChainedException(adr,"HTTP addresses not supported here"); }
		else if (adr instanceof TransportFactory)
		{ if (packetHandler==null) throw new ChainedException(adr,"Packet addresses not supported here"); }
		else
		{ Logger.logLevel((Object)("Strange type of socket address: "+adr.getClass()),5,"socksys"); }
	}

	/** Opens a listener for each address of the set; unsupported addresses are logged and skipped. */
	public void listen(AddressList as)
	{
		// Each address is checked and opened on its own, so one unsupported address is logged
		// without stopping the rest.
		ConfigElement items [] = NormalizingRule.FULL.apply(as).getAddresses();
		for(int i=0; i<items.length; i++)
		{
			try
			{ checkAddressSupported(items[i]);
			  openListener(items[i]); }
			catch (ChainedException e)
			{ Logger.logFull(e,"Argument to ReconfigurableListener.listen(MultiSocketAddress) needs sanitizing: "+items[i],5,"socksys"); }
		}
	}

	private void openListener(ConfigElement adr)
	{
		if (!listeners.containsKey(adr))		// Don't listen again on an address that already has a listener
		{ ScheduledConnection list;
		  if (adr instanceof AbstractStreamFactory)
			list = ((AbstractStreamFactory)adr).createWithSettings(config,datagramHandler);
		  else if (adr instanceof ComponentRoute)
			list = ((ComponentRoute)adr).openWithOptions(config,streamHandler);
		  else if (adr instanceof HttpAddress)
			list = ((HttpAddress)adr).listen(config,incompleteHandler);
		  else if (adr instanceof TransportFactory)
		    list = ((TransportFactory)adr).createWithOptions(config,packetHandler);
		  else
		  { Logger.logLevel((Object)("Strange type of socket address: "+adr.getClass()),5,"socksys");
		    return; }
		  // Keyed by address, so a later listen() with the same address leaves this channel alone.
		  listeners.put(adr,list);
		  addChildTask(list);
		  list.runOrDefer(new ListenerShutdownTask(this,adr,list)); }
	}

	@Override
	protected Object transformStatus(int newStatus, Object arg)
	{ listeners.clear();
	  return super.transformStatus(newStatus,arg); }

	/** Sets the packet handler and passes it on to the stream listeners already open. */
	public void setPacketHandler(EventListener h)
	{
		packetHandler=h;
		IMapIterator      i;
		for(i=listeners.mapIterator(); i.hasNext2(); )
		{
		  { Object adr = i.next();
		  // Only ComponentRoute listeners get the new handler; listeners of the other kinds keep
		  // the handler they were opened with.
		  if (adr instanceof ComponentRoute)
		  { Listener2 list = (Listener2)i.currentValue();
			list.setListener(h);
		  }
		}}
	}

	static HashMap getListeners(ReconfigurableListener l)
	{ return l.listeners; }

	/** A listener still registered for its address has shut down: this one ends with its status. */
	static boolean onListenerLost(ReconfigurableListener l, ScheduledConnection list, String adr)
	{ return l.takeOverStatus(list, adr); }

	public ReconfigurableListener(NetContext conf)
	{
		super(conf.component);
		this.config=conf;
	}
}
