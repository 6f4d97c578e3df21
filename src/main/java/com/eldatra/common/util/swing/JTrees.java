package com.eldatra.common.util.swing;

import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Helpers for trees.
 */
public class JTrees
{
   /**
    * Expands the node and its descendants down to depth levels below it (0: the node only,
    * -1: all levels).
    */
   public static void expandNode(JTree tree, DefaultMutableTreeNode node, int depth)
   {
      if (node.isLeaf())
      {
         return;
      }
      tree.expandPath(new TreePath(node.getPath()));
      // The node is expanded before the check, so depth 0 still expands it.
      if (depth == 0)
      {
         return;
      }
      for (Enumeration children = node.children(); children.hasMoreElements();)
      {
         // A negative depth is passed on unchanged, so every level is expanded; the recursion goes
         // as deep as the tree.
         expandNode(tree, (DefaultMutableTreeNode) children.nextElement(), depth < 0 ? depth : depth - 1);
      }
   }
}
