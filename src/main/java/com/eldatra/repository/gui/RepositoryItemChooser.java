/*
 * Swing dialog panel that lets the user pick one repository item from a RepositoryTree and edit
 * its relative id. The panel shows the repository name, a refresh button, the tree, an id text
 * field and a label with the resulting item id. The RepositoryItemChooserModel is the shared state
 * between the parts. Tree selections and typed text are written into the model. modelChange then
 * pushes model changes back into the tree, text field and label, and re-applies the enabled state
 * after every event. The showXxxDialog methods wrap the panel in a JOptionPane, and the result
 * tells the caller whether the user pressed OK. main shows the expected setup order: register a
 * mount point, load a repository through Persistence, set it on the model, then build and show the
 * chooser.
 */
package com.eldatra.repository.gui;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryItemChooserModel;
import com.eldatra.repository.data.RepositoryItemType;
import com.eldatra.repository.gui.tree.RepositoryTree;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * This class selects a RepositoryItem of a given RepositoryItemType.  It
 * uses a RepositoryTree.
 *
 */
public class RepositoryItemChooser extends View
{
    private static Logger s_logger = Logger.getLogger(RepositoryItemChooser.class);
    
    // GUI Components
    private JButton m_refreshRepositoryButton;
    private RepositoryTree m_repositoryTree;
    private JTextField m_relativeItemIdTextField;
    private JLabel m_itemIdLabel;
    
    /**
     * Registers the mount point with the file-system persistence manager before loading, because
     * the key below refers to the mount point by name.
     */
    public static void main(String args[])
    {
        // Define MountPoint
        String name = "$Agents";
        String path = "c:/data/agents/demo";
        MountPoint mountPoint = MountPoint.getInstance(name, path);
        FileSystemPersistenceManager fsm = FileSystemPersistenceManager.getCurrent();
        fsm.addMountPoint(mountPoint);

        // Instantiate RepositoryItemChooserModel
        RepositoryItemChooserModel chooserModel = new RepositoryItemChooserModel();

        // Load repository and assign as selected repository
        Key key = Key.newInstance(Repository.class, mountPoint.getName(), null, "");
        Repository repository = (Repository) Persistence.load(key);
        chooserModel.setSelectedRepository(repository);
        
        // Instantiate RepositoryItemChooser
        Windows.setFetchLookAndFeel();
        // The look and feel is set before the chooser is built, so its components are created with
        // it.
        RepositoryItemChooser chooser = new RepositoryItemChooser(chooserModel);

        // Show dialog
        int result = chooser.showOpenDialog(null);
        
        // OK_OPTION means the user pressed OK; closing the window or pressing Cancel prints the
        // cancel text instead.
        if (result == JOptionPane.OK_OPTION)
        {
            System.err.println(chooserModel.getItemId());
        }
        else
        {
            System.err.println("CANCELLED");
        }
    }

    /** 
     * Constructs the chooser for the given model
     */
    public RepositoryItemChooser(RepositoryItemChooserModel chooserModel)
    {
        // The model passed here is the state shared by the view and its controller; initialize()
        // then runs the view's build steps.
        super(chooserModel);
        initialize();
    }
    
    /**
     * Returns model casted to RepositoryItemChooserModel
     */
    private RepositoryItemChooserModel getRepositoryItemChooserModel()
    {
        return (RepositoryItemChooserModel) getModel();
    }
    
    /**
     * @return Returns the m_refreshRepositoryButton.
     */
    private JButton getRefreshRepositoryButton()
    {
        return m_refreshRepositoryButton;
    }

    /**
     * @return Returns the m_repositoryTree.
     */
    private RepositoryTree getRepositoryTree()
    {
        return m_repositoryTree;
    }
    
    /**
     * @return Returns the m_relativeItemIdTextField.
     */
    private JTextField getRelativeItemIdTextField()
    {
        return m_relativeItemIdTextField;
    }
    
    /**
     * @return Returns the m_itemIdLabel.
     */
    private JLabel getItemIdLabel()
    {
        return m_itemIdLabel;
    }
      
    /**
     * Creates all four components before any setValue call, because those calls read the fields.
     * populateRepositoryTree must also come before setValueRepositoryTree, because turning the
     * selected node into a tree path needs the repository already set on the tree.
     */
    protected void buildChildViews()
    {
        m_refreshRepositoryButton = buildRefreshRepositoryButton();
        m_repositoryTree = buildRepositoryTree();
        m_relativeItemIdTextField = buildRelativeItemIdTextField();
        m_itemIdLabel = buildItemIdLabel();
        
        populateRepositoryTree();
        setValueRepositoryTree();
        setValueRelativeItemIdTextField();
        setValueItemIdLabel();
    }

    protected Controller buildController()
    {
        return new RepositoryItemChooserController(this);
    } 

    private JButton buildRefreshRepositoryButton()
    {
        JButton refreshButton = new JButton();
        return refreshButton;
    }

