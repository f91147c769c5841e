package prirono.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import prirono.Assert;
import prirono.HttpMessage;
import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.collect.util.ListMap;
import prirono.util.AbstractByteReader;
import prirono.util.CharArray;
import prirono.util.CharSource;
import prirono.util.CharSource2;
import prirono.util.CharsetUtil;
import prirono.util.ChainedException;
import prirono.util.FileIo;
import prirono.util.FileLocation;
import prirono.util.FileUtils;
import prirono.util.HtmlTags;
import prirono.util.NamedSource;
import prirono.util.OctoBuffer;
import prirono.util.ParseException2;
import prirono.util.PositionedCharReader;
import prirono.util.SourceLocation2;
import prirono.util.StringCharSource;

/**
 * Parses a tree of XML nodes from a stream.
 */
public final class XmlParser extends PositionedCharReader {

  private static final FileLocation REQUEST_BODY_SOURCE = new FileLocation("request body");
  private static final FileLocation RESPONSE_BODY_SOURCE = new FileLocation("response body");

  public static final FileLocation UNSPECIFIED_STREAM_SOURCE = new FileLocation("Unspecified XML stream");

  // Whether mismatched close tags are tolerated
  private boolean lenient;

  private boolean htmlMode;

  private boolean keepComments;

  // Used only to include other files
  private File baseDirectory;

  // Directory that all included files must lie within; null for the outermost parser
  private File includeRoot;

  /**
   * This is a side channel for the recursive parseContent method to communicate
   * the close tag that it assumes should have been found soon for the immediately embracing open tag.
   */
  private String pendingTagName;

  // Entity values by name
  private HashMap entities;

  // Parser whose entity reference this parser expands, and the entity value it expands
  private XmlParser outer;
  private String expandingValue;

  // Total characters of entity values expanded, shared with nested parsers
  private int[] expandedChars = new int[1];

  private XmlParser(SourceLocation2 sourceName, CharSource input) throws ChainedException {
    super(sourceName, input, true);
    setSourceLocation(source);
  }

  private void setSourceLocation(SourceLocation2 source) {
    this.source = source;
    File file = source.getFile();
    if (file != null) {
      baseDirectory = file.getParentFile();
      // A file without a parent is resolved against the current directory
      if (baseDirectory==null) {
        baseDirectory = FileUtils.currentDir;
      }
    }
  }

  /** Creates a parser for 'input' that shares the source and the entities of 'parent'. */
  private XmlParser(XmlParser parent, CharSource input) throws ChainedException {
    this(parent.source, input);
    this.entities = parent.entities;
    this.expandedChars = parent.expandedChars;
    this.includeRoot = parent.includeRoot != null ? parent.includeRoot : parent.baseDirectory;
  }

  /**
   * Parses an XML file.  The same as {@link #parse(SourceLocation2, CharSource)
   * parse(UNSPECIFIED_STREAM_SOURCE, new StringCharSource(data))}.
   *
   * @param data String to be parsed
   * @return Root node of the parsed tree
   */
  public static XmlNode parse(String data) throws ChainedException {
    return parse(UNSPECIFIED_STREAM_SOURCE, new StringCharSource(data));
  }

  /**
   * Parses an XML file.  The same as {@link #parse(SourceLocation2, CharSource) parse(source, new
   * StringCharSource(data))}.
   *
   * @param data String to be parsed
   * @return Root node of the parsed tree
   */
  public static XmlNode parse(SourceLocation2 source, String data) throws ChainedException {
    return parse(source, new StringCharSource(data));
  }

  /**
   * Parses an XML file.  The same as {@link #parse(SourceLocation2, CharSource2)
   * parse(UNSPECIFIED_STREAM_SOURCE, chars)}.
   * @return Root node of the parsed tree
   */
  public static XmlNode parse(CharSource2 chars) throws ChainedException {
    return parse(UNSPECIFIED_STREAM_SOURCE, chars);
  }

