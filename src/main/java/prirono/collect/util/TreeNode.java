package prirono.collect.util;

/**
 * Node of a RedBlackTreeMap. Holds a key, a value, the links to parent and children, and the colour flag.
 */

public final class TreeNode
{
   
   // parent of the node, or null if root
   TreeNode parent;
   // left sub-tree, or null if none
   TreeNode left;
   // right sub-tree, or null if none
   TreeNode right;
   // key of the entry
   Object key;
   // value of the entry
   Object value;
   
   // colour flag; set on the root, shown as "B" by toString
   boolean red = false;
   
   /**
    * Creates a node for an entry.
    * <p/>
    * @param prt parent of the node (null for root)
    * @param k key of the entry
    * @param v value of the entry
    */
   public TreeNode( TreeNode prt, Object k, Object v )
   {
      parent = prt;
      key = k;
      value = v;
   }
   
   
   /**
    * Only the links are cleared, so that the node no longer refers into the tree. The key and
    * value stay readable after removal.
    */
   public TreeNode detach()
   {
      parent = null;
      left = null;
      right = null;
      return this;
   }
   
   /**
    * A set red flag prints as "B".
    */
   @Override
   public String toString() { return ( red ? "B " : "R " ) + key + "=" + value; }
}
