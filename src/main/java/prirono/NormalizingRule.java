/*
 * Base for attribute rewriting rules. Subclasses fill in applyRules, and normalize runs it on a
 * copy of an element's attributes, returning the original map when nothing changed. The apply
 * overloads return their argument unchanged when the rule is disabled; otherwise they delegate to
 * copyWith, mapEach or rebind. FULL and LIMITED are FlagFilter instances that differ only in their
 * third argument.
 */
package prirono;

import prirono.collect.util.BaseMap;
import prirono.collect.util.HashMap;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.MapCollection;

public abstract class NormalizingRule implements Visitor {

	public final boolean enabled;

	protected NormalizingRule(boolean enabled) {
		this.enabled =  enabled;
	}

	public MapCollection normalize(ConfigElement tags) {

		HashMap transformedAttributes = new HashMap(tags.attributes);

		applyRules(transformedAttributes, tags);

		// A change in size alone forces a copy, because a removed key never shows up in the loop
		// below.
		boolean doCopy = tags.attributes.size()!=transformedAttributes.size();
		
		for (IMapIterator it=transformedAttributes.mapIterator();it.hasNext2();) {
			PropertyKey currentKey = (PropertyKey) it.next();
			Object currentVal = it.currentValue();
			// A changed or added value that does not apply to the element, or is invalid, is only
			// logged; it stays in the copy, and doCopy is set either way.
			if (!currentVal.equals(tags.getAttribute(currentKey))) {			
				if (!currentKey.appliesTo(tags)) {
					Logger.logLevel(String.valueOf(tags.getClass()) + " cannot have " +currentKey,5,"socksys");
				} else if (!currentKey.isValidValue(currentVal)) { 
					Logger.logLevel(currentKey + " cannot be " +currentVal,5,"socksys");					
				}
				doCopy = true;
			}
		}

		// Returning the same map lets callers detect "no change" by identity, as
		// SplitNode.copyWith does.
		if (!doCopy) {
			return tags.attributes;
		}

		return transformedAttributes.fixMap();

	}

	protected abstract void applyRules(BaseMap tags, ConfigElement attributeMap);

	public final ComponentRoute apply(ComponentRoute params) {
		if (enabled) {
			params = params.copyWith(this);
		}
		return params;
	}

	public final TransportFactory apply(TransportFactory factory) {
		if (enabled) {
			factory = factory.copyWith(this);
		} 
		return factory;
	}

	public final HttpAddress apply(HttpAddress url) {
		if (enabled) {
			url = url.copyWith(this);
		} 
		return url;
	}

	public final AddressList  apply(AddressList node) {
		if (enabled) {
			node = node.mapEach(this);
		} 
		return node;
	}

	/**
	 * Unlike the apply overloads, this one resolves the node whether or not the rule is enabled.
	 */
	public final ConfigElement  applyTo(ConfigElement node) {
		return node.resolve(this);
	}

	@Override
	public AddressList visit(ConfigElement tags) {
		return applyTo(tags);
	}

	public static final NormalizingRule FULL = new FlagFilter(true, 0, 5, -1);
	
	public static final NormalizingRule LIMITED  = new FlagFilter(true, 0, 3, -1); 
	
	public final AbstractStreamFactory  apply(AbstractStreamFactory vv2) {
		if (enabled) {
			vv2 = vv2.rebind(this);
		}
		return vv2;
	}

}
