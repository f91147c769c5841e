/*
 * Node for one key of a HashArraySet, holding the key, its hash at creation, its slot index in the
 * set's array, and prev/next links in the set's circular ring. A new node links to itself, a ring
 * of one; insertAfter splices it after a given node, and unlink bridges its neighbours around it.
 * isLinked also checks that the key still hashes as it did at creation, and equality compares keys
 * alone.
 */
package prirono.collect.util;

/**
 * Class is the location of an item.
 */
public final class HashArraySetLocation {

  HashArraySetLocation prev;
  HashArraySetLocation next;
  final Object key;
  final int hash;
  int index;

  public HashArraySetLocation(final Object thekey, final int theindex){
    prev = next = this;
    key = thekey;
    index = theindex;
    hash = (key == null) ? 0 : key.hashCode();
  }

  public boolean isLinked() {
    return next != null && prev != null && next.prev == this && prev.next == this
    && ((key == null) ? 0 : key.hashCode()) == hash;
  }

  public int hashCode(){
    return hash;
  }
  public String toString(){
    return "HashArraySetLocation("+key+","+index+","+hash+","+System.identityHashCode(this)+","+System.identityHashCode(prev)+","+System.identityHashCode(next)+")";
  }
  public boolean equals(final Object o) {
    boolean result = false;
    if (o instanceof HashArraySetLocation) {
      final HashArraySetLocation otherHsl = (HashArraySetLocation)o;
      if (key==otherHsl.key)
        result = true;
      else if (hash == otherHsl.hash && otherHsl.key != null && otherHsl.key.equals(key))
        result = true;
    }
    return result;
  }
  public void unlink(){
    prev.next = next;
    next.prev = prev;
  }
  public void insertAfter(final HashArraySetLocation newPrev) {
    prev = newPrev;
    next = newPrev.next;
    newPrev.next = this;
    next.prev = this;
  }
}
