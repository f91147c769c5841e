/*
 * Stores a list in a fixed array used as a ring. `head` is the slot of the first element, `end` is
 * the slot after the last, and `size` is the count, so logical index i lives at slot head+i,
 * wrapped once by the array length. Adds and removes at either end only move `head` or `end`
 * through `growEnd`, `retreatHead`, `dropHead`, `removeEnd` or `advanceIndices`, and each of those
 * also bumps `modCount`. Those helpers never grow the array, so callers that add elements first
 * make room through `ensureRoom` or `resize`, which copy the ring into a new array in logical
 * order from slot 0.
 */
package prirono.collect.util;

import java.util.NoSuchElementException;

import prirono.Assert;
import prirono.util.ArraySort;
import prirono.util.RangeAction;

public final class CircularArrayList implements IndexedList,RangeAction{
    /**
     * Backing ring; its length is the capacity that `freeSlots` and `ensureRoom` compare `size`
     * against.
     */
    protected Object[] elements;
    /** Physical array location of the first element */
    private int head;
        /** Where physical end of list is (=firstfree record). */
    private int end;
    /** Number of nodes (number of used records) */
    private int size;

    /** Counts how many times this list has changed during the existence. */
    private int modCount = 0;

    /**
     * When the used range wraps (head+size beyond the length), slots 0 to `end` are nulled first,
     * then `head` up to the array end. Example: length 8, head 6, size 4 nulls slots 0 and 1, then
     * 6 and 7.
     */
    public void clear() {
	if (size==0)return;
	int top = head+size;
	int end = Math.min(elements.length,top);

	if (elements.length<top) {
	    for(int i=0;i<this.end;i++){
		elements[i]=null;
	    }
	}
	for(int i=head;i<end;i++){
	    elements[i] = null;
	}
	this.end = 0;
	head=0;
	size=0;
	modCount++;
    }
    public CircularArrayList(int arrsize, boolean arraysAllowed) {
	if (arrsize < 0) Assert.checkAssertion(false , "Arraylist must be initialized with at least 0 elements. Was " +arrsize);
	// A zero size shares `ArraySort.EMPTY`, so the first add goes through `ensureRoom`, which
	// resizes to max(0*3/2, 0+2)=2 slots.
	if (arrsize == 0) elements = ArraySort.EMPTY; 
	else {
	    if (arraysAllowed) elements = new Object[arrsize];
	    else elements = new Object[arrsize];
	}
	end =head= size = 0;
    }

    /**
     * Moves both `head` and `end` forward one slot with wraparound while `size` stays the same, so
     * in a full ring the old head slot becomes the new last element.
     */
    private void advanceIndices() {
	modCount++;
	if (end<elements.length-1) end++;
	else end=0;
	if (head <elements.length-1) head++;
	else head=0;
    }
    /**
     * Does not null the dropped slots; callers do that first. An emptied list resets `head` and
     * `end` to 0.
     */
    private void dropHead(int amount) {
	modCount++;
	head+=amount;
	if (head>= elements.length) head -= elements.length;
	size-=amount;
	if (size==0) head = end=0;
    }
    public boolean addIfAbsent(final Object k){
	if (containsKey(k)) return false;
	addLast(k);
	return true;
    }

    public boolean appendList(CollectionConstants c){
	if (c==null||c.isEmpty()) return false;
	// Room is reserved once for all of c; each element is then written at `end` and `growEnd`
	// wraps `end` as needed.
	ensureRoom(c.size());
	for(int i=0,s=c.size();i<s;i++){
	    elements[end] = c.get(i);
	    growEnd(1);
	}
	return true;
    }

