/*
 * Sends one batched POST to the directory server for a set of DirClientElements and writes a timed
 * XML entry back into each of them. The constructor indexes the elements, builds a plain-text body
 * with one line per key and starts a DirserverFetch only if some element is due. An answer arrives
 * through deliverResponse and is handled once, guarded by done. run is registered as the fetch's
 * completion, so a fetch that ends with no answer handled fails the query. Each of the three
 * outcomes ends in client.finish: true when nothing is due or an answer was handled, false on
 * failure.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.syncexec2.HttpRequestOperation;
import prirono.syncexec2.StatusMessages;
import prirono.util.ByteSequence;
import prirono.util.CharArray;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.OctoBuffer;
import prirono.util.StringCodec;
import prirono.util.xml.XmlNode;

public final class DirServerQuery implements Runnable{

	private HttpRequestOperation fetch;
	private boolean done=false;
	private final DirserverQuery client;
	private final NetContext context;
	/** A map from a key to the DirClientElement waiting for the result. */
	private final HashMap pending;
	/** A map from a DirClientElement to its cached XML node, for elements that sent a hash. */
	private final HashMap responses;
	private final long startTime;

	DirServerQuery(DirserverQuery p_client, final Object[] elms) {
		this.client=p_client;
		context=client.scheduler.getClockTimer();

		// Pending is keyed by dcE.name, while handleResponse removes entries by the key the server
		// returns, so whatever is left afterwards went unanswered.
		pending=new HashMap(elms.length*2);
		for (int i=0;i<elms.length;i++) {
			final DirClientElement dcE= (DirClientElement) elms[i];
			pending.put(dcE.name,dcE);
		}
		this.responses=new HashMap(elms.length);

		startTime=client.scheduler.now();
		if (client.addresses!=null) {
			final HttpRequestHeader httpreq=new HttpRequestHeader();
			httpreq.setMethod("POST");
			final OctoBuffer request=new OctoBuffer();
			// anyDue stays false unless at least one element reports isDue at startTime, and with
			// none due no request is sent at all.
			boolean anyDue=false;
			IMapIterator it=pending.mapIterator();
			while(it.hasNext2()) {
				 final DirClientElement el=(DirClientElement)it.nextValue();
				 anyDue|=el.isDue(startTime);
				 final XmlNode xml=el.getXmlNode();
				 if (xml!=null) {
					 // Each body line is "hash key" when a cached XMLHASH exists and just "key"
					 // otherwise, ending in CR LF; for example cached hash h1 on key a gives "h1
					 // a" then CR LF.
					 final String hash=xml.getAttributeOrDefault("XMLHASH",(String)null);
					 if (hash!=null) {
						 responses.put(el,xml);
						 request.writeString(hash);
						 request.writeByte(' ');
					 }
				 }
				 request.writeString(el.getKey());
				 request.writeByte(0x0d);
				 request.writeByte(0x0a);
			}
			

			httpreq.setBody((ByteSequence) request);

			httpreq.setContentType("text/plain");
			httpreq.setPath("/v1");
			if (anyDue) {
				fetch=new DirserverFetch(this,context,"dirclient",client.addresses,httpreq);
				fetch.start();
				// The completion is added after start; it fails the query only if the fetch ends
				// before handleResponse has set done.
				fetch.addCompletion(this);
			}
			else client.finish(true); // Nothing needs updating
		}
		else {
			Logger.logLevel("Aborting dirquery: No server addresses known",15,"dirclient");
			fail(40017);
		}
	}

	private void fail(int reason) {
		Logger.logLevel("Dirquery started at "+startTime+" failed: "+StatusMessages.describe(reason),20,"dirclient");

		// Failure is reported to every element in the client's queryResults, not only to those in
		// pending.
		IIterator it=client.queryResults.iterator();
		while (it.hasNext2()) {
			final DirClientElement el=(DirClientElement)it.next();
			el.notifyListeners(reason);
		}
		client.finish(false);

		client.lastQueryTime=0;
	}

	/**
	 * Returns now plus the duration ConfigParser.readTime reads from the attribute, or 0 when the
	 * attribute is absent or cannot be parsed; callers treat 0 as "not set".
	 */
	private static long readTtl(XmlNode xml,String attName,long now,String key) {
		long ttl=0;
		if (xml.hasAttribute(attName)) {
			try {
				final long bind=ConfigParser.readTime(1000,xml,attName);
				ttl=now+bind;
			} catch (ChainedException e) {
				Logger.logFull(e.getMessage()+" (key="+key+")",null,138,"dirclient");
			}
		}
		return ttl;
	}
	private TimedXmlNode buildEntry(XmlNode e,String key,TimedXmlNode def) {
		final long now=client.scheduler.now();
		long ttl=readTtl(e,"ttl",now,key);
		long softttl=readTtl(e,"softttl",now,key);
		// Without its own ttl, an entry takes def.latest, and def.earliest too when softttl is
		// also missing; with a ttl but no softttl, the soft deadline equals the ttl.
		if (ttl==0) {
			ttl=def.latest;
			if (softttl==0) softttl=def.earliest;
		}
		else if (softttl==0) {softttl=ttl;}
		return new TimedXmlNode(e,softttl,ttl);
	}

	private void handleResponse(XmlNode answer) {
		// done makes a second answer a no-op and also tells run not to fail the query.
		if (!done) {
			done=true;
			final long now=client.scheduler.now();

			final long ttl=readTtl(answer,"ttl",now,"<octodir>");
			long softttl=readTtl(answer,"softttl",now,"<octodir>");
			long timeoutTime=ttl;
			// A missing top-level ttl defaults to now+7,200,000, and a missing softttl then equals
			// that deadline.
			if (timeoutTime==0) {
				timeoutTime=now+2*60*60*1000;
			}
			if (softttl==0) {
				softttl=timeoutTime;
			}
			final TimedXmlNode def=new TimedXmlNode(null,softttl,timeoutTime);

			IIterator it=answer.getChildList().iterator();
			while (it.hasNext2()) {
				final XmlNode e=(XmlNode)it.next();
				String key=e.getAttributeOrDefault("key",(String)null);
				TimedXmlNode replacement;
				if (key!=null) {
					replacement=buildEntry(e,key,def);
				}
				else if (e.name()=="disappeared") {
					try {
						key=StringCodec.decode(StringCodec.decode(e.getAttributeOrDefault("was",(String)null)));
					} catch (ChainedException undecodable) {
						Logger.logFull(undecodable, "Undecodable dirserver key",12,"dirclient");
						continue;
					}
					replacement=def;
				}
				else {
					Logger.logFull(e, "Keyless dirserver response",12,"dirclient");
					continue; 
				}
				// Removing the key both finds the waiting element and marks it answered; a key
				// that is unknown or answered twice is only logged.
				final IHandledQuery dcE=(DirClientElement)pending.remove(key);
				if (dcE==null)  {
					Logger.logFull(e, "Unexpected dirserver response",12,"dirclient");
				}
				else {
					dcE.write(replacement);
				}
			}
			// Elements the server did not answer keep their cached node, if any
			final IMapIterator unanswered=pending.mapIterator();
			while (unanswered.hasNext2()) {
				final DirClientElement dcE=(DirClientElement)unanswered.nextValue();
				final XmlNode xml=(XmlNode)responses.get(dcE);
				// An unanswered element that sent a hash gets its cached node back, with deadlines
				// read from that node's own ttl attributes; one with no cached node gets def.
				final TimedXmlNode replacement=xml==null?
						def:
							buildEntry(xml,(String)unanswered.current(),def);
				dcE.write(replacement);
			}
			client.finish(true);
		}
	}
	
	/** Passes a dirserver answer to the query. */
	static void deliverResponse(DirServerQuery dq,XmlNode xmlNode) {
		dq.handleResponse(xmlNode);		
		
	}
	
	/*
	 * Called when the fetch shuts down; if no answer was delivered
	 * the query fails.
	 */
	@Override
	public void run() {
		// When no answer was handled, a fetch that reports isDone fails with 40029; otherwise the
		// fetch's own status code is used.
		if (!done) {
			client.lastQueryTime=0;
			if (fetch.isDone()) {
				fail(40029);
			}
			else {
				fail(fetch.getStatusCode());
			}
		}
	}
	
	@Override
	public String toString() {
		final CharArray ca=new CharArray();
		ca.appendString2("ExternalQuery");
		// Lists the elements still in pending, so after an answer only the unanswered ones appear.
		final IIterator it=pending.iterator();
		while(it.hasNext2()) {
			ca.appendChar2('/');
			ca.appendObject(it.next());
		}
		return ca.toString();			
	}
	
	/** Returns the client that owns the query. */
	static DirserverQuery getClient(DirServerQuery dsq) {
		return dsq.client;
	}

	/**
	 * fetch stays null when no addresses were known or no element was due, so cancel then does
	 * nothing.
	 */
	void cancel() {
		if (fetch!=null) fetch.shutdownNow();
	}

}
