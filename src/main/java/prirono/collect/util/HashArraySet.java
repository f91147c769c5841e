/*
 * Keeps a set of keys in an order set by insertion: new keys join the tail, or the front with
 * addToHead, and duplicates are refused. Each key gets a HashArraySetLocation that lives in three
 * structures at once: the map from key to location, the dense elements array at slot
 * location.index, and a circular doubly linked ring from head that carries the order. Removal
 * moves the last array slot into the freed one, so the array order drifts while the ring order
 * holds.
 */
package prirono.collect.util;

import java.util.NoSuchElementException;

import prirono.Assert;
import prirono.Logger;

/** This class keeps a set of object ordered by the order in which they were added.
 * The class also supports pushing an item to the "head". The class does not support
 * setting a key again, to change its place.
 *
 * @see HashArraySetLocation
 * @see HashArraySetIterator
 */

public final class HashArraySet implements IndexedSet {
  private static final HashArraySetLocation[] EMPTY_ARRAY = new HashArraySetLocation[0];

  /**
   * Number of keys and also the next free slot: elements[0..size) are filled and every slot from
   * size on is null.
   */
  int size = 0;
  HashArraySetLocation[] elements;
  /**
   * Maps each key to its location; insert checks it first to refuse duplicates, and removeKey uses
   * it to find the location.
   */
  private final HashMap map;
  /**
   * First location of the ring; head.prev is the tail, and head is null exactly when size is 0.
   */
  HashArraySetLocation head;

  /**
   * Incremented by each insert and each removal; iterators compare it against their own copy.
   */
  int modCount;
/*-------------------------------------------------------------------------*/
  public HashArraySet(final int capacity){
    map = new HashMap(capacity);
    if (capacity < 1)
      elements = EMPTY_ARRAY;
    else
      elements = new HashArraySetLocation[capacity];
  }
/*-------------------------------------------------------------------------*/
  /** Creates the iterator object.
   */
  public BasicIterator nodeIterator() {
    // The iterator constructor reads head, so an empty set gets the shared empty iterator instead.
    return isEmpty() ? BasicIterator.EMPTY : new HashArraySetIterator(this);
  }
  public IIterator iterator() {
    return nodeIterator();
  }

/*-------------------------------------------------------------------------*/
  static HashMap getMap(final HashArraySet hashArraySet) {
    return hashArraySet.map;
  }

  /**
   * removeLocation leaves the map alone, so a caller must remove the key from the map first, as
   * removeKey and HashArraySetIterator.remove both do.
   */
  static Object removeLocationFor(final HashArraySet hashArraySet, final HashArraySetLocation location) {
    return hashArraySet.removeLocation(location);
  }

  private void grow(){
    // Grows by half, to at least 2: lengths 0 or 1 become 2, 2 becomes 3, and 4 becomes 6.
    final HashArraySetLocation[] newArray = new HashArraySetLocation[Math.max(2, (elements.length * 3) >>> 1)];
    System.arraycopy(elements, 0, newArray, 0, size);
    elements = newArray;
  }

