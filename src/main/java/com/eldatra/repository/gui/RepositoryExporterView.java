/*
 * Swing form that configures a RepositoryExporter model: the user picks a repository and include
 * flags, moves hierarchy nodes from an "Available" tree into a "Selected" list, and sets a
 * destination. Widgets are first created and filled from the model in buildChildViews, then laid
 * out in doChildViewLayout, and edits flow back through listeners. The combo box and text fields
 * write straight into the exporter, while tree and list selections go to the controller.
 * Checkboxes, radio buttons and push buttons run named controller actions. Model property events
 * come back through modelChange, which refreshes only the affected widgets and then recomputes
 * enablement in setEnableState.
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
import com.eldatra.repository.data.RepositoryExporter;
import com.eldatra.repository.gui.tree.RepositoryTree;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXComboBox;
import org.jdesktop.swingx.JXList;

/**
 * View over a RepositoryExporter model, paired with a RepositoryExporterController; every build
 * method that fetches an action needs getController() to be non-null when buildChildViews runs.
 */
public class RepositoryExporterView extends View {

  private static Logger s_logger = Logger.getLogger(RepositoryExporterView.class);



  //////////////
  // Statics
  //////////////

  public static void main(String[] args) {
    // Exactly three arguments are required; any other count only prints the usage text and no
    // window is built.
    if (args.length != 3) {
      System.out.println("Usage: RepositoryExporterView " + "<mountPointName> <mountPointPath> <repositoryId>");
      System.out.println("Example: RepositoryExporterView " + "$FetchHome \"c:/program files/acme software\" agents");
    } else {
      String mountPointName = args[0];
      String mountPointPath = args[1];
      String repositoryId = args[2];

      // The mount point is registered with the current persistence manager before loading, because
      // the key below names this mount point and the load resolves it from there.
      MountPoint mountPoint = MountPoint.getInstance(mountPointName, mountPointPath);
      FileSystemPersistenceManager.getCurrent().addMountPoint(mountPoint);

      RepositoryExporter model = new RepositoryExporter();
      
      // Key made of the Repository class, the mount point name and the given repository id, with
      // the third part left null.
      Key key = Key.newInstance(Repository.class, mountPoint.getName(), null, repositoryId);
      Repository repository = (Repository) Persistence.load(key);
      model.setRepository(repository);

      // The look and feel is set before the view is constructed, so Swing components created in
      // the constructor take on that look.
      Windows.setFetchLookAndFeel();
      RepositoryExporterView view = new RepositoryExporterView(model);

      Windows.TESTbuildAndShowFrame(view);
    }
  }



  //////////////
  // Fields
  //////////////

  private JXComboBox m_repositoryComboBox;
  /**
   * All widget fields are assigned once in buildChildViews; every getter below returns null until
   * then.
   */
  private JCheckBox m_includeRepositoryCheckBox;
  private JCheckBox m_includeAllRepositoryItemsCheckBox;
  private JCheckBox m_includeAgentsOfExportedFeedsCheckBox;
  private JCheckBox m_includeTransformationsOfExportedFeedsCheckBox;
  /**
   * Left-hand "Available" side; its selection is mirrored into the controller by the tree
   * selection listener.
   */
  private RepositoryTree m_repositoryTree;
  /**
   * Right-hand "Selected" side, showing the exporter's explicit nodes, each followed by the
   * implicit nodes it brings in.
   */
  private JXList m_nodesList;
  private JButton m_addRepositoryItemsButton;
  private JButton m_removeRepositoryItemsButton;
  /**
   * The three destination radio buttons share one ButtonGroup, so at most one of them is selected
   * at a time.
   */
  private JRadioButton m_destinationTypeFileSystemRadioButton;
  private JRadioButton m_destinationTypeEmailRadioButton;
  private JRadioButton m_destinationTypeFtpRadioButton;
  private JTextField m_fileDestinationTextField;
  private JTextField m_emailDestinationTextField;
  private JTextField m_ftpDestinationTextField;
  private JButton m_chooseFileDestinationButton;
  private JButton m_exportButton;
  private JButton m_cancelButton;



  //////////////
  // Constructors
  //////////////

  public RepositoryExporterView(RepositoryExporter model) {
    // The model goes to View first so that getModel(), and therefore getRepositoryExporter(),
    // already returns it while initialize() runs.
    super(model);
    initialize();
  }



  //////////////
  // Architecture methods
  //////////////

