/*
 * Loads string tables. readStringMap reads the id and text of each str child of a strmap node into
 * a map and rejects duplicate ids. expandStrings returns a new map in which every $(name)
 * reference is replaced by the named string.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlNode;

public final class StringMapLoader implements ConfigReader {


    public static HashMap expandStrings(final HashMap before)
    throws ChainedException
    {
    	final HashMap after=new HashMap(before.size());
    	
    	final IMapIterator msgIt=before.mapIterator();
        while (msgIt.hasNext2()) {
            String key=(String)msgIt.next();
        	String val=(String)msgIt.currentValue();
            // Each value is rescanned from its first remaining "$(", so references brought in by a
            // substitution are expanded on later passes; with a="x$(b)", b="$(c)y" and c="z", a
            // becomes "x$(c)y" and then "xzy".
            int depth=0;
        	do {
        		final int a=val.indexOf("$(");
        		if (a==-1) {
        		    after.put(key,val);
        		    break;
        		}
        		// A missing ")" or an unknown name aborts the whole expansion, and no partial map
        		// is returned.
        		final int z=val.indexOf(")",a);
        		if (z==-1) {
        			throw new ChainedException("Unterminated $(");
        		}
        		final String k=val.substring(a+2,z);
        		// Lookups go to the unexpanded before map, which is why substituted text has to be
        		// scanned again in this loop.
        		final String str=(String)before.get(k);
        		if (str==null) {
        			throw new ChainedException("Unknown string: "+k);
        		}
        		val=val.substring(0,a)+str+val.substring(z+1);
        		// The check throws on the 1002nd substitution within one value, which stops a
        		// value that refers to itself directly or through a cycle.
        		if (depth++>1000) {
                    throw new ChainedException("Selfreffering expandsion?");
        		}
        	} while(true);
        }
        return after;
    }

    
    public static HashMap readStringMap(final XmlNode node)
    throws ChainedException
    {
        node.expectName("strmap");
        final HashMap map=new HashMap(node.childCount());
        final IIterator msgIt=node.getChildList().iterator();
        while (msgIt.hasNext2()) {
            final XmlNode msgnode=(XmlNode)msgIt.next();
            // Children with other names are skipped without error.
            if (msgnode.name()=="str") {
                String key=ConfigParser.readStringRequired(msgnode,"id");
                String val=ConfigParser.readStringRequired(msgnode,"text");
                
                if (key!=null &&
                    val!=null) {
                    // put returns the earlier value for a repeated id, so the second occurrence of
                    // an id throws.
                    if (map.put(key,val)!=null) {
                        throw new ChainedException(node,"Duplicate message: "+key);
                    }
                }
            }
            
        }
        return map;
    }

    

}
