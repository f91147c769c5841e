package prirono.util;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Properties;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Collection;

/**
 * String helpers: splitting and joining, case, escapes, character sets, and the text forms of
 * numbers, arrays and collections used in log messages.
 */
public final class CharsetUtil {

  private static final Charset ASCII = Charset.forName("US-ASCII");
  private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

  /**
   * Splits at each separator. With exact set every part is kept as it is, empty ones too;
   * otherwise the parts are trimmed and empty ones dropped, so " a, ,b" gives "a" and "b".
   */
  public static String[] split(String text, char separator, boolean exact) {
    final CircularArrayList parts = new CircularArrayList();
    int start = 0;
    for (;;) {
      int end = text.indexOf(separator, start);
      if (end < 0) {
        end = text.length();
      }
      final String part = exact ? text.substring(start, end) : text.substring(start, end).trim();
      if (exact || part.length() != 0) {
        parts.add(part);
      }
      if (end == text.length()) {
        break;
      }
      start = end + 1;
    }
    final String[] result = new String[parts.size()];
    parts.keys(result);
    return result;
  }

  /** The parts of {@link #split} as a list. */
  public static Collection splitOn(String text, char separator, boolean exact) {
    final String[] parts = split(text, separator, exact);
    final CircularArrayList result = new CircularArrayList(parts.length);
    result.appendArray(parts);
    return result;
  }

  public static String join(String[] parts, char separator) {
    return joinRange(parts, 0, parts.length, String.valueOf(separator));
  }

  /** The items separated by ", ". */
  public static String join(Object[] items) {
    return joinRange(items, 0, items.length, ", ");
  }

  /**
   * The elements of an array of any type or of a collection in brackets, as "[a, b]"; any other
   * object as String.valueOf gives it.
   */
  public static String toText(Object items) {
    final Object[] e = elements(items);
    return e == null ? String.valueOf(items) : "[" + joinRange(e, 0, e.length, ", ") + "]";
  }

  public static String describe(Object items) {
    return toText(items);
  }

  public static String formatCollection(Object items) {
    return toText(items);
  }

  public static String toDisplayString(Object items) {
    return toText(items);
  }

  public static String formatArray(Object values) {
    return toText(values);
  }

  /** Elements from (inclusive) to to (exclusive) of an array, as "[a, b]". */
  public static String formatRange(Object values, int from, int to) {
    return "[" + joinRange(elements(values), from, to, ", ") + "]";
  }

  /** Like {@link #toText}, or one element per line if multiline is set. */
  public static String format(Object items, boolean multiline) {
    final Object[] e = elements(items);
    return multiline && e != null ? joinRange(e, 0, e.length, "\n") : toText(items);
  }

  private static Object[] elements(Object items) {
    if (items instanceof Collection) {
      return ((Collection) items).keys();
    }
    if (items != null && items.getClass().isArray()) {
      final Object[] result = new Object[Array.getLength(items)];
      for (int i = 0; i < result.length; i++) {
        result[i] = Array.get(items, i);
      }
      return result;
    }
    return null;
  }

  private static String joinRange(Object[] items, int from, int to, String separator) {
    final CharArray b = new CharArray();
    for (int i = from; i < to; i++) {
      if (i != from) {
        b.appendString2(separator);
      }
      b.appendObject(items[i]);
    }
    return b.toString();
  }

  public static String formatNumber(long value) {
    return Long.toString(value);
  }

  /**
   * Whole thousands, millions, billions and trillions get a k, M, G or T suffix, so 3000000
   * gives "3M"; anything else is written in full.
   */
  public static String formatCompact(long value) {
    final String[] units = {"T", "G", "M", "k"};
    long unit = 1000000000000L;
    for (int i = 0; i < units.length; i++, unit /= 1000) {
      if (value != 0 && value % unit == 0) {
        return (value / unit) + units[i];
      }
    }
    return Long.toString(value);
  }

