package prirono.collect.util;

import prirono.Assert;
import prirono.Logger;
import prirono.TimeSource3;

/**
* A Map where the entries timeout in a predetermined amount of time. An entry age is measured from when it
 * was inserted or, if enabled, last <i>accessed</i>. Expired entries are removed when methods are called.
*/
public final class ExpiringMap implements MapCollection{

    /** The clock we use to check expiry with **/
    private final TimeSource3 clock;
    /** Time before an object is timed out **/
    private long timeout;
    /** if timeouts are based on creation time or last access time? **/
    private final boolean refreshOnAccess;

    /** The actual storage. Mapping keys to linked nodes. **/
    private final HashMap map;

    /** First entry in our insert/aging/iterator list. **/
    private Link head;

    public ExpiringMap(final TimeSource3 clock, long timeout, boolean replaceOnCreation) {
	this(clock, 17, timeout, replaceOnCreation);
    }
    /** Creates a ExpiringMap. The clock will be used to manage aging.
     * If replaceOnCreation is false, reading an entry refreshes its last-access time.
    */
    public  ExpiringMap(final TimeSource3 clock, int initialSize, long timeout, boolean replaceOnCreation) {
	Assert.checkAssertion(clock!=null);
	Assert.checkAssertion(timeout>=0);
	this.clock = clock;
	map = new HashMap(initialSize);
	this.timeout = timeout;
	refreshOnAccess = !replaceOnCreation;
    }

    /** maps key to value. Returns the previous value, or null if there was none or it had expired. */
    public  Object put(final Object key, final Object value) {
	long now = clock.now();
	Object rc = null;
	// The list is kept oldest-first: new or touched links go to the tail, so expiry only needs to
	// look at the head.
	Link le = (Link) map.get(key);
	if (le == null){
	    le = new Link(key, value,now);
	    addLast(le);
	    map.put(key, le);
	    // Each call removes at most two expired entries, which spreads the cleanup over later
	    // calls.
	    expireEntries(now,2);
	} else {
	    rc = le.value;
	    // An entry is live while lastAccess >= now - timeout. With timeout 1000 and now 5000, 4000
	    // is live and 3999 is expired.
	    boolean refresh = le.lastAccess >= now - timeout ;
	    if (refresh) {
		if (refreshOnAccess) touch(le,now);
	    } else {
		// An expired entry is restamped and moved to the tail before expireEntries runs, so that
		// call cannot remove the entry being overwritten.
		touch(le, now);
	    }
	    expireEntries(now,2);
	    le.value = value;
	    // A replaced expired value goes to onRemoved and is not returned, the same as if the entry
	    // had already been gone.
	    if (!refresh) {
		onRemoved(key,rc);
		rc = null;
	    }
	}
	return rc;
    }

    /** sets last-access time to now and moves the node to the end of the list.
     *@return always true
    */
    private boolean touch(Link node, long now){
	node.lastAccess = now;
	unlink(node);
	addLast(node);
	return true;
    }

    /**
     * Cleans up nodes that have expired.
     * 
     * @param time
     *           Current time.
     * @param tries The maximal number of nodes to remove.
     */
    private void expireEntries(final long time, int tries) {
	final long expired = time - timeout;
	// The loop stops at the first live head, because older entries come before it in the list. At
	// least one expired entry is removed even when tries is below 1.
	for (Link l = head; head != null && l.lastAccess < expired;) {
	    removeEntry(l);
	    // l.next still reaches the successor because unlink leaves the removed link's own pointers
	    // unchanged.
	    l = l.next;
	    if (head==null || --tries <= 0) break;
	}
    }

    /** Runs a basic sanity check on the list. */
    public boolean checkIntegrity() {
	if (!map.checkHashcodes()) return false;
	if (head == null) {
	    if (map.isEmpty()) return true;
	    Logger.logLevel((Object)("Head is null, but map contains keys? "+map.size()),5,"HashMapCTO");
	    return false;
	}
	int entries= 0;
	int ks = map.size();
	for (Link l = head;; l = l.next) {
	    // Check if map and pointers agree.
	    entries++;
	    Object o = map.get(l.key);
	    if (o != l) {
		Logger.logLevel((Object)(("Link "+l+" != "+o+" in map")),5,"HashMapCTO");
		return false;
	    }
	    // Check all pointers exist and agree.
	    if (l.next ==null || l.next.prev != l){
		Logger.logLevel((Object)(("Link "+o+" have strange next linking: "+ l.next)),5,"HashMapCTO");		return false;
	    }
	    if (l.prev ==null || l.prev.next != l){
		Logger.logLevel((Object)(("Link "+o+" have strange prev linking: "+ l.prev)),5,"HashMapCTO");		return false;
	    }
	    // If we have more entries than the map, we are in a loop.
	    if (entries > ks) {
		Logger.logLevel((Object)(("Loop detected! "+ l)),5,"HashMapCTO");
		return false;
	    }
	    if (l.next == head) break;
	}
	// If we havent checked all entries in the map, the map contains nodes that are not on our iterator.
	if (entries != ks ) {
	    Logger.logLevel((Object)(("Wrong number of keys "+ks+" != "+entries)),5,"HashMapCTO");
	    return false;
	}
	return true;
    }

    /**
     * Removes an entry. Removing from map as well as aging-list. This method will not follow the link-pointers, so
     * it is safe to remove entries while we iterate.
    */
    private boolean removeEntry(Link lentry) {
	// The link is removed by its key, so the map must map that key to this same link.
	Link l = (Link) map.remove(lentry.key);
	unlink(lentry);
	if (l != lentry) {
	    checkIntegrity();
	    Assert.checkAssertion(false,"Key:"+lentry+" got "+l);
	}
	// This runs for expiries only; remove() goes through removeInternal and does not report.
	onRemoved(lentry.key,lentry.value);
	return true;
    }

