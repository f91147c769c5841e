package prirono.collect.util;

/** A link in the doubly linked circular list used by ExpiringMap. It holds previous and next pointers.

     In order to avoid small objects, the lastaccess timestamp is included here.

     The hash of the key is computed once and returned by hashCode().
*/
public final class Link {
    /** Next and previous pointers for the doubly linked circular list **/
    Link next, prev;
    final Object key;
    Object value;
    /** Time of last access **/
    long lastAccess;

    final int hash;

    @Override
    public boolean equals(Object o){
        // Only a Link may be passed; any other type throws ClassCastException. Equality covers key
        // and value, while hashCode covers only the key.
        Link l = (Link) o;
        // Avoid calling unnecessary equals().
        return (key==l.key || key!=null && key.equals(l.key)) && (value==l.value || value!=null && value.equals(l.value));
    }
    @Override
    public int hashCode(){
       return hash;
     }
    public Link(Object key, Object value, final long lastaccess) {
        this.key = key; this.value = value; lastAccess = lastaccess;
        // The hash is taken once, so a key whose hashCode later changes leaves this value stale.
        hash = key == null ? 1192227 : key.hashCode();
    }

    @Override
    public String toString(){ return "Link("+key+","+value+")"; }
}
