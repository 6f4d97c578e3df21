/*
 * A JTree over a RepositoryTreeModel built from the repository's hierarchy when the tree is
 * constructed. Its cell renderer replaces the default icon with the item type's enabled or
 * disabled icon, chosen by the node's enabled flag. An overload of scrollPathToVisible takes a
 * hierarchical ID and resolves it to a tree path through the model. It scrolls only when that ID
 * matches a path.
 */
package com.eldatra.wrap.agent.repository.gui.tree;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocalFactory;
import com.eldatra.wrap.agent.repository.Repository;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class RepositoryTree extends JTree
{
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //
  //  Public Static Methods
  //
  //
  ///////////////////////////////////////////////////////////////////////////////////
  
  public static void main(String[] args)
  {
    // Demo entry point: shows the tree of a loaded repository in a frame; closing the frame
    // disposes it and exits the JVM.
    AgentRepositoryLocalFactory factory = (AgentRepositoryLocalFactory) ObjectFactory.getFactory(AgentRepositoryLocal.class);
    Repository repository = (Repository) factory.retrieveObject("c:/data/agents");
    repository.refreshHierarchy();
    JFrame frame = new JFrame();
    Windows.disposeFrameWhenUserCloses(frame);
    Windows.exitSystemWhenClosed(frame);
    RepositoryTree repositoryTree = new RepositoryTree(repository);
    frame.getContentPane().add(new JScrollPane(repositoryTree));
    frame.pack();
    frame.setVisible(true);
  }
  
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //
  //  Public Instance Methods
  //
  //
  ///////////////////////////////////////////////////////////////////////////////////
  
  public RepositoryTree(Repository repository)
  {
    // The model is a snapshot of the hierarchy at this moment, which is why both demo mains
    // refresh the hierarchy before building a tree.
    super(RepositoryTreeModel.newInstance(repository));
    setCellRenderer(buildCellRenderer());
  }
  
  public RepositoryTreeModel getRepositoryTreeModel()
  {
    return (RepositoryTreeModel) getModel();
  }
  
  public TreeCellRenderer buildCellRenderer()
  {
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer()
    {
      public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) 
      {
        // The cast holds because the model contains only RepositoryTreeNode instances.
        RepositoryTreeNode treeNode = (RepositoryTreeNode) value;
        // The superclass call sets the text from the node's toString (its name), the selection
        // colours and a default icon. It returns the renderer itself, so the cast below is valid
        // and the icon set there replaces the default.
        Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        Icon icon;
        if (treeNode.getRepositoryNode().isEnabled())
        {
          icon = treeNode.getRepositoryNode().getRepositoryItemType().getEnabledIcon();
        }
        else
        {
          icon = treeNode.getRepositoryNode().getRepositoryItemType().getDisabledIcon();
        }
        ((DefaultTreeCellRenderer)component).setIcon(icon);
        return component;
      }
    };
    return renderer;
  }

  /**
   * An ID that resolves to no tree path is ignored silently rather than raising an error.
   */
  public void scrollPathToVisible(HierarchicalId id)
  {
    TreePath path = getRepositoryTreeModel().getTreePath(id);
    if (path != null)
    {
      super.scrollPathToVisible(path);
    }
  }
}