    /**
     * Appends a link at the end of the circular list, or makes it the head of an empty list.
    */
    private void addLast(Link le) {
	if (head == null) {
	    head = le;
	    // A single link is its own next and prev.
	    le.next = le;
	    le.prev = le;
	} else {
	    // Inserting just before head puts the link at the tail of the ring.
	    le.next = head;
	    le.prev = head.prev;
	    head.prev.next = le;
	    head.prev = le;
	}
    }

    /**
     * separate link from list; if it is the head, the head moves to the next entry.
     * Returns false if the list became empty.
     */
    private boolean unlink(Link le) {
	if (head == le) {
	    if (head == head.next) {
		head = null;
		return false;
	    }
	    head= head.next;
	}
	le.prev.next = le.next;
	le.next.prev = le.prev;
	return true;
    }

    /**
     * Return the key of first element in the collection, *after* expiring old entries.
    */
    @Override
    public Object getFirstKey(){
	return firstLive().key;
    }

    /**
     * return the first link after expiring from the head know to be still alive and on map
    */
    private Link firstLive(){
	long exp = clock.now();
	exp -= timeout;
	// This passes the current time again, after exp was reduced by timeout above.
	expireEntries(exp+timeout,2);

	for(;;){
	    // This walks the HashMap's own first key, not the list head, and removes expired entries
	    // until a live one is found.
	    Object k = map.getFirstKey();
	    Link l = (Link)map.get(k);
	    if (l.lastAccess >= exp) return l;
	    removeEntry(l);
	}
    }

    /**
     * Removes a single key-value pair and returns its value, or null if the key is absent.
     */
    public  Object remove(final Object key) {
        expireEntries(clock.now(),2);
	return removeInternal(key);
    }

    @Override
    public int keys(Object keys[]) {
	return copyKeysInto(keys,0);
    }

    /** copies keys into <tt>array</tt>. If array is too small, a ArrayindexoutofboundsException will be thrown. 
	<p>
	Returns the number of elements inserted.
    */
    public int copyKeysInto(Object array[], int start) {
	// Passing map.size() as tries removes every expired entry before copying. The array needs room
	// for map.size() slots from start.
	expireEntries(clock.now(),map.size());
	if (head == null) {
	    return 0;
	}
	Link h = head;
	int pos = start;
	for (;;) {
	    array[pos++] = h.key;
	    h = h.next;
	    if (h == head)
		return pos - start;
	}
    }
    
    /** Returns the value for key, or null if it is absent or expired */
    @Override
    public  Object get(final Object key) {
	final long now = clock.now();
	expireEntries(now,2);
	Link l = (Link) map.get(key);
	if (l == null) {
	    return null;
	}
	if (l.lastAccess < now - timeout) {
	    removeEntry(l);
	    return null;
	}
	if (refreshOnAccess) touch(l,now);
	return l.value;
    }

    /** return the number of elements in this collection currently */
    @Override
    public  final int size() {
	expireAll();
	return map.size();
    }

    /**
     * returns true if and only If the size==0, after expiring timed out entries.
    */
    @Override
    public final boolean isEmpty() {
	expireAll();
	return map.isEmpty();
    }

    /**
     * Expires all timed out entries.
     */
    public final void expireAll() {
	expireEntries(clock.now(),map.size());
    }

    /** Returns true if and only if the key exists, while expiring timed out entries if a timeout aging should occur.
    */
    @Override
    public  final boolean containsKey(final Object key) {
	final long now = clock.now();
	expireEntries(now,2);
	Link l = (Link) map.get(key);
	if (l == null) return false;
	if (l.lastAccess < now - timeout) {removeEntry(l); return false;}
	if (refreshOnAccess) touch(l,now);
	return true;
    }

    /** returns a IMapIterator (can remove etc.)
     */
    @Override
    public IMapIterator mapIterator_2(){
	return createMapIterator();
    }
    /** returns a IIterator over the entries. */
    @Override
    public IMapIterator iterator_2(){
	return createIterator();
    }
    @Override
    public IIterator iterator(){
	return createIterator();
    }
    /** returns a MMapIterator, after expiring timed out entries.
     */
    public final MMapIterator createMapIterator() {
	expireAll();
	return new ValueIterator(this);
    }
    /** returns a MMapIterator, after expiring timed out entries. */
    public final MMapIterator createIterator() {
	expireAll();
	return new ValueIterator(this);
    }

    @Override
    public final Object[] keys(){
	expireAll();
	Object[] keys = new Object[map.size()];
	Link h = head;
	// Keys come out oldest-access first.
	int s = keys.length;
	for (int i = 0;i < s; i++) {
	    keys[i] = h.key;
	    h = h.next;
	}
	return keys;
    }

    @Override
    public final boolean equals(Object o){
	// Link.equals ignores lastAccess, so two maps compare equal on keys and values alone.
	return !(o instanceof ExpiringMap) ? false : map.equals(((ExpiringMap)o).map);
    }

    @Override
    public final int hashCode(){
	return map.hashCode();
    }

    /**
     * Remove entry from map and list, and return its value.
     */
    private Object removeInternal(final Object key) {
	Link l = (Link) map.remove(key);
	if (l == null) return null;
	unlink(l);
	return l.value;
    }

    /** Called when an entry expires or its expired value is replaced. Does nothing by default. */
    protected void onRemoved(Object key, Object value) { 
    }

    /** Accessors for the map iterator. */
    static boolean unlinkEntry(ExpiringMap hm, Link l) {
	// This unlinks only from the list. The caller must also remove the key from the map.
	return hm.unlink(l);
    }

    static HashMap getMap(ExpiringMap hm) {
	return hm.map;
    }
}
