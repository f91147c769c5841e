package prirono.util;

/**
 * Auto-detecting decoder that hands every chosen delegate to its PositionedCharReader.
 */
public class CallbackDecoder extends AutoDetectDecoder {

  final PositionedCharReader holder;

  @Override
  protected void onDelegate(final CharSource p) {
    // Every delegate reported by AutoDetectDecoder is stored in holder.input.
    holder.input = p;
  }

  CallbackDecoder(final PositionedCharReader holder, final AutoDetectDecoder p) {
    super(p);
    this.holder = holder;
  }
}
