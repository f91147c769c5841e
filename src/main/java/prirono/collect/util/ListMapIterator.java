/*
 * Walks a ListMap's parallel key and value lists by one shared index, returning keys from next and
 * values from nextValue. While fresh is set, before the first advance and after each remove, index
 * names the entry the next advance returns and current gives the saved removed entry; otherwise
 * index names the current entry.
 */
package prirono.collect.util;

import java.util.NoSuchElementException;

/**
 * Iterator over the entries of a ListMap.
 */


public final class ListMapIterator implements MMapIterator
{
   private Object savedKey;
   private Object savedValue;
   final ListMap map;
   private int index;
   /**
    * Starts true, so current and currentValue return null until the first advance.
    */
   private boolean fresh;
   
   
   public ListMapIterator( ListMap buffer )
   {
      map = buffer;
      index = 0;
      fresh = true;
   }
   
   
   private void advance()
   {
      if( !hasNext2() ) throw new NoSuchElementException();
      if( fresh )
      {
         fresh = false;
         savedKey = savedValue = null;
      }
      else index++;
   }
   
   
   @Override
   public int size2() { return ListMap.keyList( map ).size(); }
   
   
   @Override
   public Object current() { return fresh ? savedKey : ListMap.keyList( map ).get( index ); }
   
   
   @Override
   public Object nextValue()
   {
      advance();
      return currentValue();
   }
   
   
   @Override
   public Object currentValue() { return fresh ? savedValue : ListMap.valueList( map ).get( index ); }
   
   
   @Override
   public Object next()
   {
      advance();
      return current();
   }
   
   
   @Override
   public Object remove()
   {
      // A second remove without an advance returns the same value and removes nothing.
      if( fresh ) return savedValue;
      fresh = true;
      savedKey = ListMap.keyList( map ).removeAt( index );
      savedValue = ListMap.valueList( map ).removeAt( index );
      return savedValue;
   }
   
   
   @Override
   public boolean hasNext2()
   {
      boolean ret = true;
      if( fresh )
      {
         if( index >= ListMap.keyList( map ).size() )
            ret = false;
      }
      else
      {
         // With 3 entries and index 2 not fresh, 3 >= 3, so nothing remains.
         if( index + 1 >= ListMap.keyList( map ).size() )
         {
            ret = false;
         }
      }
      return ret;
   }
   
}
