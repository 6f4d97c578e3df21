/*
 * Shows a transformed XML document either as a tree of rendered rows or as a styled plain-text
 * pane, with exactly one of the two added to the panel's centre at a time. setModel picks the view
 * from the model's document format, and rebuildTree, zoom and wrap toggles drop the tree and
 * rebuild it through setModel. Selection and highlighting are kept in the pane's own lists of node
 * aspects, not in the JTree. The cell renderer stores per-row text panes and hit-test rectangles
 * here, which the mouse listener reads to find the aspect under the cursor for selection, popups
 * and drag export.
 */
package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Streams;
import com.eldatra.common.util.swing.JTreeNodeExpander;
import com.eldatra.common.util.swing.Popups;
import com.eldatra.common.util.swing.TextPaneWrapPanel;
import com.eldatra.other.dom.Nodes;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.map.LRUMap;

/**
 * A component that uses a tree to display XML data.
 **/
public class XmlTreePane extends JPanel {

    /**
     * Capacity of the LRU cache of rendered text panes, one entry per tree node.
     */
    public static final int DEFAULT_LRU_MAP_SIZE = 250;

    /**
     * Display modes held in m_displayMode; MODE_NONE is used only until a model or mode is set.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_XML_TREE = 1;
    public static final int MODE_PLAIN_TEXT = 2;

    private Tree m_tree;
    private JTextPane m_textPane;
    private int m_displayMode;
    /**
     * Starts true and is only stored and returned here; nothing in this class reads it.
     */
    private boolean m_needsToBeRebuilt;

    private XmlTreePaneModel m_model;
    private XmlTreePaneDisplayOptions m_displayOptions;
    private XmlTreePaneStyleContext m_styleContext;

    private XmlTreePaneCellRenderer m_cellRenderer;

    private XmlTreePanePopupMenu m_xmlTreePopupMenu;
    private JPopupMenu m_plainTextPopupMenu;

    private MyMouseListener m_mouseListener;

    /**
     * Live lists of aspects currently selected and highlighted; setSelection and setHighlighting
     * add an aspect only when it is absent, so each appears at most once.
     */
    private List m_selectedNodeAspects;
    private List m_highlightedNodeAspects;

    /**
     * Two-level map from tree node to a map of aspect to DisplayInfo, filled through
     * putDisplayInfo and used by getXmlNodeAspectAt for mouse hit testing; emptied on every
     * setModel.
     */
    private Map m_treePaneNodeToXmlNodeAspectToDisplayInfoMap;
    /**
     * Text panes keyed by tree node; getTextPane reuses the least recently used pane when full
     * instead of letting the map drop it.
     */
    private LRUMap m_textPaneCache;

    /**
     * Instantiates a new <code>XmlTreePane</code>.
     **/
    public XmlTreePane() {
        this(null, null);  
    } 

    /**
     * Instantiates a new <code>XmlTreePane</code>, passing in
     * the specified initial display options and style context.
     *
     * @param displayOptions the display options for this component.
     * @param styleContext the style context for this component.
     **/
    public XmlTreePane(XmlTreePaneDisplayOptions displayOptions, 
                       XmlTreePaneStyleContext styleContext) {
        // Null arguments are replaced by fresh defaults; the model stays null until setModel, and
        // setDisplayMode calls getModel() when it first creates a view.
        if (displayOptions == null) {
            displayOptions = new XmlTreePaneDisplayOptions();
        }
        if (styleContext == null) {
            styleContext = new XmlTreePaneStyleContext();
        }
        m_model = null;
        m_displayMode = MODE_NONE;
        m_needsToBeRebuilt = true;
        m_displayOptions = displayOptions;
        m_styleContext = styleContext;
        m_cellRenderer = new XmlTreePaneCellRenderer();
        m_mouseListener = new MyMouseListener();
        m_treePaneNodeToXmlNodeAspectToDisplayInfoMap = new HashMap();
        m_textPaneCache = new LRUMap(DEFAULT_LRU_MAP_SIZE);
        m_selectedNodeAspects = new ArrayList(2);
        m_highlightedNodeAspects = new ArrayList(2);
        setLayout(new BorderLayout());
        setTransferHandler(new XmlTreePaneTransferHandler());
    }

