/*
 * Keeps a key-to-value map and a value-to-key map in step, so each key and each value belongs to
 * at most one pair. put drops any pair already using the key or the value, then adds the new pair
 * to both maps. Each removal clears the pair from both sides.
 */
package prirono.collect.util;

import prirono.Assert;

/** One-to-one map that keeps both keys and values unique.
 */
public final class BiMap {
  private final HashMap forward,backward;

/*-------------------------------------------------------------------------*/
  public BiMap(){
    forward=new HashMap();backward=new HashMap();
  }
/*-------------------------------------------------------------------------*/
  public IIterator keyIterator(){
    return forward.iterator();
  }
/*-------------------------------------------------------------------------*/
  public Object get(final Object ofkey){
    return forward.get(ofkey);
  }
/*-------------------------------------------------------------------------*/
  public void put(final Object key,final Object value) {
    // Example: with a→1 and b→2, put(a,2) first removes a→1 and 1→a, then 2→b and b→2, leaving
    // only a→2 and 2→a. A null result is taken to mean there was no earlier pair.
    Object o = forward.remove(key);
    if (o!=null) backward.remove(o);

    o = backward.remove(value);
    if (o!=null) forward.remove(o);

    forward.put(key,value);
    backward.put(value,key);
  }
/*-------------------------------------------------------------------------*/
  public Object removeByKey(final Object key) {
    final Object removed = forward.remove(key);
    if (removed==null)
      return null;
    else {
      Assert.checkAssertion(backward.remove(removed).equals(key));
      return removed;
    }
  }
/*-------------------------------------------------------------------------*/
  public Object removeByValue(final Object value){
    final Object removed = backward.remove(value);
    if(removed==null)
      return null;
    else {
      final Object er = forward.remove(removed);
      Assert.checkAssertion(er.equals(value));
      return removed;
    }
  }
}
