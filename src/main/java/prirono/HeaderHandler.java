/*
 * Accepts incoming HTTP requests and turns each into an Http10StreamSocket2 that is handed to the
 * receiver transport under an id. The id is the request query without its first character, unless
 * the Accept header names the client id header, in which case a fresh numeric id is generated. An
 * empty or already bound id gets a not-found reply and no socket.
 */
package prirono;

import prirono.collect.util.HashObjectSet;
import prirono.util.ByteOrderUtil;
import prirono.util.OctoBuffer;

public class HeaderHandler implements NamedLookup
{
	final Http10Stream s;
	private final NetContext nt;
	private final ReceiverTransport ra;
	private long nextId;
	private final HashObjectSet boundIds;

	@Override public void accept(final HttpRequest p) 
	{
		final HttpRequestHeader req=p.getRequestHeader(); 
		Logger.logLevel(s+": received header\n"+req+"\n"+"from client",15,"socksys");
		String accept=req.getHeader(Http10Stream.ACCEPT_HEADER); 
		// substring(1) drops the leading character, so "?abc" becomes "abc".
		String query=p.getQuery().substring(1);
		if(accept!=null&&accept.contains(Http10Stream.CLIENT_ID_HEADER.toString())) 
			query=nextGeneratedId();
		else if(query.length()<1||isDuplicate(query)) 
		{ 
			Logger.logLevel("Attempting to bind ID "+query+", which is empty or "+
					"duplicate. Header is "+req+"\n------------",10,"http10str"); 
			p.rejectNotFound(); 
			return; 
		} 
		PacketBase pb=p.parse(new OctoBuffer()); 
		Http10StreamSocket2 hss2=new Http10StreamSocket2(s,nt,s.base,pb,
				req.getBodyStream(),query);
		ra.handle(null,hss2);
	}
	HeaderHandler(final Http10Stream s,final NetContext nt,final ReceiverTransport ra) 
	{
		this.s=s; this.nt=nt; this.ra=ra;
		// Generated ids start at a random int and count up, so a seed of 41 gives "41" and then
		// "42".
		nextId=ByteOrderUtil.RANDOM.nextInt();
		boundIds=new HashObjectSet();
	}
	@Override public int indexOf(String name) { return 4194304; }
	private String nextGeneratedId() { return Long.toString(nextId++); }

	// records the id; false from the set means it was already bound
	private boolean isDuplicate(final String query) { return !boundIds.add(query); }
}