    /**
     * Does nothing if the mode is unchanged; otherwise it swaps the current child for the text
     * pane or the tree, and any mode other than MODE_PLAIN_TEXT shows the tree.
     */
    public synchronized void setDisplayMode(int displayMode) {
        if (m_displayMode != displayMode) {
            m_displayMode = displayMode;
            if (getComponentCount() > 0) {
                remove(0);
            }
            if (m_displayMode == MODE_PLAIN_TEXT) { 
                // The model's document or tree model is attached only when the view is first
                // created; a view that already exists is shown again with whatever it holds.
                if (m_textPane == null) {
                    getTextPane().setDocument(getModel().getStyledDocument());
                }
                add(new TextPaneWrapPanel(getTextPane(), true), 
                    BorderLayout.CENTER);
            } else {
                if (m_tree == null) {
                    getTree().setModel(getModel().getTreeModel());
                }
                add(getTree(), BorderLayout.CENTER);
            }
        }
    }

    public int getDisplayMode() {
        return m_displayMode;
    }

    public void setNeedsToBeRebuilt(boolean needsToBeRebuilt) {
        m_needsToBeRebuilt = needsToBeRebuilt;
    }
  
    public boolean getNeedsToBeRebuilt() {
        return m_needsToBeRebuilt;
    }

    /**
     * Lazily creates the JTree, so any caller of getTree, including repaint paths, may build one.
     */
    private Tree getTree() {
        if (m_tree == null) {
            buildTree();
        }
        return m_tree;
    }