  private RepositoryExporter getRepositoryExporter() {
    // Cast holds for the model passed to the constructor, whose parameter only accepts a
    // RepositoryExporter.
    return (RepositoryExporter) getModel();
  }
  
  private RepositoryExporterController getRepositoryExporterController() {
    // Cast holds because buildController always creates a RepositoryExporterController.
    return (RepositoryExporterController) getController();
  }

  private JXComboBox getRepositoryComboBox() {
    return m_repositoryComboBox;
  }
  
  JCheckBox getIncludeRepositoryCheckBox() {
    return m_includeRepositoryCheckBox;
  }
  
  JCheckBox getIncludeAllRepositoryItemsCheckBox() {
    return m_includeAllRepositoryItemsCheckBox;
  }

  JCheckBox getIncludeAgentsOfExportedFeedsCheckBox() {
    return m_includeAgentsOfExportedFeedsCheckBox;
  }
  
  JCheckBox getIncludeTransformationsOfExportedFeedsCheckBox() {
    return m_includeTransformationsOfExportedFeedsCheckBox;
  }
  
  private RepositoryTree getRepositoryTree() {
    return m_repositoryTree;
  }
  
  private JXList getNodesList() {
    return m_nodesList;
  }

  private JButton getAddRepositoryItemsButton() {
    return m_addRepositoryItemsButton;
  }

  private JButton getRemoveRepositoryItemsButton() {
    return m_removeRepositoryItemsButton;
  }

  private JRadioButton getDestinationTypeFileSystemRadioButtion() {
    return m_destinationTypeFileSystemRadioButton;
  }

  private JRadioButton getDestinationTypeEmailRadioButtion() {
    return m_destinationTypeEmailRadioButton;
  }

  private JRadioButton getDestinationTypeFtpRadioButtion() {
    return m_destinationTypeFtpRadioButton;
  }

  private JTextField getFileDestinationTextField() {
    return m_fileDestinationTextField;
  }
  
  private JTextField getEmailDestinationTextField() {
    return m_emailDestinationTextField;
  }
  
  private JTextField getFtpDestinationTextField() {
    return m_ftpDestinationTextField;
  }
  
  private JButton getChooseFileDestinationButton() {
    return m_chooseFileDestinationButton;
  }

  private JButton getExportButton() {
    return m_exportButton;
  }

  private JButton getCancelButton() {
    return m_cancelButton;
  }

  /**
   * Every widget is created before any populate or setValue call, because those methods reach the
   * widgets through getters that would return null earlier.
   */
  protected void buildChildViews() {
    m_repositoryComboBox = buildRepositoryComboBox();
    m_includeRepositoryCheckBox = buildIncludeRepositoryCheckBox();
    m_includeAllRepositoryItemsCheckBox = buildIncludeAllRepositoryItemsCheckBox();
    m_includeAgentsOfExportedFeedsCheckBox = buildIncludeAgentsOfExportedFeedsCheckBox();
    m_includeTransformationsOfExportedFeedsCheckBox = buildIncludeTransformationsOfExportedFeedsCheckBox();
    m_repositoryTree = buildRepositoryTree();
    m_nodesList = buildNodesList();
    m_addRepositoryItemsButton = buildAddRepositoryItemsButton();
    m_removeRepositoryItemsButton = buildRemoveRepositoryItemsButton();
    m_destinationTypeFileSystemRadioButton = buildDestinationTypeFileSystemRadioButtion();
    m_destinationTypeEmailRadioButton = buildDestinationTypeEmailRadioButtion();
    m_destinationTypeFtpRadioButton = buildDestinationTypeFtpRadioButtion();
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(m_destinationTypeFileSystemRadioButton);
    buttonGroup.add(m_destinationTypeEmailRadioButton);
    buttonGroup.add(m_destinationTypeFtpRadioButton);
    m_fileDestinationTextField = buildFileDestinationTextField();
    m_emailDestinationTextField = buildEmailDestinationTextField();
    m_ftpDestinationTextField = buildFtpDestinationTextField();
    m_chooseFileDestinationButton = buildChooseFileDestinationButton();
    m_exportButton = buildExportButton();
    m_cancelButton = buildCancelButton();
    
    // The combo is filled before its value is set, because a non-editable JComboBox ignores
    // setSelectedItem for an object that is not in its list.
    populateRepositoryComboBox();
    setValueRepositoryComboBox();
    setValueIncludeRepositoryCheckBox();
    setValueIncludeAllRepositoryItemsCheckBox();
    setValueIncludeAgentsOfExportedFeedsCheckBox();
    setValueIncludeTransformationsOfExportedFeedsCheckBox();
    // The tree is given the repository before the nodes list is built; both read the same exporter
    // state.
    populateRepositoryTree();
    setValueRepositoryTree();
    populateNodesList();
    setValueNodesList();
    setValueDestinationTypeFileSystemRadioButtion();
    setValueDestinationTypeEmailRadioButtion();
    setValueDestinationTypeFtpRadioButtion();
    setValueFileDestinationTextField();
    setValueEmailDestinationTextField();
    setValueFtpDestinationTextField();
  }

