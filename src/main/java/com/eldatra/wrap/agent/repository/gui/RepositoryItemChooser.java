/*
 * Shows a modal OK/Cancel dialog in which the user picks a repository item from a tree and can
 * type a name, then exposes the resulting absolute ID. The tree, text field and ID label are built
 * lazily and reused by every dialog this chooser shows. showDialog attaches a selection listener
 * and a key listener only while the dialog is open, and both call updateItemIdLabel to recompute
 * the label. getSelectedItemId reads that label, so it is meant to be called after the dialog
 * returns.
 */
package com.eldatra.wrap.agent.repository.gui;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocalFactory;
import com.eldatra.wrap.agent.repository.Node;
import com.eldatra.wrap.agent.repository.Repository;
import com.eldatra.wrap.agent.repository.gui.tree.RepositoryTree;
import com.eldatra.wrap.agent.repository.gui.tree.RepositoryTreeNode;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class RepositoryItemChooser
{
  private Repository       m_repository;
  private RepositoryTree   m_repositoryTree;
  private JTextField       m_itemIdTextField;
  private JLabel           m_itemIdLabel;
  private TreeSelectionListener m_treeSelectionListener;

  /**
   * Demo entry point: loads a repository through the object factory, opens the Open dialog
   * scrolled to a sample path, and prints the chosen ID or CANCELLED to standard error.
   */
  public static void main(String[] args)
  {
    Windows.setFetchLookAndFeel();
    AgentRepositoryLocalFactory factory = (AgentRepositoryLocalFactory) ObjectFactory.getFactory(AgentRepositoryLocal.class);
    Repository repository = (Repository) factory.retrieveObject("c:/data/agents");
    // The tree model copies the hierarchy once when the tree is created, so the hierarchy is
    // refreshed before the chooser builds its tree.
    repository.refreshHierarchy();
    RepositoryItemChooser chooser = new RepositoryItemChooser(repository);
    HierarchicalId displayedId = HierarchicalId.newInstance("sampleuser/yahoogroups/plans/production");
    int result= chooser.showOpenDialog(null, displayedId);
    if (result == JOptionPane.OK_OPTION)
    {
      System.err.println(chooser.getSelectedItemId());
    }
    else
    {
      System.err.println("CANCELLED");
    }
  }
  
  /**
   * No Swing components are created here; they are built on first use by the lazy getters.
   */
  public RepositoryItemChooser(Repository repository)
  {
    m_repository = repository;
  }

  public Repository getRepository()
  {
    return m_repository;
  }
  
  /**
   * The Open, Save and Delete variants differ only in the dialog title passed to showDialog.
   */
  public int showOpenDialog(Component parent, HierarchicalId displayedId)   // hierarchical Name of RepositoryNode to show
  {
    return showDialog(parent, "Open", displayedId);
  }

  public int showSaveDialog(Component parent, HierarchicalId displayedId)   // hierarchical Name of RepositoryNode to show
  {
    return showDialog(parent, "Save", displayedId);
  }

  public int showDeleteDialog(Component parent, HierarchicalId displayedId)   // hierarchical Name of RepositoryNode to show
  {
    return showDialog(parent, "Delete", displayedId);
  }

  /**
   * Returns the JOptionPane result: OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the window is
   * closed. showOptionDialog blocks until the dialog closes, so the listeners are live only while
   * it is open. Removing them afterwards stops repeated calls from stacking duplicate listeners on
   * the reused tree and text field.
   */
  public int showDialog(Component parent, String title, HierarchicalId displayedId)   // hierarchical Name of RepositoryNode to show
  {
    TreeSelectionListener treeSelectionListener = new TreeSelectionListener()
    {
      public void valueChanged(TreeSelectionEvent e)
      {
        updateItemIdLabel();
      }
    };

    KeyAdapter keyAdapter = new KeyAdapter()
    {
      public void keyReleased(KeyEvent e)
      {
        updateItemIdLabel();
      }
      
    };
    
    getRepositoryTree().getSelectionModel().addTreeSelectionListener(treeSelectionListener);
    getItemIdTextField().addKeyListener(keyAdapter);
    Box box = getBox();
    // This only scrolls and does not select, so the ID label is not recomputed here. An ID with no
    // matching tree path leaves the view unchanged.
    getRepositoryTree().scrollPathToVisible(displayedId);
    int result = JOptionPane.showOptionDialog(parent, box, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
    getRepositoryTree().getSelectionModel().removeTreeSelectionListener(treeSelectionListener);
    getItemIdTextField().removeKeyListener(keyAdapter);
    return result;
  }
  
  /**
   * Before any selection or key event, the label holds the single space it was created with.
   */
  public String getSelectedItemId()
  {
    return getItemIdLabel().getText();
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //
  //  Private Methods
  //
  //
  ///////////////////////////////////////////////////////////////////////////////////

  private Node getRepositoryNodeFromTreePath(TreePath treePath)
  {
    // A null path means nothing is selected. The cast holds because the model builds only
    // RepositoryTreeNode instances.
    if (treePath == null) return null;
    return ((RepositoryTreeNode)treePath.getLastPathComponent()).getRepositoryNode();
  }

  /**
   * Each call wraps the same tree in a new 400x400 scroll pane. Capping the field's and label's
   * maximum height at their preferred height lets BoxLayout widen them without stretching them
   * vertically.
   */
  private Box getBox()
  {
    Box box = Box.createVerticalBox();
    RepositoryTree tree = getRepositoryTree();
    JScrollPane scrollPane = new JScrollPane(tree);
    scrollPane.setPreferredSize(new Dimension(400, 400));
    box.add(scrollPane);
    box.add(Box.createVerticalStrut(10));
    box.add(getItemIdTextField());
    getItemIdTextField().setMaximumSize(new Dimension(Integer.MAX_VALUE, getItemIdTextField().getPreferredSize().height));
    box.add(Box.createVerticalStrut(10));
    Box labelBox = Box.createHorizontalBox();
    labelBox.add(new JLabel("ID:"));
    labelBox.add(Box.createHorizontalStrut(5));
    labelBox.add(getItemIdLabel());
    getItemIdLabel().setMaximumSize(new Dimension(Integer.MAX_VALUE, getItemIdLabel().getPreferredSize().height));
    box.add(labelBox);
    box.add(Box.createVerticalStrut(10));
    return box;
  }

  private RepositoryTree getRepositoryTree()
  {
    if (m_repositoryTree == null)
    {
      m_repositoryTree = new RepositoryTree(getRepository());
      // With single selection, getSelectionPath in updateItemIdLabel always names the one chosen
      // node.
      m_repositoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }
    return m_repositoryTree;
  }

  private JTextField getItemIdTextField()
  {
    if (m_itemIdTextField == null)
    {
      m_itemIdTextField = new JTextField();
    }
    return m_itemIdTextField;
  }

  private JLabel getItemIdLabel()
  {
    if (m_itemIdLabel == null)
    {
      // The single space gives the label a nonzero preferred height, which getBox uses as its
      // maximum height.
      m_itemIdLabel = new JLabel(" ");
    }
    return m_itemIdLabel;
  }

  /**
   * Text starting with / or \ is treated as absolute and shown unchanged. Otherwise it is resolved
   * against the selection. With nothing selected it becomes "/" plus the text. Under a node that
   * can have children, it is appended to that node's ID. Under a leaf, empty text shows the leaf's
   * own ID, and other text is appended to the leaf's parent ID. Example: a container with display
   * ID plans and typed x gives /plans/x. A leaf plans/p1 with empty text gives /plans/p1, and with
   * q typed gives /plans/q.
   */
  private void updateItemIdLabel()
  {
    String id = getItemIdTextField().getText().trim();
    // The length test comes first so charAt(0) is never called on an empty string.
    if (id.length() == 0 || (id.charAt(0) != '/' && id.charAt(0) != '\\'))
    {
      TreePath treePath = getRepositoryTree().getSelectionPath();
      Node selectedRepositoryNode = getRepositoryNodeFromTreePath(treePath);
      if (selectedRepositoryNode == null)
      {
        id = "/" + id;
      }
      else if (selectedRepositoryNode.canHaveChildNodes())
      {
        id = "/" + selectedRepositoryNode.getId().toDisplayString() + "/" + id;
      }
      else
      {
        if (id.length() == 0)
        {
          id = "/" + selectedRepositoryNode.getId().toDisplayString();
        }
        else
        {
          // If the leaf has no parent path, the helper returns null and the ID becomes "/" plus
          // the typed text.
          Node parentRepositoryNode = getRepositoryNodeFromTreePath(treePath.getParentPath());
          id = (parentRepositoryNode == null ? "/" : "/" + parentRepositoryNode.getId().toDisplayString() + "/") + id;
        }
      }
    }
    getItemIdLabel().setText(id);
  }

}
