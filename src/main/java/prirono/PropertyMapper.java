/*
 * Normalizing rule that merges properties named by attributes of one XML element into a config
 * element's attributes. Each key present on the element is enabled with its id bits, and normalize
 * copies a key's value in when those bits meet the target's mask. Values are read from the element
 * once and cached. An error raised while normalizing is held and rethrown by resolve once the
 * predecessor has resolved.
 */
package prirono;

import prirono.collect.util.BaseMap;
import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.ChainedException;
import prirono.util.xml.XmlElement;

public final class PropertyMapper extends NormalizingRule
{
	private static final PropertyKey[] keys=PropertyKey.values();
	private final XmlElement config;
	private int [] flags;
	private Object[] cache;
	private ConfigElement current;
	private ChainedException pendingError;
	
	@Override public MapCollection normalize(final ConfigElement target)
	{
		// A target already holding LOCATION was normalized before; after an error every call
		// passes attributes through unchanged until resolve clears it.
		if(hasIdentity(target)||pendingError!=null) return target.attributes;
		final HashMap map=new HashMap(target.attributes);
		map.put(PropertyKey.LOCATION,config);
		// Bit 8 is always set, 16 is added for the element being resolved and 32 when the parent
		// lacks a LOCATION. A key with id 48 thus applies to the current target or one with a
		// plain parent, but not to another target whose parent has a LOCATION.
		int mask=inheritFlags(target)|8;
		if(target==current) mask|=16;
try{		for(int i=0;i<keys.length;i++)
		if((flags[i]&mask)!=0)
		{
			if(!keys[i].appliesTo(target))
			{
				// Bit 128 turns a key that does not apply into an error instead of a skip.
				if((keys[i].id&128)!=0) throw new ChainedException(config,keys[i].name,"This property does not apply to "+target);
				continue;	
			}
			if(cache==null) cache=new Object[keys.length];
			if(cache[i]==null) cache[i]=keys[i].read(config);
			map.put(keys[i],cache[i]);
		}
} catch(final ChainedException ce) { pendingError=ce; return target.attributes; }
		return map;
	}

	PropertyMapper(final XmlElement config)
	{
		super(true);
		this.config=config;
		flags=new int[keys.length];
		for(int i=0;i<keys.length;i++)
		if(config.hasAttribute(keys[i].name)) flags[i]=keys[i].id;
	}

	ConfigElement resolve(final ConfigElement predecessor) throws ChainedException
	{
		current=predecessor;
		final ConfigElement result=predecessor.resolve(this);
		current=null;
		if(pendingError!=null)
		{
			final ChainedException ce=pendingError;
			pendingError=null;
			throw ce;
		}
		return result;
	}

	private static boolean hasIdentity(final ConfigElement target) { return target.getAttribute(PropertyKey.LOCATION)!=null; }
	private static int inheritFlags(final ConfigElement target)
	{
		int inheritFlags=32;
		ConfigElement parent=target.getParent();
		// With no parent the first child stands in; with neither, the 32 default is kept.
		if(parent==null)
		{
			final ConfigElement[] children=target.getChildren();
			if(children==null||children.length==0) return inheritFlags;
			parent=children[0];
		}
		inheritFlags=(hasIdentity(parent)?0:32);
		return inheritFlags;
	}
	@Override protected void applyRules(BaseMap normalizedAttributes,final ConfigElement target) { throw new RuntimeException(); }
}
