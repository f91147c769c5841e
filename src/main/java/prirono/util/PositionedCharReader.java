package prirono.util;

/**
 * Source for char streams that keeps track of line number and offset.
 */
abstract public class PositionedCharReader implements NamedSource {

  protected char current;

  /**
   * Consume a character and move to the next.  If at the end nothing is done.  If
   * the end of the input is encountered, the current character becomes EOF.
   * @return the character that was just consumed
   */
  public final char advance () throws ChainedException {
    if (current == '\ufffe') {  // at EOF
      previous = current;
    } else {

      // A line ends after LF, or after a CR not followed by LF. When such a char has been
      // consumed, the location moves to the next line and the column resets to 1.
      if (previous == '\r' && current != '\n'
          || previous == '\n') {
        if (source != null) source = source.nextLine ();
        column = 1;
      }
      else {
        column++;
      }

      previous = current;
      // current stays '\0' while a char is being read, and describe leaves out the char part in
      // that state.
      current = '\0';

      if (input.atEnd ()) {
        current = '\ufffe';
      } else {
        
        try {
          char ch = input.readChar ();
          if (normalizeNewlines) {
            // CRLF becomes a single LF: the LF after a CR is dropped and the next char is read
            // instead, and a lone CR becomes LF. For example, "a\r\nb" yields a, LF, b.
            if (ch == '\n' && lastRaw == '\r') ch = input.readChar ();
            lastRaw = ch;
            if (ch == '\r') ch = '\n';
          }
          current = ch;
        } catch (BufferEmptyException e) {
          current = '\ufffe';
        } catch (ChainedException ex) {
          // Updates line and column once more, then attaches this reader as the error's source if
          // the error has none.
          if (previous == '\r' && current != '\n'
              || previous == '\n') {
            if (source != null) source = source.nextLine ();
            column = 1;
          }
          else {
            column++;
          }
          ex.withSourceIfAbsent (this);
          throw ex;
        }
      }
    }
    return previous;
  }


  private char lastRaw;
  /**
   * The column stays -1 until the constructor's first advance, and describe then reports the start
   * of the source.
   */
  private int column = -1;

  private char previous = '\ufffe';


  public SourceLocation2 source;

  private final boolean normalizeNewlines;

  protected CharSource input;

  protected PositionedCharReader (SourceLocation2 source, CharSource input, boolean normalizeNewlines)
      throws ChainedException
  {
    this.source = source;
    this.normalizeNewlines = normalizeNewlines;
    // An AutoDetectDecoder is wrapped so that it can call back to this reader.
    if (input instanceof AutoDetectDecoder)
      this.input = new CallbackDecoder (this, (AutoDetectDecoder) input);
    else
        this.input = input;
      // Primes current with the first char, which brings the column to 0.
      advance ();
  }


  @Override
  public final String describe () {
    final String res;

    if (column < 0) {
      res = "at start of " + source.describe ();
    }
    else {
      CharArray buf = new CharArray ();
      if (current != 0) {
        if (previous == '\ufffe')
          buf.appendString ("<EOF>");
        else
            buf.appendString (CharsetUtil.escapeChar (previous));
          buf.appendString (" at ");
      }
      buf.appendString (source.describe ());
      buf.appendChar2 (':').appendInteger (column);
      res = buf.toString ();
    }
    return res;
  }


  @Override
  public final SourceLocation2 getSource () {
    return source;
  }

}
