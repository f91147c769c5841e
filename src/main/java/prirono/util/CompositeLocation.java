/*
 * Joins two source locations into one, which takes its file from the second and describes both in
 * order, joined by an arrow.
 */
package prirono.util;

import java.io.File;

/**
 * A source location composed of two locations.
 */
public final class CompositeLocation extends SourceLocation2 {

  public final SourceLocation2 first;
  public final SourceLocation2 second;
  

  @Override
  public File getFile () {
    final File result;
    
    // The second location's file is used first, and the first location is asked only when the
    // second has none.
    File location = second.getFile ();
    if (location == null)
      result = first.getFile ();
    else
      result = location;
    
    return result;
  }

  
  @Override
  public String describe () {
    return first.describe () + " -> " + second.describe ();
  }

  
  /**
   * Either side may be null. With one null the other is returned as is, with both null the result
   * is null, and only two non-null locations get wrapped.
   */
  public static SourceLocation2 combine (SourceLocation2 s1, SourceLocation2 s2) 
  {
    final SourceLocation2 result;
    
    if (s1 == null) {
      result = s2;
    }
    else if (s2 == null) {
      result = s1;
    }
    else {
      result = new CompositeLocation (s1, s2);
    }
    return result;
  }
  

  public CompositeLocation (SourceLocation2 first, SourceLocation2 second) {
    this.first = first;
    this.second = second;
  }

}