    public void appendArray(Object nodes[]){
	ensureRoom(nodes.length);
	retreatHead(nodes.length);
	for(int i=0;i<nodes.length;i++) replaceAt(i,nodes[i]);
    }
    public void insert(int i, Object node){
	// Inserts by shifting the shorter side: below size/2 the front part moves one slot down and
	// `head` retreats; otherwise the back part moves one slot up and `end` grows. Index 0 and size
	// go to `addFirst` and `addLast`, which reserve room themselves.
	if (i<0||i>size) throw new IndexOutOfBoundsException();
	if (i==size) addLast(node);
	else if (i==0) addFirst(node);
	else {
	    ensureRoom(1);
	    int pi = physicalIndex(i);
	    if (i<size/2) {
		// The slot just before pi, wrapped: with pi 0 and length 8 it is 7.
		int insertPI=(pi+elements.length-1)%elements.length;
		if (head<=insertPI){
		    // Eat one more when pulling down, and one more when pushing up
		    if (head==0){
			elements[elements.length-1] = elements[0];
			System.arraycopy(elements,1,elements,0,i-1);
		    } else {
			System.arraycopy(elements,head,elements,head-1,i-1+1);
		    }
		} else {
		    System.arraycopy(elements,head,elements,head-1,elements.length-head);
		    elements[elements.length-1] = elements[0];
		    if (insertPI != 0)
			System.arraycopy(elements,1,elements,0,insertPI);
		}
		elements[insertPI] = node;
		retreatHead(1);
	    } else {
		// When pi is below `end` the run up to `end` does not wrap. Otherwise slots 0 to `end`
		// move up first, the last array slot moves to 0, and then pi to the array end shifts.
		if (pi < end) {
		    if (end == elements.length) {
			elements[0] = elements[elements.length -1];
			System.arraycopy(elements,pi,elements,pi+1,elements.length -pi-1);
		    }else		    
			System.arraycopy(elements,pi,elements,pi+1,end-pi);
		}else {
		    System.arraycopy(elements,0,elements,1,end);
		    elements[0] = elements[elements.length -1];
		    if (pi != elements.length -1)
			System.arraycopy(elements,pi,elements,pi+1,elements.length -pi-1);
		}
		elements[pi] = node;
		growEnd(1);
	    }
	}
    }
    /**
     * Package-level access to `modCount`, which every helper that moves `head` or `end`
     * increments.
     */
    static int versionOf(CircularArrayList al){ 
	return al.modCount;
    }
    public CircularArrayList(Collection c){
 	// Sizes the array exactly to c and fills it from slot 0 through `c.keys`; `growEnd` then sets
 	// `size`, and with a full array `end` wraps back to 0.
 	elements = new Object[c.size()];
	c.keys(elements);
	growEnd(c.size());
    }
    public Object removeAt(int i){
	if (i<0||i>=size) throw new IndexOutOfBoundsException(i+" of "+size);
	Object rc;
	if (i==size) return removeLast();
	if (i==0) return removeFirst();
	int pi = physicalIndex(i);
	rc = elements[pi];
	elements[pi] = null;
	// Closes the gap from the shorter side: below size/2 the front moves up and `head` advances,
	// otherwise the back moves down and `end` retreats.
	if (i<size/2){
	    // Close the gap by shifting the lower part up.
	    if (head<pi) System.arraycopy(elements,head,elements,head+1,i);
	    else {
		System.arraycopy(elements,0,elements,1,pi);
		elements[0] = elements[elements.length-1];
		if (head != elements.length -1)
		    System.arraycopy(elements,head,elements,head+1,elements.length -head-1);
	    }
	    // null out head and shrink.
	    elements[head] = null;
	    dropHead(1);
	} else {
	    // Close the gap by shifting the upper part down.
	    int r = size-i;
	    if (end-r>=0) 
		System.arraycopy(elements,end-r+1,elements,end-r,r-1);
	    else {
		System.arraycopy(elements,pi+1,elements,pi,elements.length -pi-1);
		if (end != 0) {
		    elements[elements.length-1] = elements[0];
		    System.arraycopy(elements,1,elements,0,end-1);
		}
	    }
	    // `removeEnd` returns the old last slot, whose element was copied down, so it is nulled.
	    int rci = removeEnd(1);
	    elements[rci] = null;
	}
	return rc;
    }
    /** Truncates the array that holds the underlying storage to the current size.
    */
    public void trimToSize(){
	// Copies in logical order in up to two runs: p elements from `head` to the array end, then the
	// wrapped rest from slot 0. Example: length 8, head 6, size 4 gives p=2, then 2 more from slot
	// 0.
	if (size==elements.length) return;
	Object arr[];
	if (size==0) arr=ArraySort.EMPTY;
	else{
	    arr=new Object[size];
	    int p=Math.min(size,elements.length-head);
	    System.arraycopy(elements,head,arr,0,p);
	    if (p!=size)
		System.arraycopy(elements,0,arr,p,size-p);
	}
	end = head = 0;
	end=size;
	elements = arr;
    }

    public void reserve(final int low,final int high){
	// Raises `size` to `low` by growing `end` without writing the new slots. Capacity grows to
	// 1.5×low capped by `high`, but never below `low`: low 10 and high 12 give max(10, min(15,
	// 12))=12.
	if (size<low) {
	    if (elements.length < low) resize(Math.max(low,Math.min(low*3/2,high)));
	    growEnd(low-size);
	}
    }

    /**
     * Unwraps the ring into nnewsize slots, so afterwards `head` is 0 and `end` is `size`;
     * nnewsize must be at least `size`.
     */
    private void resize(final int nnewsize){
	Object newelements[] = new Object[nnewsize];
	int p=Math.min(size,elements.length-head);
	System.arraycopy(elements,head,newelements,0,p);
	if (p!=size)
	    System.arraycopy(elements,0,newelements,p,size-p);
	end = head = 0;
	end=size;
	elements = newelements;
    }
    @Override
    public void addLast(Object k){
	add(k);
    }
    public int indexOf(Object k){
	return indexOfFrom(0,k);
    }
    public int copyInto(Object arr[], int start){
	if (arr==null) Assert.checkAssertion(false ,"toArray called with nullpointer");
	// `arr` needs room for `size` elements from `start`; the two runs are split as in `resize`.
	final int p=Math.min(size,elements.length-head);
	System.arraycopy(elements,head,arr,start,p);
	if (p!=size)
	    System.arraycopy(elements,0,arr,start+p,size-p);
	return size;
    }
 
