/*
 * Builds a Swing tree model that mirrors a repository hierarchy. newInstance wraps the hierarchy
 * root in a RepositoryTreeNode, then recursively copies every child node and sorts each level with
 * DefaultNode's node comparator. getTreePath maps a hierarchical ID onto the built nodes, matching
 * one name per level. The tree is a copy taken when the model is created.
 */
package com.eldatra.wrap.agent.repository.gui.tree;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.wrap.agent.repository.DefaultNode;
import com.eldatra.wrap.agent.repository.Hierarchy;
import com.eldatra.wrap.agent.repository.Node;
import com.eldatra.wrap.agent.repository.Repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class RepositoryTreeModel extends DefaultTreeModel
{

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //
  //
  //
  //  Public Static Methods
  //
  //
  //
  //
  ///////////////////////////////////////////////////////////////////////////////////
  
  public static RepositoryTreeModel newInstance(Repository repository)
  {
    // A null repository yields a model with a null root, which getTreePath handles by skipping the
    // walk.
    RepositoryTreeNode rootTreeNode = null;
    if (repository != null)
    {
      Hierarchy hierarchy = repository.getHierarchy();
      rootTreeNode = new RepositoryTreeNode(hierarchy.getRoot());
      addChildrenToRepositoryTreeNode(rootTreeNode);
    }
    
    return new RepositoryTreeModel(rootTreeNode);
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //
  //
  //
  //  Private Static Methods
  //
  //
  //
  //
  ///////////////////////////////////////////////////////////////////////////////////
  
  private static void addChildrenToRepositoryTreeNode(RepositoryTreeNode treeNode)
  {
    // Works depth-first: each child is wrapped, attached and then filled before its next sibling.
    // The recursion depth equals the hierarchy's depth.
    Node repositoryNode = treeNode.getRepositoryNode();
    // Children are collected into a separate list so they can be sorted without altering the
    // repository node's own child order.
    List childNodes = new ArrayList();
    for (int i = 0; i < repositoryNode.getChildCount(); i++)
    {
      childNodes.add(repositoryNode.getChildNode(i));
    }
    
    Comparator comparator = DefaultNode.getNodeComparatorForCanHaveChildNodes();
    // Siblings appear in the comparator's order rather than by child index.
    Collections.sort(childNodes, comparator);
    
    Iterator i = childNodes.iterator();
    while (i.hasNext())
    {
      Node childRepositoryNode = (Node) i.next();
      RepositoryTreeNode childTreeNode = new RepositoryTreeNode(childRepositoryNode);
      treeNode.add(childTreeNode);
      addChildrenToRepositoryTreeNode(childTreeNode);
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //
  //
  //
  //  Public Instance Methods
  //
  //
  //
  //
  ///////////////////////////////////////////////////////////////////////////////////

  public TreePath getTreePath(HierarchicalId id)
  {
    // For each ID piece in turn, the walk descends into the first child whose name equals it, and
    // any unmatched piece returns null. The root itself is not compared, so IDs are relative to
    // it. Example: pieces a then b give the path [root, a, b], and an empty ID gives [root].
    if (id == null) return null;
    List treeNodes = new ArrayList();
    RepositoryTreeNode treeNode = (RepositoryTreeNode) getRoot();
    if (treeNode != null)
    {
      treeNodes.add(treeNode);
      Iterator iter = id.iterator();
      while (iter.hasNext())
      {
        String idPiece = (String) iter.next();
        RepositoryTreeNode childTreeNode = null;
        boolean foundMatchingChild = false;
        for (int i = 0; i < treeNode.getChildCount(); i++)
        {
          childTreeNode = (RepositoryTreeNode) treeNode.getChildAt(i);
          // Names are compared with String.equals, so matching is exact and case-sensitive.
          if (childTreeNode.getRepositoryNode().getName().equals(idPiece))
          {
            treeNodes.add(childTreeNode);
            foundMatchingChild = true;
            treeNode = childTreeNode;
            break;
          }
        }
        if (!foundMatchingChild) return null;
      }
    }
    return new TreePath(treeNodes.toArray());
  }
   
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //
  //
  //
  //  Private Instance Methods
  //
  //
  //
  //
  ///////////////////////////////////////////////////////////////////////////////////
  
  private RepositoryTreeModel(RepositoryTreeNode root)
  {
    super(root);
  }
}