  /**
   * Renders the properties as "name=value" lines, sorted if asked, leaving out the
   * comma-separated names in excluded.
   */
  public static String formatProperties(Properties properties, boolean sorted, String excluded) {
    final String[] names = properties.stringPropertyNames().toArray(new String[0]);
    if (sorted) {
      Arrays.sort(names);
    }
    final java.util.List<String> skip = Arrays.asList(split(excluded, ',', false));
    final CharArray b = new CharArray();
    for (int i = 0; i < names.length; i++) {
      if (!skip.contains(names[i])) {
        b.appendString2(names[i]).appendChar2('=').appendString2(properties.getProperty(names[i])).appendChar2('\n');
      }
    }
    return b.toString();
  }

  /**
   * Replaces "%1" to "%9" by the argument of that number, "%s" by the next argument and "%%" by
   * "%". Other text, and placeholders without an argument, stay as they are.
   */
  public static String formatPlaceholders(String text, String[] args) {
    final CharArray b = new CharArray(text.length() + 16);
    int next = 0;
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      final char n = i + 1 < text.length() ? text.charAt(i + 1) : '\0';
      if (c == '%' && n == '%') {
        b.appendChar2('%');
        i++;
      } else if (c == '%' && n >= '1' && n <= '9' && n - '1' < args.length) {
        b.appendNullable(args[n - '1']);
        i++;
      } else if (c == '%' && n == 's' && next < args.length) {
        b.appendNullable(args[next++]);
        i++;
      } else {
        b.appendChar2(c);
      }
    }
    return b.toString();
  }

  /** Trims the field, and removes the quotes around it if it starts and ends with one. */
  public static String trimField(String field) {
    final String t = field.trim();
    return t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"' ? t.substring(1, t.length() - 1) : t;
  }

  /** Turns null into "" and the line breaks "\r\n" and "\r" into "\n". */
  public static String normalize(String text) {
    if (text == null) {
      return "";
    }
    return text.indexOf('\r') < 0 ? text : text.replace("\r\n", "\n").replace('\r', '\n');
  }

  /** Lower-cases the ASCII letters only, whatever the locale; returns the same string if none. */
  public static String toLowerCase(String text) {
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      if (c >= 'A' && c <= 'Z') {
        final char[] chars = text.toCharArray();
        for (int j = i; j < chars.length; j++) {
          if (chars[j] >= 'A' && chars[j] <= 'Z') {
            chars[j] += 'a' - 'A';
          }
        }
        return new String(chars);
      }
    }
    return text;
  }

  private static String toUpperCase(String text) {
    final char[] chars = text.toCharArray();
    for (int j = 0; j < chars.length; j++) {
      if (chars[j] >= 'a' && chars[j] <= 'z') {
        chars[j] -= 'a' - 'A';
      }
    }
    return new String(chars);
  }

  /** Lower-case key of a case-insensitive name. */
  public static String primaryKey(String name) {
    return toLowerCase(name);
  }

  /** Upper-case key of a case-insensitive name. */
  public static String secondaryKey(String name) {
    return toUpperCase(name);
  }

  public static String dropLast(String text, int count) {
    return text.substring(0, text.length() - count);
  }

  public static String dropLast(String text) {
    return dropLast(text, 1);
  }

  public static String trimLastChar(String text) {
    return dropLast(text, 1);
  }

  public static boolean objectsEqual(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean isAscii(String text) {
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) >= 0x80) {
        return false;
      }
    }
    return true;
  }

  /** Tells if the text is printable ASCII only, so it can be written as it is. */
  public static boolean isSafeLiteral(String text) {
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      if (c < 0x20 || c > 0x7e) {
        return false;
      }
    }
    return true;
  }

  /** Tells if XML 1.0 allows the code point in a document. */
  public static boolean isAllowedCodePoint(int cp) {
    return cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF)
        || (cp >= 0xE000 && cp <= 0xFFFD) || (cp >= 0x10000 && cp <= 0x10FFFF);
  }

  /** The character in single quotes, with Java escapes for control and non-ASCII characters. */
  public static String escapeChar(char c) {
    final String body;
    switch (c) {
      case '\n': body = "\\n"; break;
      case '\r': body = "\\r"; break;
      case '\t': body = "\\t"; break;
      case '\\': body = "\\\\"; break;
      case '\'': body = "\\'"; break;
      default:
        body = c >= 0x20 && c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c);
    }
    return "'" + body + "'";
  }

  /** At most 60 characters of the text in double quotes, line breaks escaped. */
  public static String describeText(String text) {
    final String shown = text.length() > 60 ? text.substring(0, 57) + "..." : text;
    return "\"" + shown.replace("\r", "\\r").replace("\n", "\\n") + "\"";
  }

  /**
   * Resolves the backslash escapes \" \\ \n \r \t and \\uXXXX; any other escape fails with the
   * given location.
   */
  public static String unescape(NamedSource location, String text) throws ChainedException {
    if (text.indexOf('\\') < 0) {
      return text;
    }
    final CharArray b = new CharArray(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\') {
        if (++i == text.length()) {
          throw new ChainedException(location, "Backslash at the end of " + text);
        }
        c = text.charAt(i);
        switch (c) {
          case 'n': c = '\n'; break;
          case 'r': c = '\r'; break;
          case 't': c = '\t'; break;
          case '"':
          case '\\':
          case '\'':
            break;
          case 'u':
            if (i + 4 >= text.length()) {
              throw new ChainedException(location, "Short \\u escape in " + text);
            }
            try {
              c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
            } catch (NumberFormatException e) {
              throw new ChainedException(location, "Bad \\u escape in " + text);
            }
            i += 4;
            break;
          default:
            throw new ChainedException(location, "Unknown escape \\" + c + " in " + text);
        }
      }
      b.appendChar2(c);
    }
    return b.toString();
  }

  /** Decodes %XX escapes; text that does not decode is returned as it is. */
  public static String decodeUrl(String text) {
    return StringCodec.decodeValue(text);
  }

  /**
   * Names the character set of the bytes: the one of a byte-order mark if there is one,
   * otherwise UTF-8 if they are valid UTF-8, and ISO-8859-1 if not.
   */
  public static String detectCharset(byte[] data, int offset, int length) {
    if (length >= 3 && (data[offset] & 0xff) == 0xef && (data[offset + 1] & 0xff) == 0xbb && (data[offset + 2] & 0xff) == 0xbf) {
      return "UTF-8";
    }
    if (length >= 2 && ((data[offset] & 0xff) == 0xfe && (data[offset + 1] & 0xff) == 0xff
        || (data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xff) == 0xfe)) {
      return "UTF-16";
    }
    try {
      StringCodec.UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, offset, length));
      return "UTF-8";
    } catch (CharacterCodingException e) {
      return "ISO-8859-1";
    }
  }

  public static String guessCharset(byte[] data, int offset, int length) {
    return detectCharset(data, offset, length);
  }

  /** Decodes the bytes as UTF-8. */
  public static String decodeText(byte[] data, int offset, int length) {
    return StringCodec.decode(data, offset, length);
  }

  /** Decodes one char per byte, which never fails. */
  public static String decodeFallback(byte[] data, int offset, int length) {
    return new String(data, offset, length, LATIN1);
  }

  /** Decodes ASCII; other bytes become U+FFFD. */
  public static String asciiString(byte[] data, int offset, int length) {
    return new String(data, offset, length, ASCII);
  }

  /** The bytes as text for a log: printable ASCII as it is, other bytes as \xNN. */
  public static String asString(byte[] data, int offset, int length) {
    final CharArray b = new CharArray(length);
    for (int i = offset; i < offset + length; i++) {
      final int v = data[i] & 0xff;
      if (v >= 0x20 && v < 0x7f && v != '\\') {
        b.appendChar2((char) v);
      } else {
        b.appendString2(String.format("\\x%02x", v));
      }
    }
    return b.toString();
  }

  private CharsetUtil() {
  }
}