    public  void appendCollection(Collection a){
	appendArray(a.keys());
    }
    
    public int removeFirstN(int max){
	// Clamps to `size`, so asking for more than is present removes everything and returns the real
	// count.
	max = Math.min(size,max);
	for(int i=0;i<max;i++){
	    elements[head] = null;
	    dropHead(1);
	} 
	return max;	
    }
    @Override
    public boolean equals(Object o){
	// Compares by logical position through `get`, so lists holding the same sequence at different
	// ring offsets are equal.
	if (o instanceof CircularArrayList){
	    CircularArrayList c =(CircularArrayList)o;
	    if (size != c.size()) return false;
	    for(int i=0;i<size;i++){
		Object a = get(i);
		Object b = c.get(i);
		if (a==null?b!=null:!a.equals(b)) return false;
	    }
	    return true;
	} else {
	    return false;
	}
    }
 
    public Object removeLast(){
	if(size == 0) throw new NoSuchElementException();
	// `removeEnd` steps `end` back and returns that slot, which held the last element.
	final int ri = removeEnd(1);
	final Object rc = elements[ri];
	elements[ri] = null;
	return rc;
    }
    public int indexOfFrom(int start,Object b){
	// Scans from the start slot up to `end`, or, if the ring wraps, to the array end and then
	// slots 0 to `end`. `offsetOf` turns a hit slot back into a logical index; null is matched by
	// identity.
	if (size==0||start>=size) return -1;
	final int p = physicalIndex(start);
	final int i1 = p<end ? end : elements.length;
	if(b==null){
	    for(int i=p;i<i1;i++) if (elements[i]==null) return offsetOf(i);
	    if (p>=end) for(int i=0;i<end;i++) if (elements[i]==null) return offsetOf(i);
	}else{
	    for(int i=p;i<i1;i++) if (b.equals(elements[i])) return offsetOf(i);
	    if (p>=end) for(int i=0;i<end;i++) if (b.equals(elements[i])) return offsetOf(i);
	}
	// b is not in the collection
	return -1;
    }
    public void addFirst(Object k){
	ensureRoom(1);
	// `head` steps back before the write, so the new element takes the slot before the old head.
	retreatHead(1);
	elements[head]=k;	
    }
    @Override
    public boolean add(Object k){
	ensureRoom(1);
	elements[end]=k;
	growEnd(1);
	return true;
    }
    @Override
    public boolean remove(Object k){
	int i = indexOf(k);
	if (i>=0) {
	    removeAt(i);
	    return true;
	}else
	    return false;
    }

    @Override
    public BaseIterator baseIterator(){
	return isEmpty() ? BasicIterator.EMPTY : new ElementIterator(this,0);
    }    

    @Override
    public boolean containsKey(Object k){
	return indexOfFrom(0,k)>=0;
    }
    public Object replaceAt(int i, Object nv){
	if (i<0||i>=size) throw new IndexOutOfBoundsException(i+" of "+size);
	// Replaces in place without touching `modCount`.
	int pi = physicalIndex(i);
	Object rc = elements[pi];
	elements[pi]=nv;
	return rc;
    }
    public void addAllFrom(CircularArrayList el){
	// Drains `el` from its front, so `el` ends empty.
	ensureRoom(el.size());
	while (el.size()>0) addLast(el.removeFirst());
    }
    public int freeSlots(){
	return elements.length-size;
    }
    private void growEnd(int slots){
	modCount++;
	end+=slots;
	// Wraps only once, so `slots` must not exceed the array length.
	if (end>=elements.length) end-= elements.length;
	size+=slots;
    }

    @Override
    public Object get(int i){
	if (i<0||i>=size) throw new IndexOutOfBoundsException(i+" of "+size+" ("+head+")");
	int p = physicalIndex(i);
	return elements[p];
    }
    /** Swaps the elements at the two logical positions. */
    @Override
    public void accept(int a,int b){
	// No bounds check here and `modCount` is not changed; both indexes should lie in 0..size-1.
	a = physicalIndex(a);
	b=  physicalIndex(b);
	Object o=elements[a];
	elements[a] = elements[b];
	elements[b] = o;
    }
    @Override
    public int size(){
	return size;
    }
    public CircularArrayList(int arrsize){
	this(arrsize,false);
    }