    /**
     * 
     * Creates a RepositoryTree and sets the TreeSelectionModel to be single node.    
     */
    private RepositoryTree buildRepositoryTree()
    {
        // A plain tree; its contents come later from populateRepositoryTree.
        RepositoryTree tree = new RepositoryTree();
        // This dialog allows maximum of single node (i.e. RepositoryItem)
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        return tree;
    }
    
    /**
     * Package-private so that RepositoryItemChooserController can refill the tree after a refresh.
     * It hands the model's selected repository, which may be null, to the tree.
     */
    void populateRepositoryTree()
    {
        RepositoryTree tree = getRepositoryTree();
        Repository repository = getRepositoryItemChooserModel().getSelectedRepository();
        tree.setRepository(repository);
    }
    
    private void setValueRepositoryTree()
    {
        RepositoryTree tree = getRepositoryTree();
        HierarchyNode node = getRepositoryItemChooserModel().getSelectedNode();
        // Stays null when the model has no selected node, so the call below clears the tree
        // selection instead of keeping a stale one.
        TreePath treePath = null;
        if (node != null)
        {
            treePath = tree.getTreePathFromRepositoryNode(node);
        }
        tree.setSelectionPath(treePath);
    }

    private JTextField buildRelativeItemIdTextField()
    {
        JTextField textField = new JTextField();
        return textField;
    }

    private void setValueRelativeItemIdTextField()
    {
        // Copies the model's relative id into the field; called at build time and on each
        // relativeItemId change.
        String id = getRepositoryItemChooserModel().getRelativeItemId();
        getRelativeItemIdTextField().setText(id);
    }
    
    private void setValueItemIdLabel()
    {
        // Shows the model's computed item id. It is refreshed after both node and relative id
        // changes, because both update it.
        String id = getRepositoryItemChooserModel().getItemId();
        getItemIdLabel().setText(id);
    }
    
    private JLabel buildItemIdLabel()
    {
        JLabel label = new JLabel();
        return label;
    }

    /**
     * Seven columns, with gaps at 2, 4 and 6, and nine rows, with gaps at 2, 4, 6 and 8. Column 5
     * and row 5 grow, so extra width goes to the id field and extra height to the tree. Components
     * that span 7 columns fill the full width.
     */
    protected void doChildViewLayout()
    {
        // Define FormLayout
        FormLayout layout = new FormLayout(
            "d, 4dlu, max(d;25dlu), 4dlu, f:d:g, 4dlu, d",
            "p, 3dlu, p, 3dlu, f:p:g, 3dlu, p, 3dlu, p");

        // Builds directly into this panel rather than a new one, so the dialog shows this View
        // itself.
        PanelBuilder builder = new PanelBuilder(layout, this);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        
        // Show repository and mountpoint name
        Repository repository = getRepositoryItemChooserModel().getSelectedRepository();
        // With no selected repository (no feed loaded yet) the label names none.
        String text = "Repository:  " + ((repository != null) ? repository.getRelativeKey().getMountPointName() + "/" + repository.toDisplayString() : "");
        // The repository label spans all seven columns of row 1.
        builder.addLabel(text, cc.xywh(1, 1, 7, 1));

        // Add: Refresh button
        builder.add(getRefreshRepositoryButton(), cc.xywh(1, 3, 7, 1));
              
        // Add: RepositoryTree
        JScrollPane scrollPane = new JScrollPane(getRepositoryTree());
        Windows.setMinMaxPreferredSizes(scrollPane, 6, 3);
        
        // The tree's scroll pane sits in row 5, the growing row, so it takes any extra vertical
        // space when the dialog is resized.
        builder.add(scrollPane, cc.xywh(1, 5, 7, 1));

        // Add: Relative Id label and relativeItemId
        builder.addLabel("Id", cc.xy(1, 7));
        // The label takes column 1 and the field spans columns 3 through 7, so the field also
        // widens with the growing column 5.
        builder.add(getRelativeItemIdTextField(), cc.xywh(3, 7, 5, 1));

        // Add: Item Id
        builder.add(getItemIdLabel(), cc.xywh(1, 9, 7, 1));
    }  
          
    /**
     * Dispatches on the property name: a new repository refills the tree, a node change re-selects
     * the tree and refreshes the item id label, and a relative id change updates the text field
     * and that label. Events with other names change no component.
     */
    public void modelChange(PropertyEvent evt)
    {
        if (evt.getPropertyName().equals("Model"))
        {
        }
        // Owner
        else if (evt.getPropertyName().equals("owner"))
        {
        }
        // selectedRepository property
        else if (evt.getPropertyName().equals("selectedRepository"))
        {
            populateRepositoryTree();
        }
        // selectedNodesList property
        else if (evt.getPropertyName().equals("selectedNodesList"))
        {
            setValueRepositoryTree();
            setValueItemIdLabel();
        }
        // relativeItemId property
        else if (evt.getPropertyName().equals("relativeItemId"))
        {
            setValueRelativeItemIdTextField();
            setValueItemIdLabel();
        }
        
        // Runs for every event, whichever branch matched, so the enabled state always follows the
        // latest model state.
        setEnableState();
    }
    