  protected Controller buildController() {
    // The controller receives this view, which builds the named actions and holds the tree and
    // list selections.
    return new RepositoryExporterController(this);
  }

  private JXComboBox buildRepositoryComboBox() {
    // The model holds Repository objects, filled by populateRepositoryComboBox; the renderer below
    // casts each value back to Repository.
    JXComboBox comboBox = new JXComboBox(new DefaultComboBoxModel<Repository>());
    ListCellRenderer listCellRenderer = new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        DefaultListCellRenderer renderer = (DefaultListCellRenderer) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // A null value, as for an empty combo, keeps the default rendering from the superclass.
        if (value != null) {
          Repository repository = (Repository) value;
          // Shows the mount point name, an arrow and the display string; a repository under mount
          // point "M" whose display string is "x" appears as "M --> x".
          renderer.setText(repository.getAbsoluteKey().getMountPointName() + " --> " + repository.toDisplayString());
        }
        
        return renderer;
      }
    };
    comboBox.setRenderer(listCellRenderer);
    
    return comboBox;
  }
  
  private JCheckBox buildIncludeRepositoryCheckBox() {
    // Each checkbox takes its text and behaviour from a controller action looked up by name, so
    // these four names must match the controller's registrations. Its checked state is set
    // separately by the setValue methods.
    Action action = getController().getAction("ToggleIncludeRepository");
    return new JCheckBox(action);
  }

  private JCheckBox buildIncludeAllRepositoryItemsCheckBox() {
    Action action = getController().getAction("ToggleIncludeAllRepositoryItems");
    return new JCheckBox(action);
  }

  private JCheckBox buildIncludeAgentsOfExportedFeedsCheckBox() {
    Action action = getController().getAction("ToggleIncludeAgentsOfExportedFeeds");
    return new JCheckBox(action);
  }

  private JCheckBox buildIncludeTransformationsOfExportedFeedsCheckBox() {
    Action action = getController().getAction("ToggleIncludeTransformationsOfExportedFeeds");
    return new JCheckBox(action);
  }

  private RepositoryTree buildRepositoryTree() {
    RepositoryTree tree = new RepositoryTree();
    // Discontiguous selection lets several separate nodes be picked at once; the tree listener
    // forwards them all together as one list.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    return tree;
  }

  private JXList buildNodesList() {
    // Filled only by populateNodesList; the renderer casts each value to HierarchyNode.
    JXList list = new JXList(new DefaultListModel<HierarchyNode>());
    ListCellRenderer listCellRenderer = new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        DefaultListCellRenderer renderer = (DefaultListCellRenderer) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (value != null) {
          HierarchyNode hierarchyNode = (HierarchyNode) value;

          String text = hierarchyNode.toDisplayString();
          Icon icon = hierarchyNode.getItemType().getEnabledIcon();
          
          // Base colours are set on every call, so the brightening below always starts from the
          // list's own colours, whatever this renderer showed last.
          if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
          } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
          }
          
          // Nodes the exporter does not list as explicit are the implicit ones added by
          // populateNodesList; they get indented text and, when unselected, a foreground brightened
          // twice so they read as derived rather than chosen.
          if (!getRepositoryExporter().isExplicitNode(hierarchyNode)) {
            // Three leading spaces indent an implicit node under the explicit node that precedes
            // it in the list.
            text = "   " + text;
            if (!isSelected) {
              // Each brighter() call lightens the colour, so applying it twice makes the text
              // clearly paler than explicit entries. Selected rows keep the selection colours so
              // they stay readable.
              setForeground(list.getForeground().brighter().brighter());
            }
          }
          
          renderer.setText(text);          
          renderer.setIcon(icon);
        }

        return renderer;
      }
    };
    list.setCellRenderer(listCellRenderer);
    
    return list;
  }
  
  private JButton buildAddRepositoryItemsButton() {
    // The Add and Remove buttons run controller actions that move the nodes currently selected in
    // the tree or the list; setEnableState decides when they can be clicked.
    Action action = getController().getAction("AddHierarchyNodes");
    return new JButton(action);
  }
  
  private JButton buildRemoveRepositoryItemsButton() {
    Action action = getController().getAction("RemoveHierarchyNodes");
    return new JButton(action);
  }

  private JRadioButton buildDestinationTypeFileSystemRadioButtion() {
    // Radio buttons run controller actions when clicked; their selected state is only set from the
    // model in the setValue methods.
    Action action = getController().getAction("SelectDestinationTypeFileSystem");
    return new JRadioButton(action);
  }
  
  private JRadioButton buildDestinationTypeEmailRadioButtion() {
    Action action = getController().getAction("SelectDestinationTypeEmail");
    return new JRadioButton(action);
  }

  private JRadioButton buildDestinationTypeFtpRadioButtion() {
    Action action = getController().getAction("SelectDestinationTypeFtp");
    return new JRadioButton(action);
  }
  
  /**
   * The destination text fields have no action; their text reaches the model only through the
   * focus listener added in addChildViewListeners.
   */
  private JTextField buildFileDestinationTextField() {
    return new JTextField();
  }
  
  private JTextField buildEmailDestinationTextField() {
    return new JTextField();
  }
  
  private JTextField buildFtpDestinationTextField() {
    return new JTextField();
  }
  
  private JButton buildChooseFileDestinationButton() {
    Action action = getController().getAction("ChooseFileDestination");
    return new JButton(action);
  }
  
  private JButton buildExportButton() {
    Action action = getController().getAction("Export");
    return new JButton(action);
  }

  private JButton buildCancelButton() {
    Action action = getController().getAction("Cancel");
    return new JButton(action);
  }
  
  private void populateRepositoryComboBox() {
    // Cast relies on the DefaultComboBoxModel created in buildRepositoryComboBox. The list is
    // cleared first, so repeated calls do not duplicate entries.
    DefaultComboBoxModel comboBoxModel = (DefaultComboBoxModel) getRepositoryComboBox().getModel();
    comboBoxModel.removeAllElements();
    
    // The choices come from the controller's full repository list, not from the exporter.
    for (Repository repository : getRepositoryExporterController().getAllRepositories()) {
      comboBoxModel.addElement(repository);
    }
  }
  
  private void setValueRepositoryComboBox() {
    // Selects the exporter's current repository; if that repository is not in the combo list, the
    // JComboBox leaves its selection unchanged.
    getRepositoryComboBox().setSelectedItem(getRepositoryExporter().getRepository());
  }
  
  private void setValueIncludeRepositoryCheckBox() {
    // Each include checkbox mirrors one boolean of the exporter. setSelected fires no ActionEvent,
    // so refreshing a box does not run its toggle action again.
    getIncludeRepositoryCheckBox().setSelected(getRepositoryExporter().isIncludeRepositoryObject());
  }
    
  private void setValueIncludeAllRepositoryItemsCheckBox() {
    getIncludeAllRepositoryItemsCheckBox().setSelected(getRepositoryExporter().isIncludeAllRepositoryItems());
  }

  private void setValueIncludeAgentsOfExportedFeedsCheckBox() {
    getIncludeAgentsOfExportedFeedsCheckBox().setSelected(getRepositoryExporter().isIncludeAgentsOfExportedFeeds());
  }

  private void setValueIncludeTransformationsOfExportedFeedsCheckBox() {
    getIncludeTransformationsOfExportedFeedsCheckBox().setSelected(getRepositoryExporter().isIncludeTransformationsOfExportedFeeds());
  }

  /**
   * The tree always shows the exporter's current repository and is rebuilt whenever the repository
   * property changes.
   */
  private void populateRepositoryTree() {
    RepositoryTree tree = getRepositoryTree();
    Repository repository = getRepositoryExporter().getRepository();
    tree.setRepository(repository);
  }
  
  private void setValueRepositoryTree() {
    
  }
  
  /**
   * Rebuilds the list from scratch: explicit nodes in the exporter's sorted order, each followed
   * at once by its implicit nodes. With explicit nodes A and B, where A implies A1 and A2, the
   * rows are A, A1, A2, B.
   */
  private void populateNodesList() {
    DefaultListModel listModel = (DefaultListModel) getNodesList().getModel();
    listModel.clear();
    
    for (HierarchyNode hierarchyNode : getRepositoryExporter().getNodesSorted()) {
      listModel.addElement(hierarchyNode);
      
      // Also add any implicit nodes that are implied by this node
      List<HierarchyNode> implicitNodes = getRepositoryExporter().getImplicitNodes(hierarchyNode);
      // A null implicit list means the node brings in nothing extra, and only the node itself is
      // added.
      if (implicitNodes != null) {
        for (HierarchyNode implicitNode : implicitNodes) {
          listModel.addElement(implicitNode);
        }
      }
    }
  }

  private void setValueNodesList() {
    
  }

  private void setValueDestinationTypeFileSystemRadioButtion() {
    // Each radio button is selected exactly when the exporter's destination type equals its enum
    // constant, so one model value drives all three.
    getDestinationTypeFileSystemRadioButtion().setSelected(getRepositoryExporter().getDestinationType() == RepositoryExporter.DestinationTypeEnum.FILE_SYSTEM);
  }
  
  private void setValueDestinationTypeEmailRadioButtion() {
    getDestinationTypeEmailRadioButtion().setSelected(getRepositoryExporter().getDestinationType() == RepositoryExporter.DestinationTypeEnum.E_MAIL);
  }

  private void setValueDestinationTypeFtpRadioButtion() {
    getDestinationTypeFtpRadioButtion().setSelected(getRepositoryExporter().getDestinationType() == RepositoryExporter.DestinationTypeEnum.FTP);
  }
  
  /**
   * A missing file shows as empty text; otherwise the field shows the file's absolute path, so a
   * relative path set in the model is shown resolved against the working directory.
   */
  private void setValueFileDestinationTextField() {
    String filePath = "";
    File file = getRepositoryExporter().getFileDestination();
    if (file != null) {
      filePath = file.getAbsolutePath();
    }
    getFileDestinationTextField().setText(filePath);
  }
  
  private void setValueEmailDestinationTextField() {
    getEmailDestinationTextField().setText(getRepositoryExporter().getEmailDestination());
  }
  
  private void setValueFtpDestinationTextField() {
    getFtpDestinationTextField().setText(getRepositoryExporter().getFtpDestination());
  }
  
  /**
   * Builds three sub-panels with FormLayout and stacks them under titled separators on this view,
   * followed by a right-aligned button bar.
   */
  protected void doChildViewLayout() {
    JPanel topPanel = new JPanel();
    JPanel middlePanel = new JPanel();
    JPanel bottomPanel = new JPanel();
    
    FormLayout layout = null;
    PanelBuilder builder = null;
    CellConstraints cc = null;

    // Label column, then two growing checkbox columns; the combo box spans columns 3 to 5, and row
    // group {3, 5} gives the two checkbox rows equal height.
    layout = new FormLayout("d, 4dlu, f:d:g, 4dlu, f:d:g", "p, 3dlu, p, 3dlu, p");
    layout.setRowGroups(new int[][] { { 3, 5 }});
    layout.setColumnGroups(new int[][] {});
    builder = new PanelBuilder(layout, topPanel);
    cc = new CellConstraints();
    builder.addLabel("Repository", cc.xywh(1, 1, 1, 1));
    builder.add(getRepositoryComboBox(), cc.xywh(3, 1, 3, 1));
    builder.add(getIncludeRepositoryCheckBox(), cc.xywh(3, 3, 1, 1));
    builder.add(getIncludeAgentsOfExportedFeedsCheckBox(), cc.xywh(5, 3, 1, 1));
    builder.add(getIncludeAllRepositoryItemsCheckBox(), cc.xywh(3, 5, 1, 1));
    builder.add(getIncludeTransformationsOfExportedFeedsCheckBox(), cc.xywh(5, 5, 1, 1));
    
    // Tree in column 1, buttons in column 3 and list in column 5. Column group {1, 5} gives the
    // tree and the list equal widths. Both scroll panes span rows 3 to 7, and the growing rows 3
    // and 7 centre the buttons in rows 4 and 6 between them.
    layout = new FormLayout("f:d:g, 4dlu, d, 4dlu, f:d:g", "p, 3dlu, f:p:g, p, 3dlu, p, f:p:g");
    layout.setRowGroups(new int[][] { { 4, 6 }});
    layout.setColumnGroups(new int[][] { { 1, 5 }});
    builder = new PanelBuilder(layout, middlePanel);
    cc = new CellConstraints();
    builder.addLabel("Available", cc.xywh(1, 1, 1, 1));
    builder.addLabel("Selected", cc.xywh(5, 1, 1, 1));
    JScrollPane scrollPane = new JScrollPane(getRepositoryTree());
    Windows.setPreferredSize(scrollPane, 5, 3);
    builder.add(scrollPane, cc.xywh(1, 3, 1, 5));
    scrollPane = new JScrollPane(getNodesList());
    Windows.setPreferredSize(scrollPane, 5, 3);
    builder.add(scrollPane, cc.xywh(5, 3, 1, 5));
    builder.add(getAddRepositoryItemsButton(), cc.xywh(3, 4, 1, 1));
    builder.add(getRemoveRepositoryItemsButton(), cc.xywh(3, 6, 1, 1));
    
    // Each destination row is radio button, growing text field, then optional chooser; row group
    // {1, 3, 5} keeps all three rows the same height.
    layout = new FormLayout("d, 4dlu, f:d:g, 4dlu, d", "p, 3dlu, p, 3dlu, p");
    layout.setRowGroups(new int[][] { { 1, 3, 5 }});
    layout.setColumnGroups(new int[][] {});
    builder = new PanelBuilder(layout, bottomPanel);
    cc = new CellConstraints();
    builder.add(getDestinationTypeFileSystemRadioButtion(), cc.xywh(1, 1, 1, 1));
    builder.add(getFileDestinationTextField(), cc.xywh(3, 1, 1, 1));
    builder.add(getChooseFileDestinationButton(), cc.xywh(5, 1, 1, 1));
    builder.add(getDestinationTypeEmailRadioButtion(), cc.xywh(1, 3, 1, 1));
    builder.add(getEmailDestinationTextField(), cc.xywh(3, 3, 1, 1));
    builder.add(getDestinationTypeFtpRadioButtion(), cc.xywh(1, 5, 1, 1));
    builder.add(getFtpDestinationTextField(), cc.xywh(3, 5, 1, 1));
    
    // Export and Cancel sit together in a right-aligned bar that spans the full width of the
    // bottom row.
    JPanel buttonPanel = ButtonBarFactory.buildRightAlignedBar(getExportButton(), getCancelButton());

    // The narrow first column indents each panel under its separator, since separators span both
    // columns while panels sit only in column 2. Row 7 is the only growing row, so extra height
    // goes to the tree and list.
    layout = new FormLayout("5dlu, f:d:g", "p, 3dlu, p, 7dlu, p, 3dlu, f:p:g, 7dlu, p, 3dlu, p, 7dlu, p");
    layout.setRowGroups(new int[][] {});
    layout.setColumnGroups(new int[][] {});
    
    // The builder lays out directly into this view, which serves as the outer panel.
    builder = new PanelBuilder(layout, this);
    builder.setDefaultDialogBorder();
    cc = new CellConstraints();
    builder.addSeparator("Include", cc.xywh(1, 1, 2, 1));
    builder.add(topPanel, cc.xywh(2, 3, 1, 1));
    builder.addSeparator("Select Items To Export", cc.xywh(1, 5, 2, 1));
    builder.add(middlePanel, cc.xywh(2, 7, 1, 1));
    builder.addSeparator("Destination", cc.xywh(1, 9, 2, 1));
    builder.add(bottomPanel, cc.xywh(2, 11, 1, 1));
    builder.add(buttonPanel, cc.xywh(1, 13, 2, 1));
  }



  //////////////
  // Callback methods
  //////////////

  public void modelChange(PropertyEvent evt) {
    // Events named "Model" or "owner" refresh no widgets, but still reach setEnableState below.
    // Every other known property refreshes only the widgets that show it.
    if (!evt.getPropertyName().equals("Model") && !evt.getPropertyName().equals("owner")) {
      if (evt.getPropertyName().equals("repository")) {
        setValueRepositoryComboBox();
        // A new repository changes the tree content and the exporter's node state, so the tree and
        // the list are rebuilt after the combo selection is updated.
        populateRepositoryTree();
        populateNodesList();
      } else if (evt.getPropertyName().equals("includeRepositoryObject")) {
        // The include flags change how the list shows the exporter's nodes, so it is rebuilt
        // rather than patched.
        populateNodesList();
      } else if (evt.getPropertyName().equals("includeAllRepositoryItems")) {
        // Only the enable state depends on this property
      } else if (evt.getPropertyName().equals("includeAgentsOfExportedFeeds")) {
        populateNodesList();
      } else if (evt.getPropertyName().equals("includeTransformationsOfExportedFeeds")) {
        populateNodesList();
      } else if (evt.getPropertyName().equals("nodes") || evt.getPropertyName().equals("nodeToImplicitNodesMap")) {
        populateNodesList();
      } else if (evt.getPropertyName().equals("destinationType")) {
        // All three radio buttons are refreshed together, so exactly the one that matches the new
        // type ends up selected.
        setValueDestinationTypeEmailRadioButtion();
        setValueDestinationTypeFileSystemRadioButtion();
        setValueDestinationTypeFtpRadioButtion();
      } else if (evt.getPropertyName().equals("emailDestination")) {
        setValueEmailDestinationTextField();
      } else if (evt.getPropertyName().equals("fileDestination")) {
        setValueFileDestinationTextField();
      } else if (evt.getPropertyName().equals("ftpDestination")) {
        setValueFtpDestinationTextField();
      }
    }

    // Runs for every event, including unknown and ignored names, so enablement always follows the
    // latest model state.
    setEnableState();
  }

  public void controllerChange(PropertyEvent evt) {
    // Controller changes, such as new tree or list selections, only affect which buttons are
    // enabled.
    setEnableState();
  }

  /**
   * Without a model, every widget is disabled except Cancel. With a model, "include all items"
   * disables the feed options, the list and both move buttons.
   */
  protected void setEnableState() {
    if (hasModel()) {
      // Example with a model: include-all off, two tree nodes selected and nothing selected in the
      // list gives Add enabled and Remove disabled; turning include-all on disables both.
      boolean includeAllItems = getRepositoryExporter().isIncludeAllRepositoryItems();

      // Top panel
      getRepositoryComboBox().setEnabled(true);
      getIncludeRepositoryCheckBox().setEnabled(true);
      getIncludeAllRepositoryItemsCheckBox().setEnabled(true);
      
      // Feed options only apply when items are chosen individually
      getIncludeAgentsOfExportedFeedsCheckBox().setEnabled(!includeAllItems);
      getIncludeTransformationsOfExportedFeedsCheckBox().setEnabled(!includeAllItems);
      
      // Middle panel
      getRepositoryTree().setEnabled(true);
      getNodesList().setEnabled(!includeAllItems);
      // isEmpty() is called on the result directly, so the controller must return a list here,
      // possibly empty, and never null.
      List<HierarchyNode> nodes = getRepositoryExporterController().getSelectedAvailableNodes();
      getAddRepositoryItemsButton().setEnabled(!includeAllItems && !nodes.isEmpty());
      getRemoveRepositoryItemsButton().setEnabled(!includeAllItems && !getRepositoryExporterController().getSelectedSelectedNodes().isEmpty());
      
      // Bottom panel
      getDestinationTypeFileSystemRadioButtion().setEnabled(true);
      // Email and FTP radio buttons and fields stay disabled in both branches; only the
      // file-system destination can be edited.
      getDestinationTypeEmailRadioButtion().setEnabled(false);
      getDestinationTypeFtpRadioButtion().setEnabled(false);
      
      // Destination path
      getFileDestinationTextField().setEnabled(true);
      getEmailDestinationTextField().setEnabled(false);
      getFtpDestinationTextField().setEnabled(false);
      getChooseFileDestinationButton().setEnabled(true);
      
      // Export button
      getCancelButton().setEnabled(true);
      getExportButton().setEnabled(true);
    } else {
      // Top panel
      getRepositoryComboBox().setEnabled(false);
      getIncludeRepositoryCheckBox().setEnabled(false);
      getIncludeAllRepositoryItemsCheckBox().setEnabled(false);
      getIncludeAgentsOfExportedFeedsCheckBox().setEnabled(false);
      getIncludeTransformationsOfExportedFeedsCheckBox().setEnabled(false);

      // Middle panel
      getRepositoryTree().setEnabled(false);
      getNodesList().setEnabled(false);
      getAddRepositoryItemsButton().setEnabled(false);
      getRemoveRepositoryItemsButton().setEnabled(false);
      
      // Bottom panel
      getDestinationTypeFileSystemRadioButtion().setEnabled(false);
      getDestinationTypeEmailRadioButtion().setEnabled(false);
      getDestinationTypeFtpRadioButtion().setEnabled(false);
      getFileDestinationTextField().setEnabled(false);
      getEmailDestinationTextField().setEnabled(false);
      getFtpDestinationTextField().setEnabled(false);
      getChooseFileDestinationButton().setEnabled(false);
      
      // Export button
      getCancelButton().setEnabled(true);
      getExportButton().setEnabled(false);
    }
  }

  protected void addChildViewListeners() {
    // Choosing an item in the combo writes it to the exporter, which then reports back through
    // modelChange with the "repository" property.
    Action action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // With an empty combo the selected item is null, and that null is passed on to the
        // exporter as is.
        Repository repository = (Repository) getRepositoryComboBox().getSelectedItem();
        getRepositoryExporter().setRepository(repository);
      }
    };
    getRepositoryComboBox().addActionListener(action);
    
    TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        // Sends the tree's whole current selection to the controller, not just the change, so the
        // controller always holds the full set.
        getRepositoryExporterController().setSelectedAvailableNodes(getRepositoryTree().getSelectedRepositoryNodes());
      }
    };
    getRepositoryTree().addTreeSelectionListener(treeSelectionListener);

    ListSelectionListener listSelectionListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // getSelectedValues returns an Object array; the unchecked cast holds because
        // populateNodesList only adds HierarchyNode values.
        List<?> selectedNodes = Arrays.asList(getNodesList().getSelectedValues());
        getRepositoryExporterController().setSelectedSelectedNodes((List<HierarchyNode>) selectedNodes);
      }
    };
    getNodesList().addListSelectionListener(listSelectionListener);

    FocusAdapter focusAdapter = new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        // One shared adapter serves all three text fields, and the event source decides which
        // model property gets the text.
        if (evt.getSource() == getFileDestinationTextField()) {
          // The text is always wrapped in a File, even when empty, so this path never passes null
          // to setFileDestination.
          File file = new File(getFileDestinationTextField().getText());
          getRepositoryExporter().setFileDestination(file);
        } else if (evt.getSource() == getEmailDestinationTextField()) {
          String newValue = getEmailDestinationTextField().getText();
          // Text fields commit only when they lose focus, so text typed while the field keeps
          // focus has not yet reached the exporter.
          getRepositoryExporter().setEmailDestination(newValue);
        } else if (evt.getSource() == getFtpDestinationTextField()) {
          String newValue = getFtpDestinationTextField().getText();
          getRepositoryExporter().setFtpDestination(newValue);
        }
      }
    };
    getFileDestinationTextField().addFocusListener(focusAdapter);
    getEmailDestinationTextField().addFocusListener(focusAdapter);
    getFtpDestinationTextField().addFocusListener(focusAdapter);
  }

  protected void removeChildViewListeners() {
    // Undoes the listeners and actions attached to the combo box, checkboxes, tree, list, move
    // buttons and text fields, including those added in addChildViewListeners.
    ViewUtils.removeActionListeners(getRepositoryComboBox());
    
    ViewUtils.removeActions(getIncludeRepositoryCheckBox());
    ViewUtils.removeActions(getIncludeAllRepositoryItemsCheckBox());
    ViewUtils.removeActions(getIncludeAgentsOfExportedFeedsCheckBox());
    ViewUtils.removeActions(getIncludeTransformationsOfExportedFeedsCheckBox());
    ViewUtils.removeTreeSelectionListeners(getRepositoryTree());
    // The cast relies on the list keeping Swing's default DefaultListSelectionModel, which is
    // where the list selection listener ends up.
    ViewUtils.removeListSelectionListeners((DefaultListSelectionModel) getNodesList().getSelectionModel());
    ViewUtils.removeActions(getAddRepositoryItemsButton());
    ViewUtils.removeActions(getRemoveRepositoryItemsButton());
    
    ViewUtils.removeActions(getChooseFileDestinationButton());
    ViewUtils.removeActions(getExportButton());
    
    // Removes the shared focus adapter from each destination text field; each field holds its own
    // reference to it.
    ViewUtils.removeFocusListeners(getFileDestinationTextField());
    ViewUtils.removeFocusListeners(getFtpDestinationTextField());
    ViewUtils.removeFocusListeners(getEmailDestinationTextField());
  }

}
