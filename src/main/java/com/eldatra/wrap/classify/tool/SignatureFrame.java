/*
 * Shows an agent's classifier signatures in a Swing window and feeds chosen sample documents to an
 * n-gram builder or viewer panel on the right. The left side stacks a mode label and a "Build
 * Profile" button over a signature tree, a profile plot and a sample table. Selecting tree nodes
 * fills the table and plot, and in viewer mode also hands the signatures to the viewer. Selecting
 * table rows sends documents to whichever panel the current mode names. The mode field and the
 * lazily built, cached components are shared by every listener, and an agent must be loaded before
 * the split pane is built, because the tree and label read it.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.swing.JTrees;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.other.swingworker.SwingWorker;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.classify.ClassifierSignature;
import com.eldatra.wrap.classify.ngram.NGramSignatureConstruction;
import com.eldatra.wrap.document.main.Document;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Both constructors need m_mode to be BUILDER_MODE or VIEWER_MODE, since buildFileMenu throws
 * FetchRuntimeException for any other value while the menu bar is built.
 */
public class SignatureFrame extends JFrame {

    /**
     * Values of m_mode; every switch on the mode in this class treats anything else as an error
     * and throws.
     */
    public static final int BUILDER_MODE = 1;
    public static final int VIEWER_MODE = 2;
    /**
     * Highlight colors for score columns, indexed by column minus one in the cell renderer. The
     * palette has seven entries, so later signature columns reuse them in turn.
     */
    public static final Color[] COLORS = { Color.cyan,
                                           Color.orange,
                                           Color.green,
                                           Color.pink,
                                           Color.yellow,
                                           Color.magenta,
                                           Color.blue};
    
    /**
     * Directory the File > Open chooser starts in; the agent constructor derives it from the
     * agent's local repository, and opening another agent does not change it.
     */
    private File m_agentRootFolder;
    /**
     * Read by each listener when it fires, not when it is registered, so switching mode from the
     * File menu changes where later table selections go.
     */
    private int m_mode;
    /**
     * Stays null after the folder constructor until an agent is opened; getSignatureTree and
     * refreshModeLabel dereference it without a check.
     */
    private Agent m_agent;
    