    private int removeEnd(int slots){
	modCount++;
	end-=slots;
	if (end<0) end+=elements.length;
	size -= slots;
	// The slot is captured before an emptied list resets `end` and `head` to 0.
	final int rc = end;
	if (size==0) end=head=0;
	return rc;
    }

    public CircularArrayList(Object newelements[], int newhead, int newend, boolean copy){
	if (newelements ==null) Assert.checkAssertion(false ,"Arraylist created with nullpointer.");
	if (newhead<0) Assert.checkAssertion(false , "Arraylist must be with a positiv offset.");
	if (newend<0) Assert.checkAssertion(false , "Arraylist cannot be initialized with a negative size of elements");
	// Without copy, the given array becomes the storage starting at `newhead`; with copy, `newend`
	// elements from `newhead` go into a new array of exactly that length. `newend` is a count, and
	// `growEnd` turns it into `size`.
	if (copy) {
	    elements=new Object[newend];
	    System.arraycopy(newelements,newhead,elements,0,newend);
	    head = 0;
	} else {
	    elements=newelements;
	    head = newhead;
	}
	end=head;
	growEnd(newend);
    }

    @Override
    public Object getLast(){
	if (size==0) throw new NoSuchElementException();
	int pi= physicalIndex(size-1);
	return elements[pi];
    }
    public Object removeFirst(){
	if(size == 0) throw new NoSuchElementException();
	Object rc=elements[head];
	elements[head] = null;
	dropHead(1);
	return rc;
    }
    /** Makes the ring contiguous: the list then lies in elements from head on, in order. */
    public void normalizeRange(){
	// Only a wrapped ring is copied, and capacity never shrinks below the current length.
	if (head+size>elements.length) resize(Math.max(elements.length,size+1));
    }
    public void sort(){
	// A wrapped ring is first copied to start at slot 0, so the sorted range is contiguous.
	if (head+size>elements.length) resize(Math.max(elements.length,size+1));
	ArraySort.sort(elements,head,size);
    }

    public Object replaceHead(Object o){
	// With a free slot or an empty list this simply appends and returns null. When full, it
	// overwrites the oldest element and rotates it to the last position, returning the evicted
	// one.
	if (freeSlots()>0||size==0) {
	    add(o);
	    return null;
	}else {
	    Object rc=elements[head];
	    elements[head] = o;
	    advanceIndices();
	    return rc;
	}
    }

    public CircularArrayList(){
	this(30);
    }
    private void retreatHead(int slots){
	modCount++;
	head-=slots;
	// Claims slots before `head`, wrapping below 0; room must already exist.
	if (head<0) head += elements.length;
	size+=slots;
    }
    private int offsetOf(int p){
	// Example: length 8, head 6, slot 1 gives 1-6=-5, plus 8 is logical index 3.
	int i=p-head;
	if (i<0) return i+elements.length;
	else return i;
    }
    private void ensureRoom(int num){
	// Grows to the larger of 1.5× capacity and size+2×num: a full 30-slot list adding 1 gets
	// max(45, 32)=45 slots.
	if (size+num>elements.length) resize(Math.max(elements.length*3/2,size+num*2));
    }

    private int physicalIndex(int i){
	int p = head+i;
	if (p>=elements.length) p-=elements.length;
	return p;
    }
    public boolean addArrayBlock(final Object arr[]){
	if (arr==null||arr.length==0) return false;
	ensureRoom(arr.length);
	// p elements fit between `end` and the array end; the rest wrap to slot 0.
	int p=Math.min(arr.length,elements.length-end);
	System.arraycopy(arr,0,elements,end,p);
	if (arr.length>p)
	    System.arraycopy(arr,p,elements,0,arr.length-p);
	growEnd(arr.length);
	return true;
    }
    protected Object getUnchecked(int i1){
	// No bounds check, so an index at or beyond `size` reads a slot outside the list.
	int pi = physicalIndex(i1);
	return elements[pi];
    }
    @Override
    public boolean isEmpty(){
	return size==0;
    }
    @Override
    public Object[] keys(){
	Object arr[]=new Object[size];
	copyInto(arr,0);
	return arr;			
    }
    @Override
    public Object getFirstKey(){
	if (size == 0) throw new NoSuchElementException();
	return elements[head];
    }
    @Override
    public boolean addAll(Collection coll){
	Assert.requireNonNull(coll);
	return addArrayBlock(coll.keys());
    }
    @Override
    public IIterator iterator(){
	return baseIterator();
    }
 
    @Override
    public int keys(Object arr[]){ return copyInto(arr,0);}

    public CircularArrayList(Object newelements[],boolean copy){
	// Uses the whole array from slot 0; `growEnd` then wraps `end` to 0, so the list starts full.
	this(newelements,0,newelements.length,copy);
    }
    static int sizeOf(CircularArrayList cal)   { return cal.size;   }
}
