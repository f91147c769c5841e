/*
 * A dotted path made of interned string parts, with its hash computed once at construction. New
 * paths are built only by appending to EMPTY, since the constructor is private. Because every part
 * added through append is interned, equals can compare parts by identity after a hash check, and
 * toString caches the form joined with '.'.
 */
package prirono;

import prirono.util.ArraySort;
import prirono.util.CharsetUtil;

public final class ComponentPath {
     public static final ComponentPath EMPTY = new ComponentPath(new String[0]);
     private String cachedString = null;
     public final String[] parts;
     /**
      * Computed once in the constructor from parts; equals and hashCode both rely on it.
      */
     final int hash;

     @Override
     public boolean equals(Object other) {
          boolean result = false;
          if (other instanceof ComponentPath) {
               ComponentPath path = (ComponentPath)other;
               // A differing hash rejects quickly, before the part-by-part scan.
               if (path.hash == this.hash) {
                    String[] otherParts = path.parts;
                    if (otherParts.length == this.parts.length) {
                         for(int i = 0; i < otherParts.length; ++i) {
                              // Parts are interned, so identity comparison suffices.
                              if (otherParts[i] != this.parts[i]) {
                                   return result;
                              }
                         }

                         return true;
                    }
               }
          }

          return result;
     }

     public ComponentPath append(String part) {
          String[] newParts = new String[this.parts.length + 1];
          System.arraycopy(this.parts, 0, newParts, 0, this.parts.length);
          // Interning keeps the identity comparison in equals valid; a null part fails here with a
          // NullPointerException.
          newParts[this.parts.length] = part.intern();
          return new ComponentPath(newParts);
     }

     @Override
     public String toString() {
          // The text is built lazily on the first call; for the parts a and b the cached text is
          // "a.b".
          if (this.cachedString == null) {
               this.cachedString = this.join('.');
          }

          return this.cachedString;
     }

     private ComponentPath(String[] parts) {
          this.parts = parts;
          this.hash = ArraySort.arrayHash(this.parts);
     }

     @Override
     public int hashCode() {
          return this.hash;
     }

     public String join(char separator) {
          return CharsetUtil.join(this.parts, separator);
     }
}
