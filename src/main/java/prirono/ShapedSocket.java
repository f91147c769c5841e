/*
 * Route that puts a shaper around an inner route: connections and listeners are opened through the
 * inner route with a shaped outer layer on top. Depth, parent, XML, text, equality and hashing all
 * combine the shaper with the inner route, and copyWith rebuilds the wrapper only when a
 * normalizing rule changes something.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.collect.util.PooledLinkedList;
import prirono.syncexec2.Listener;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

public final
class ShapedSocket extends ComponentRoute {
	public final ShaperFactory shaper;
	public final ComponentRoute inner;
	
	@Override public
	int getDepth() {
		return this.inner.getDepth() + 5;
	}
	
	public
	ShapedSocket(ShaperFactory t, ComponentRoute cfg) {
		super(null);
		this.inner = cfg;
		this.shaper = t;
	}
	
	@Override public
	ConfigElement getParent() {
		return this.inner;
	}
	
	@Override protected
	XmlNode createXml(HashMap table) {
		PooledLinkedList items = new PooledLinkedList();
		// The shaper writes its attributes into the table, and the inner route's XML becomes the
		// only child.
		this.shaper.applyTo(table);
		items.add(this.inner.toXml2());
		return new XmlNode("shaped", table, items);
	}
	
	@Override protected
	boolean matches(Object $) {
		boolean result = false;
		if ($ instanceof ShapedSocket) {
			final ShapedSocket $2 = (ShapedSocket) $;
			if (this.shaper.equals($2.shaper)
					&& this.inner.equals($2.inner)) {
				result = true;
			}
		}
		return result;
	}
	
	@Override public
	Connection2 openWith(
			NetContext $,
			ConnectionOptions cfg, OctoBuffer mgr) {
		if ($.owner.config.logEnabled) {
			Logger.logLevel("Connect: " + this, 15,
					"socksys");
		}
		final Connection2 $2 = new Connection2($, this);
		// The outer connection is created first and the inner one attached beneath it; the start
		// task goes to the inner connection, and the caller receives the outer one.
		final Connection2 $3 = this.inner.openWith($, cfg, mgr);
		$2.attach($3, "shaped");
		$3.deliverResult(new ShapedStartTask(this,
				$3, $2));
		return $2;
	}
	
	@Override public
	ComponentRoute copyWith(NormalizingRule au) {
		ComponentRoute newInner = au.apply(this.inner);
		MapCollection newProps = au.normalize(this);
		// Identity checks: when the rule returns the same inner route and attribute objects, this
		// instance is reused.
		return (newInner != this.inner || newProps != this.attributes)
				? new ShapedSocket(newInner, this.shaper, newProps) : this;
	}
	
	@Override public
	ListenerHandler openSocket(NetContext $) {
		if ($.owner.config.logEnabled) {
			Logger.logLevel("Listen: " + this, 15, "socksys");
		}
		final ReceiverTransport $2 = new ReceiverTransport($, this);
		final ReadyPacketSender $3 = new ReadyPacketSender(this, $2);
		$2.attach(this.inner.openWithOptions($, $3), "shaped", true);
		return $2;
	}
	
	/**
	 * Takes the inner route first, unlike the public constructor, and keeps the given attributes
	 * instead of null.
	 */
	private ShapedSocket(ComponentRoute inner2, ShaperFactory e,
			MapCollection items) {
		super(items);
		this.inner = inner2;
		this.shaper = e;
	}
	
	@Override public
	int hashCode() {
		return this.inner.hashCode() + this.shaper.hashCode();
	}
	
	@Override public
	AbstractTextAppender copyTo(AbstractTextAppender appender) {
		// Prints the inner route followed by (shaped <shaper>).
		return this.inner.copyTo(appender).appendString(
				"(shaped ").appendObject(this.shaper).appendChar(
				')');
	}
}
