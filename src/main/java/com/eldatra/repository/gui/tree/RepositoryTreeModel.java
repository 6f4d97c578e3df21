/*
 * Tree model whose root wraps a repository's hierarchy root; child tree nodes are created lazily
 * by RepositoryTreeNode as the model is walked. A null repository gives a null root, which a tree
 * shows as empty. It turns a HierarchyNode into a TreePath by walking the node's hierarchical id
 * through child names, and turns a path back into a node by reading its last component.
 */
package com.eldatra.repository.gui.tree;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class RepositoryTreeModel
  extends DefaultTreeModel
{
// Constructors ///////////////////////////////////////////////////////////////////////////////////

  public RepositoryTreeModel(Repository repository)
  {
    super(buildRootNode(repository));
  }

  private static RepositoryTreeNode buildRootNode(Repository repository)
  {
    RepositoryTreeNode root = null;
    if (repository != null)
    {
      HierarchyNode rootRepositoryNode = repository.getHierarchy().getRoot();
      root = new RepositoryTreeNode(rootRepositoryNode);
    }
    return root;
  }

  public void setRepository(Repository repository)
  {
    // setRoot notifies the model's listeners, so an attached JTree redraws from the new root.
    setRoot(buildRootNode(repository));
  }

  public Repository getRepository()
  {
    Repository repository = null;
    RepositoryTreeNode root = (RepositoryTreeNode)getRoot();
    if (root != null)
    {
      // With a null root this returns null; otherwise the root's HierarchyNode supplies the
      // repository.
      repository = root.getRepository();
    }
    return repository;
  }

  /**
   * Return the TreePath that corresponds to the given HierarchyNode, 
   * or return null if none can be identified.
   */
  public TreePath getTreePathFromRepositoryNode(HierarchyNode repositoryNode)
  {
    if (repositoryNode == null)
    {
      return null;
    }
    List treeNodeList = null;
    RepositoryTreeNode currentTreeNode = (RepositoryTreeNode)getRoot();
    if (currentTreeNode != null)
    {
      treeNodeList = new ArrayList();
      treeNodeList.add(currentTreeNode);
      // The id is split into pieces, one per level below the root; for pieces a then b, the loop
      // matches a child of the root named a, then a child of that node named b, giving a path of
      // three tree nodes.
      HierarchicalId hierarchicalId = HierarchicalId.newInstance(repositoryNode.getId());
      Iterator iter = hierarchicalId.iterator();
      while (iter.hasNext() && treeNodeList != null)
      {
        String idPiece = (String)iter.next();
        RepositoryTreeNode childTreeNode = null;
        boolean matchingChildFound = false;
        // Calling getChildCount and getChildAt makes each visited node build its children if they
        // are not built yet; the first child whose name equals the piece is taken.
        for (int i = 0; i < currentTreeNode.getChildCount() && !matchingChildFound; ++i)
        {
          childTreeNode = (RepositoryTreeNode)currentTreeNode.getChildAt(i);
          if (childTreeNode.getRepositoryNode().getName().equals(idPiece))
          {
            matchingChildFound = true;
          }
        }
        if (matchingChildFound)
        {
          treeNodeList.add(childTreeNode);
          currentTreeNode = childTreeNode;
        }
        else
        {
          // One unmatched piece nulls the list, which also ends the while loop and makes the
          // method return null.
          treeNodeList = null;
        }
      }
    }
    TreePath path = null;
    if (treeNodeList != null)
    {
      // An id with no pieces yields a path holding only the root.
      path = new TreePath(treeNodeList.toArray());
    }
    return path;
  }

  public HierarchyNode getRepositoryNodeFromTreePath(TreePath treePath)
  {
    HierarchyNode repositoryNode = null;
    RepositoryTreeNode treeNode = (RepositoryTreeNode)treePath.getLastPathComponent();
    if (treeNode != null)
    {
      repositoryNode = treeNode.getRepositoryNode();
    }
    return repositoryNode;
  }

  public String getRepositoryNodeIdFromTreePath(TreePath treePath)
  {
    return getRepositoryNodeFromTreePath(treePath).getId();
  }
}
