/*
 * Pairs a SourceLocation with a line number that starts at 1. Moving forward builds a new
 * instance, so a FileLocation never changes after construction.
 */
package prirono.util;

import java.io.File;

/**
 * Location in a file.
 */
public final class FileLocation extends SourceLocation2 {

  public final SourceLocation location;
  private final int line;


  public FileLocation (String path) {
    this (new SourceLocation (path));
  }


  public FileLocation (File file) {
    this (new SourceLocation (file));
  }


  private FileLocation (SourceLocation s, int line) {
    location = s;
    this.line = line;
  }


  public FileLocation (SourceLocation location) 
  {
    this.location = location;
    this.line = 1;
  }


  @Override
  public SourceLocation2 advance (int amount) 
  {
    return advanceLines (amount);
  }


  public final FileLocation advanceLines (int amount) 
  {
    if (amount == 0) {
      return this;
    }
    else {
      return new FileLocation (location, this.line + amount);
    }
  }


  @Override
  public File getFile () {
    return this.location.file;
  }


  @Override
  public final String describe () {
    // The text comes from the wrapped location, formatted for the current line.
    return this.location.atLine (this.line);
  }


  @Override
  public SourceLocation2 nextLine () {
    return advanceLine ();
  }


  public final FileLocation advanceLine () {
    return new FileLocation (location, line + 1);
  }

}
