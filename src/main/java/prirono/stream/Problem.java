package prirono.stream;

import prirono.client.Problem2;

/**
 * Represents a problem that has occurred in the system.
 */
public final class Problem {
  /** The underlying content of the problem. */
  final protected Problem2 detail;
  /** An optional description of the problem. */
  private final String message;

  /**
   * @param detail
   *          the underlying problem info.
   * @param message
   *          the description of the problem, if any
   */
  protected Problem(Problem2 detail, String message) {
    this.detail = detail;
    this.message = message;
  }
  
  public String toString(){
	  // Only the detail is printed. The message is not part of the string.
	  return detail.toString();
  }

  /**
   * Returns an optional textual description of the problem.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Answers the question "Does this problem have any content?"
   * 
   * @return true if there was no problem
   */
  public boolean isEmpty(){
    // True when the detail has no items, so a Problem can exist without any problem id.
    return detail.hasNoItems();
  }

  /**
   * Returns the integer error code of this problem.
   * 
   * @return integer error code.
   */
  public int getErrorCode() {
    return detail.errno;
  }

  /**
   * Tests if the problem has a problem id.
   * 
   * @param id
   *          string containing a problem id.
   * @return true if the problem has said problem id.
   */
  public boolean hasProblemId(String id) {
    return detail.hasItem(id);
  }

  /**
   * Returns an optional argument for a valid problem id if it has been given
   * (see {@link #hasProblemId(String)}).
   * 
   * @param id
   *          valid problem id with at least index+1 arguments.
   * @param index
   *          Index of the argument, starting on 0 being the first.
   * @return its value, or null if not existing.
   */
  public String getArgument(String id, int index){
    // Call only with an id for which hasProblemId is true, because the result of findItem is
    // dereferenced directly. An index past the end yields null.
    return detail.findItem(id).argOr(index, null);
  }

  /**
   * Returns the number of arguments for a valid problem id, or 0 if none are
   * given. If there are any arguments, there is at least numArguments() valid
   * indexes for arguments that can be passed to
   * {@link #getArgument(String, int)}.
   * 
   * @param id
   *          a valid problem id.
   * @return number of arguments between 0 - n.
   */
  public int numArguments(String id){
    // A missing args array counts as zero arguments.
    return detail.findItem(id).args == null ? 0 : detail.findItem(id).args.length;
  }
}
