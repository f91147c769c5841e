/*
 * Describes a failure as a status value made of a numeric errno, an ordered list of ProblemItems,
 * a list of message keys and an optional debug string. ProblemFactory builds problems through
 * chained package-private setters. parseElement reads them from a "problem" XML element,
 * fromRequest and fromTransport recover them from an operation's shutdown reason, and attachTo
 * writes them into outgoing nodes. A parsed problem keeps its source element and reuses it on
 * output until a setter that changes the items or the debug text clears it.
 */
package prirono.client;

import prirono.Logger;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.IIterator;
import prirono.syncexec2.Operation;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusFactory;
import prirono.util.ArraySort;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlEscaper;
import prirono.util.xml.XmlNode;

public final
class Problem2
extends Object
implements Status
{
  /*#####################################################################
   * Fields.
   *###################################################################*/

  final CircularArrayList items;
  /**
   * Message keys in insertion order. They are written as one comma-joined msgs attribute and split
   * on commas again when parsed.
   */
  final CircularArrayList messages;
  /**
   * Zero means "no errno": toString and toXml both omit it, and parsing yields zero when the
   * attribute is absent.
   */
  public final int errno;

  /**
   * Free-text detail. setDebug and setCause replace it and log the old value if one was set.
   */
  String debug;
  /**
   * Private, and assigned only in parseElement. It holds the single element found inside an
   * "attached" child, and toXml wraps it back the same way.
   */
  private XmlElement attached;
  /**
   * Source element of a parsed problem. While it is non-null, toXml emits it instead of rebuilding
   * from the fields.
   */
  XmlElement parsed;

  /*#####################################################################
   * toString()
   *###################################################################*/

  @Override final
  public String
  toString()
  {
    // Output order is "debug: " when set, then the items, then "(errno)" when non-zero, then the
    // messages. How the two lists are rendered is left to CharsetUtil.toText.
    CharArray buf = new CharArray();
    if (debug != null)
      buf.appendText(debug + ": ");
    buf.appendText(CharsetUtil.toText(items));
    if (errno != 0)
      buf.appendText("(" + errno + ")");
    buf.appendText(CharsetUtil.toText(messages));
    return "" + buf;
  }

  /*#####################################################################
   * parseFrom()
   *###################################################################*/

  public static Problem2
  parseOrNull(XmlNode node, boolean allowNoProblem)
  {
    XmlNode pn = node.attach("problem" , null);
    Problem2 p = null;
    // With no problem child, allowNoProblem chooses between a retryable problem and null.
    if (pn == null)
    {
      if (allowNoProblem)
        p = ProblemFactory.retryable();
    }
    else
    {
      // A malformed problem element does not propagate. It becomes a local protocol error carrying
      // the exception text.
      try{ p = parseElement(pn); }
      catch (ChainedException e)
      { p = ProblemFactory.localProtoError("" + e); }}
    return p;
  }

  /**
   * Builds a problem from an element already known to be a "problem". Failures are reported
   * through ChainedException, which parseOrNull catches.
   */
  public static Problem2
  parseElement(XmlElement node)
  throws ChainedException
  {
    node.expectName("problem");
    String msg = node.getAttributeOrDefault("debug" , null);
    int error = ConfigParser.readIntOr (node , "errno" , 0);
    CircularArrayList items = new CircularArrayList();
    // Each pitem child becomes one ProblemItem, kept in document order.
    for (IIterator i = node.childrenNamed ("pitem").iterator();  i.hasNext2();)
      items.addLast(ProblemItem.parse((XmlElement) i.next()));
    CircularArrayList messages = new CircularArrayList();
    {
      // msgs holds comma-separated keys; for example, "A,B" gives the messages A and B. This is
      // the inverse of messagesText.
      String m = node.getAttributeOrDefault("msgs" , null);
      if (m != null)
        messages.appendCollection(CharsetUtil.splitOn(m , ',' , false));
    }
    // The element itself is kept as parsed, so writing the problem out again reproduces the
    // received element.
    Problem2 p = new Problem2(error , items , messages , msg , node);
    XmlElement attW = node.childNamedOr ("attached" , null);
    if (attW != null)
      p.attached = attW.onlyChild();
    return p;
  }

  /*#####################################################################
   * Constructors.
   *###################################################################*/

  Problem2(int errno)
  {
    // Starts with empty item and message lists, no debug text and nothing parsed. ProblemFactory
    // then chains setters onto it.
    this.items = new CircularArrayList();
    this.messages = new CircularArrayList();
    this.errno = errno;
  }

  private Problem2(int errno,
                   CircularArrayList items,
                   CircularArrayList messages,
                   String debug, XmlElement parsed)
  {
    this.items = items;
    this.errno = errno;
    this.messages = messages;
    this.debug = debug;
    this.parsed = parsed;
  }

  /*#####################################################################
   * Getters.
   *###################################################################*/

  public static Problem2
  fromRequest(Operation request, boolean isBug)
  {
    // unwrapAll strips the status wrappers so that a Problem2 nested in the reason is found.
    // Otherwise isBug chooses between a new top-level task error with no context and null.
    Object res = StatusFactory.unwrapAll(request.getReason());
    if (res instanceof Problem2)
      return (Problem2) res;
    else if (isBug)
      return ProblemFactory.topLevelTaskError(request.getReason(), null);
    else
      return null;
  }

  public static Problem2
  fromRequestStrict(Operation request)
  {
    // No fallback here: the result is null unless the reason holds a Problem2.
    return fromRequest(request, false);
  }

  public static Problem2
  fromTransport(Operation transport, boolean isBug)
  {
    // Same as fromRequest, except that the fallback error also names the component's last task as
    // context.
    Object res = StatusFactory.unwrapAll(transport.getReason());
    if (res instanceof Problem2)
      return (Problem2) res;
    else if (isBug)
      return ProblemFactory.topLevelTaskError
        (transport.getReason(), transport.getComponent().getLastTask());
    else
      return null;
  }

  public ProblemItem
  findItem(String id)
  {
    // Linear scan in list order. The first item with an equal id wins, so a later duplicate is
    // never returned.
    for (IIterator i = items.iterator();  i.hasNext2();)
    {
      ProblemItem pi = (ProblemItem) i.next();
      if (pi.problemId.equals(id))
        return pi;
    }
    return null;
  }

  public boolean
  hasItem(String id)
  {
    return (findItem(id) != null);
  }

  public boolean
  hasNoItems()
  {
    return items.isEmpty();
  }

  public String[]
  getMessages()
  {
    return ArraySort.toStringArray(messages);
  }

  private String
  messagesText()
  {
    CharArray buf = new CharArray();
    // Joins with bare commas and no spaces; for example, ["A","B"] becomes "A,B".
    for (int i = 0; i < messages.size(); i++)
    {
      if (i != 0)
        buf.appendText(",");
      buf .appendObject(messages.get(i));
    }
    return "" + buf;
  }

  /*#####################################################################
   * Setters
   *###################################################################*/

  Problem2
  logLevel(int priority)
  {
    Logger.logLevel("Constructed problem "+this, priority, "problem");
    return this;
  }

  Problem2
  logDefault()
  {
    // Level 15 is the default used by most ProblemFactory builders.
    return logLevel(15);
  }

  Problem2
  addItem(String item)
  {
    // addFirst prepends, so addItem("connect").addItem("ioerr") leaves the list as ioerr, connect:
    // the item added last comes first.
    items.addFirst(new ProblemItem(item , null));
    // Any kept parsed element no longer matches the items, so it is dropped and toXml rebuilds
    // from the fields.
    clearParsed();
    return this;
  }

  Problem2
  addItemArg(String item, String arg)
  {
    items.addFirst(new ProblemItem(item , new String[]{arg}));
    clearParsed();
    return this;
  }

  Problem2
  addItemArgs(String item, String[] args)
  {
    items.addFirst(new ProblemItem(item , args));
    clearParsed();
    return this;
  }

  Problem2
  setDebug(String message)
  {
    if (debug != null)
      Logger.logLevel("Debug message "+debug+" replaced with "+message, 10, "problem");
    this.debug = message;
    clearParsed();
    return this;
  }

  Problem2
  setCause(Throwable cause)
  {
    if (debug != null)
      Logger.logLevel("Debug message "+debug+" replaced with "+cause, 10, "problem");
    this.debug = ""+cause;
    clearParsed();
    return this;
  }

  Problem2
  addMessage(String m)
  {
    // Unlike the item and debug setters, this does not clear parsed, so a parsed problem's XML
    // output keeps its original msgs.
    messages.addLast(m);
    return this;
  }

  Problem2
  logAt(Object cause, int logLevel)
  {
    // Unlike logLevel, this passes cause to the logger as well as the text.
    Logger.logFull(cause, "Constructed problem "+this, logLevel, "problem");
    return this;
  }

  private void
  clearParsed()
  {
    if (parsed != null)
    {
      Logger.logLevel("Parsed problem modified", 5, "problem");
      parsed = null;
    }
  }

  /*#####################################################################
   * Conversion.
   *###################################################################*/

  private XmlNode
  toXml()
  {
    // A parsed problem is emitted from its source element rather than rebuilt from the fields.
    if (parsed != null)
      return XmlNode.copyNode(parsed, true);
    XmlNode node = new XmlNode("problem");
    if (debug != null)
      node.setAttribute("debug" , debug);
    if (errno != 0)
      node.setAttribute("errno" , "" + errno);
    if (!messages.isEmpty())
      node.setAttribute("msgs" , messagesText());
    // Items are written as pitem children in list order, so the last-added item is written first.
    node.addChildren(XmlEscaper.toNodeList(items));
    if (attached != null)
      node.addChild
        (new XmlNode ("attached").addChild(attached));
    return node;
  }

  /*#####################################################################
   * Attaching it.
   *###################################################################*/

  public static void
  attachTo(XmlNode node, Problem2 problem)
  {
    // Both null and the shared NONE instance (compared by identity) mean there is nothing to
    // attach, and the node then goes out without a problem child.
    if (problem == null ||
        problem == ProblemFactory.NONE)
    {}
    else
      node.addChild(problem.toXml());
  }

  /*#####################################################################
   * Status.
   *###################################################################*/

  @Override
  public Object
  getDetail()
  {
    return this;
  }

  @Override
  public int
  getCode()
  {
    // Every problem reports this same status code whatever its errno; the errno travels separately
    // in the XML.
    return 40029;
  }
}
