package ralretec.com.filmbox.utility;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtility {
    /**
     * Skips siblings that are no elements and returns null when no sibling remains.
     */
    public static Element GetNextSibling(Node root)
    {
        Node next = root.getNextSibling();
        while(next != null && next.getNodeType() != Node.ELEMENT_NODE)
            next = next.getNextSibling();
        return (Element) next;
    }

    /**
     * Skips children that are no elements and returns null when no child remains.
     */
    public static Element GetFirstChild(Node root)
    {
        Node first = root.getFirstChild();
        while(first != null && first.getNodeType() != Node.ELEMENT_NODE)
            first = first.getNextSibling();
        return (Element) first;
    }
}
