/*
 * Shows a Repository's hierarchy as a Swing tree whose model is a RepositoryTreeModel built from
 * RepositoryTreeNode objects, with each row's icon taken from its node's item type. Selection and
 * path lookups are passed on to the model, which maps between TreePath and HierarchyNode objects,
 * so callers work with repository nodes rather than tree nodes. Swapping the repository replaces
 * the model's root while the enclosing window shows a wait cursor. The main method loads one
 * repository through a file-system mount point and displays it in a test frame.
 */
package com.eldatra.repository.gui.tree;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class RepositoryTree
  extends JTree
{
  public static void main(String[] args)
  {
    // First, contruct the repository.
    FileSystemPersistenceManager fspm = FileSystemPersistenceManager.getCurrent();
    // Registers a mount point named $FetchHome; the repository key built below names the same
    // mount point.
    MountPoint mountPoint = MountPoint.getInstance("$FetchHome", "c:/program files/example vendor");
    fspm.addMountPoint(mountPoint);
    Key repositoryKey = Key.newInstance(Repository.class, "$FetchHome", null, "agents/factiva");
    Repository repository = (Repository)Persistence.load(repositoryKey);

    // Next, construct the tree and repository tree.
    Windows.setFetchLookAndFeel();
    RepositoryTree repositoryTree = new RepositoryTree();
    repositoryTree.setRepository(repository);
    Windows.TESTbuildAndShowFrame(new JScrollPane(repositoryTree), "Repository Tree Test");
  }


// Constructors ///////////////////////////////////////////////////////////////////////////////////

  public RepositoryTree()
  {
    // A null repository gives a model with a null root, so the tree starts empty until
    // setRepository is called.
    this(null);
  }

  public RepositoryTree(Repository repository)
  {
    super(new RepositoryTreeModel(repository));
    initialize();
  }

  private void initialize()
  {
    setCellRenderer(buildCellRenderer());
  }

// Accessor Methods ///////////////////////////////////////////////////////////////////////////////
  public Repository getRepository()
  {
    // Returns null when there is no model or the model has no root; otherwise the repository comes
    // from the root node.
    Repository repository = null;
    RepositoryTreeModel model = getRepositoryTreeModel();
    if (model != null)
    {
      repository = model.getRepository();
    }
    return repository;
  }

  /**
   * Set repository. The model is swapped before this returns, on the calling thread, so callers
   * can select a node of the new repository right after.
   */
  public void setRepository(final Repository repository)
  {
    // Delegates so that the model swap is wrapped by the wait-cursor handling.
    setRepositoryChangeCursor(repository);
  }

  private void setRepositoryChangeCursor(Repository repository)
  {
    // When the tree is not yet inside a window the container is null; the model is still swapped,
    // but no cursor is changed.
    Container container = getTopLevelAncestor();
    try
    {
      if (container != null)
      {
        container.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      // The new root is a fresh RepositoryTreeNode, so its children are built only when the tree
      // asks for them.
      getRepositoryTreeModel().setRepository(repository);
    }
    finally
    {
      // This runs in finally so that an exception while building the new root still restores the
      // default cursor.
      if (container != null)
      {
        container.setCursor(Cursor.getDefaultCursor());
      }
    }
  }

  public RepositoryTreeModel getRepositoryTreeModel()
  {
    // The cast holds only while the model set in the constructor is in place; installing another
    // model type through setModel would make this throw ClassCastException.
    return (RepositoryTreeModel)getModel();
  }

  private TreeCellRenderer buildCellRenderer()
  {
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer()
    {
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, 
                                                    boolean expanded, boolean leaf, 
                                                    int row, boolean hasFocus)
      {
        // Every value reaches here as a RepositoryTreeNode because the model builds only those
        // nodes.
        RepositoryTreeNode treeNode = (RepositoryTreeNode)value;
        Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Super is called first so that text, colours and selection come from the default
        // renderer; the icon is then replaced by the item type's icon, so a row keeps its type
        // icon whether it is expanded, collapsed or a leaf.
        Icon icon = treeNode.getRepositoryNode().getItemType().getEnabledIcon();
        ((DefaultTreeCellRenderer)component).setIcon(icon);
        return component;
      }
    };
    return renderer;
  }

  // Invokers ///////////////////////////////////////////////////////////////////////////////////////

  public TreePath getTreePathFromRepositoryNode(HierarchyNode repositoryNode)
  {
    return getRepositoryTreeModel().getTreePathFromRepositoryNode(repositoryNode);
  }

  public String getRepositoryNodeIdFromTreePath(TreePath treePath)
  {
    return getRepositoryTreeModel().getRepositoryNodeIdFromTreePath(treePath);
  }

  public HierarchyNode getRepositoryNodeFromTreePath(TreePath treePath)
  {
    return getRepositoryTreeModel().getRepositoryNodeFromTreePath(treePath);
  }

  public void scrollPathToVisible(HierarchyNode repositoryNode)
  {
    // The path is found by id through the model; when no node along the id matches, nothing is
    // scrolled.
    TreePath path = getTreePathFromRepositoryNode(repositoryNode);
    if (path != null)
    {
      scrollPathToVisible(path);
    }
  }

  public HierarchyNode getSelectedRepositoryNode()
  {
    HierarchyNode selectedNode = null;
    // getSelectionPath gives the first selected path, so with several selected rows only one node
    // is returned.
    TreePath treePath = getSelectionPath();
    if (treePath != null) 
    {
      selectedNode = getRepositoryNodeFromTreePath(treePath);
    }
    return selectedNode;
  }

  /**
   * Return a list of the selected nodes.
   */
  public List<HierarchyNode> getSelectedRepositoryNodes()
  {
    List<HierarchyNode> selectedNodes = new ArrayList();
    // getSelectionPaths returns null rather than an empty array when nothing is selected; the
    // method then returns an empty list.
    TreePath[] treePaths = getSelectionPaths();
    if (treePaths != null)
    {
      for (TreePath treePath : treePaths)
      {
        // Nodes are added in the order of the selection paths.
        selectedNodes.add(getRepositoryNodeFromTreePath(treePath));
      }
    }
    return selectedNodes;
  }
}