    public void controllerChange(PropertyEvent evt)
    {
        setEnableState();
    }

    /**
     * Enables all four components when a model is attached and disables all of them otherwise;
     * there is no per-component rule.
     */
    protected void setEnableState()
    {
        if (hasModel())
        {
            getRefreshRepositoryButton().setEnabled(true);
            getRepositoryTree().setEnabled(true);
            getRelativeItemIdTextField().setEnabled(true);
            getItemIdLabel().setEnabled(true);
        }
        else
        {
            getRefreshRepositoryButton().setEnabled(false);
            getRepositoryTree().setEnabled(false);
            getRelativeItemIdTextField().setEnabled(false);
            getItemIdLabel().setEnabled(false);
        }
    }


    protected void addChildViewListeners()
    {
        // The button gets its text and behaviour from the controller's refresh action.
        getRefreshRepositoryButton().setAction(getController().getAction(RepositoryItemChooserController.ACTION_REFRESH_REPOSITORY));

        // Set model selectedRepositoryNodesList when RepositoryTree tree selection changes.
        TreeSelectionListener treeSelectionListener = new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // Get first selection
                TreePath path = getRepositoryTree().getSelectionPath();
                
                // A null path means the selection was cleared, so the model's node list is emptied
                // to match.
                if (path == null)
                {
                    getRepositoryItemChooserModel().clearSelectedNodesList();
                }
                else
                {
                    // Convert TreePath to HierarchyNode
                    HierarchyNode repositoryNode = getRepositoryTree().getRepositoryNodeFromTreePath(path);
                    
                    // Set selected repository node
                    if (getRepositoryItemChooserModel().getSelectedNodesList().isEmpty())
                    {
                        getRepositoryItemChooserModel().addSelectedNode(repositoryNode);
                    }
                    else
                    {
                        getRepositoryItemChooserModel().replaceSelectedNodes(0, repositoryNode);
                    }
                }
            }            
        };
        getRepositoryTree().addTreeSelectionListener(treeSelectionListener);
        
        // Relative Item Id
        KeyAdapter keyAdapter = new KeyAdapter()
        {
            // Runs on every key release and copies the whole field text into the model, so the
            // model follows the text as it is typed.
            public void keyReleased(KeyEvent e)
            {
                String relativeId = getRelativeItemIdTextField().getText();
                getRepositoryItemChooserModel().setRelativeItemId(relativeId);
            }
        };
        getRelativeItemIdTextField().addKeyListener(keyAdapter);
    }

    /**
     * Undoes what addChildViewListeners installs: the button's action, the tree selection
     * listeners and the text field's key listeners.
     */
    protected void removeChildViewListeners()
    {
        ViewUtils.removeActions(getRefreshRepositoryButton());
        ViewUtils.removeTreeSelectionListeners(getRepositoryTree());
        ViewUtils.removeKeyListeners(getRelativeItemIdTextField());
    }
    
    /**
     * Displays Open dialog
     */
    public int showOpenDialog(Component parent)
    {
        // The title is the only thing that differs between the open, save and delete dialogs.
        return showDialog(parent, "Open");
    }
    
    /**
     * Displays Save dialog
     */
    public int showSaveDialog(Component parent)
    {
        return showDialog(parent, "Save");
    }
    
    /**
     * Displays Delete dialog
     */
    public int showDeleteDialog(Component parent)
    {
        return showDialog(parent, "Delete");
    }
    
    /**
     * Displays dialog as a JOptionPane with given title
     */
    public int showDialog(Component parent, String title)
    {
        // Scroll to visible
        HierarchyNode repositoryNode = getRepositoryItemChooserModel().getSelectedNode();
        // Scrolls the tree to the model's selected node before the dialog appears, so a selection
        // made earlier is visible.
        getRepositoryTree().scrollPathToVisible(repositoryNode);
        
        // Show dialog
        int result = JOptionPane.showOptionDialog(
            parent,
            this,
            title,
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            null);
        
        return result;
    }
    
    /**
     * Displays an informational message about an incorrectly selected Repository item
     */
    public void showInvalidTypeMessage(Component parent, String requiredTypeId)
    {
        HierarchyNode node = getRepositoryItemChooserModel().getSelectedNode();
        
        String msg;
        
        // With no node selected the message ignores requiredTypeId; otherwise it names the
        // required type and then the actual type, both as display strings.
        if (node == null)
        {
            msg = "No item selected.";
        }
        else
        {
            // Convert requiredTypeId to RepositoryItemType
            RepositoryItemType requiredType = RepositoryItemType.getType(requiredTypeId);
            
            // Get actual type from node
            RepositoryItemType itemType = node.getItemType();
            
            msg = "Selected item is not a " + requiredType.toDisplayString() + ":'" + itemType.toDisplayString() + "'.";
        }
        
        JOptionPane.showMessageDialog(parent, msg);
    }
}
