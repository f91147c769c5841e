package prirono.util;

/** An instance indicates a reason with a message as the only piece of information*/
public final class MessageReason extends SourceLocation2 {
  public final String message;
  public MessageReason(String message) {
    this.message = message;
  }
  @Override
  public final String describe() {
    return message;
  }
}
