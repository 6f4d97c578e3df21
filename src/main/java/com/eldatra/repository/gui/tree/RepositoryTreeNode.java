/*
 * Swing tree node that wraps one HierarchyNode and creates child tree nodes for it only the first
 * time its children are asked for. The overrides that read or change the child list first run
 * buildChildrenIfNeeded, so counts, indexes, inserts and removals see the full list. Only nodes
 * whose item type id is FOLDER get children; every other node ends up a leaf.
 */
package com.eldatra.repository.gui.tree;

import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;

import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This class provides a capability to lazy create its children whenever they're needed.
 */
public class RepositoryTreeNode
  extends DefaultMutableTreeNode
{
  private HierarchyNode m_repositoryNode;
  /**
   * Set once the children have been built, or once it is known there are none, so the build runs
   * at most once per node.
   */
  private boolean m_childrenBuilt;

  public RepositoryTreeNode(HierarchyNode repositoryNode)
  {
    m_repositoryNode = repositoryNode;
    m_childrenBuilt = false;
  }

  public HierarchyNode getRepositoryNode()
  {
    return m_repositoryNode;
  }

// Other Methods //////////////////////////////////////////////////////////////////////////////////
  private boolean isChildrenBuilt()
  {
    return m_childrenBuilt;
  }

  /**
   * Synchronized so that two threads asking for children at the same time cannot both insert the
   * children.
   */
  private synchronized void buildChildrenIfNeeded()
  {
    if (!isChildrenBuilt())
    {
      HierarchyNode node = getRepositoryNode();
      String itemTypeId = node.getItemType().getId();
      boolean possiblyHasChildren = itemTypeId.equals("FOLDER");
      if (possiblyHasChildren)
      {
        int position = 0;
        Iterator i = node.getChildren().iterator();
        while (i.hasNext())
        {
          HierarchyNode childNode = (HierarchyNode)i.next();
          // super.insert is used because this class's insert calls buildChildrenIfNeeded again
          // while the flag is still false, which would recurse without end; children keep the
          // order of getChildren.
          super.insert(new RepositoryTreeNode(childNode), position);
          ++position;
        }
      } 
      m_childrenBuilt = true;
    }
  }

// Semi-Strongly Typed Access Methods /////////////////////////////////////////////////////////////
  public String getName()
  {
    return getRepositoryNode().getName();
  }
  /**
   * JTree's default renderer shows toString, so the row text is the hierarchy node's name.
   */
  public String toString() { return getName(); }

  public Repository getRepository()
  { 
    return getRepositoryNode().getRepository(); 
  }

// Delegation Methods /////////////////////////////////////////////////////////////////////////////

  public Enumeration children()
  {
    buildChildrenIfNeeded();
    return super.children();
  }

  public TreeNode getChildAt(int childIndex)
  {
    buildChildrenIfNeeded();
    return super.getChildAt(childIndex);
  }

  public int getChildCount()
  {
    buildChildrenIfNeeded();
    return super.getChildCount();
  }

  public int getIndex(TreeNode node)
  {
    buildChildrenIfNeeded();
    return super.getIndex(node);
  }

  public TreeNode getParent()
  {
    return super.getParent();
  }

  public void insert(MutableTreeNode child, int index)
  {
    buildChildrenIfNeeded();
    super.insert(child ,index);
  }

  public boolean isLeaf()
  {
    // DefaultMutableTreeNode decides leaf status from getChildCount, so this call also triggers
    // the lazy build, and a node that is not a folder reports itself as a leaf.
    return super.isLeaf();
  }

  public void remove(MutableTreeNode node)
  {
    buildChildrenIfNeeded();
    super.remove(node);
  }

  public void remove(int index)
  {
    buildChildrenIfNeeded();
    super.remove(index);
  }

  public void removeFromParent()
  {
    super.removeFromParent();
  }

  public void setParent(MutableTreeNode newParent)
  {
    super.setParent(newParent);
  }

  public void setUserObject(Object object)
  {
    super.setUserObject(object);
  }

  public boolean getAllowsChildren()
  {
    return super.getAllowsChildren();
  }
}