  private boolean insert(final Object key, final boolean atHead) {
    // A key already present is refused with no change at all, not even to modCount or to its
    // place.
    final HashArraySetLocation existingHle = (HashArraySetLocation) map.get(key);
    if (existingHle != null)
      return false;
    if (size == elements.length)
      grow();
    final HashArraySetLocation hsl = new HashArraySetLocation(key, size);
    elements[size] = hsl;
    map.put(key, hsl);
    size++;
    modCount++;
    if (head == null) {
      head = hsl;
      hsl.prev = hsl.next = hsl;
    }
    else {
      // Splicing after the tail appends at the end. Because the ring is circular, moving head onto
      // the new node puts it first instead: ring A,B plus addToHead(C) gives C,A,B.
      hsl.insertAfter(head.prev);
      if (atHead) head = hsl;
    }
    return true;
  }
  /** Adds an item.
   * @param value to be added
   * @return true if the object was added, false if object already added once.
   */
  public boolean addToTail(final Object value) {
    return insert(value, false);
  }
  /** Adds all keys of the collection to the tail.
   * @return true if at least one key was added.
   */
  public boolean addAll(final Collection collection) {
    boolean changed = false;
    if (collection != null && !collection.isEmpty()) {
      final IIterator it = collection.iterator();
      final int count = it.size2();
      // Loops size2 times rather than on hasNext2; the non-short-circuit | still calls addToTail
      // for every key once changed is true.
      for (int i = 0; i < count; i++)
        changed = addToTail(it.next()) | changed;
    }
    return changed;
  }
  /** Removes a key. The last element of the array is moved into the freed index.
   */
  public boolean removeKey(final Object o) {
    final HashArraySetLocation towipe = (HashArraySetLocation) map.remove(o);
    if (towipe == null)
      return false;
    removeLocation(towipe);
    return true;
  }
  /**
   * Detaches a location from the ring and the array in constant time: the location in the last
   * slot moves into the freed slot and takes its index. Example: slots [A,B,C], removing A gives
   * [C,B] with C.index 0. When the removed location is itself last, it is rewritten to its own
   * slot and then cleared.
   */
  private Object removeLocation(final HashArraySetLocation towipe) {
    modCount++;
    size--;
    if(size>0) {
      // Head moves on before unlinking, so it never points at a detached node.
      if (head == towipe)
        head = head.next;
      towipe.unlink();
      final HashArraySetLocation hsl = elements[size];
      // A null last slot means the invariants are already broken, so the details are logged before
      // the assertion fails.
      if (hsl == null) {
        checkInvariants();
        Assert.checkAssertion(false, "While removing " + towipe);
      }
      else {
        hsl.index = towipe.index;
        elements[towipe.index] = hsl;
      }
    }
    else {
      head = null;
    }
    elements[size] = null;
    return towipe.key;
  }
  /** Copies all keys in order to the target array starting at the offset.
   *  The target array must have space.
   * @return the number of keys
   * @throws ArrayIndexOutOfBoundsException if there is not enough space.
   */
  public int copyKeysTo(final Object[] target, final int offset) {
    if (size == 0) return size;
    // Walks the ring, not the array, so keys come out in ring order; offset plus size must fit
    // within target.
    HashArraySetLocation hsl = head;
    int idx = offset;
    for (int cnt = 0; cnt < size; cnt++, idx++) {
      target[idx] = hsl.key;
      hsl = hsl.next;
    }
    return size;
  }
/*-------------------------------------------------------------------------*/
  public Object getFirstKey() {
    if (head == null)
      throw new NoSuchElementException();
    return head.key;
  }

/*-------------------------------------------------------------------------*/
  public int keys(final Object[] values) {
    return copyKeysTo(values, 0);
  }

/*-------------------------------------------------------------------------*/
  public boolean addKey(final Object value) {
    return insert(value, false);
  }

/*-------------------------------------------------------------------------*/
  public boolean addToHead(final Object value) {
    return insert(value, true);
  }

/*-------------------------------------------------------------------------*/
  public int size() {
    return size;
  }

/*-------------------------------------------------------------------------*/
  public Object[] keys() {
    final Object[] result = new Object[size];
    copyKeysTo(result, 0);
    return result;
  }

/*-------------------------------------------------------------------------*/
  /**
   * @see HashMap#isEmpty
   */
  public boolean isEmpty(){
    return size == 0;
  }

/*-------------------------------------------------------------------------*/
  /**
   * @see HashMap#containsKey
   */
  public boolean containsKey(final Object key){
    return map.containsKey(key);
  }

/*-------------------------------------------------------------------------*/
  public int hashCode() {
    return map.hashCode();
  }

/*-------------------------------------------------------------------------*/
  /**
   * @see HashMap#equals
   */
  public boolean equals(final Object maybeHal){
    if (!(maybeHal instanceof HashArraySet)) return false;
    else return map.equals(((HashArraySet)maybeHal).map);
  }

  /**
   * Debug check that logs the first broken rule at level 5 and returns without throwing. It
   * checks, in order: map hash codes, size against the map, filled and null slots with matching
   * indices, head null exactly when empty, then a walk of the ring.
   */
  public void checkInvariants() {
    int i;
    map.checkHashcodes();
    if (size != map.size()){
      Logger.logLevel((Object) ("Size differ between size "+size +" and hashmap size "+map.size()), 5, "HashArySet");
      return;
    }
    for (i = 0; i < elements.length; i++){
      final HashArraySetLocation hsl = elements[i];
      if (i >= size){
        if (hsl != null){
          Logger.logLevel((Object) ("Found a location where none was expected: "+hsl), 5, "HashArySet");
          return;
        }
      } else {
        if (hsl == null){
          Logger.logLevel((Object) ("Missing a location at index "+i), 5, "HashArySet");
          return;
        }
        if (hsl.index != i){
          Logger.logLevel((Object) ("Location "+hsl+" should not be at index "+i), 5, "HashArySet");
          return;
        }
      }
    }
    if(size == 0){
      if(head != null)
        Logger.logLevel((Object) ("Size is 0, but head is pointing to "+head), 5, "HashArySet");
      return;
    }
    if(head == null){
      Logger.logLevel((Object) ("Size is "+size+" but head is pointing to null"), 5, "HashArySet");
      return;
    }
    HashArraySetLocation hsl = head;
    int count = 0;
    // Each visited node must be linked, sit in its own slot and be the map's location for its key;
    // a node failing isLinked ends the loop and falls through to the last log.
    while(hsl.isLinked()){
      if(hsl.index<0 || hsl.index >= size || hsl != elements[hsl.index]){
        Logger.logLevel((Object) ("Location "+hsl+" has a strange index or not represented after "+count+" of "+size), 5, "HashArySet");
        return;
      }
      if(map.get(hsl.key)!=hsl){
        Logger.logLevel((Object) ("HashMap did not return same location for "+hsl+": "+map.get(hsl.key)+
                      " after "+count+" of "+size), 5, "HashArySet");
        return;
      }
      count++;
      hsl = hsl.next;
      // The walk stops on returning to head, on a null link, or after more than twice size steps,
      // which bounds a ring that never closes back to head; then the visit count must equal size.
      if(hsl !=null && hsl != head && count <= size*2)
        continue;
      if(count!=size){
        Logger.logLevel((Object) ("When walking links we saw "+count+" but should have seen "+size), 5, "HashArySet");
      }
      return;
    }
    Logger.logLevel((Object) ("Location "+hsl+" is not consistent after "+count+" of "+size),
                         5, "HashArySet");
  }

}