    private synchronized void buildTree() {
        // Created with no root; the tree model is set later by setModel or setDisplayMode.
        m_tree = new XmlTreePane.Tree(this, (TreeNode) null);
        Icon collapsedIcon = null;
        Icon expandedIcon = null;
        try { 
            // Failing to read either icon resource is rethrown unchecked, so the tree is never
            // built half-configured.
            collapsedIcon = new ImageIcon(Streams.inputStreamAsByteArray
                (getClass().getResourceAsStream("images/CollapsedIcon.gif")));
            expandedIcon = new ImageIcon(Streams.inputStreamAsByteArray
                (getClass().getResourceAsStream("images/ExpandedIcon.gif"))); 
        } catch (IOException e) {
            throw new FetchRuntimeException(e);
        }
        MetalTreeUI treeUI = (MetalTreeUI) MetalTreeUI.createUI(m_tree);
        // Custom icons must be set after setUI, since installing the UI puts back the default
        // icons.
        m_tree.setUI(treeUI); //note: this call sets the collapse and expanded icons to the default     
        ((MetalTreeUI) m_tree.getUI()).setCollapsedIcon(collapsedIcon);
        ((MetalTreeUI) m_tree.getUI()).setExpandedIcon(expandedIcon);       
        m_tree.putClientProperty("JTree.lineStyle", "None");
        m_tree.setShowsRootHandles(true);
        // A non-positive row height makes the JTree ask the renderer for each row's height,
        // letting rows differ in size.
        m_tree.setRowHeight(-1);
        m_tree.setCellRenderer(getCellRenderer());
        m_tree.setEditable(false);
        m_tree.addMouseListener(getMouseListener());
        m_tree.addMouseMotionListener(getMouseListener());
        // The tree's own transfer handler is removed; ctrl C is bound below to the pane's copy
        // action, and drags are exported through the pane's handler by the mouse listener.
        m_tree.setTransferHandler(null);
        Action copyAction = XmlTreePaneTransferHandler.getXmlTreePaneCopyAction();
        Object actionName = copyAction.getValue(Action.NAME);
        m_tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke
            ("ctrl C"), actionName);
        m_tree.getActionMap().put(actionName, copyAction);
    }

    /**
     * <p>Forces the JTree to be rebuilt (recreated) from scratch.</p>
     **/
    public synchronized void rebuildTree() {
        // Only acts when the tree is showing and already exists; in plain-text mode it is a no-op.
        if (m_displayMode == MODE_XML_TREE && m_tree != null) {
           //remember to re-add the tree at position 0
            if (getComponentCount() > 0) {
                remove(0);
            }
            //recreate the JTree model and UI
            releaseTreeResources();
            // Passing true keeps the selected and highlighted aspects across the rebuild.
            setModel(getModel(), true); 
            repaint();
        }
    } 

    /**
     * Lazily creates the plain-text pane and attaches the shared mouse listener, so clicks and
     * popups work in both views.
     */
    private JTextPane getTextPane() {
        if (m_textPane == null) {
            m_textPane = new JTextPane(); 
            m_textPane.addMouseListener(getMouseListener());
            m_textPane.addMouseMotionListener(getMouseListener());     
        }
        return m_textPane;
    }

    public void releaseResources() {
        releaseTreeResources();
        releaseTextPaneResources();
    }
    /**
     * Detaches the shared listener and the UI before dropping the tree, so the old JTree no longer
     * reacts to the mouse.
     */
    private synchronized void releaseTreeResources() {
        if (m_tree != null) {
            m_tree.removeMouseListener(getMouseListener());
            m_tree.removeMouseMotionListener(getMouseListener());
            m_tree.setUI(null);
            m_tree = null;
        }
    }
    private synchronized void releaseTextPaneResources() {
        if (m_textPane != null) {
            m_textPane.removeMouseListener(getMouseListener());
            m_textPane.removeMouseMotionListener(getMouseListener());
            m_textPane = null;
        }
    }

    public void setModel(XmlTreePaneModel model) {
        setModel(model, false);
    }
    /**
     * Resets all per-model rendering state: display-info map emptied, every cached text pane
     * marked for rebuild, and selection lists cleared unless kept.
     */
    private synchronized void setModel(XmlTreePaneModel model, 
                                       boolean keepHighlighedNodes) {
        m_model = model;
        if (!keepHighlighedNodes) {
            m_selectedNodeAspects.clear();
            m_highlightedNodeAspects.clear();
        }
        m_treePaneNodeToXmlNodeAspectToDisplayInfoMap.clear();
        Iterator iterator = m_textPaneCache.values().iterator();
        while (iterator.hasNext()) {
            XmlTreePaneCellRenderer.MyTextPane textPane = (XmlTreePaneCellRenderer.MyTextPane)
                iterator.next();
            textPane.setNeedsToBeRebuilt(true);
        }
        if (getComponentCount() > 0) {
            remove(0);
        }
        // A format of 3 selects the tree view; any other format shows plain text, and the unused
        // view's resources are released.
        if (model.getTransformedDocument().getFormat() == 3) {
            m_displayMode = MODE_XML_TREE;
            getTree().setModel(m_model.getTreeModel());
            add(getTree(), BorderLayout.CENTER);
            releaseTextPaneResources();           
        } else {
            m_displayMode = MODE_PLAIN_TEXT;
            getTextPane().setDocument(model.getStyledDocument());
            TextPaneWrapPanel textPaneWrapPanel = new TextPaneWrapPanel(getTextPane(), 
                true);
            add(textPaneWrapPanel, BorderLayout.CENTER);
            releaseTreeResources();          
        }
    }

    public XmlTreePaneModel getModel() {
        return m_model;
    }

    public void setDisplayOptions(XmlTreePaneDisplayOptions displayOptions) {
        m_displayOptions = displayOptions;
    }

    public XmlTreePaneDisplayOptions getDisplayOptions() {
        return m_displayOptions;
    }

    public void setStyleContext(XmlTreePaneStyleContext styleContext) {
        m_styleContext = styleContext;
    }

    public XmlTreePaneStyleContext getStyleContext() {
        return m_styleContext; 
    } 

    public void setXmlTreePopupMenu(XmlTreePanePopupMenu popupMenu) {
        m_xmlTreePopupMenu = popupMenu;
    }

    public XmlTreePanePopupMenu getXmlTreePopupMenu() {
        return m_xmlTreePopupMenu;
    }


    public void setPlainTextPopupMenu(JPopupMenu popupMenu) {
        m_plainTextPopupMenu = popupMenu;
    }

    public JPopupMenu getPlainTextPopupMenu() {
        return m_plainTextPopupMenu;
    }

    /**
     * Picks the menu for the current view; in every mode other than plain text the XML tree menu
     * is returned, which may be null.
     */
    public JPopupMenu getPopupMenu() {
        if (m_displayMode == MODE_PLAIN_TEXT) {
            return getPlainTextPopupMenu();
        }
        return getXmlTreePopupMenu();
    }

    private XmlTreePaneCellRenderer getCellRenderer() {
        return m_cellRenderer;
    }

    private MyMouseListener getMouseListener() {
        return m_mouseListener;
    }

    /**
     * @return a list of selected <code>XmlNodeAspect</code>s
     */
    public List getSelectedNodeAspects() {
        // Returns the live list, not a copy; changing it directly alters state without any
        // repaint.
        return m_selectedNodeAspects;
    }

    /**
     * @return a list of highlighted <code>XmlNodeAspect</code>s
     */
    public List getHighlightedNodeAspects() {
        return m_highlightedNodeAspects;
    }

    /**
     * @return true if the specified <code>XmlNodeAspect</code>
     * is currently selected
     */
    public boolean isSelected(XmlNodeAspect nodeAspect) {
        return (getSelectedNodeAspects().contains(nodeAspect));
    }

    /**
     * @return true if the specified <code>XmlNodeAspect</code>
     * is currently highlighted
     */
    public boolean isHighlighted(XmlNodeAspect nodeAspect) {
        return (getHighlightedNodeAspects().contains(nodeAspect));
    }

    /**
     * No-op when the aspect already has the requested state; otherwise the list is updated and its
     * row repainted.
     */
    public void setSelection(XmlNodeAspect nodeAspect, boolean selected) {
        boolean isSelected = isSelected(nodeAspect);
        if (isSelected != selected) {
            List nodeAspects = getSelectedNodeAspects();
            toggleSelectionOrHighlight(nodeAspect, isSelected, nodeAspects);
        }
    }

    public void setHighlighting(XmlNodeAspect nodeAspect, boolean highlighted) {
        boolean isHighlighted = isHighlighted(nodeAspect);
        if (isHighlighted != highlighted) {
            List nodeAspects = getHighlightedNodeAspects();
            toggleSelectionOrHighlight(nodeAspect, isHighlighted, nodeAspects);
        } 
    }
    /**
     * The list is changed before the node lookup, so when the model has no containing tree node
     * the exception is thrown with the list already updated.
     */
    private void toggleSelectionOrHighlight(XmlNodeAspect nodeAspect, 
                                            boolean oldState,
                                            List nodeAspects) {
        if (oldState) { //turn off
            nodeAspects.remove(nodeAspect);
        } else { //turn on
            nodeAspects.add(nodeAspect);
        }
        XmlTreePaneNode treePaneNode = getModel().
            getContainingXmlTreePaneNode(nodeAspect);
        if (treePaneNode == null) {
            StringBuffer msg = new StringBuffer();
            msg.append("Cannot find corresponding XmlTreePaneNode for Xml Node: '");
            msg.append(Nodes.toStringWithoutFormatting(nodeAspect.getXmlNode()));
            msg.append("'.");
            throw new FetchRuntimeException(msg.toString());
        }
        // Repainting goes through the tree, which also marks the node's cached text pane for
        // rebuild.
        getTree().repaint(treePaneNode, nodeAspect);
    }

    /**
     * @return a <code>List</code> of <code>XmlNodeAspect</code>s
     * that were selected. 
     */
    public List clearSelection() {
        return clearSelectionOrHighlighting(getSelectedNodeAspects());
    }
    
    /**
     * @return a <code>List</code> of <code>XmlNodeAspect</code>s
     * that were highlighted.
     */
    public List clearHighlighting() {
        return clearSelectionOrHighlighting(getHighlightedNodeAspects());
    }

    /**
     * Copies then empties the live list before repainting, so the renderer sees the cleared state
     * and the caller gets what was selected or highlighted.
     */
    private List clearSelectionOrHighlighting(List nodeAspects) {
        List cleared = new ArrayList(nodeAspects);
        nodeAspects.clear();
        Iterator iterator = cleared.iterator();
        while (iterator.hasNext()) {
            XmlNodeAspect nodeAspect = (XmlNodeAspect) iterator.next();
            XmlTreePaneNode treePaneNode = getModel().
                getContainingXmlTreePaneNode(nodeAspect);
            // Same failure as toggleSelectionOrHighlight; aspects not yet repainted stay cleared
            // from the list but may still look selected.
            if (treePaneNode == null) {
                StringBuffer msg = new StringBuffer();
                msg.append("Cannot find corresponding XmlTreePaneNode for Xml Node: '");
                msg.append(Nodes.toStringWithoutFormatting(nodeAspect.getXmlNode()));
                msg.append("'.");
                throw new FetchRuntimeException(msg.toString());
            }
            getTree().repaint(treePaneNode, nodeAspect);
        }
        return cleared;
    }

    /**
     * Returns a non-null pane for the node. On a miss with the cache full, the first key of the
     * LRUMap (its least recently used entry) is evicted and its pane reused, flagged for rebuild;
     * e.g. with 250 entries, a 251st node takes over the oldest node's pane.
     */
    XmlTreePaneCellRenderer.MyTextPane getTextPane(XmlTreePaneNode treePaneNode) {
        XmlTreePaneCellRenderer.MyTextPane textPane = null;
        synchronized (m_textPaneCache) {
            textPane = (XmlTreePaneCellRenderer.MyTextPane) m_textPaneCache.get(treePaneNode);
            if (textPane == null) {
                if (m_textPaneCache.size() >= m_textPaneCache.maxSize()) {
                    Object firstKey = m_textPaneCache.firstKey();
                    textPane = (XmlTreePaneCellRenderer.MyTextPane) m_textPaneCache.remove(firstKey);
                    textPane.setNeedsToBeRebuilt(true);
                } else {
                    textPane = new XmlTreePaneCellRenderer.MyTextPane();
                }
                m_textPaneCache.put(treePaneNode, textPane);
            }
        }
        return textPane;
    }
    void putTextPane(XmlTreePaneNode treePaneNode, XmlTreePaneCellRenderer.MyTextPane textPane) {
        m_textPaneCache.put(treePaneNode, textPane);
    }
    /**
     * Keeps the panes cached but flags each one so it is rebuilt the next time it is rendered.
     */
    void clearTextPanes() {
        synchronized (m_textPaneCache) {
            Iterator iterator = m_textPaneCache.values().iterator();
            while (iterator.hasNext()) {
                XmlTreePaneCellRenderer.MyTextPane textPane = (XmlTreePaneCellRenderer.MyTextPane) iterator.next();
                textPane.setNeedsToBeRebuilt(true);
            }
        }
    }
    void clearTextPane(XmlTreePaneNode treePaneNode) {
        // Goes through getTextPane, so a node without a cached pane gets one, possibly evicting
        // another node's pane.
        XmlTreePaneCellRenderer.MyTextPane textPane = getTextPane(treePaneNode);
        if (textPane != null) {
            textPane.setNeedsToBeRebuilt(true);
        }
    }

    /**
     * Creates and stores an empty inner map on first use, so putDisplayInfo and getDisplayInfo
     * never see null; getDisplayInfo returns null for an aspect with no entry.
     */
    private Map getXmlNodeAspectToDisplayInfoMap(XmlTreePaneNode treePaneNode) {
        Map xmlNodeAspectToDisplayInfoMap = (Map) m_treePaneNodeToXmlNodeAspectToDisplayInfoMap.
            get(treePaneNode);
        if (xmlNodeAspectToDisplayInfoMap == null) {
            xmlNodeAspectToDisplayInfoMap = new HashMap(2);
            m_treePaneNodeToXmlNodeAspectToDisplayInfoMap.put(treePaneNode, 
                                                              xmlNodeAspectToDisplayInfoMap);
        }
        return xmlNodeAspectToDisplayInfoMap;
    }
    void clearXmlNodeAspectToDisplayInfoMap(XmlTreePaneNode treePaneNode) {
        Map xmlNodeAspectToDisplayInfoMap = (Map) m_treePaneNodeToXmlNodeAspectToDisplayInfoMap.
            get(treePaneNode);
        if (xmlNodeAspectToDisplayInfoMap != null) {
            xmlNodeAspectToDisplayInfoMap.clear();
        }
    }
    void putDisplayInfo(XmlTreePaneNode treePaneNode, 
                        XmlNodeAspect xmlNodeAspect,
                        XmlTreePaneCellRenderer.DisplayInfo displayInfo) {
        Map xmlNodeAspectToDisplayInfoMap = getXmlNodeAspectToDisplayInfoMap(treePaneNode);
        xmlNodeAspectToDisplayInfoMap.put(xmlNodeAspect, displayInfo);
    }
  
    XmlTreePaneCellRenderer.DisplayInfo getDisplayInfo(XmlTreePaneNode treePaneNode, 
                                                       XmlNodeAspect xmlNodeAspect) {
        Map xmlNodeAspectToDisplayInfoMap = getXmlNodeAspectToDisplayInfoMap(treePaneNode);
        return (XmlTreePaneCellRenderer.DisplayInfo) xmlNodeAspectToDisplayInfoMap.get(xmlNodeAspect);
    }

    /**
     * x and y must be relative to the node's row bounds. Returns the first aspect whose
     * DisplayInfo contains the point; if rectangles overlap, which wins depends on HashMap order.
     * Returns null when the node has no recorded display info.
     */
    private XmlNodeAspect getXmlNodeAspectAt(XmlTreePaneNode treePaneNode, 
                                             int x, int y) {
        Map xmlNodeAspectToDisplayInfoMap = (Map) m_treePaneNodeToXmlNodeAspectToDisplayInfoMap.
            get(treePaneNode);
        if (xmlNodeAspectToDisplayInfoMap != null) {
            Iterator iterator = xmlNodeAspectToDisplayInfoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                XmlNodeAspect nodeAspect = (XmlNodeAspect) entry.getKey();
                XmlTreePaneCellRenderer.DisplayInfo displayInfo = (XmlTreePaneCellRenderer.DisplayInfo) 
                    entry.getValue();
                if (displayInfo.contains(x, y)) {
                    return nodeAspect;
                }
            }
        }
        return null;
    }

    /**
     * <p>Expands all the nodes in this tree.</p>
     **/
    public void expandNodes(JTreeNodeExpander nodeExpander) {
        expandNodes(nodeExpander, true);
    }
    public void expandNodes(JTreeNodeExpander nodeExpander, boolean scrollToVisible) {
        expandNodes(nodeExpander, -1, scrollToVisible);
    }
    /**
     * Default depth and type values are passed unchanged to the expander.
     */
    public void expandNodes(JTreeNodeExpander nodeExpander, int maxDepth, boolean scrollToVisible) {
        expandNodes(nodeExpander, maxDepth, 1, false, scrollToVisible);
    }
    /**
     * Expansion is scheduled from the tree model's root and only in tree mode; in plain-text mode
     * all expandNodes overloads do nothing.
     */
    public void expandNodes(JTreeNodeExpander nodeExpander, int maxDepth, int type,
                            boolean immediate, boolean scrollToVisible) {
        if (m_displayMode == MODE_XML_TREE) { 
            JTree tree = getTree();
            nodeExpander.scheduleExpansion(tree, (DefaultMutableTreeNode) tree.getModel().getRoot(),  
                maxDepth, type, immediate, scrollToVisible);
        }
    }

    /**
     * <p>Expands the specified <code>XmlTreePaneNode</code>.</p>
     **/
    public void expandNode(JTreeNodeExpander nodeExpander, XmlTreePaneNode node) {
        expandNode(nodeExpander, node, true);
    }
    public void expandNode(JTreeNodeExpander nodeExpander, XmlTreePaneNode node, boolean scrollToVisible) {
        expandNode(nodeExpander, node, -1, 1, false, scrollToVisible);
    }
    public void expandNode(JTreeNodeExpander nodeExpander, XmlTreePaneNode node,  
                           int maxDepth, int type,
                           boolean immediate, boolean scrollToVisible) {
        // Like expandNodes, ignored unless the tree view is showing.
        if (m_displayMode == MODE_XML_TREE) {   
            nodeExpander.scheduleExpansion(getTree(), node,
                maxDepth, type, immediate, scrollToVisible);
        }
    }
      
    /**
     * Any mode other than MODE_XML_TREE, including MODE_NONE, switches to the tree.
     */
    public void toggleDisplayMode() {
        if (m_displayMode == MODE_XML_TREE) {
            setDisplayMode(MODE_PLAIN_TEXT);
        } else {
            setDisplayMode(MODE_XML_TREE);
        }
    }

    /**
     * Zoom and wrap changes touch the shared style context or options only in tree mode, then
     * rebuild the tree so every row is rendered again.
     */
    public void zoomIn() {
        if (m_displayMode == MODE_XML_TREE) {
            getStyleContext().incrementFontSize();
            rebuildTree();
        }
    }
    public void zoomOut() {
        if (m_displayMode == MODE_XML_TREE) {
            getStyleContext().decrementFontSize();
            rebuildTree();
        }
    }
    public void zoom(int fontSize) {
        if (m_displayMode == MODE_XML_TREE) {
            getStyleContext().setFontSize(fontSize);
            rebuildTree();
        }
    }

    public void toggleWrapLines() {
        if (m_displayMode == MODE_XML_TREE) {
            getDisplayOptions().setWrapLines(!getDisplayOptions().wrapLines());
            rebuildTree();
        }
    }

    /**
     * <p>Scrolls the view to show the last line in this component.</p>
     **/
    public void scrollToBottom() {
        if (m_displayMode == MODE_XML_TREE) {
            // In tree mode, scrolls to the node returned by the model for the document element.
            XmlTreePaneNode bottomNode = getModel().getDocumentElementTreePaneNode(false);
            scrollPathToVisible(bottomNode);
        } else if (m_displayMode == MODE_PLAIN_TEXT) {
            // Moving the caret to the document length brings the end of the text into view.
            getTextPane().setCaretPosition(getTextPane().getDocument().getLength());       
        }
    }
    public void scrollPathToVisible(XmlTreePaneNode xmlTreePaneNode) {
        if (m_displayMode == MODE_XML_TREE) {
            TreePath treePath = new TreePath(xmlTreePaneNode.getPath());
            getTree().scrollPathToVisible(treePath);
        }
    }

    /**
     * JTree subclass that knows its owning pane and can repaint one node's row.
     */
    static class Tree extends JTree {

        private final XmlTreePane xmlTreePane;
  
        public Tree(XmlTreePane xmlTreePane, TreeNode treeNode) {
            super(treeNode);
            this.xmlTreePane = xmlTreePane;
  
            // Disable default tree selection model; selection is tracked by the pane itself.
            setSelectionModel(null);
        }
  
        public XmlTreePane getXmlTreePane() { return xmlTreePane; }
  
        private void repaint(XmlTreePaneNode xmlTreePaneNode, 
                             XmlNodeAspect nodeAspect) { //todo: use the nodeAspect to repaint only the part of the tree Node that needs it
            // The cached text pane is flagged first so the repaint renders the node's new
            // selection or highlight state.
            xmlTreePane.clearTextPane(xmlTreePaneNode);
            TreePath path = new TreePath(xmlTreePaneNode.getPath());
            // getPathBounds is null when the path is not showing, for example under a collapsed
            // parent, and then nothing is repainted.
            Rectangle rectangle = xmlTreePane.m_tree.getPathBounds(path);
            if (rectangle != null) {
                repaint(rectangle);
            }
        }
    }

    /**
     * Resolves a panel-relative point to the tree path, node and aspect under it; fields stay null
     * when no row or aspect is hit.
     */
    public class MouseLocation {

        public int x;
        public int y;
        public TreePath treePath;
        public XmlTreePaneNode xmlTreePaneNode;
        public XmlNodeAspect nodeAspect;

        public MouseLocation(int x, int y) {
            setLocation(x, y);
        }

        /**
         * Only resolves in tree mode with a built tree. Coordinates are made relative to the row,
         * e.g. a point at (130, 45) in a row whose bounds start at (40, 36) is looked up as (90,
         * 9).
         */
        public void setLocation(int x, int y) {
            this.x = x;
            this.y = y;
            this.xmlTreePaneNode = null;
            this.nodeAspect = null;
            if (m_displayMode == MODE_XML_TREE && m_tree != null) {
                treePath = m_tree.getPathForLocation(x, y);
                if (treePath != null) {
                    xmlTreePaneNode = (XmlTreePaneNode) treePath.getLastPathComponent();
                    int row = m_tree.getRowForLocation(x, y);
                    Rectangle rectangle = m_tree.getRowBounds(row);
                    nodeAspect = getXmlNodeAspectAt(xmlTreePaneNode, x - rectangle.x, y - rectangle.y);
                }
            }
        }
    }
    
    /**
     * Shared by the tree and text pane; a press selects the aspect under the cursor and shows
     * popups, and a drag from a press exports the selection.
     */
    private class MyMouseListener implements MouseListener, MouseMotionListener { 
  
        /**
         * The press that may start a drag; cleared on release or once a drag is exported, so each
         * press starts at most one drag.
         */
        private MouseEvent m_firstMouseEvent;
  
        public MyMouseListener() {}
  
        public void mouseClicked(MouseEvent e) {}

        public void mouseEntered(MouseEvent e) {}
    
        public void mouseExited(MouseEvent e) {}
    
        public void mouseMoved(MouseEvent e) {}
    
        public void mouseDragged(MouseEvent e) {          
            // Drags export the selection, so nothing happens when nothing is selected.
            if (getSelectedNodeAspects().isEmpty()) {
                return;
            }
            if (m_firstMouseEvent != null) {
                e.consume();
    
                // Distance from the press on each axis, e.g. press at (10, 10) and drag to (16,
                // 12) gives dx 6, which passes the 5-pixel test and starts the export.
                int dx = Math.abs(e.getX() - m_firstMouseEvent.getX());
                int dy = Math.abs(e.getY() - m_firstMouseEvent.getY());
          
                // Arbitrary threshold
                if (dx > 5 || dy > 5) {
                    getTransferHandler().exportAsDrag(XmlTreePane.this,
                        m_firstMouseEvent,
                        TransferHandler.COPY);
                    m_firstMouseEvent = null;
                }
            }
        }
    
        public void mousePressed(MouseEvent e) {
            MouseLocation mouseLocation = new MouseLocation(e.getX(), e.getY());
            m_firstMouseEvent = e;
            e.consume();
        
            // Each press replaces the selection: everything is cleared and only the aspect under
            // the cursor, if any, is selected.
            clearSelection(); 
            if (mouseLocation.nodeAspect != null) {
                setSelection(mouseLocation.nodeAspect, true);
            }
            // Popup triggers are checked on both press and release because platforms differ in
            // which event is the popup trigger.
            maybeShowPopup(e);
        }
    
        public void mouseReleased(MouseEvent e) {
            m_firstMouseEvent = null;  
            maybeShowPopup(e);
        }
    
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }
    
        private void showPopup(MouseEvent e) {
            JPopupMenu popupMenu = getPopupMenu();
            if (popupMenu != null) {
                // Only the XML tree menu is told where the click was; the plain-text menu is shown
                // as is.
                if (popupMenu instanceof XmlTreePanePopupMenu) {
                    MouseLocation mouseLocation = new MouseLocation(e.getX(), e.getY());   
                    ((XmlTreePanePopupMenu) popupMenu).setMouseLocation(mouseLocation);
                }        
                // Popups computes a location for the menu, which is then shown relative to the
                // clicked component.
                Point p = Popups.computePopupLocation(e, e.getComponent(), popupMenu);
                popupMenu.show(e.getComponent(), p.x, p.y);
            }
        }
    }
}