    /**
     * The split pane, tree, plot and table model are discarded and rebuilt when an agent is
     * opened; the builder panel, viewer panel and builder menu are created once and kept for the
     * frame's life.
     */
    private JSplitPane m_mainSplitPane;
    private NGramBuilderPanel m_builderPanel;
    private DocumentNGramViewerPanel m_viewerPanel;
    private JLabel m_modeLabel;
    private JTree m_signatureTree;
    private SignatureProfilePlot m_signaturePlot;
    private DefaultTableModel m_documentTableModel;
    private JMenu m_builderMenu;

    
    /**
     * args[0] is the agent path given to ObjectFactory, and the optional args[1] is parsed as a
     * mode number; a missing path throws ArrayIndexOutOfBoundsException, and text that is not a
     * number throws NumberFormatException.
     */
    public static void main(String[] args) throws Exception {
    
        String agentPath = args[0];
        int mode = BUILDER_MODE;
        if (args.length > 1) {
            // A number other than 1 or 2 fails later, in the constructor, when buildFileMenu
            // reaches its default case.
            mode = Integer.valueOf(args[1]);
        }
    
        ObjectFactory factory = ObjectFactory.getFactory(Agent.class);
        Agent agent = (Agent) factory.retrieveObject(agentPath);

        Windows.setSystemLookAndFeel();
        JFrame frame = new SignatureFrame(agent, mode);
        // The fixed size is the frame's size when it is not maximized; centering and maximizing
        // are applied afterwards.
        frame.setSize(1000, 1000);
        Windows.disposeFrameWhenUserCloses(frame);
        Windows.exitSystemWhenClosed(frame);
        Windows.centerOnScreen(frame);
        Windows.maximize(frame);
        frame.setVisible(true);
    }

    
    /**
     * No content pane is set because there is no agent yet; the window stays empty apart from its
     * menus until File > Open loads one.
     */
    public SignatureFrame(File agentRootFolder, int mode) {
        
        super();
        setTitle("Signature Frame");
        m_agentRootFolder = agentRootFolder;
        m_mode = mode;
        m_agent = null;
        setJMenuBar(buildMenuBar()); 
    }
    
    
    /**
     * The cast assumes the agent's repository is an AgentRepositoryLocal, and a ClassCastException
     * is thrown otherwise.
     */
    public SignatureFrame(Agent agent, int mode) {
        
        super();
        setTitle("Signature Frame");
        m_agentRootFolder = ((AgentRepositoryLocal) agent.getRepository()).getDirectory();
        m_mode = mode;
        // m_agent must be assigned before getMainSplitPane, because building the tree and the mode
        // label reads it.
        m_agent = agent;
        setJMenuBar(buildMenuBar());
        setContentPane(getMainSplitPane());
    }
    
    
    public Agent getAgent() {
        return m_agent;
    }
    
    
    public int getMode() {
        return m_mode;
    }

    
    /**
     * buildFileMenu already creates the builder menu while setting its enabled state, so the
     * getBuilderMenu call here returns that same cached menu.
     */
    public JMenuBar buildMenuBar() {
        
        JMenuBar menuBar = new JMenuBar();
        
        menuBar.add(buildFileMenu());
        menuBar.add(getBuilderMenu());
        
        return menuBar;
    }
    
    
    public JMenu buildFileMenu() {
        
        JMenu menu = new JMenu("File");
        
        JMenuItem fileOpenMenuItem = menu.add(new JMenuItem("Open..."));
        menu.addSeparator();
        // The two radio items sit in one ButtonGroup, so selecting one clears the other.
        JRadioButtonMenuItem builderModeMenuItem = (JRadioButtonMenuItem) menu.add(new JRadioButtonMenuItem("NGram Builder"));
        JRadioButtonMenuItem viewerModeMenuItem = (JRadioButtonMenuItem) menu.add(new JRadioButtonMenuItem("NGram Viewer"));
        
        ButtonGroup group = new ButtonGroup();
        group.add(builderModeMenuItem);
        group.add(viewerModeMenuItem);
        
        // Lets the user pick an agent directory and loads it through ObjectFactory using its
        // canonical path; an IOException from that step is rethrown unchecked as
        // FetchRuntimeException.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fileChooser = new JFileChooser(m_agentRootFolder);
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int rc = fileChooser.showDialog(SignatureFrame.this, "Select Agent");
                if (rc == JFileChooser.APPROVE_OPTION) {
                    File agentFolder = fileChooser.getSelectedFile();
                    ObjectFactory factory = ObjectFactory.getFactory(Agent.class);
                    try {
                        // The label, tree, plot and sample table are built anew for the opened agent.
                        m_agent = (Agent) factory.retrieveObject(agentFolder.getCanonicalPath());
                        // Nulling these cached fields makes their lazy getters build fresh
                        // components that read the new agent, instead of returning ones bound to
                        // the old agent.
                        m_mainSplitPane = null;
                        m_signatureTree = null;
                        m_signaturePlot = null;
                        m_documentTableModel = null;
                        setContentPane(getMainSplitPane());
                        // validate lays out the replaced content pane so the new components appear
                        // without waiting for a resize.
                        validate();
                    }
                    catch (IOException ex) {
                        throw new FetchRuntimeException(ex);
                    }
                }
            }
        };
        fileOpenMenuItem.addActionListener(listener);
        
        // One listener serves both radio items and tells them apart by event source. Each branch
        // also checks the current mode, so clicking the item for the mode already in effect
        // changes nothing and only refreshes the label.
        listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == builderModeMenuItem &&
                        getMode() == VIEWER_MODE) {
                    m_mode = BUILDER_MODE;
                    if (getAgent() != null) {
                        // Reuses the existing split pane and only swaps its right side, so the
                        // tree selection and table contents survive a mode change.
                        getMainSplitPane().setRightComponent(getBuilderPanel());
                    }
                    // The Builder menu is enabled only in builder mode, because its actions feed
                    // the builder panel.
                    getBuilderMenu().setEnabled(true);
                }
                else if (e.getSource() == viewerModeMenuItem &&
                        getMode() == BUILDER_MODE) {
                    m_mode = VIEWER_MODE;
                    if (getAgent() != null) {
                        getMainSplitPane().setRightComponent(getViewerPanel());
                    }
                    getBuilderMenu().setEnabled(false);
                }
                // Needs an agent; before any agent is opened only the mode is recorded, and the
                // split pane is built for it when an agent is opened.
                if (getAgent() != null) {
                    refreshModeLabel();
                }
            }
        };
        builderModeMenuItem.addActionListener(listener);
        viewerModeMenuItem.addActionListener(listener);
        
        // Sets the initial radio selection and Builder menu state from the constructor's mode; an
        // invalid mode throws here and the frame is never built.
        switch (getMode()) {
            case BUILDER_MODE:
                builderModeMenuItem.setSelected(true);
                getBuilderMenu().setEnabled(true);
                break;
            case VIEWER_MODE:
                viewerModeMenuItem.setSelected(true);
                getBuilderMenu().setEnabled(false);
                break;
            default:
                throw new FetchRuntimeException("Invalid mode: '" + getMode() + "'");
        }
     
        return menu;
    }
    
    
    /**
     * Built once and cached. Its first two items wrap actions 0 and 1 of the builder panel, so
     * calling this method also creates that panel.
     */
    public JMenu getBuilderMenu() {
        
        if (m_builderMenu == null) {
            
            JMenu menu = new JMenu("Builder");
            
            menu.add(new JMenuItem(getBuilderPanel().getAction(0)));
            menu.add(new JMenuItem(getBuilderPanel().getAction(1)));
            
            menu.addSeparator();
            
            JMenuItem random = menu.add(new JMenuItem("Auto Generate - Random"));
            JMenuItem smallest = menu.add(new JMenuItem("Auto Generate - Smallest To Largest"));
            JMenuItem mostSimilar = menu.add(new JMenuItem("Auto Generate - Most To Least Similar"));
            
            // Shared by the three auto-generate items. It gathers every sample document of each
            // selected signature's positive wrapper as the candidates, runs an AutoNGramBuilder,
            // and opens one new builder signature per resulting construction.
            AbstractAction action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    
                    AutoNGramBuilder autoBuilder = new AutoNGramBuilder();
                    
                    List signatures = getSelectedSignatures();
                    // Candidates come only from selected signature leaves; if only wrapper-list
                    // nodes are selected, the list is empty and the user gets an alert.
                    if (signatures.isEmpty()) {
                        Informant.alert("Please select one or more Classifier Signatures to specify the candidate documents.");
                    }
                    else {
                        // documentIds and documents are filled in step, so index k of each
                        // describes the same sample.
                        List documentIds = new ArrayList();
                        List documents = new ArrayList();
                        Iterator i = signatures.iterator();
                        while (i.hasNext()) {
                            ClassifierSignature signature = (ClassifierSignature) i.next();
                            Iterator j = signature.getPositiveWrapper().getSampleDocuments().iterator();
                            while (j.hasNext()) {
                                SampleDocument sample = (SampleDocument) j.next();
                                documentIds.add(sample.getFileNameWithWrapper());
                                documents.add(sample.getDocument());
                            }
                        }
    
                        autoBuilder.addCandidateDocuments(documentIds, documents);
                        
                        if (e.getSource() == random) {
                            // The random option queues five RANDOM build types, while each of the
                            // other two options queues a single one; the second argument is 15 in
                            // every case.
                            autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
                            autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
                            autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
                            autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
                            autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
                        }
                        else if (e.getSource() == smallest) {
                            autoBuilder.addBuildType(AutoNGramBuilder.SMALLEST_TO_LARGEST, 15);
                        }
                        else if (e.getSource() == mostSimilar) {
                            autoBuilder.addBuildType(AutoNGramBuilder.MOST_TO_LEAST_SIMILAR, 15);
                        }
                        
                        // build runs directly in this listener, so the event thread waits until
                        // every construction is finished.
                        autoBuilder.build();
                        List constructions = autoBuilder.getNGramSignatureConstructions();
                        Iterator i1 = constructions.iterator();
                        while (i1.hasNext()) {
                            NGramSignatureConstruction construction = (NGramSignatureConstruction) i1.next();
                            documents = construction.getDocuments();
                            // Each construction goes into its own new signature in the builder
                            // panel. Its documents are added with a list of nulls of the same
                            // length as ids, because the constructions carry no sample names.
                            getBuilderPanel().startAnotherSignature();
                            getBuilderPanel().addDocuments(documents, 
                                                           Collections.nCopies(documents.size(), null));
                        }
                    }
                }
            };
            random.addActionListener(action);
            smallest.addActionListener(action);
            mostSimilar.addActionListener(action);
            
            m_builderMenu = menu;
        }
     
        return m_builderMenu; 
    }
    
    
    /**
     * Lays out the whole window: the left side is a vertical box holding a row of mode label, glue
     * and button, with the tree, plot and table below it. The right side holds the builder or
     * viewer panel for the current mode.
     */
    private JSplitPane getMainSplitPane() {
        
        if (m_mainSplitPane == null) {
            
            JSplitPane splitPane = new JSplitPane();
            splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
                        
            Box subBox = Box.createHorizontalBox();
            subBox.add(getModeLabel());
            // refreshModeLabel reads the agent, so the split pane can only be built once m_agent
            // is set.
            refreshModeLabel();
            // The glue takes the spare width in the row, pushing the Build Profile button to the
            // right edge.
            subBox.add(Box.createHorizontalGlue());
            subBox.add(getDisplayProfileButton());
            
            JSplitPane docSelectionPanel = getSignatureDocumentSelectionPanel();
            docSelectionPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
            
            Box box = Box.createVerticalBox();
            box.add(subBox);
            box.add(docSelectionPanel);
            splitPane.setLeftComponent(box);
            
            switch (getMode()) {
                case BUILDER_MODE:
                    splitPane.setRightComponent(getBuilderPanel());
                    break;
                case VIEWER_MODE:
                    splitPane.setRightComponent(getViewerPanel());
                    break;
                default:
                    throw new FetchRuntimeException("Invalid mode: '" + getMode() + "'");
            }
            
            m_mainSplitPane = splitPane;
        }
        
        return m_mainSplitPane;
    }
    
    
    /**
     * Not cached; it wraps the cached tree and plot and a new table over the shared table model.
     * It is only called when a new split pane is built.
     */
    private JSplitPane getSignatureDocumentSelectionPanel() {
       
        SignatureProfilePlot plot = getSignaturePlot();
        JScrollPane docPane = new JScrollPane(getDocumentTable());
        JScrollPane signaturePane = new JScrollPane(getSignatureTree());
        
        // Nested vertical splits place the tree above the plot, with the divider starting at 100
        // pixels, and that pair above the document table, with the divider at 300 pixels. A resize
        // weight of 0.5 gives each side half of any extra space.
        JSplitPane split2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        split2.setTopComponent(signaturePane);
        split2.setBottomComponent(plot);
        split2.setDividerLocation(100);
        split2.setResizeWeight(0.5);
        
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(split2);
        splitPane.setBottomComponent(docPane);
        
        splitPane.setDividerLocation(300);
        splitPane.setResizeWeight(0.5);
        
        return splitPane;
    }
    
    
    private SignatureProfilePlot getSignaturePlot() {
        
        if (m_signaturePlot == null) {
            m_signaturePlot = new SignatureProfilePlot();
        }
        return m_signaturePlot;
    }
    
    
    private JLabel getModeLabel() {
        
        if (m_modeLabel == null) {
            m_modeLabel = new JLabel();
        }
     
        return m_modeLabel;
    }
    
    
    /**
     * Builds, for example, "Build Signatures: " followed by the agent's display string in builder
     * mode. Callers must have an agent loaded, because getAgent() is dereferenced here.
     */
    private void refreshModeLabel() {
        
        String text;
        
        switch (getMode()) {
            case BUILDER_MODE:
                text = "Build Signatures";
                break;
            case VIEWER_MODE:
                text = "View Signatures";
                break;
            default:
                throw new FetchRuntimeException("Invalid mode: '" + getMode() + "'");
        }
     
        text = text + ": " + getAgent().toDisplayString();
        
        getModeLabel().setText(text);
    }
    
    
    /**
     * The viewer panel and its model are created on first use and kept even when another agent is
     * opened.
     */
    private DocumentNGramViewerPanel getViewerPanel() {
        
        if (m_viewerPanel == null) {
            DocumentNGramModel model = new DocumentNGramModel();
            m_viewerPanel = new DocumentNGramViewerPanel(model);
        }
     
        return m_viewerPanel;
    }
    
    
    /**
     * Created on first use by whichever comes first, the Builder menu or a builder-mode split
     * pane, and kept even when another agent is opened.
     */
    private NGramBuilderPanel getBuilderPanel() {
        
        if (m_builderPanel == null) {
            NGramBuilderModel model = new NGramBuilderModel();
            m_builderPanel = new NGramBuilderPanel(model);
        }
     
        return m_builderPanel;
    }
    
    
    /**
     * Builds a hidden-root tree with one child per distinct wrapper ordering: one for all of the
     * agent's wrappers, plus one per ordering that any signature uses. Each group node holds, as
     * leaves, the signatures its wrappers have for that exact list.
     */
    private JTree getSignatureTree() {
        
        if (m_signatureTree == null) {
          
            // A HashSet keeps only one copy of equal lists, so a signature whose ordering matches
            // another list does not produce a duplicate group. Its iteration order also decides
            // the order of the group nodes, and that order is unspecified.
            Set wrapperLists = new HashSet();
            
            Collection allWrappers = getAgent().getWrappers();
            List allWrapperList = Wrapper.getWrappersOrdered(allWrappers);
            wrapperLists.add(allWrapperList);
            
            Iterator i = allWrapperList.iterator();
            while (i.hasNext()) {
                Wrapper wrapper = (Wrapper) i.next();
                Iterator j = wrapper.getClassifierSignatures().iterator();
                while (j.hasNext()) {
                    ClassifierSignature signature = (ClassifierSignature) j.next();
                    wrapperLists.add(signature.getWrappersOrdered());
                }
            }
            
            DefaultMutableTreeNode root = new DefaultMutableTreeNode(getAgent(), true);
            
            Iterator i1 = wrapperLists.iterator();
            while (i1.hasNext()) {
                List wrapperList = (List) i1.next();
                DefaultMutableTreeNode wrapperListNode = new DefaultMutableTreeNode(wrapperList, true);
                root.add(wrapperListNode);
                Iterator j = wrapperList.iterator();
                while (j.hasNext()) {
                    Wrapper wrapper = (Wrapper) j.next();
                    // A wrapper with no signature for this list adds no leaf, so a group node can
                    // end up with no children.
                    ClassifierSignature signature = wrapper.getClassifierSignature(wrapperList);
                    if (signature != null) {
                        // Leaves cannot have children, and they display the signature's own
                        // display string instead of the user object's default toString.
                        DefaultMutableTreeNode signatureNode = new DefaultMutableTreeNode(signature, false) {
                            public String toString() {
                                ClassifierSignature signature = (ClassifierSignature) getUserObject();
                                return signature.toDisplayString();
                            }
                        };
                        wrapperListNode.add(signatureNode);
                    }
                }
            }
            
            JTree tree = new JTree(root);
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            
            JTrees.expandNode(tree, root, -1);
                    
            // Handles two cases. If any signature leaf is selected, it builds a profile from all
            // selected signatures and refreshes the plot and table, and in viewer mode it also
            // refreshes the viewer. If only group nodes are selected, it lists the samples of
            // every wrapper in those groups and leaves the plot unchanged.
            TreeSelectionListener listener = new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
                    SignatureProfile profile = getSignatureProfile();
                    if (profile != null) {
                        getSignaturePlot().setSignatureProfile(profile);
                        // The table gets one empty score column per signature at this point; the
                        // scores are filled only when Build Profile runs.
                        populateDocumentTableModel(profile);
                        switch (getMode()) {
                            case BUILDER_MODE:
                                break;
                            case VIEWER_MODE:
                                getViewerPanel().getViewerModel().setClassifierSignatures(profile.getSignatures());
                                getViewerPanel().refresh();
                                break;
                            default:
                                throw new FetchRuntimeException("Invalid mode: '" + getMode() + "'");
                        }
                    }
                    else {
                        List wrappers = new ArrayList();
                        Iterator i = getSelectedWrapperLists().iterator();
                        while (i.hasNext()) {
                            wrappers.addAll((List) i.next());
                        }
                        // Selecting nothing, or only group nodes with no wrappers, leaves the
                        // table as it was.
                        if (! wrappers.isEmpty()) {
                            populateDocumentTableModel(wrappers);
                        }
                    }
                }
            };
            tree.addTreeSelectionListener(listener);
            // Discontiguous selection lets several signatures, even from different groups, be
            // profiled together.
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            
            m_signatureTree = tree;
        }
        
        return m_signatureTree;
    }
    
    
    /**
     * Each call creates a new JTable over the one shared model, and its listener reads that model
     * at event time, so the rows it sees are those filled by the latest populate call.
     */
    private JTable getDocumentTable() {
       
        JTable table = new JTable(getDocumentTableModel());
            
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        final ListSelectionModel selectionModel = table.getSelectionModel();
        
        // Removing the Number renderer makes any column reporting a Number class fall back to the
        // custom Object renderer below.
        table.setDefaultRenderer(Number.class, null);
        table.setDefaultRenderer(Object.class, getDocumentTableCellRenderer());
        
        ListSelectionListener listener = new ListSelectionListener() {
          
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                
                // Only the final selection is handled; intermediate events while the user is
                // dragging are ignored.
                if (listSelectionEvent.getValueIsAdjusting()) {
                    return;
                }
                
                List selectedSamples = new ArrayList();
                
                DefaultTableModel tableModel = getDocumentTableModel();
                if (! selectionModel.isSelectionEmpty()) {
                    // Scans from the lowest to the highest selected index and keeps only the rows
                    // that are really selected, so selections with gaps work. For example, rows 1
                    // and 4 selected give indexes 1 to 4, and rows 2 and 3 are skipped.
                    for (int i = selectionModel.getMinSelectionIndex(); i <= selectionModel.getMaxSelectionIndex(); i++) {
                        if (selectionModel.isSelectedIndex(i)) {
                            SampleDocument sample = (SampleDocument) tableModel.getValueAt(i, 0);
                            selectedSamples.add(sample);
                        }
                    }
                }
                
                List documents = new ArrayList(selectedSamples.size());
                List documentIds = new ArrayList(selectedSamples.size());
                Iterator i = selectedSamples.iterator();
                while (i.hasNext()) {
                    SampleDocument sample = (SampleDocument) i.next();
                    documents.add(sample.getDocument());
                    documentIds.add(sample.toDisplayString());
                }
                
                switch (getMode()) {
                    case BUILDER_MODE:
                        // Builder mode passes all selected documents, labelled with their display
                        // strings, each time the selection settles.
                        getBuilderPanel().addDocuments(documents, documentIds);
                        break;
                    case VIEWER_MODE:
                        if (documents.isEmpty()) {
                            getViewerPanel().getViewerModel().setDocument(null);
                        }
                        else {
                            // Viewer mode shows one document at a time, the selected row with the
                            // highest index, and clears the viewer when nothing is selected.
                            getViewerPanel().getViewerModel().setDocument((Document) documents.get(documents.size()-1));
                        }
                        getViewerPanel().refresh();
                        break;
                    default:
                        throw new FetchRuntimeException("Invalid mode: '" + getMode() + "'");
                }
            }
        };
        selectionModel.addListSelectionListener(listener);
        
        return table;
    }
    
    
    /**
     * Rebuilds the table from scratch: column 0 holds samples, and there is one column per
     * signature, headed by its positive wrapper's id. For example, 2 signatures and 5 samples give
     * 3 columns and 5 rows of [sample, null, null].
     */
    private void populateDocumentTableModel(SignatureProfile profile) {
        
        DefaultTableModel tableModel = getDocumentTableModel();
        
        tableModel.setNumRows(0);
        tableModel.setColumnCount(0);
        tableModel.addColumn("Sample");
        
        Iterator i = profile.getSignatures().iterator();
        while (i.hasNext()) {
            ClassifierSignature signature = (ClassifierSignature) i.next();
            tableModel.addColumn(signature.getPositiveWrapper().getId());
        }
        
        int columnCount = tableModel.getColumnCount(); 
        List signatures = profile.getSignatures();
        if (! signatures.isEmpty()) {
            // Samples are read through the first signature only, so every row's sample comes from
            // that signature's view of index i1.
            ClassifierSignature signature = (ClassifierSignature) signatures.get(0);
            for (int i1 = 0; i1 < profile.getSamplesSize(); i1++) {
                Vector rowData = new Vector(columnCount);
                SampleDocument sample = profile.getSampleDocument(signature, i1);
                rowData.add(sample);
                for (int j = 1; j < columnCount; j++) {
                    rowData.add(null);
                }
                tableModel.addRow(rowData);
            }
        }
    }

    
    /**
     * Rebuilds the table with one column per wrapper id and one row for each sample document of
     * each wrapper, in list order. Nothing writes to the wrapper columns, so they stay empty.
     */
    private void populateDocumentTableModel(List wrapperList) {
        
        DefaultTableModel tableModel = getDocumentTableModel();
        
        tableModel.setNumRows(0);
        tableModel.setColumnCount(0);
        tableModel.addColumn("Sample");
        
        Iterator i = wrapperList.iterator();
        while (i.hasNext()) {
            Wrapper wrapper = (Wrapper) i.next();
            tableModel.addColumn(wrapper.getId());
        }
        
        int columnCount = tableModel.getColumnCount(); 
        
        Iterator i1 = wrapperList.iterator();
        while (i1.hasNext()) {
            Wrapper wrapper = (Wrapper) i1.next();
            List sampleDocuments = wrapper.getSampleDocuments();
            for (int j = 0; j < sampleDocuments.size(); j++) {
                SampleDocument sample = (SampleDocument) sampleDocuments.get(j);
                Vector rowData = new Vector(columnCount);
                rowData.add(sample);
                for (int k = 1; k < columnCount; k++) {
                    rowData.add(null);
                }
                tableModel.addRow(rowData);
            }
        }
    }

    
    /**
     * Writes each signature's score for sample j into row j, column i + 1, because column 0 holds
     * the sample. The table must already have this profile's shape, which the tree listener gives
     * when the tree selection is the same.
     */
    private void refreshDocumentTableModel(SignatureProfile profile) {
        
        DefaultTableModel tableModel = getDocumentTableModel();
        
        List signatures = profile.getSignatures();   
        for (int i = 0; i < signatures.size(); i++) {
            ClassifierSignature signature = (ClassifierSignature) signatures.get(i);
            for (int j = 0; j < profile.getSamplesSize(); j++) {
                SignatureProfile.Score score = profile.getScore(signature, j);
                tableModel.setValueAt(score, j, i + 1);
            }
        }
        
    }
    
    
    private DefaultTableModel getDocumentTableModel() {
        
        if (m_documentTableModel == null) {
            // Cells are never editable, so a double click cannot replace the SampleDocument or
            // Score objects the listeners and renderer rely on.
            m_documentTableModel = new DefaultTableModel() {
                public boolean isCellEditable(int row, int col) {
                    return false;
                }
            };
        }
        
        return m_documentTableModel;
    }
    
    
    /**
     * The renderer reuses one component for every cell, so each call resets both colors
     * explicitly; otherwise a highlight from one cell would carry over to the next.
     */
    private DefaultTableCellRenderer getDocumentTableCellRenderer() {
        
        // Default colors taken from an unconfigured renderer
        final Color defaultForeground = new DefaultTableCellRenderer().getForeground();
        final Color defaultBackground = new DefaultTableCellRenderer().getBackground();
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
          
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value, 
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                
                DefaultTableCellRenderer component = 
                    (DefaultTableCellRenderer) super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);
                
                // Opaque is needed for the background color to be painted at all.
                component.setOpaque(true);
                
                Color foreground = defaultForeground;
                Color background = defaultBackground;
                    
                // Sample cells show the display string and are highlighted only while selected.
                // Score cells keep their threshold coloring whether or not they are selected, and
                // empty cells keep the default colors.
                if (value instanceof SampleDocument) {
                    SampleDocument sampleDocument = (SampleDocument) value;
                    component.setText(sampleDocument.toDisplayString());
                    if (isSelected) {
                        foreground = Color.white;
                        background = Color.blue;
                    }
                }
                else if (value instanceof SignatureProfile.Score) {
                    SignatureProfile.Score score = (SignatureProfile.Score) value;
                    component.setText(Numbers.toPercentString(score.getNumericScore()));
                    if (score.isGreaterThanOrEqualToThreshold()) {
                        foreground = Color.black;
                        // Columns beyond the palette size wrap around to reuse COLORS.
                        // Column 0 holds the sample, so column 1 maps to COLORS[0].
                        background = COLORS[(column-1) % COLORS.length];
                    }
                }
                
                component.setForeground(foreground);
                component.setBackground(background);
     
                return component;
            }
        };
                
        return renderer;
    }

    
    /**
     * Returns null when no signature leaf is selected. Otherwise it pairs each selected signature
     * with a label, its positive wrapper's display string, in tree selection order, and creates a
     * new profile on every call.
     */
    private SignatureProfile getSignatureProfile() {
        
        List signatures = getSelectedSignatures();
        if (signatures.isEmpty()) {
            return null;
        }
        
        List labels = new ArrayList();
        Iterator i = signatures.iterator();
        while (i.hasNext()) {
            ClassifierSignature signature = (ClassifierSignature) i.next();
            labels.add(signature.getPositiveWrapper().toDisplayString());
        }
        
        return new SignatureProfile(signatures, labels);
    }
    
    
    /**
     * Only signature leaves count; group nodes are skipped. A tree with no selection returns an
     * empty list instead of null.
     */
    private List getSelectedSignatures() {
        
        List signatures = new ArrayList();
        
        TreePath[] paths = getSignatureTree().getSelectionPaths();
        if (paths == null) {
            return signatures;
        }
        
        for (int i = 0; i < paths.length; i++) {
            TreePath path = paths[i];
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (node.getUserObject() instanceof ClassifierSignature) {
                ClassifierSignature signature = (ClassifierSignature) node.getUserObject();
                signatures.add(signature);
            }
        }
        
        return signatures;
    }
    
    
    /**
     * Collects only group nodes, whose user objects are the wrapper lists themselves; the hidden
     * root holds the agent, not a List.
     */
    private List getSelectedWrapperLists() {
        
        List wrapperLists = new ArrayList();
        
        TreePath[] paths = getSignatureTree().getSelectionPaths();
        if (paths == null) {
            return wrapperLists;
        }
        
        for (int i = 0; i < paths.length; i++) {
            TreePath path = paths[i];
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (node.getUserObject() instanceof List) {
                wrapperLists.add(node.getUserObject());
            }
        }
        
        return wrapperLists;
    }
    

    
    /**
     * A new button is created on each call, and every click snapshots the current tree selection
     * into a new profile.
     */
    private JButton getDisplayProfileButton() {
        
        AbstractAction action = new AbstractAction("Build Profile") {
            
            public void actionPerformed(ActionEvent e) {
                
                // construct() runs on the worker thread and only computes the scores, which the
                // profile caches; the tree, cursor, plot and table model are only touched on the
                // event thread, here and in finished(), which also restores the cursor saved
                // before the wait cursor was set.
                SwingWorker worker = new SwingWorker() {
                    
                    // These field initializers run on the event thread when the worker is created,
                    // before the wait cursor is set, so both the saved cursor and the profile
                    // reflect the moment of the click.
                    Cursor originalCursor = getCursor();
                    SignatureProfile profile = getSignatureProfile();
                    
                    public Object construct() {
                        if (profile != null) {
                            Iterator i = profile.getSignatures().iterator();
                            while (i.hasNext()) {
                                ClassifierSignature signature = (ClassifierSignature) i.next();
                                for (int j = 0; j < profile.getSamplesSize(); j++) {
                                    profile.getScore(signature, j);
                                }
                            }
                        }
                        return null;
                    }
                    
                    public void finished() {
                        // With no signature selected, the worker computes nothing and only
                        // restores the cursor.
                        if (profile != null) {
                            getSignaturePlot().setSignatureProfile(profile);
                            getSignaturePlot().refresh();
                            refreshDocumentTableModel(profile);
                        }
                        setCursor(originalCursor);
                    }
                };
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                worker.start();
            }
        };

        return new JButton(action);
    }
}
