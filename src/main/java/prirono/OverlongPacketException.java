/*
 * Exception for a message longer than a write queue's length format can express. It keeps the
 * queue and the length, and logs itself at level 5 as soon as it is built.
 */
package prirono;

public final class OverlongPacketException extends Exception {
  public OverlongPacketException(WriteQueue obj, String msg, int packetLength) {
    super(msg+" cannot express messages of length "+packetLength);
    destination = obj;
    length = packetLength;
    
    Logger.logFull(this, "Overlong package met", 5, "socksys");
  }

  final WriteQueue destination;
  
  /** The length that could not be expressed. */
  public final int length;
}