  /**
   * Parses an XML file.  Throws an exception if the input is a malformed XML file.
   * Processing instructions become nodes named "?" followed by the target, with their text
   * in the "data" attribute.  CDATA sections are parsed into {@link XmlTextNode}s.
   * @return Root node of the parsed tree
   * @see prirono.util.AbstractByteReader#toCharSource(CharSource2)
   */
  public static XmlNode parse(SourceLocation2 source, CharSource2 chars)
    throws ChainedException
  {
    return parse(source, AbstractByteReader.toCharSource(chars));
  }

  /**
   * Parses an XML file that must contain exactly one top level node.
   * @return Root node of the parsed tree
   */
  public static XmlNode parse(SourceLocation2 source, CharSource input) throws ChainedException {
    return new XmlParser(source, input).parseDocumentRoot();
  }

  static final boolean isXmlName(String str) {
    boolean result = false;
    if (str.length() != 0) {
      result = true;
      for (int i = 0; i < str.length(); i++) {
        char c = str.charAt(i);
        if (!Character.isLetterOrDigit(c) && ".:+-_~".indexOf(c) < 0) {
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Parses content into 'parent' until a close tag or EOF.
   * Returns the name of the close tag ("" for "&lt;/&gt;"), or null at EOF.
   */
  private String parseContent(ParsedDocument doc, TreeBuilder parent) throws ChainedException {
    String result;
    for (;;) {
      switch (current) {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
          parent.appendChar(advance());
          continue;
        case '<':
          CharArray sb;
          HashMap attrs;
          advance();
          SourceLocation2 source = this.source;
          switch (current) {
            default:
              String tag = readName();
              TreeBuilder kids = new TreeBuilder(this);
              kids.dirty = parent.dirty;
              if (htmlMode && !parent.dirty) {
                String lowerTag = CharsetUtil.toLowerCase(tag).intern();
                if (HtmlTags.isInline(lowerTag)) {
                  kids.dirty = true;
                } else if (HtmlTags.isBlock(lowerTag)) {
                  kids.dirty = parent.dirty = true;
                }
              }
              attrs = new HashMap();
              readAttributes(attrs);
              if (current == '/') {
                advance();
                expect("<"+tag+".../", '>');
              } else {
                expect("<"+tag+"...", '>');
                String closingTag = parseContent(null, kids);
                if (closingTag!=tag && closingTag!="") {
                  if (lenient) {
                    parent.addNode(new XmlNode("-" + tag, attrs, null, source));
                    parent.absorb(kids);
                    if (pendingTagName == null) {
                      pendingTagName = tag;
                    }
                    return closingTag;
                  } else if (closingTag==null) {
                    throw new ChainedException(this.source, "EOF with missing </"+tag+">");
                  } else {
                    throw new ChainedException(this.source, "Expected </"+tag+">, not </" + closingTag +">");
                  }
                }
                expect("</"+closingTag, '>');
              }
              parent.addNode(new XmlNode(tag, attrs, kids.finish(), source));
              continue;
            case '!':
              advance();
              switch (current) {
                case '-':
                  String comment = readComment(source);
                  if (comment != null) {
                    ListMap xmap = new ListMap(1);
                    xmap.put("text", comment);
                    parent.addNode(new XmlNode("!--", xmap, source));
                  }
                  continue;
                default:
                  String nextName = readName();
                  if (doc == null) {
                    throw new ChainedException(source, "<!"+nextName+"...> not allowed inside element");
                  } else if (nextName.equals("DOCTYPE")) {
                    doc.doctypeName = readName();
                    if (current != '[' && current != '>') {
                      doc.doctype = readExternalId();
                    }
                    if (current == '[') {
                      advance();
                      parseDtdFragment(this.source, false);
                      expect("internal DTD fragment", ']');
                    }
                    expect("<!DOCTYPE...", '>');
                  } else {
                    throw new ChainedException(this.source, "<!"+nextName+"...> cannot be parsed");
                  }
                  continue;
                case '[':
                  advance();
                  String cdata = readName();
                  if (cdata.equals("CDATA")) {
                    expect("<![CDATA", '[');
                    SourceLocation2 cdataSource = this.source;
                    sb = new CharArray();
                    for(;;) {
                      char ch = advance();
                      if (ch == ']' && current == ']') {
                        advance();
                        while (ch == current) {
                          sb.appendChar2(advance());
                        }
                        if (current=='>') {
                          advance();
                          parent.addNode(new XmlTextNode(cdataSource, sb.toString()));
                          break;
                        }
                        sb.appendChar2(ch);
                      }
                      sb.appendChar2(ch);
                      checkNotEof(source, "CDATA");
                    }
                  } else {
                    throw new ChainedException(source, "<![" + cdata + "[...]]> sections are not supported");
                  }
                  continue;
              }
            case '?':
              advance();
              String procName = readName();
              if (procName.equals("xml")) {
                HashMap targetMap;
                if (doc != null) {
                  targetMap = doc.attributes;
                } else {
                  targetMap = new HashMap();
                }
                readAttributes(targetMap);
                expect("<?xml...", '?');
                if (input.canChangeEncoding()) {
                  Object charset = targetMap.get("encoding");
                  if (charset instanceof String) {
                    try {
                      CharSource newInput = input.switchEncoding((String)charset);
                      if (newInput != null) {
                        input = newInput;
                      }
                    } catch (UnsupportedEncodingException ex) {}
                  }
                }
                expect("<?xml...?", '>');
                break;
              }
              sb = new CharArray();
              for(;;) {
                char next = advance();
                if (next == '?' && current == '>') {
                  break;
                }
                checkNotEof(source, "Processing instruction");
                sb.appendChar2(next);
              }
              advance();
              String data = sb.trim().toString();
              if (procName.equals("include")) {
                includeFile(data, parent);
              } else {
                attrs = new HashMap(1);
                attrs.put("data", sb.toString());
                parent.addNode(new XmlNode("?"+procName, attrs, null, source));
              }
              break;
            case '/':
              advance();
              if (current != '>') {
                result = readName();
              } else {
                result = "";
              }
              pendingTagName = null;
              return result;
          }
          continue;
        case '&': // Hierarchically secondary
          advance();
          if (current == '#') {
            parent.textBuffer(this.source).writeCodePoint(readCharRef());
            continue;
          }
          Object entity = readEntityReference();
          if (entity instanceof Character) {
            parent.textBuffer(this.source).appendChar2(((Character)entity).charValue());
          } else if (entity instanceof String) {
            XmlParser innerExpander = entityExpander((String)entity);
            innerExpander.parseInto(null, parent);
          } else {
            DocType entityDecl = (DocType)entity;
            includeFile(entityDecl.systemId, parent);
          }
          continue;
        case '\ufffe':
          pendingTagName = null;
          return null;
        default:
          CharArray txts = parent.textBuffer(this.source);
          do {
            txts.appendChar2(advance());
          } while (!(current=='<' || current=='&' || current=='\ufffe'));
          break;
      }
    }
  }

  private String readComment(SourceLocation2 source) throws ChainedException {
    String result;
    expect("<!", '-');
    expect("<!-", '-');
    CharArray buf;
    if (keepComments) {
      buf = new CharArray();
    } else {
      buf = null;
    }
    for(;;) {
      char ch = advance();
      if (ch == '-' && current == '-') {
        break;
      }
      if (buf != null) {
        buf.appendChar2(ch);
      }
      checkNotEof(source, "XML comment");
    }
    advance();
    expect("<!--...--", '>');
    if (buf != null) {
      result = buf.toString();
    } else {
      result = null;
    }
    return result;
  }

  /**
   * Parses an external id like<pre>
   * PUBLIC "public_id" "system_id"
   * SYSTEM "system_id"
   * </pre>
   */
  private DocType readExternalId()
    throws ChainedException
  {
    DocType docType = new DocType();
    docType.baseLocation = source;
    String type = readName();
    if (type.equals("PUBLIC")) {
      docType.publicId = readQuotedValue(10);
    } else if (!type.equals("SYSTEM")) {
      throw new ChainedException(docType.baseLocation, "at "+type+": SYSTEM or PUBLIC expected");
    }
    docType.systemId = readQuotedValue(10);
    return docType;
  }

  private void skipWhitespace(boolean skipComment) throws ChainedException {
    for(;;) {
      switch (current) {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
          advance();
          break;
        case '#':
          do {
            advance();
          } while (!(current=='\n' || current=='\ufffe'));
          break;
        case '<':
          if (!skipComment) {
            return;
          }
          advance();
          expect("<...<", '!');
          readComment(source);
          break;
        default:
          return;
      }
    }
  }

  /** Reads an entity name and the ';' after it, and returns the value of the entity. */
  private Object readEntityReference() throws ChainedException {
    String key = readName();
    expect("&"+key, ';');
    Object result = entities.get(key);
    if (result == null) {
      throw new ChainedException(source, "Unknown entity reference &" + key + ";");
    }
    return result;
  }

  /** Creates a parser that expands the entity value 'value' within this parser. */
  private XmlParser entityExpander(String value) throws ChainedException {
    for (XmlParser p = this; p != null; p = p.outer) {
      if (p.expandingValue == value) {
        throw new ChainedException(source, "Recursive entity reference");
      }
    }
    expandedChars[0] += value.length();
    if (expandedChars[0] > 10*1024*1024) {
      throw new ChainedException(source, "Entity expansion exceeds the size limit");
    }
    XmlParser expander = new XmlParser(this, new StringCharSource(value));
    expander.outer = this;
    expander.expandingValue = value;
    return expander;
  }

  private static boolean isNameStart(char ch) {
    return Character.isLetter(ch) || ch=='_' || ch==':';
  }

  private static boolean isNameChar(char ch) {
    switch (Character.getType(ch)) {
      case Character.MODIFIER_LETTER:
      case Character.LETTER_NUMBER:
      case Character.LOWERCASE_LETTER:
      case Character.TITLECASE_LETTER:
      case Character.UPPERCASE_LETTER:
      case Character.OTHER_LETTER:
      case Character.DECIMAL_DIGIT_NUMBER:
      case Character.COMBINING_SPACING_MARK:
      case Character.NON_SPACING_MARK:
      case Character.ENCLOSING_MARK:
        return true;
      case Character.CONNECTOR_PUNCTUATION:
        return ch=='_';
      case Character.OTHER_PUNCTUATION:
        return ch==':' || ch=='.';
      case Character.DASH_PUNCTUATION:
        return ch=='-';
      default:
        return false;
    }
  }

  private String readName() throws ChainedException {
    char ch = advance();
    if (!isNameStart(ch)) {
      throw new ChainedException(this, "An XML name was expected here");
    }
    CharArray buffer = new CharArray();
    buffer.appendChar2(ch);
    while (isNameChar(current)) {
      buffer.appendChar2(advance());
    }
    skipWhitespace(true);
    return buffer.toString().intern();
  }

  /**
   * Returns the String within the quotes, decoded.  An unquoted value ends at whitespace,
   * a quote, '=', '&lt;' or '&gt;'.
   * @param mode Type of value to read: 10 (no references expanded), 11 (attribute value)
   * or 12 (entity value).
   * @return Content of string
   */
  private String readQuotedValue(int mode) throws ChainedException {
    skipWhitespace(true);
    SourceLocation2 source = this.source;
    String close;
    switch (current) {
      default:
        close = " \"'=\t\r\n<>";
        break;
      case '>':
        advance();
        throw new ChainedException(this, "String expected");
      case '\'':
        close = "'";
        advance();
        break;
      case '"':
        close = "\"";
        advance();
        break;
    }
    CharArray cs = new CharArray();
    readText(mode, close, cs);
    if (close != " \"'=\t\r\n<>") {
      checkNotEof(source, close + "-delimited string");
      advance();
    }
    skipWhitespace(true);
    return cs.toString();
  }

  /**
   * Reads text into 'buf' until a char in 'close' (if not null) or EOF,
   * expanding references as 'mode' of {@link #readQuotedValue} says.
   */
  private void readText(int mode, String close, CharArray buf) throws ChainedException {
    while ((close == null || close.indexOf(current) == -1) && current != '\ufffe') {
      char ch = advance();
      if (ch == '&' && mode != 10) {
        if (current == '#') {
          buf.writeCodePoint(readCharRef());
          continue;
        }
        if (mode == 12) {
          buf.appendChar2('&');
          continue;
        }
        Assert.checkAssertion(mode == 11);
        Object entity = readEntityReference();
        if (entity instanceof Character) {
          buf.appendChar2(normalizeChar(((Character)entity).charValue()));
          continue;
        }
        if (!(entity instanceof String)) {
          throw new ChainedException(source, "External entities not allowed in attributes");
        }
        XmlParser innerExpander = entityExpander((String)entity);
        innerExpander.readText(mode, null, buf);
        continue;
      }
      if (mode == 11) {
        if (ch == '<') {
          throw new ChainedException(this, "< must be escaped as &lt; in attribute strings");
        }
        buf.appendChar2(normalizeChar(ch));
        continue;
      }
      buf.appendChar2(ch);
    }
  }

  /**
   * Reads attributes like <pre>
   * A="cat" B='dog'> or <br>
   * A="cat" B='dog'/>
   * </pre>
   */
  private void readAttributes(HashMap ab) throws ChainedException {
    while (isNameStart(current)) {
      String key = readName().intern();
      String value;
      if (!lenient || current=='=') {
        expect(key, '=');
        value = readQuotedValue(11);
      } else {
        value = "";
      }
      if (ab.containsKey(key)) {
        throw new ChainedException(source, "\n"+key+" attribute multiply defined");
      }
      ab.put(key, value);
    }
  }

  private static char normalizeChar(char ch) {
    return (ch=='\r' || ch=='\n' || ch=='\t') ? ' ' : ch;
  }

  private void includeFile(String name, TreeBuilder parent) throws ChainedException {
    if (baseDirectory == null) {
      throw new ChainedException(source, "Included files are not supported in non-file-based XML");
    }
    name = name.trim();
    try {
      File sourceFile = new File(baseDirectory, name);
      File root = includeRoot != null ? includeRoot : baseDirectory;
      String rootPath = root.getCanonicalPath();
      if (!rootPath.endsWith(File.separator)) {
        rootPath = rootPath + File.separator;
      }
      if (!sourceFile.getCanonicalPath().startsWith(rootPath)) {
        throw new ChainedException(source, "Included file " + name + " is outside " + root);
      }
      OctoBuffer bb = FileIo.readFile(sourceFile, 10*1024*1024);
      XmlParser includeXmlParser = new XmlParser(this, AbstractByteReader.toCharSource(bb));
      includeXmlParser.setSourceLocation(new FileLocation(sourceFile));
      TreeBuilder newNodes = new TreeBuilder(this);
      includeXmlParser.parseInto(null, newNodes);
      IIterator it = newNodes.finish().baseIterator();
      while (it.hasNext2()) {
        parent.addNode((XmlNode)it.next());
      }
    } catch (IOException ex) {
      throw new ParseException2(source, ex);
    }
  }

  private void checkNotEof(SourceLocation2 source, String blockName) throws ChainedException {
    if (current == '\ufffe')
      throw new ChainedException(source, blockName+" does not termintate until EOF");
  }

  /** Adds entities in {@link XmlEntities} to 'entities' */
  private void applyEntities() {
    if (entities == null) {
      entities = new HashMap();
    }
    entities.putAll(XmlEntities.byName);
  }

  /**
   * Parses content into 'parent', and throws if parsing stopped at a close tag instead of EOF.
   */
  private void parseInto(ParsedDocument doc, TreeBuilder parent) throws ChainedException {
    String name = parseContent(doc,parent);

    if (name != null) {
      if (pendingTagName != null) {
        throw new ChainedException(source, "Expected </"+pendingTagName+">, not </" + name + ">");
      }
      throw new ChainedException(source, "Expected EOF, not </" + name + ">");
    }
  }

  private void expect(String whatBefore, char whatAfter) throws ChainedException {
    char ch = advance();
    if (ch != whatAfter) {
      throw new ChainedException(this, "Expected '"+whatAfter+"' after "+whatBefore);
    }
  }

  /**
   * Parses the entity declarations and comments of an internal DTD fragment.
   */
  private void parseDtdFragment(SourceLocation2 sourceName, boolean topLevel) throws ChainedException {
    SourceLocation2 source;
    String keyword;
    for(;;) {
      skipWhitespace(false);

      if (!topLevel) checkNotEof(sourceName, "Internal DTD fragment");

      if (current != '<') {
        break;
      }
      source = this.source;
      advance();
      expect("<", '!');
      if (current == '-') {
        readComment(source);
      } else {
        keyword = readName();
        if (keyword.equals("ENTITY")) {
          String name = readName();
          if (current == '\'' || current == '"') {
            entities.put(name, readQuotedValue(12));
          } else {
            entities.put(name, readExternalId());
          }
          expect("<!ENTITY...", '>');
        } else {
          throw new ChainedException(source, "<!"+keyword+"...> is not supported.");
        }
      }
    }
  }

  private int readCharRef() throws ChainedException {
    int value=0;
    advance();
    if (!Character.isDigit(current)) {
      expect("&#", 'x');
      while (true) {
        int digit = Character.digit(current, 16);
        if (digit == -1) {
          break;
        }
        value = value*16 + digit;
        advance();
      }
    } else {
      do {
        value = value*10 + Character.digit(advance(), 10);
      } while (Character.isDigit(current));
    }
    expect("&#xxx", ';');
    return value;
  }

  /**
   * Parses the whole input into a document with its top level nodes.
   */
  private ParsedDocument parseDocument() throws ChainedException {
    ParsedDocument doc = new ParsedDocument();
    TreeBuilder tops = new TreeBuilder(this);
    applyEntities();
    parseInto(doc, tops);
    doc.nodes = tops.finish();
    return doc;
  }

  private XmlNode parseDocumentRoot() throws ChainedException {
    ParsedDocument doc = parseDocument();
    if (doc.nodes.size() != 1) {
      NamedSource errLoc;
      if (doc.nodes.size() > 0 && doc.nodes.get(0) instanceof NamedSource) {
        errLoc = (NamedSource)doc.nodes.get(0);
      } else {
        errLoc = source;
      }
      throw new ChainedException(errLoc, "XML file has "+doc.nodes.size()+" elements");
    }
    return (XmlNode)doc.nodes.get(0);
  }

  /**
   * Parse an XML file.  Throws an exception if the input is a malformed XML file.
   * @param maybeXml Bytes of the XML file
   * @return The parsed XML document
   */
  public static XmlNode parse(byte[] maybeXml) throws ChainedException {
    return parse(new OctoBuffer(maybeXml));
  }

  /**
   * Parses the body of an HTTP request or response as XML.
   */
  public static XmlNode parse(HttpMessage data) throws ChainedException {
    return parse(data.isRequest() ? REQUEST_BODY_SOURCE : RESPONSE_BODY_SOURCE, data.getBodyReader());
  }
}
