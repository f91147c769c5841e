/*
 * Hash map from object keys to primitive long values, chaining LongHashNode entries in an array of
 * buckets. A missing key reads as the defaultValue given at construction, and put and remove also
 * return it when no mapping existed, so isDefaultValue is the way to test such a result. Null keys
 * are stored under a private sentinel and turned back into null when keys are copied out. A
 * running XOR of key hash codes backs hashCode and gives equals a quick reject.
 */
package prirono.collect.util;

import prirono.util.CharArray;

public final class ObjectLongHashMap
	{
	volatile LongHashNode table[];
	volatile int size  = 0;
        /**
         * XOR of the hash codes of all current keys over a fixed starting value; adding a new key
         * and removing a key each flip in that key's hash, so the value depends only on the key
         * set, not on insertion order or table length.
         */
        volatile int hashCheck = 0x101010;
	/**
	 * Serves as both the growth trigger basis and the table length after a rehash; size reaching
	 * threshold * loadFactor forces a rehash.
	 */
	private int threshold;
	private final   float loadFactor;
	private final long defaultValue;
	private static final Object NULL_KEY = new Object();

    @Override
    public   int hashCode() {
       return hashCheck;
    }
    
	public int size()
    {
        return this.size;
	}


	private Object unmaskNull(Object key)
	{
		return (key == NULL_KEY ? null : key);
	}


	public void rehash()
	{
        // Grows to 2 * threshold - 1 buckets and relinks every node into its new bucket by its
        // stored hash; with the default of 17, the 13th key (13 >= 12.75) grows the table to 33
        // buckets.
        this.threshold = Math.max(2, 2 * threshold - 1);
        LongHashNode oldTable[] = this.table;
        this.table = new LongHashNode[threshold];

        for(int i = 0; i < oldTable.length; i++)
        {
               LongHashNode node = oldTable[i];
          while(node != null)
          {
              LongHashNode next = node.next;
              int index = indexFor(node.hash);
              node.next = table[index];
              table[index] = node;
              node = next;
          }
        }
	}

	private int indexFor(int hashCode)
	{
           
        // Java's % keeps the sign of the hash, so negative results are shifted up: a hash of -5
        // with 17 buckets gives -5, then 12.
        int index = hashCode % table.length;
        if(index < 0)
           index += table.length;
        
        return(index);
	}
 
    @Override
    public String toString() {
       CharArray tmpBuffer = new CharArray(this.size * 4 * 2 + 8);
        
       int len = table.length;
       if(size != 0)
       {
           tmpBuffer.appendChar2( '{');
           for(int i = 0; i < len; i++)
           {
               LongHashNode currentNode = table[i];
               while(currentNode != null)
               {
                   // The null-key sentinel prints as null.
                   if(currentNode.key == NULL_KEY)
                       tmpBuffer.appendString2("null");
                   else
                       tmpBuffer.appendString2(currentNode.key.toString());
                   
                   tmpBuffer.appendChar2( '=');
                   tmpBuffer.appendLong(currentNode.value);
                   tmpBuffer.appendChar2( ',');
                   currentNode = currentNode.next;
               }
           }
           // Every entry was followed by a comma, so the last one is overwritten with the closing
           // brace.
           tmpBuffer.setChar(tmpBuffer.length() - 1,  '}');
           return(tmpBuffer.toString());
       }
       else
       {
           return"{}";
       }
    }
	
    public long put(Object key, long value)
	{
	  key = this.maskNull(key);
	  int hashCode = key.hashCode();
	  
	  int index = this.indexFor(hashCode);
	  for(LongHashNode node = table[index]; node != null; node = node.next)
      {
	     if(hashCode == node.hash && (key == node || key.equals(node.key)))
         {
	         long oldValue = node.value;
	         node.value  = value;
	         return(oldValue);
		 }
	  }
	  
	  // New keys go to the head of their bucket chain.
	  table[index] = new LongHashNode(key, hashCode, value, table[index]);
      hashCheck ^= hashCode;
	  this.size++;
	  if(this.size >= threshold * loadFactor)
		  this.rehash();
	  
	  // A new key returns the default value, which cannot be told apart from an old value equal to
	  // it.
	  return(defaultValue);
	}
    
    @Override
    public boolean equals(Object obj) {
       boolean result= false;
       if(obj != null)
       if((obj instanceof ObjectLongHashMap) )
       {
          if(this == obj)
          {
             result = true;
          }
          else
          {
             ObjectLongHashMap test = (ObjectLongHashMap) obj;
             // Equal key sets of equal size give equal hashCheck, so a mismatch in either means
             // the maps differ; otherwise each node here is looked up in the other map's bucket
             // for its hash and must find an equal key with the same value.
             if(this.hashCheck == test.hashCheck && this.size == test.size)
             {
                for(int i = 0; i < table.length; i++)
                {
                   LongHashNode thisBucket = table[i];
                   while( thisBucket != null)
                   {
                       int hash = thisBucket.hash;

                       int index = test.indexFor(hash);

                       LongHashNode testBucket =  test.table[index];

                       while(testBucket != null)
                       {
                          if(thisBucket.hash == testBucket.hash )
                          {
                              if(thisBucket.key == testBucket.key || thisBucket.key.equals(testBucket.key) )
                              {
                                if(thisBucket.value != testBucket.value)
                                {
                                    return(false);
                                }
                                else 
                                {
                                    break;
                                }
                              }
                          }
                          testBucket = testBucket.next;
                       }

                       // The key is missing from the other map
                       if(testBucket == null)
                          return(false);
                       
                       thisBucket = thisBucket.next;
       
                   }
                }   
                result = true;  
             }
          }
       }
       
       return(result);
    }

	public long remove(Object key)
	{
	  key = this.maskNull(key);
	  int hashCode = key.hashCode();
	  
	  int index = this.indexFor(hashCode);
	  // previous starts at the bucket head, so a match on the first node is detected by previous
	  // == node and the bucket head is replaced instead.
	  LongHashNode previous = table[index];
	  for(LongHashNode node = table[index]; node != null;)
	  {
		  if(hashCode == node.hash && (key == node || key.equals(node.key)))
		  {
			  if(previous == node)
				  table[index] = node.next;
			  else
				  previous.next = node.next;
              
              hashCheck ^= node.hash;
			  this.size--;
			  return(node.value);
	  }
	  
		  previous = node;
		  node = node.next;
	 }
	
	 return(defaultValue);
	}
 

	
	public Object[] keys()
	{
	  Object keyArray[] = new Object[this.size];
	  this.fillKeys(keyArray, 0);
	  return keyArray;
	}

	public long get(Object key)
	{
	  key = this.maskNull(key);
	  int hashCode = key.hashCode();
	  
	  int index = this.indexFor(hashCode);
	  for(LongHashNode node = table[index]; node != null; node = node.next)
	  {
		  if(hashCode == node.hash && (key == node || key.equals(node.key) ) )
			  return(node.value);
	  }
	  
	  return(defaultValue);
	}
	
	public ObjectLongHashMap(long defaultValue, int initialSize, float loadFactor)
	{
	  this.threshold = Math.max(initialSize, 1);
	  this.loadFactor = loadFactor;
	  this.defaultValue = defaultValue;
      this.table      = new LongHashNode[initialSize];
	}
	
    public boolean isDefaultValue(long value)
    {
        return(value == defaultValue);
    }
	
	public ObjectLongHashMap(long defaultValue)
	{
	  this(defaultValue, 17, 0.75f);
	}
	
	private Object maskNull(Object key)
	{
	  return(key == null ? NULL_KEY : key);
	}
	
	/**
	 * Writes keys from index onward in bucket order, so the array needs room for index + size
	 * entries; the return is the key count, not the next free index.
	 */
	public int fillKeys(Object keyArray[], int index)
	{
	  int len = this.table.length;
	  for(int i = 0; i < len; i++)
	  {
		  LongHashNode currentNode = table[i];
		  while(currentNode != null)
	    {
		    keyArray[index] = unmaskNull(currentNode.key);
		    currentNode = currentNode.next;
		    index++;
	    }
	  }
	  
	  return(size);
	}

    }
