/*
 * Transport factory that combines several component routes, each with its RouteKey. createBasic
 * builds a listening SocketListener with one child stream per component, each wrapped in a
 * PrefixStreamType with 645. create builds the outgoing HandlerSocket: it prefixes the payload
 * with handshakeA and the short 645, gives each component slot its own route, and runs a
 * ConnectionIterator under a TimeoutOperation whose completion delivers the result. copyWith
 * returns this when a rule changes neither components nor properties. Equality and the cached hash
 * depend only on the components.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.TimeoutOperation;
import prirono.util.AbstractTextAppender;
import prirono.util.ArraySort;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

public final class SplitNode extends TransportFactory {


	SplitNode(ComponentRoute[] components, RouteKey[] componentKeys,MapCollection properties) {
		super(properties);
		this.components = components;
		this.componentKeys = componentKeys;
		// Seed 199832, then hash*19 plus each component's hash, in int arithmetic that wraps. With
		// one component of hash 1 this gives 3796808 + 1 = 3796809. Properties are left out,
		// matching matches().
		int hashCode = 199832;
		for (int i = 0,length=components.length; i < length; i++) {
			hashCode = hashCode * 19 + components[i].hashCode();
		}
		this.hash = hashCode;
	}

	public final ComponentRoute[] components;
	final RouteKey[] componentKeys;
	private final int hash; //Speed up hashCode


	@Override
	protected XmlNode createXml(HashMap map) {
		XmlNode[] attrs = new XmlNode[components.length];
		for (int i=0;i<attrs.length;i++) {
			attrs[i]=components[i].toXml2();
		}
		XmlNode node = new XmlNode("split4",map);
		node.addChildren(new CircularArrayList(attrs, false));
		return node;
	}

	@Override
	public AbstractTextAppender copyTo(AbstractTextAppender sb) {
		// One component prints without brackets, as "A+split"; two print as "[A|B]+split".
		if (components.length != 1) {
			sb.appendChar('[');
			for (int i = 0; i < components.length; i++) {
				if (i != 0) {
					sb.appendChar('|');
				}
				components[i].copyTo(sb);
			}
			sb.appendChar(']');
		} else {
			components[0].copyTo(sb);
		}
		return sb.appendNullable("+split");
	}
	
	@Override
	public Listener2 createBasic(NetContext mediaFactoryContext) {
		SocketListener c = new SocketListener(mediaFactoryContext.component, this);
		// Every PacketSinkHandler and the ProtocolRefresh share this array; each handler gets its
		// own index.
		ServerSlot[] handshakes = new ServerSlot[components.length]; 
		ListenerHandler[] childStreams = new ListenerHandler[handshakes.length];
		for (int i=0;i<handshakes.length;i++) {
			PacketSinkHandler h=new PacketSinkHandler(this, c, handshakes, i);
			
			ByteArraySource document = new ByteArraySource(SplitSocket.handshakeA, "split3", h);			
			document.data = SplitSocket.handshakeB;
			document.complete = false;
			document.length = 4000;
			
			childStreams[i] = new PrefixStreamType(645, components[i]).openWithOptions(mediaFactoryContext, document);
		}
		c.attachAll(childStreams, new ProtocolRefresh(this, childStreams, handshakes, c));
		return c;
	}

	@Override
	public int getDepth() { 
		// The smallest child depth minus 3; for example, depths 10 and 7 give 4. With no
		// components the result is Integer.MAX_VALUE - 3.
		int depth = Integer.MAX_VALUE;
		for (ComponentRoute tcpParams:components) {
			depth = Math.min(depth, tcpParams.getDepth());
		}
		return depth - 3; 
	}

	@Override
	public HandlerSocket create(NetContext mediaFactoryContext, ConnectionOptions route, OctoBuffer buffer) {
		int mask;
		// An empty or null payload gets a fresh 8-byte buffer and mask 0x7FFFF000; a payload gets
		// 0x7FFFF001.
		if (buffer==null || buffer.isEmpty()) {
			buffer = new OctoBuffer(8);
			mask = 0x7FFFF000;			
		} else {
			mask = 0x7FFFF001;
			// Buffers of 6000 bytes or more are replaced by a 4020-byte buffer that advances and
			// skips 20 bytes and then takes the first 4000 bytes. A 7000-byte buffer keeps 4000
			// bytes, while one of 5999 bytes is left whole.
			if (buffer.size() >= 6000) { //Forcefully shorten the buffer
				OctoBuffer shortenedMessage = new OctoBuffer(4000+20);
				shortenedMessage.advancePosition(20);
				shortenedMessage.skipBytes(20);
				shortenedMessage.writeFrom(buffer, 4000);
				buffer = shortenedMessage;
			}
			SplitPipe.resetBuffer(buffer);
		}
		// Prepending handshakeA and then 645 puts 645 first, then handshakeA, then the payload.
		SplitPipe.prepend(buffer, SplitSocket.handshakeA);
		buffer.prependShort(645);
		SplitSocket.fail();

		HandlerSocket result = new HandlerSocket(mediaFactoryContext, this);
		// Without a route, the socket fails with 40027 and is returned with no timeout task
		// started.
		if (route == null) {
			result.fail(40027);
		} else {
			ServerSlot[] handshakes = ServerSlot.createSlots(componentKeys);
			// A single slot takes the route itself; otherwise route.replicate yields one
			// ConnectionOptions per key, assigned by index.
			if (handshakes.length == 1) {
				handshakes[0].route = route;
			} else {
				ConnectionOptions[] connParams = route.replicate(componentKeys.length);		
				for (int i=0;i<handshakes.length;i++) {
					handshakes[i].route = connParams[i];
				}				
			}
			TimeoutOperation timeoutTask = new TimeoutOperation(mediaFactoryContext.component, new ConnectionIterator(this, handshakes, mediaFactoryContext, buffer));

			timeoutTask.start();

			SplitHandshakeListener h = new SplitHandshakeListener(this, result, handshakes, mask, timeoutTask); 

			ByteArraySource document = new ByteArraySource(SplitSocket.handshakeB, "split3!",h);			
			document.length = 4000;

			// The result's completion runs a SplitStopTask over the timeout task, and the timeout
			// task's completion runs SocketDelivery with the document and the result.
			result.addCompletion(new SplitStopTask(timeoutTask));

			timeoutTask.addCompletion(new SocketDelivery(this, timeoutTask, document, result));

		}
		return result;
	}

	@Override
	public TransportFactory copyWith(NormalizingRule visitor) {
		SplitNode current = this;
		ComponentRoute[] newParams = new ComponentRoute[current.components.length];
		// Cleared as soon as the rule returns a different object for any component; when disabled,
		// the rule returns each component unchanged.
		boolean allEquals = true;
		for (int i=0;i<current.components.length;i++) {
			ComponentRoute tcpParams = visitor.apply(current.components[i]);
			if (tcpParams != current.components[i]) {
				allEquals = false;
			}
			newParams[i] = tcpParams;  
		}
		
		MapCollection visitedProperties = visitor.normalize(current);
		
		RouteKey[] componentKeys;
		// Same components and the same property map give this node back. Changed properties alone
		// keep the old arrays and keys, while changed components rebuild the keys.
		if (allEquals) {
			if (visitedProperties == current.attributes) {
				return current;
			} else {
				newParams = current.components;
				componentKeys = current.componentKeys;
			}
		} else {
			componentKeys = RouteKey.buildKeys(newParams);
		}
			
		current = new SplitNode(newParams, componentKeys, visitedProperties);
		
		return current;
	}
	

	@Override
	public int hashCode() {
		return hash;
	}
	
	
	@Override
	protected boolean matches(Object object) {
		// Only the components are compared, not properties or keys.
		if (!(object instanceof SplitNode)) {
			return false;
		}

		SplitNode otherUri = (SplitNode) object;

		return ArraySort.arraysEqual(components, otherUri.components);
	}

	@Override
	public ConfigElement getParent() {
		// Only a single-component node has a parent, its sole component.
		if (components.length==1) {
			return components[0];
		} else {
			return null;
		}
	}

	/**
	 * Builds the keys from the components and passes null properties.
	 */
	public SplitNode(ComponentRoute[] components) {
		this(components, RouteKey.buildKeys(components), null);
	}


	@Override
	public ConfigElement[] getChildren() {
		// Returns the internal array, not a copy.
		return components;
	}
}
