/*
 * One entry of a problem: an id with optional string arguments. It is read from and written to a
 * "pitem" element, whose "parg" children each carry one argument in an "arg" attribute. A null
 * args array means no arguments. Parsing never produces an empty array, because zero parg children
 * leave args null.
 */
package prirono.client;

import prirono.collect.util.Collection;
import prirono.collect.util.IIterator;
import prirono.util.CharArray;
import prirono.util.ChainedException;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlWritable;

public final
class ProblemItem
extends Object
implements XmlWritable
{
  /*#####################################################################
   * Fields.
   *###################################################################*/

  public final String args[];
  public final String problemId;

  /*#####################################################################
   * Parsing.
   *###################################################################*/

  public static ProblemItem
  parse(XmlElement node)
  throws ChainedException
  {
    node.expectName("pitem");
    Collection argNodes = node.childrenNamed ("parg");
    String args[] = null;
    if (!argNodes.isEmpty())
    {
      // The array is sized from the parg count, and the iterator is advanced once per slot, so
      // arguments keep their document order.
      args = new String[argNodes.size()];
      IIterator it = argNodes.iterator();
      for (int ai = 0; ai < args.length; ai++)
        args[ai] = ((XmlElement) it.next()).getAttribute("arg");
    }
    return new ProblemItem(node.getAttribute ("problemid") , args);
  }

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  public ProblemItem(String problemId, String args[])
  {
    this.problemId = problemId;
    this.args = args;
  }

  /*#####################################################################
   * argOr()
   *###################################################################*/

  public String
  argOr(int index, String d)
  {
    // Falls back to d when there are no arguments or the index is past the end; for example, with
    // args {"a"}, argOr(0,"d") gives "a" and argOr(1,"d") gives "d".
    return ((args == null) || index >= args.length)
      ? d : args[index];
  }

  /*#####################################################################
   * Conversion.
   *###################################################################*/

  @Override
  public XmlNode
  toXml()
  {
    XmlNode node = new XmlNode("pitem");
    node.setAttribute("problemid" , problemId);
    // Null args write only the problemid attribute, so parsing the output again gives null args
    // back.
    if (args == null)
    {}
    else
      for (int i = 0; i < args.length; i++)
        node.addChild
          (new XmlNode("parg")
           . setAttribute
           ( "arg" , args[i]));
    return node;
  }

  @Override
  public String
  toString()
  {
    // Renders the id followed by braced, comma-joined arguments; for example, id "x" with args
    // {"a","b"} gives "x{a,b}". With null args there are no braces.
    CharArray buf = new CharArray();
    buf.appendText(problemId);
    if (args != null)
    {
      buf.appendText("{");
      for (int i = 0; i < args.length; i++)
      {
        if (i != 0)
          buf.appendText(",");
        buf.appendText(args[i]);
      }
      buf.appendText("}");
    }
    return "" + buf;
  }
}
