/*
 * Builds a Swing browser over the agent folders under one root folder. It loads each agent and
 * groups its sample documents into sample lists: one per agent, one per wrapper, and some for
 * connectors that reach several wrappers. The lists are shown in a tree. Generate Plots runs an
 * AutoNGramBuilder on a worker thread to build smallest-to-largest and most-to-least-similar
 * signature constructions, builds plots on the event thread, and records sample orders, plots and
 * scores in one PlotML DOM that is saved to plotml.xml. The plot box reads that DOM back to show
 * plots beside construction sample trees. Selecting samples there redraws the profile plot, and
 * Show Differences colours two documents by which signatures their text falls in. The DOM, the
 * plot box, the builder and the last touched construction tree are shared by the menu actions, the
 * tree listeners and the worker.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.javax.Strings;
import com.eldatra.common.util.misc.Html;
import com.eldatra.common.util.misc.IntList;
import com.eldatra.common.util.swing.JTrees;
import com.eldatra.common.util.swing.TextPaneWrapPanel;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.swingworker.SwingWorker;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Connector;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.classify.Classifier;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.classify.ngram.NGramSignatureConstruction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ptolemy.plot.Plot;
import ptolemy.plot.plotml.PlotMLParser;

/**
 * Swing tool for generating, caching (as PlotML) and browsing NGram signature and score plots
 * for the sample documents of agents, wrappers and connectors.
 */
public class NGramTestFrame extends JFrame
{
  /**
   * Prefixed to each plot element that getPlotComponent serialises from the DOM before handing the
   * string to PlotMLParser.
   */
  public static final String PLOTML_DOCTYPE=
    "<!DOCTYPE plot PUBLIC \"-//UC Berkeley//DTD PlotML 1//EN\"" +
    " \"http://ptolemy.eecs.berkeley.edu/xml/dtd/PlotML_1.dtd\">";
    
  /**
   * Category names. Each one is the label of a top-level node in the sample tree, the name of a
   * child of the DOM's root element, and the value kept in SampleList.type.
   * getSampleListXmlElement concatenates that value into an XPath step, so each must stay a legal
   * XML element name.
   */
  public static final String SINGLE_WRAPPER="Single_Wrapper";  
  public static final String MULTI_WRAPPER="Multi_Wrapper";
  public static final String CLASSIFIED_SINGLE_WRAPPER="Classified_Single_Wrapper";
  public static final String CLASSIFIED_MULTI_WRAPPER="Classified_Multi_Wrapper";

  /**
   * Indexes into m_actions. The Samples menu offers the first three, and RENDER_HTML is reached
   * only through the popup menus of the sample and construction trees.
   */
  public static final int GENERATE_PLOTS=0;
  public static final int SHOW_DIFFERENCES=1;
  public static final int EDIT_OPTIONS=2;
  public static final int RENDER_HTML=3;
  
  public static final int MAX_AUTO_BUILD_SAMPLES=15;
  public static final int NUMBER_OF_RANDOM_PLOTS=0;
  
  /**
   * SMALLEST_START and MOST_SIMILAR_START are the positions at which generatePlot and buildPlots
   * read the two constructions from the builder's list, and they are also plot dataset numbers.
   * getConstructionTreeLegend and getConstructionTreeColor test these values with >= from the
   * largest down, so any index at RANDOM_START or above counts as random. NEGATIVE marks the
   * negative group in construction trees.
   */
  public static final int NEGATIVE=-1;
  public static final int SMALLEST_START=0;  // The order of these is important because they're incrementing
  public static final int MOST_SIMILAR_START=1;
  public static final int RANDOM_START=2;
  
  /**
   * Colour of random constructions; the packed RGB value 0xAAAA gives red 0 and green and blue 170
   * each.
   */
  public static final Color PLOTBOX_CYANISH=new Color(0xAAAA);
  
  /**
   * Relative name, so it is resolved against the process's working directory; it is read once by
   * the constructor and rewritten in full after every generated sample list.
   */
  public static final String PLOTML_FILENAME="plotml.xml";

  /**
   * Guarded by synchronized(this) in generatePlots, so only one generation runs at a time; a
   * request made while one is running returns at once and is not queued.
   */
  private boolean m_generatingPlots;
  private File m_agentRootFolder;
  /**
   * PlotML DOM shared by the whole frame: a root element, the four category children, and under
   * each category one element per generated sample list, named by its longId. generatePlot changes
   * it only inside the runnable it posts to the event thread.
   */
  private Document m_plotML;
  private Action[] m_actions=new Action[4];
  private AutoNGramBuilder m_autoNGramBuilder;
  /**
   * Refilled from the current selection each time a popup opens over the sample tree or a
   * construction tree, and read by the Render HTML action, so the action shows the documents that
   * were selected when the menu appeared.
   */
  private List m_renderHtmlDocuments=new ArrayList();
  private SampleDocument m_constructionSample1;
  private SampleDocument m_constructionSample2;
  /**
   * The construction tree whose selection changed most recently. It is set by the selection
   * listener built in getPlotComponent, and Show Differences does nothing while it is still null.
   */
  private JTree m_differenceSignatureTree;
  /**
   * Keyed by the toString of a construction tree's root, which is SampleList.toString, longId plus
   * counts. Each value is a two-element list holding the common construction and the positive-only
   * signature built by getDifferenceSignatures, so later comparisons on the same tree skip
   * rebuilding the construction.
   */
  private Map m_differencesSignatureTreeCache;
  private JSplitPane m_mainSplitPane;
  private JTree m_sampleTree;
  private JPanel m_plotBox;
  
  /**
   * One selectable row of the sample tree. It holds an agent, a category, two display ids, and its
   * positive and negative samples. getSampleListXmlElement finds the list's stored element in the
   * DOM through type and longId.
   */
  private static class SampleList
  {
    private Agent agent;
    private String type;
    private String shortId;
    private String longId;
    private List sampleDocuments=new ArrayList(); // Positive samples
    private List negativeSampleDocuments=new ArrayList(); // Negative samples
    
    private SampleList(Agent anAgent,String aType,String aShortId,String aLongId)
    {
      agent=anAgent;
      type=aType;
      shortId=aShortId;
      longId=aLongId;
    }
    
    /**
     * Shows the id with the positive and negative counts, e.g. "agentA.wrapperB  (12,30)". The
     * construction tree root shows this same string, and getDifferenceSignatures uses it as its
     * cache key.
     */
    public String toString()
    {
      return longId+"  ("+sampleDocuments.size()+","+negativeSampleDocuments.size()+")";
    }
    
    public List getNGramSignatures() { return getNGramSignatures(sampleDocuments); }
    public List getNegativeNGramSignatures() { return getNGramSignatures(negativeSampleDocuments); }
    /**
     * Tokenises each sample's content with Classifier.buildTokenList and builds one signature per
     * sample in list order, redoing this work on every call; an empty sample list gives an empty
     * result.
     */
    private List getNGramSignatures(List samples)
    {
      List signatures=new ArrayList();
      for(Iterator i=samples.iterator();i.hasNext();)
      {
        SampleDocument sample=(SampleDocument)i.next();
        com.eldatra.wrap.document.main.Document document=sample.getDocument();
        TokenList tokenList=Classifier.buildTokenList(document.getContent());
        signatures.add(NGramSignature.newInstance(tokenList));
      }
      return signatures;
    }    
  }
  
  /**
   * Heading node of a construction tree. Its index, SMALLEST_START, MOST_SIMILAR_START or
   * NEGATIVE, selects its legend colour. refreshProfilePlot and getDifferenceSignatures use it to
   * find the most-similar and negative groups.
   */
  private static class ConstructionNode extends DefaultMutableTreeNode
  {
    private int m_constructionIndex;
    private String m_displayString;
    
    private ConstructionNode(int constructionIndex,String displayString)
    {
      m_constructionIndex=constructionIndex;
      m_displayString=displayString;
    }
    
    public String toString() { return m_displayString; }
    public Color getColor() { return getConstructionTreeColor(m_constructionIndex); }
    public boolean isMostToLeastSimilar() { return m_constructionIndex==MOST_SIMILAR_START; }
    public boolean isNegative() { return m_constructionIndex==NEGATIVE; }
  }
  
  /**
   * Leaf of a construction tree. It keeps only the sample id read from the DOM. The SampleDocument
   * is looked up again from the agent on every getSampleDocument call, and that lookup yields null
   * when no wrapper and file match. m_sampleIndex is the zero-based position inside its group, and
   * refreshProfilePlot uses it to pick a ScoreList.
   */
  private static class ConstructionSampleNode extends DefaultMutableTreeNode
  {
    private Agent m_agent;
    private int m_sampleIndex;
    private String m_sampleId;
    
    private ConstructionSampleNode(Agent agent,int sampleIndex,String sampleId)
    {
      m_agent=agent;
      m_sampleIndex=sampleIndex;
      m_sampleId=sampleId;
    }
    
    public Agent getAgent() { return m_agent; }
    public int getSampleIndex() { return m_sampleIndex; }
    public String getSampleId() { return m_sampleId; }
    /**
     * Displays a one-based position, so index 0 with id "w.page.html" shows as "1: w.page.html".
     */
    public String toString() { return (m_sampleIndex+1)+": "+m_sampleId; }
    public SampleDocument getSampleDocument() { return NGramTestFrame.getSampleDocument(getAgent(),getSampleId()); }
  }    
  
  /**
   * Expects the agent root folder as the first argument. Agents are loaded and the tree is filled
   * only after the frame is visible, by the thread running main.
   */
  public static void main(String[] args) throws Exception
  {
    String agentRootFolder=args[0];
    Windows.setSystemLookAndFeel();
    NGramTestFrame frame=new NGramTestFrame(new File(agentRootFolder));
    frame.setSize(1000,1000);
    Windows.disposeFrameWhenUserCloses(frame);
    Windows.exitSystemWhenClosed(frame);
    Windows.centerOnScreen(frame);
    Windows.maximize(frame);
    frame.setVisible(true);
    frame.refreshSampleTree();
  }

  /**
   * The steps run in a fixed order. parsePlotML sets m_plotML before the sample tree exists,
   * because the tree's renderer queries the DOM. buildActions fills m_actions before buildMenuBar
   * reads it. getMainSplitPane then builds the tree and the plot box lazily.
   */
  public NGramTestFrame(File agentRootFolder)
  {
    setTitle("NGram Test Frame");

    m_generatingPlots=false;
    m_autoNGramBuilder=new AutoNGramBuilder();
    m_autoNGramBuilder.setShouldBuildScores(true);
    // The skip flag is written as an attribute on stored SampleList and Scores elements and
    // matched in the XPath queries of getPlotComponent and refreshProfilePlot. Changing it through
    // Edit Options therefore hides construction trees and scores stored under the other value.
    m_autoNGramBuilder.setShouldSkipAlternateSamples(true);
    m_agentRootFolder=agentRootFolder;
    m_differencesSignatureTreeCache=new HashMap();
    m_plotML=null;
    parsePlotML();
    buildActions();
    setJMenuBar(buildMenuBar());
    setContentPane(getMainSplitPane());
  }

  private JMenuBar buildMenuBar()
  {
    JMenuBar menuBar=new JMenuBar();
    menuBar.add(buildSamplesMenu());
    return menuBar;
  }

  private JMenu buildSamplesMenu()
  {
    JMenu menu=new JMenu("Samples");
    menu.add(new JMenuItem(getAction(GENERATE_PLOTS)));
    menu.add(new JMenuItem(getAction(SHOW_DIFFERENCES)));
    menu.add(new JMenuItem(getAction(EDIT_OPTIONS)));
    return menu;
  }

  private void buildActions()
  {
    // Each action is stored at its constant's index, so getAction and the menus depend on these
    // four assignments staying aligned with the constants.
    m_actions[GENERATE_PLOTS]=new AbstractAction("Generate Plots")
    {
      public void actionPerformed(ActionEvent e)
      {
        // Hands the work to a SwingWorker, whose construct runs off the event thread, so the
        // window keeps repainting while signatures are built.
        generatePlotsUsingSwingWorker(GENERATE_PLOTS);
      }
    };
    
    m_actions[SHOW_DIFFERENCES]=new AbstractAction("Show Differences")
    {
      public void actionPerformed(ActionEvent e)
      {
        // Works on the construction tree last touched by the user; the action does nothing until
        // some construction tree's selection has changed.
        if(m_differenceSignatureTree!=null) showDifferences(m_differenceSignatureTree);
      }
    };
    
    m_actions[EDIT_OPTIONS]=new AbstractAction("Edit Options...")
    {
      public void actionPerformed(ActionEvent e)
      {
        getAutoNGramBuilder().editOptions();
      }
    };
    
    m_actions[RENDER_HTML]=new AbstractAction("Render HTML...")
    {
      public void actionPerformed(ActionEvent e)
      {
        // Opens every document gathered when the popup appeared with Html.viewHtml; when no sample
        // leaf was selected the list is empty and nothing opens.
        for(Iterator i=m_renderHtmlDocuments.iterator();i.hasNext();)
        {
          com.eldatra.wrap.document.main.Document document=(com.eldatra.wrap.document.main.Document)i.next();
          Html.viewHtml(document.getContent());
        }
      }
    };    
  }
  
  private void parsePlotML()
  {
    File file=new File(PLOTML_FILENAME);
    if(file.exists()==false)
    {
      try
      {
        m_plotML=new DocumentImpl();
        // The canonical path is used, so relative and absolute spellings of the same folder give
        // the same root element name.
        String agentRootPath=xmlizeFilePath(m_agentRootFolder.getCanonicalPath());
        Element agentRootElement=(Element)m_plotML.appendChild(Nodes.newElement(m_plotML,agentRootPath));
        agentRootElement.appendChild(Nodes.newElement(m_plotML,SINGLE_WRAPPER));
        agentRootElement.appendChild(Nodes.newElement(m_plotML,MULTI_WRAPPER));
        agentRootElement.appendChild(Nodes.newElement(m_plotML,CLASSIFIED_SINGLE_WRAPPER));
        agentRootElement.appendChild(Nodes.newElement(m_plotML,CLASSIFIED_MULTI_WRAPPER));
        Files.append(file,Nodes.toString(m_plotML));
      }
      catch(IOException e) { throw new FetchRuntimeException(e); }
    }
    else
    {
      m_plotML=Nodes.parse(file);
    }
  }
  
  /**
   * The type must be one of the four action constants; any other value is outside the four-slot
   * array and throws.
   */
  public Action getAction(int type)
  {
    return m_actions[type];
  }
  
  public AutoNGramBuilder getAutoNGramBuilder()
  {
    return m_autoNGramBuilder;
  }
  
  private JSplitPane getMainSplitPane()
  {
    // Built once and cached: the sample tree goes on the left, the plot box on the right, each in
    // its own scroll pane.
    if(m_mainSplitPane==null)
    {
      JSplitPane splitPane=new JSplitPane();
      splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
      JScrollPane treePane=new JScrollPane(getSampleTree());
      JScrollPane plotPane=new JScrollPane(getPlotBox());
      splitPane.setLeftComponent(treePane);
      splitPane.setRightComponent(plotPane);
      m_mainSplitPane=splitPane;
    }
    return m_mainSplitPane;
  }

  /**
   * Adds the root folder first when it is itself an agent, then every folder returned by
   * getAgentFolders. A nested folder that fails to load is printed to standard error and skipped,
   * while a failure loading the root folder propagates to the caller.
   */
  public static List getAgents(File rootFolder)
  {
    List agents=new ArrayList();
    if(isAgent(rootFolder)==true) agents.add(getAgent(rootFolder));
    List agentFolders=getAgentFolders(rootFolder);
    for(Iterator i=agentFolders.iterator();i.hasNext();)
    {
      File agentFolder=(File)i.next();
      try
      {
        Agent agent=getAgent(agentFolder);
        agents.add(agent);
      }
      catch(Exception e)
      {
        System.err.println(e);
      }
    }
    return agents;
  }
  
  /**
   * An agent folder holds agent.xml, as in an AgentRepositoryLocal.
   */
  public static boolean isAgent(File folder)
  {
    return new File(folder,"agent.xml").exists();
  }
  
  /**
   * Collects agent folders through Files.listFilesRecursive. recurseFilter accepts only paths that
   * are not agent folders, and fileAcceptFilter accepts only directories that hold agent.xml. The
   * result keeps whatever order the listing returns.
   */
  public static List getAgentFolders(File rootFolder)
  {
    final List agentFolders=new ArrayList();
    FileFilter recurseFilter=new FileFilter()
    {
      public boolean accept(File pathname) { return !NGramTestFrame.isAgent(pathname); }
    };
    FileFilter fileAcceptFilter=new FileFilter()
    {
      public boolean accept(File pathname) { return pathname.isDirectory() && NGramTestFrame.isAgent(pathname); }
    };
    File[] files=Files.listFilesRecursive(rootFolder,recurseFilter,fileAcceptFilter);
    for(int i=0;i<files.length;i++) agentFolders.add(files[i]);
    return agentFolders;
  }
  
  /**
   * Loads the agent through the ObjectFactory registered for Agent, keyed by the folder's
   * canonical path; an IOException from resolving that path becomes FetchRuntimeException.
   */
  public static Agent getAgent(File agentFolder)
  {
    ObjectFactory agentFactory=ObjectFactory.getFactory(Agent.class);
    try { return (Agent)agentFactory.retrieveObject(agentFolder.getCanonicalPath()); }
    catch(IOException e) { throw new FetchRuntimeException(e); }
  }
  
  private JTree getSampleTree()
  {
    // Created once. The root's user object is the root folder, so the root row shows its path.
    // Every selection change rebuilds the plot box. Discontiguous selection lets several sample
    // lists be plotted side by side, and lets several samples be gathered for Render HTML.
    if(m_sampleTree==null)
    {
      //<editor-fold desc="Initialization">
      DefaultMutableTreeNode root=new DefaultMutableTreeNode(m_agentRootFolder);
      JTree tree=new JTree(root);
      tree.setCellRenderer(getSampleTreeCellRenderer());
      TreeSelectionListener listener=new TreeSelectionListener()
      {
        public void valueChanged(TreeSelectionEvent treeSelectionEvent)
        {
          refreshPlotBox();
        }
      };
      tree.addTreeSelectionListener(listener);
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      
      MouseAdapter popupListener=new MouseAdapter() 
      {
        public void mousePressed(MouseEvent e)
        {
          maybeShowPopup(e);
        }
        
        public void mouseReleased(MouseEvent e)
        {
          maybeShowPopup(e);
        }
        
        private void maybeShowPopup(MouseEvent e)
        {
          // Both press and release are checked because platforms differ on which event is the
          // popup trigger. The component test limits the menu to this tree. The render list is
          // cleared first, so it holds only selected sample leaves; selected category or list rows
          // add nothing.
          if(e.isPopupTrigger() && e.getComponent().equals(getSampleTree()))
          {
            m_renderHtmlDocuments.clear();
            for(Iterator i=getSelectedSampleDocuments().iterator();i.hasNext();)
            {
              SampleDocument sample=(SampleDocument)i.next();
              m_renderHtmlDocuments.add(sample.getDocument());
            }
            getPopupMenu().show(e.getComponent(),e.getX(),e.getY());
          }
        }
      };
      
      tree.addMouseListener(popupListener);      
      //</editor-fold>
      m_sampleTree=tree;
    }
    return m_sampleTree;
  }
  
  /**
   * Rebuilds the whole tree. For each agent it adds one MULTI_WRAPPER list with the union of all
   * wrappers' samples, and one SINGLE_WRAPPER list for each wrapper holding more than five
   * samples. For each connector that reaches several wrappers, it adds a CLASSIFIED_MULTI_WRAPPER
   * list of those wrappers' samples and a CLASSIFIED_SINGLE_WRAPPER list for each such wrapper
   * with more than five samples. Single lists take as negatives the remaining samples of their
   * scope. The wait cursor is shown while agents load.
   */
  private void refreshSampleTree()
  {
    //<editor-fold desc="Initialize">
    Cursor originalCursor=getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    JTree tree=getSampleTree();
    DefaultTreeModel model=(DefaultTreeModel)tree.getModel();
    DefaultMutableTreeNode root=(DefaultMutableTreeNode)model.getRoot();
    DefaultMutableTreeNode singleWrapperNode=new DefaultMutableTreeNode(SINGLE_WRAPPER);
    DefaultMutableTreeNode multiWrapperNode=new DefaultMutableTreeNode(MULTI_WRAPPER);
    DefaultMutableTreeNode classifiedSingleWrapperNode=new DefaultMutableTreeNode(CLASSIFIED_SINGLE_WRAPPER);
    DefaultMutableTreeNode classifiedMultiWrapperNode=new DefaultMutableTreeNode(CLASSIFIED_MULTI_WRAPPER);
    // Removing children directly on the node sends no model events, so nodeStructureChanged below
    // tells the tree to drop its old rows and expansion state before the new children are shown.
    root.removeAllChildren();
    model.insertNodeInto(singleWrapperNode,root,root.getChildCount());
    model.insertNodeInto(multiWrapperNode,root,root.getChildCount());
    model.insertNodeInto(classifiedSingleWrapperNode,root,root.getChildCount());
    model.insertNodeInto(classifiedMultiWrapperNode,root,root.getChildCount());
    model.nodeStructureChanged(root);
    //</editor-fold>
    List agents=getAgents(m_agentRootFolder);
    for(Iterator i=agents.iterator();i.hasNext();)
    {
      Agent agent=(Agent)i.next();
      // The set removes samples that several wrappers share, as far as SampleDocument equality
      // allows. The list built from it is then sorted by file name with wrapper, giving a stable
      // display order.
      HashSet allSampleDocumentSet=new HashSet();
      for(Iterator j=agent.getWrappers().iterator();j.hasNext();)
      {
        Wrapper wrapper=(Wrapper)j.next();
        allSampleDocumentSet.addAll(wrapper.getSampleDocuments());
      }
      List allSampleDocuments=new ArrayList(allSampleDocumentSet);
      Collections.sort(allSampleDocuments,getSampleDocumentComparator());
      //<editor-fold desc="Multi_Wrapper">
      String shortId=agent.toDisplayString();
      String longId=shortId;
      DefaultMutableTreeNode sampleListNode=
        buildSampleListNode(MULTI_WRAPPER,agent,shortId,longId,allSampleDocuments,null,Integer.MAX_VALUE);
      model.insertNodeInto(sampleListNode,multiWrapperNode,multiWrapperNode.getChildCount());
      //</editor-fold>
      //<editor-fold desc="Single_Wrapper">
      List wrappers=Wrapper.getWrappersOrdered(agent.getWrappers());
      for(int j=0;j<wrappers.size();j++)
      {
        Wrapper wrapper=(Wrapper)wrappers.get(j);
        // A wrapper with five or fewer samples gets no list of its own: 5 samples are skipped, 6
        // are listed.
        if(wrapper.getSampleDocuments().size()<=5) continue;
        List mySampleDocuments=wrapper.getSampleDocuments();
        // Negatives are the agent's other samples: agent samples {a,b,c,d} with wrapper samples
        // {a,b} give negatives {c,d}, sorted like the positives. The positives keep the wrapper's
        // own order.
        Set otherSampleDocumentSet=new HashSet(allSampleDocumentSet);
        otherSampleDocumentSet.removeAll(mySampleDocuments);
        List otherSampleDocuments=new ArrayList(otherSampleDocumentSet);
        Collections.sort(otherSampleDocuments,getSampleDocumentComparator());
        shortId=wrapper.toDisplayString();
        longId=wrapper.getAgent().toDisplayString()+"."+wrapper.toDisplayString();
        // The literal has the same value as SINGLE_WRAPPER, so the list still files under the
        // Single_Wrapper element of the DOM.
        sampleListNode=buildSampleListNode("Single_Wrapper",agent,shortId,longId,
                                           mySampleDocuments,otherSampleDocuments,Integer.MAX_VALUE);
        model.insertNodeInto(sampleListNode,singleWrapperNode,singleWrapperNode.getChildCount());
      }
      //</editor-fold>
      //<editor-fold desc="Multi-attached Connectors">
      List connectors=agent.getAllConnectors();
      for(Iterator j=connectors.iterator();j.hasNext();)
      {
        Connector connector=(Connector)j.next();
        if(connector.isConnectedToMultipleWrappers()==false) continue;
        //<editor-fold desc="Classified_Multi_Wrapper">
        allSampleDocumentSet=new HashSet();
        for(Iterator k=connector.getTargetWrappers().iterator();k.hasNext();)
        {
          Wrapper wrapper=(Wrapper)k.next();
          allSampleDocumentSet.addAll(wrapper.getSampleDocuments());
        }
        allSampleDocuments=new ArrayList(allSampleDocumentSet);
        Collections.sort(allSampleDocuments,getSampleDocumentComparator());
        shortId=connector.toDisplayString();
        // The connector id becomes part of longId, which is used as an XML element name, and '$'
        // is not a legal name character.
        if(shortId.indexOf('$')!=-1) shortId=Strings.replace(shortId,"$","");
        longId=connector.getAgent().toDisplayString()+"."+shortId;
        sampleListNode=buildSampleListNode(CLASSIFIED_MULTI_WRAPPER,agent,shortId,longId,
                                           allSampleDocuments,null,Integer.MAX_VALUE);
        model.insertNodeInto(sampleListNode,classifiedMultiWrapperNode,classifiedMultiWrapperNode.getChildCount());
        //</editor-fold>
        //<editor-fold desc="Classified_Single_Wrappers">
        for(Iterator k=connector.getTargetWrappers().iterator();k.hasNext();)
        {
          Wrapper wrapper=(Wrapper)k.next();
          if(wrapper.getSampleDocuments().size()<=5) continue;
          shortId=wrapper.toDisplayString();
          longId=wrapper.getAgent().toDisplayString()+"."+wrapper.toDisplayString();
          List mySampleDocuments=wrapper.getSampleDocuments();
          Set otherSampleDocumentSet=new HashSet(allSampleDocumentSet);
          otherSampleDocumentSet.removeAll(mySampleDocuments);
          List otherSampleDocuments=new ArrayList(otherSampleDocumentSet);
          Collections.sort(otherSampleDocuments,getSampleDocumentComparator());
          sampleListNode=buildSampleListNode(CLASSIFIED_SINGLE_WRAPPER,agent,shortId,longId,
                                             mySampleDocuments,otherSampleDocuments,Integer.MAX_VALUE);
          model.insertNodeInto(sampleListNode,classifiedSingleWrapperNode,classifiedSingleWrapperNode.getChildCount());
        }
        //</editor-fold>
      }
      //</editor-fold>
    }
    //<editor-fold desc="Cleanup">
    model.nodeStructureChanged(root);
    JTrees.expandNode(tree,root,0);
    // Restores the cursor saved at the start, once every category has been filled and the tree
    // expanded.
    setCursor(originalCursor);
    //</editor-fold>
  }
  
  private JPanel getPlotBox()
  {
    // Created once with a vertical box layout, so the components of several selected lists stack
    // from top to bottom.
    if(m_plotBox==null)
    {
      m_plotBox=new JPanel();
      m_plotBox.setLayout(new BoxLayout(m_plotBox,BoxLayout.Y_AXIS));
    }
    return m_plotBox;
  }
  
  /**
   * Returns the SampleList user objects of selected rows in selection-path order.
   * getSelectionPaths returns null when nothing is selected, which gives an empty list here.
   */
  private List getSelectedSampleLists()
  {
    List sampleLists=new ArrayList();
    TreePath[] paths=getSampleTree().getSelectionPaths();
    if(paths!=null)
    {
      for(int i=0;i<paths.length;i++)
      {
        TreePath path=paths[i];
        DefaultMutableTreeNode node=(DefaultMutableTreeNode)path.getLastPathComponent();
        if(node.getUserObject() instanceof SampleList)
        {
          SampleList sampleList=(SampleList)node.getUserObject();
          sampleLists.add(sampleList);
        }
      }
    }
    return sampleLists;
  }
  
  /**
   * Only sample leaves count; category, list and root rows in the selection are passed over.
   */
  private List getSelectedSampleDocuments()
  {
    List sampleDocuments=new ArrayList();
    TreePath[] paths=getSampleTree().getSelectionPaths();
    if(paths!=null)
    {
      for(int i=0;i<paths.length;i++)
      {
        TreePath path=paths[i];
        DefaultMutableTreeNode node=(DefaultMutableTreeNode)path.getLastPathComponent();
        if(node.getUserObject() instanceof SampleDocument)
        {
          SampleDocument sample=(SampleDocument)node.getUserObject();
          sampleDocuments.add(sample);
        }
      }
    }
    return sampleDocuments;
  }
  
  /**
   * Only leaves of a construction tree count, and each is resolved through the agent, so an entry
   * is null when its stored id no longer matches a sample.
   */
  private List getSelectedConstructionSampleDocuments(JTree tree)
  {
    List sampleDocuments=new ArrayList();
    TreePath[] paths=tree.getSelectionPaths();
    if(paths!=null)
    {
      for(int i=0;i<paths.length;i++)
      {
        TreePath path=paths[i];
        DefaultMutableTreeNode node=(DefaultMutableTreeNode)path.getLastPathComponent();
        if(node instanceof ConstructionSampleNode)
        {
          SampleDocument sample=((ConstructionSampleNode)node).getSampleDocument();
          sampleDocuments.add(sample);
        }
      }
    }
    return sampleDocuments;    
  }
  
  /**
   * SwingWorker runs construct on a background thread and finished afterwards; all the work,
   * including posting results to the event thread, happens inside generatePlots.
   */
  private void generatePlotsUsingSwingWorker(final int type)
  {
    SwingWorker worker=
      new SwingWorker()
      {
        public Object construct()
        {
          generatePlots(type);
          return null;
        }
        
        public void finished()
        {
          // Nothing needs to be done here right now
        }
      };
    worker.start();
  }
  
  /**
   * The flag is tested and set in one synchronized block, so a second click during a run returns
   * silently. The finally block clears it even when a list fails. Lists are handled one after
   * another, each finishing its plots and DOM writes before the next starts.
   */
  private void generatePlots(final int type)
  {
    synchronized(this)
    {
      if(m_generatingPlots==true) return;
      m_generatingPlots=true;
    }
    
    try
    {
    //<editor-fold desc="Get selected SampleLists">
    List sampleLists=getSelectedSampleLists();
    if(sampleLists.isEmpty()==true)
    {
      // Nothing is generated without a selected sample list; category or sample rows alone trigger
      // this alert.
      Informant.alert("Please select one or more Sample Lists.");
    }
    else
    {
      // Only the sample tree's cursor changes, and the inner finally restores it even when
      // generatePlot throws.
      Cursor originalCursor=getSampleTree().getCursor();
      getSampleTree().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      try
      {
  
      for(Iterator i=sampleLists.iterator();i.hasNext();)
      {
        SampleList sampleList=(SampleList)i.next();
        generatePlot(type,sampleList);
      }
      
      }
      finally { getSampleTree().setCursor(originalCursor); }
    }
    //</editor-fold>
    
    }
    finally
    {
    synchronized(this)
    {
      m_generatingPlots=false;
    }
    }
  }
  
  /**
   * Runs on the worker thread. It resets the shared builder, loads the list's positive and
   * negative documents, and builds both constructions over all samples. It then builds the two
   * plots on the event thread and posts a runnable that writes everything into the DOM and the
   * file. The code reads constructions.get(0) as smallest-to-largest and get(1) as
   * most-to-least-similar, the order of the two addBuildType calls.
   */
  private void generatePlot(int type,SampleList sampleList)
  {
    AutoNGramBuilder autoBuilder=getAutoNGramBuilder();
    autoBuilder.reset(true);
    
    //<editor-fold desc="Add candidate (positive) SampleDocuments">
    List documentIds=new ArrayList();
    List documents=new ArrayList();
    for(Iterator j=sampleList.sampleDocuments.iterator();j.hasNext();)
    {
      SampleDocument sample=(SampleDocument)j.next();
      // Documents are identified by file name with wrapper. getSampleDocument later splits these
      // ids at the first '.' into wrapper id and file name, so stored ids only resolve when they
      // have that shape.
      documentIds.add(sample.getFileNameWithWrapper());
      documents.add(sample.getDocument());
    }
    autoBuilder.addCandidateDocuments(documentIds,documents);
    //</editor-fold>
    
    //<editor-fold desc="Add negative SampleDocuments">
    List negativeDocumentIds=new ArrayList();
    List negativeDocuments=new ArrayList();
    for(Iterator j=sampleList.negativeSampleDocuments.iterator();j.hasNext();)
    {
      SampleDocument sample=(SampleDocument)j.next();
      negativeDocumentIds.add(sample.getFileNameWithWrapper());
      negativeDocuments.add(sample.getDocument());
    }
    autoBuilder.addNegativeDocuments(negativeDocumentIds,negativeDocuments);
    //</editor-fold>
    
    //<editor-fold desc="Build constructions">
    autoBuilder.addBuildType(AutoNGramBuilder.SMALLEST_TO_LARGEST,AutoNGramBuilder.ALL_SAMPLES);
    autoBuilder.addBuildType(AutoNGramBuilder.MOST_TO_LEAST_SIMILAR,AutoNGramBuilder.ALL_SAMPLES);
    autoBuilder.build();
    //</editor-fold>
    
    //<editor-fold desc="Generate Plots for SAMPLE_DOCUMENTS">
    List constructions=autoBuilder.getNGramSignatureConstructions();
    // Negative signatures are tokenised here on the worker thread; buildPlots then blocks until
    // the event thread has built the plots.
    List plots=buildPlots(sampleList,constructions,sampleList.getNegativeNGramSignatures());
    //</editor-fold>
    
    //<editor-fold desc="Write results to XML">
    // The shared DOM and the plot box are changed on the event thread, which also reads and paints
    // them; this worker thread waits until that is done.
    Runnable writeResults=new Runnable()
    {
      public void run()
      {
    try
    {
      // Finds the category element, then removes any element already stored for this longId, so
      // regenerating a list replaces its results instead of adding a second copy.
      Element typeElement=(Element)XPathAPI.selectSingleNode(m_plotML,"/*/"+sampleList.type);
      Element longIdElement=(Element)XPathAPI.selectSingleNode(typeElement,sampleList.longId);
      if(longIdElement!=null) typeElement.removeChild(longIdElement);
      longIdElement=(Element)typeElement.appendChild(Nodes.newElement(m_plotML,sampleList.longId));
      
      //<editor-fold desc="SAMPLE_DOCUMENT SampleList">
      Element sampleListElement=(Element)longIdElement.appendChild(Nodes.newElement(m_plotML,"SampleList"));
      // Positives are written in the sample list's own order, which is the order shown under the
      // list in the sample tree.
      sampleListElement.setAttribute("type","alphabetical");
      for(Iterator j=sampleList.sampleDocuments.iterator();j.hasNext();)
      {
        SampleDocument sample=(SampleDocument)j.next();
        sampleListElement.appendChild(Nodes.newElement(m_plotML,"Sample",sample.getFileNameWithWrapper()));
      }
      //</editor-fold>
      //<editor-fold desc="SMALLEST_TO_LARGEST SampleList">
      sampleListElement=(Element)longIdElement.appendChild(Nodes.newElement(m_plotML,"SampleList"));
      sampleListElement.setAttribute("type","smallestToLargest");
      sampleListElement.setAttribute("skipAlternateSamples",""+autoBuilder.shouldSkipAlternateSamples());
      // The skip flag is stored with each construction order, because getPlotComponent only reads
      // lists whose flag matches the current setting.
      NGramSignatureConstruction construction=(NGramSignatureConstruction)constructions.get(SMALLEST_START);
      for(Iterator j=construction.getDocumentIds().iterator();j.hasNext();)
      {
        String sampleId=(String)j.next();
        sampleListElement.appendChild(Nodes.newElement(m_plotML,"Sample",sampleId));
      }
      //</editor-fold>
      //<editor-fold desc="MOST_SIMILAR_START SampleList">
      sampleListElement=(Element)longIdElement.appendChild(Nodes.newElement(m_plotML,"SampleList"));
      sampleListElement.setAttribute("type","mostToLeastSimilar");
      sampleListElement.setAttribute("skipAlternateSamples",""+autoBuilder.shouldSkipAlternateSamples());
      construction=(NGramSignatureConstruction)constructions.get(MOST_SIMILAR_START);
      for(Iterator j=construction.getDocumentIds().iterator();j.hasNext();)
      {
        String sampleId=(String)j.next();
        sampleListElement.appendChild(Nodes.newElement(m_plotML,"Sample",sampleId));
      }
      // Scores may list more positive ids than the construction kept, and those past its length
      // are appended so the stored order covers every scored sample. A construction of 8 ids with
      // 10 scored ids adds entries 8 and 9. When the builder produced no scores for this
      // construction, nothing is appended.
      AutoNGramBuilder.Scores scores=
        (AutoNGramBuilder.Scores)autoBuilder.getNGramSignatureConstructionToScoresMap().get(construction);
      if(scores!=null)
      {
        for(int i=construction.getDocumentIds().size();i<scores.positiveSampleIds.size();i++)
        {
          String sampleId=(String)scores.positiveSampleIds.get(i);
          sampleListElement.appendChild(Nodes.newElement(m_plotML,"Sample",sampleId));        
        }
      }
      //</editor-fold>
      //<editor-fold desc="Plot XML">
      Element plotsElement=(Element)longIdElement.appendChild(Nodes.newElement(m_plotML,"Plots"));
      for(Iterator i=plots.iterator();i.hasNext();)
      {
        Plot plot=(Plot)i.next();
        // Each Plot writes itself as PlotML into memory. The text is parsed into a separate
        // document and then imported, because a DOM node from another document must be imported
        // before it can be appended. The bytes are decoded with the platform default charset.
        ByteArrayOutputStream byteArrayStream=new ByteArrayOutputStream();
        plot.write(new BufferedOutputStream(byteArrayStream));
        Document tempDoc=Nodes.parse(byteArrayStream.toString());
        Element plotElement=(Element)m_plotML.importNode(tempDoc.getDocumentElement(),true);
        plotsElement.appendChild(plotElement);
      }
      //</editor-fold>
      //<editor-fold desc="AutoNGramBuilder.Scores">
      Element scoresElement=(Element)longIdElement.appendChild(Nodes.newElement(m_plotML,"Scores"));
      scoresElement.setAttribute("type","mostToLeastSimilar");
      scoresElement.setAttribute("skipAlternateSamples",""+autoBuilder.shouldSkipAlternateSamples());
      construction=(NGramSignatureConstruction)constructions.get(MOST_SIMILAR_START);
      scores=(AutoNGramBuilder.Scores)autoBuilder.getNGramSignatureConstructionToScoresMap().get(construction);
      if(scores!=null)
      {
        for(Iterator l=scores.scoreLists.iterator();l.hasNext();)
        {
          Element scoreListElement=(Element)scoresElement.appendChild(Nodes.newElement(m_plotML,"ScoreList"));
          List scoreList=(List)l.next();
          for(Iterator m=scoreList.iterator();m.hasNext();)
          {
            Float score=(Float)m.next();
            scoreListElement.appendChild(Nodes.newElement(m_plotML,"Score",score.toString()));
          }
        }
      }
      //</editor-fold>
      //<editor-fold desc="Negative SampleList">
      List negativeSampleIds=negativeDocumentIds;
      if(scores!=null) negativeSampleIds=scores.negativeSampleIds;
      sampleListElement=(Element)longIdElement.appendChild(Nodes.newElement(m_plotML,"SampleList"));
      sampleListElement.setAttribute("type","negative");
      for(Iterator j=negativeSampleIds.iterator();j.hasNext();)
      {
        String sampleId=(String)j.next();
        sampleListElement.appendChild(Nodes.newElement(m_plotML,"Sample",sampleId));
      }
      //</editor-fold>
      Files.replaceContents(PLOTML_FILENAME,Nodes.toStringWithoutFormatting(m_plotML));
    }
    catch(TransformerException e) { throw new FetchRuntimeException(e); }
    //</editor-fold>    
    
    getSampleTree().repaint();
    refreshPlotBox();
      }
    };
    Windows.runOnEventThread(writeResults);
  }

  /**
   * Builds two plots on the event thread through invokeAndWait and returns them in order:
   * signature sizes per sample first, then the empty profile plot. getPlotComponent relies on that
   * order when it treats plot 1 as the profile. InvocationTargetException and InterruptedException
   * are caught and ignored, and the list then holds whatever was added before the failure.
   */
  public List buildPlots(final SampleList sampleList,final List constructions,
                         final List negativeSignatures)
  {
    final List plots=new ArrayList();
    Runnable runnable=new Runnable()
    {
      public void run()
      {
        //<editor-fold desc="N vs. Sample Plot">
        Plot signaturePlot=new Plot();
        signaturePlot.setTitle("Signatures - "+sampleList.longId);
        signaturePlot.setXLabel("samples");
        signaturePlot.setYLabel("ngram size");
        signaturePlot.setConnected(true);
        signaturePlot.setColor(true);
        signaturePlot.setMarksStyle("dots");
        signaturePlot.setButtons(true);
        signaturePlot.addYTick("0",0);
        
        boolean plotNegativeMatchCounts=false;
        boolean plotRemainingPositiveMatchCounts=false;
        IntList negativeMatchCounts=null; // Holds the largest matches of a single negative
        IntList remainingPositiveMatchCounts=null; // Most similar construction matches past a position
        AutoNGramBuilder negativeNGramBuilder=new AutoNGramBuilder();
        AutoNGramBuilder remainingPositiveNGramBuilder=new AutoNGramBuilder();
        // Starts at -1 so the first heading makes dataset 0 and the second dataset 1. Only index
        // exactly RANDOM_START advances it again, so every random construction after that shares
        // dataset 2.
        int dataset=-1;
        int maxY=0;
        // minY and maxY are only updated from the second point of a construction on. If no
        // construction has two signatures, minY stays Integer.MAX_VALUE and maxY stays 0, and the
        // tick loop below adds no ticks.
        int minY=Integer.MAX_VALUE;
        for(int i=0;i<constructions.size();i++)
        {
          NGramSignatureConstruction construction=(NGramSignatureConstruction)constructions.get(i);
          String legend=getConstructionTreeLegend(i);
          if(i==SMALLEST_START || i==MOST_SIMILAR_START || i==RANDOM_START)
          {
            dataset++;
            signaturePlot.addLegend(dataset,legend);
            // Overlays are off when there are no negatives, and for random constructions;
            // otherwise each heading starts fresh count lists, so counts never carry over between
            // constructions.
            if(negativeSignatures==null || negativeSignatures.isEmpty()==true || i==RANDOM_START)
            {
              plotNegativeMatchCounts=false;
              plotRemainingPositiveMatchCounts=false;
            }
            else
            {
              plotNegativeMatchCounts=true;
              negativeMatchCounts=new IntList();
              
              // Plot Remaining Positive Signature matches
              plotRemainingPositiveMatchCounts=(i==MOST_SIMILAR_START);
              if(plotRemainingPositiveMatchCounts==true) remainingPositiveMatchCounts=new IntList();
            }
          }
          List signatures=construction.getNGramSignatures();
          List documentIds=construction.getDocumentIds();
          // X positions are one-based: the n-th signature of a construction is drawn at x = n.
          int x=1;
          for(Iterator j=signatures.iterator();j.hasNext();)
          {
            NGramSignature signature=(NGramSignature)j.next();
            int y=signature.size();
            if(x==1) signaturePlot.addPoint(dataset,x,y,false); // Don't want a line drawn from NO point
            else
            {
              maxY=Math.max(y,maxY);
              minY=Math.min(y,minY);
              signaturePlot.addPoint(dataset,x,y,true);
            }
            if(plotNegativeMatchCounts==true)
            {
              // Positions 1 and 2 are filled here, so the count lists stay aligned one-to-one with
              // the signatures when the points are drawn below.
              if(x<3)
              {
                negativeMatchCounts.add(y); // First two signatures use their own size
                if(plotRemainingPositiveMatchCounts==true) remainingPositiveMatchCounts.add(y);
              }
              else
              {
                // Find the largest match with a single negative Signature
                int length=negativeNGramBuilder.getLargestIntersectionMatchCount(negativeSignatures,signature);
                negativeMatchCounts.add(length);
                
                if(plotRemainingPositiveMatchCounts==true)
                {
                  // Because x is one-based, subList(x, size) starts at the signature after the
                  // current one. With 5 signatures, x=3 takes indexes 3 and 4, the 4th and 5th. At
                  // x=5 the sublist is empty, and the signature's own size is used instead.
                  List remainingPositiveSignatures=signatures.subList(x,signatures.size());
                  if(remainingPositiveSignatures.isEmpty()==true)
                  {
                    remainingPositiveMatchCounts.add(y);
                  }
                  else
                  {
                    remainingPositiveMatchCounts.add(
                      remainingPositiveNGramBuilder.getSmallestIntersection(remainingPositiveSignatures,signature).matchCount);
                  }
                }
              }
              // Both helper builders are reset after every signature, so no intersection state
              // leaks into the next comparison.
              negativeNGramBuilder.reset(true);
              if(plotRemainingPositiveMatchCounts==true) remainingPositiveNGramBuilder.reset(true);
            }
            signaturePlot.addXTick(x+"",x);
            x++;
          }
          if(plotNegativeMatchCounts==true)
          {
            // Negative counts go on the same dataset after the construction's line, starting a new
            // unconnected run at x=1. With remaining-positive counts, each point gets an error bar
            // between the two values, e.g. negY 40 and remaining 55 give a bar from 40 to 55 drawn
            // at 40.
            for(int neg=0;neg<negativeMatchCounts.size();neg++)
            {
              int negX=neg+1;
              int negY=negativeMatchCounts.get(neg);
              boolean connected=true;
              if(negX==1) connected=false;
              if(plotRemainingPositiveMatchCounts==true)
              {
                int remainingPositiveY=remainingPositiveMatchCounts.get(neg);
                int low=Math.min(negY,remainingPositiveY);
                int high=Math.max(negY,remainingPositiveY);
                signaturePlot.addPointWithErrorBars(dataset,negX,negY,low,high,connected);
              }
              else
              {
                signaturePlot.addPoint(dataset,negX,negY,connected);
              }
            }
          }
        }
        
        // Now that all of the points are plotted, do X and Y Range
        Vector xTicks=signaturePlot.getXTicks()[0];
        int maxX=((Double)xTicks.get(xTicks.size()-1)).intValue();
        signaturePlot.setXRange(1,maxX);
        
        // Set Y Axis Range... find an appropriate Y tick size
        signaturePlot.addYTick(maxY+"",maxY);
        // Tick spacing is a tenth of the range, at least 1: minY 120 and maxY 175 give an
        // increment of 5, with ticks 120, 125 … 170 plus 175 added above.
        int increment=(maxY-minY)/10;
        if(increment==0) increment=1;
        for(int i=minY;i<maxY;i+=increment) signaturePlot.addYTick(i+"",i);
        signaturePlot.setYRange(minY,maxY);
        plots.add(signaturePlot);
        //</editor-fold>
        //<editor-fold desc="Scores vs. Sample Plot">
        Plot profilePlot=new Plot();
        profilePlot.setTitle("Profile - "+sampleList.longId);
        profilePlot.setXLabel("samples");
        profilePlot.setYLabel("score");
        profilePlot.setConnected(true);
        profilePlot.setColor(true);
        profilePlot.setMarksStyle("dots");
        profilePlot.setButtons(true);
        // Fixed at 0 to 100 because refreshProfilePlot multiplies the stored fractional scores by
        // 100.
        profilePlot.setYRange(0,100);
        profilePlot.addYTick("0",0);
        profilePlot.addYTick("10",10);
        profilePlot.addYTick("20",20);
        profilePlot.addYTick("30",30);
        profilePlot.addYTick("40",40);
        profilePlot.addYTick("50",50);
        profilePlot.addYTick("60",60);
        profilePlot.addYTick("70",70);
        profilePlot.addYTick("80",80);
        profilePlot.addYTick("90",90);
        profilePlot.addYTick("100",100);
        NGramSignatureConstruction construction=(NGramSignatureConstruction)constructions.get(MOST_SIMILAR_START);
        
        // The X axis spans positives plus negatives, e.g. 12 + 30 gives ticks 1 to 42. No points
        // are drawn here; refreshProfilePlot adds them when most-similar samples are selected.
        int sampleCount=sampleList.sampleDocuments.size()+sampleList.negativeSampleDocuments.size();
        profilePlot.setXRange(1,sampleCount);
        for(int i=0;i<sampleCount;i++) profilePlot.addXTick((i+1)+"",i+1);
        plots.add(profilePlot);
        //</editor-fold>
      }
    };
    try { SwingUtilities.invokeAndWait(runnable); }
    catch(InvocationTargetException e) { }
    catch(InterruptedException e) { }
    return plots;
  }
  
  /**
   * Returns null when no element is stored for the list, so lists not yet generated are left out
   * of the box. Otherwise it rebuilds the stored plots, and builds a construction tree of the
   * smallest-to-largest and most-to-least-similar orders matching the current skip flag plus the
   * negatives. The plots and tree are placed side by side in a split pane. The tree's listener
   * ties a selection to the profile plot and to Show Differences.
   */
  public Component getPlotComponent(SampleList sampleList)
  {
    try
    {
      final Element element=getSampleListXmlElement(sampleList);
      if(element==null) return null;
      
      Agent agent=sampleList.agent;
      
      //<editor-fold desc="Construct Plots">
      DefaultMutableTreeNode constructionTreeRoot=new DefaultMutableTreeNode(sampleList);
      final JPanel plotBox=new JPanel();
      plotBox.setLayout(new BoxLayout(plotBox,BoxLayout.Y_AXIS));

      NodeList plotNodeList=XPathAPI.selectNodeList(element,"Plots/plot");
      final List plots=new ArrayList();
      for(int i=0;i<plotNodeList.getLength();i++)
      {
        Node plotNode=plotNodeList.item(i);
        Plot plot=new Plot();
        plot.setButtons(true);
        PlotMLParser parser=new PlotMLParser(plot);
        String plotMLString=PLOTML_DOCTYPE+Nodes.toStringWithoutFormatting(plotNode);
        // The serialised element gets the PlotML doctype before parsing, and any parse failure
        // becomes FetchRuntimeException.
        try { parser.parse(null,plotMLString); }
        catch(Exception e) { throw new FetchRuntimeException(e); }
        // The random constructions share the dataset at RANDOM_START; it is cleared after loading.
        plot.clear(RANDOM_START);
        plots.add(plot);
      }
      for(Iterator i=plots.iterator();i.hasNext();)
      {
         Plot plot=(Plot)i.next();
         plotBox.add(plot);
      }
      //</editor-fold>
      //<editor-fold desc="Construction Sample Trees">
      String legend=getConstructionTreeLegend(SMALLEST_START);
      ConstructionNode constructionNode=new ConstructionNode(SMALLEST_START,"1: "+legend);
      constructionTreeRoot.add(constructionNode);
      // Matched as the text "true" or "false" against the attribute that generatePlot wrote from
      // the same builder flag.
      String skipAlternateSamplesString=""+getAutoNGramBuilder().shouldSkipAlternateSamples();
      NodeList sampleNodeList=XPathAPI.selectNodeList(element,"SampleList[@type='smallestToLargest' and @skipAlternateSamples='"+skipAlternateSamplesString+"']/Sample");
      for(int j=0;j<sampleNodeList.getLength();j++)
      {
        Node sampleIdNode=sampleNodeList.item(j);
        ConstructionSampleNode sampleNode=
          new ConstructionSampleNode(agent,j,Nodes.getFirstChildValue(sampleIdNode));
        constructionNode.add(sampleNode);
      }
      
      legend=getConstructionTreeLegend(MOST_SIMILAR_START);
      constructionNode=new ConstructionNode(MOST_SIMILAR_START,"2: "+legend);
      constructionTreeRoot.add(constructionNode);
      sampleNodeList=XPathAPI.selectNodeList(element,"SampleList[@type='mostToLeastSimilar' and @skipAlternateSamples='"+skipAlternateSamplesString+"']/Sample");
      for(int j=0;j<sampleNodeList.getLength();j++)
      {
        Node sampleIdNode=sampleNodeList.item(j);
        ConstructionSampleNode sampleNode=
          new ConstructionSampleNode(agent,j,Nodes.getFirstChildValue(sampleIdNode));
        constructionNode.add(sampleNode);
      }
      
      // Negatives are listed without a number prefix, and their node index NEGATIVE colours them
      // black.
      legend=getConstructionTreeLegend(NEGATIVE);
      constructionNode=new ConstructionNode(NEGATIVE,legend);
      constructionTreeRoot.add(constructionNode);
      sampleNodeList=XPathAPI.selectNodeList(element,"SampleList[@type='negative']/Sample");
      for(int j=0;j<sampleNodeList.getLength();j++)
      {
        Node sampleIdNode=sampleNodeList.item(j);
        ConstructionSampleNode sampleNode=
          new ConstructionSampleNode(agent,j,Nodes.getFirstChildValue(sampleIdNode));
        constructionNode.add(sampleNode);
      }
      
      //<editor-fold desc="JTree">
      final JTree tree=new JTree(constructionTreeRoot);
      tree.setCellRenderer(getPlotConstructionTreeCellRenderer());
      TreeSelectionListener listener=new TreeSelectionListener()
      {
        public void valueChanged(TreeSelectionEvent treeSelectionEvent)
        {
          m_differenceSignatureTree=tree;
          // Records this tree for Show Differences. Plot 1 is the profile plot because buildPlots
          // adds it second, and the size check skips redrawing when fewer plots were stored.
          if(plots.size()>1) refreshProfilePlot((Plot)plots.get(1),tree,element);
        }
      };
      tree.addTreeSelectionListener(listener);
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      MouseAdapter popupListener=new MouseAdapter() 
      {
        public void mousePressed(MouseEvent e)
        {
          maybeShowPopup(e);
        }
        
        public void mouseReleased(MouseEvent e)
        {
          maybeShowPopup(e);
        }
        
        private void maybeShowPopup(MouseEvent e)
        {
          if(e.isPopupTrigger() && e.getComponent().equals(tree))
          {
            List selectedSamples=getSelectedConstructionSampleDocuments(tree);
            m_renderHtmlDocuments.clear();
            for(Iterator i=selectedSamples.iterator();i.hasNext();)
            {
              SampleDocument sample=(SampleDocument)i.next();
              m_renderHtmlDocuments.add(sample.getDocument());
            }
            getPopupMenu().show(e.getComponent(),e.getX(),e.getY());
          }
        }
      };
      tree.addMouseListener(popupListener);
      //</editor-fold>
      //</editor-fold>
      JSplitPane splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      splitPane.setLeftComponent(new JScrollPane(plotBox));
      splitPane.setRightComponent(new JScrollPane(tree));
      splitPane.setResizeWeight(0.5);
      // Resize weight 0.5 shares extra width evenly between plots and tree; the divider starts 700
      // pixels from the left.
      splitPane.setDividerLocation(700);
      return splitPane;
    }
    catch(TransformerException e)
    {
      throw new FetchRuntimeException(e);
    }
  }
  
  /**
   * Rebuilds the box from the selected sample lists, skipping lists with no stored element. It
   * runs on every sample tree selection change and after each generated list. revalidate is needed
   * because children were replaced, not just repainted.
   */
  public void refreshPlotBox()
  {
    JPanel box=getPlotBox();
    // Locked so that two rebuilds of the box never run at the same time.
    synchronized(box)
    {
      box.removeAll();
      List sampleLists=getSelectedSampleLists();
      for(Iterator i=sampleLists.iterator();i.hasNext();)
      {
        SampleList sampleList=(SampleList)i.next();
        Component component=getPlotComponent(sampleList);
        if(component!=null)
        {
          box.add(component);
          ((JSplitPane)component).repaint();
        }
      }
      box.repaint();
      box.revalidate();
    }
  }
  
  /**
   * Clears the plot's data and legends, then collects the indexes of selected leaves under the
   * most-similar heading. It finds the Scores element for the current skip flag and draws the
   * ScoreList at each index, using the index as dataset and showing it one-based as the legend.
   * Selecting the 3rd sample, index 2, with scores 0.5 and 0.25 draws (1,50) and (2,25) labelled
   * "3". With nothing selected, the plot stays cleared.
   */
  private void refreshProfilePlot(Plot plot,JTree tree,Element sampleListElement)
  {
    plot.clear(false);
    plot.clearLegends();
    plot.repaint();
    IntList sampleIndexes=new IntList();
    TreePath[] paths=tree.getSelectionPaths();
    if(paths!=null)
    {
      for(int i=0;i<paths.length;i++)
      {
        TreePath path=paths[i];
        DefaultMutableTreeNode node=(DefaultMutableTreeNode)path.getLastPathComponent();
        // instanceof is checked first, so heading nodes never reach the parent cast; every leaf in
        // these trees sits under a ConstructionNode.
        if(node instanceof ConstructionSampleNode==true && ((ConstructionNode)node.getParent()).isMostToLeastSimilar()==true)
        {
          sampleIndexes.add(((ConstructionSampleNode)node).getSampleIndex());
        }
      }
      
      Element scoresNode=null;
      try
      {
        String skipAlternateSamplesString=""+getAutoNGramBuilder().shouldSkipAlternateSamples();
        // selectSingleNode returns null when no Scores element matches the current
        // skipAlternateSamples setting, and the profile plot is then left empty.
        scoresNode=(Element)XPathAPI.selectSingleNode(sampleListElement,"Scores[@type='mostToLeastSimilar' and @skipAlternateSamples='"+skipAlternateSamplesString+"']");
      }
      catch(TransformerException e) { throw new FetchRuntimeException(e); } 
      
      if(scoresNode==null) return;
      // The casts to Element below rely on Scores and ScoreList having only element children, with
      // no whitespace text nodes between them.
      NodeList scoreListNodes=scoresNode.getChildNodes();
      if(scoreListNodes.getLength()==0) return;
      for(IntList.Iterator i=sampleIndexes.iterator();i.hasNext();)
      {
        int index=i.next();
        // Indexes without a stored ScoreList, such as selections beyond the scored samples, are
        // skipped.
        if(index<scoreListNodes.getLength())
        {
          plot.addLegend(index,(index+1)+"");
          Element scoreListNode=(Element)scoreListNodes.item(index);
          NodeList scoreNodes=scoreListNode.getChildNodes();
          for(int j=0;j<scoreNodes.getLength();j++)
          {
            Element scoreNode=(Element)scoreNodes.item(j);
            String score=Nodes.getFirstChildValue(scoreNode);
            int x=j+1;
            float y=-1;
            try { y=Float.valueOf(score).floatValue()*100; }
            catch(NumberFormatException e) { throw new FetchRuntimeException(e); }
            plot.addPoint(index,x,y,true);
          }
        }
      }
    }
  }
  
  public TreeCellRenderer getSampleTreeCellRenderer()
  {
    // Fonts are derived once per renderer from a plain JLabel, so bold differs from the normal
    // look only in weight.
    final Font normalFont=new JLabel().getFont();
    final Font boldFont=normalFont.deriveFont(Font.BOLD);
    DefaultTreeCellRenderer renderer=new DefaultTreeCellRenderer()
    {
      public Component getTreeCellRendererComponent(JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus)
      {
        DefaultTreeCellRenderer component=(DefaultTreeCellRenderer)super.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
        Object userObject=((DefaultMutableTreeNode)value).getUserObject();
        Font font=normalFont;
        // Bold marks a list that already has a stored element; this runs an XPath query on the DOM
        // each time the row is painted.
        if(userObject instanceof SampleList && plotHasBeenGenerated((SampleList)userObject)==true) font=boldFont;
        component.setFont(font);
        return component;
      }
    };
    return renderer;
  }  
  
  public TreeCellRenderer getPlotConstructionTreeCellRenderer()
  {
    DefaultTreeCellRenderer renderer=new DefaultTreeCellRenderer()
    {
      public Component getTreeCellRendererComponent(JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus)
      {
        // Selected rows are white for contrast. A leaf takes its heading's colour, a heading its
        // own, and the root stays black.
        DefaultTreeCellRenderer component=(DefaultTreeCellRenderer)super.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
        Color color=Color.black;
        if(selected==true) { color=Color.white; }
        else
        {
          if(value instanceof ConstructionSampleNode)
          {
            ConstructionNode parent=(ConstructionNode)((ConstructionSampleNode)value).getParent();
            color=parent.getColor();
          }
          if(value instanceof ConstructionNode) color=((ConstructionNode)value).getColor();
        }
        component.setForeground(color);
        return component;
      }
    };
    return renderer;
  }  
  
  public boolean plotHasBeenGenerated(SampleList sampleList)
  {
    return getSampleListXmlElement(sampleList)!=null;
  }
  
  /**
   * The XPath is built by concatenation, so type and longId must form a valid path step; a list
   * never generated yields null.
   */
  public Element getSampleListXmlElement(SampleList sampleList)
  {
    try { return (Element)XPathAPI.selectSingleNode(m_plotML,"/*/"+sampleList.type+"/"+sampleList.longId); }
    catch(TransformerException e) { throw new FetchRuntimeException(e); }
  }
  
  /**
   * Tests run from NEGATIVE down, so -1 gives "Negative", 3 gives "Random", 1 gives "Most Similar"
   * and 0 gives "Smallest To Largest".
   */
  public static String getConstructionTreeLegend(int index)
  {
    if(index==NEGATIVE) return "Negative";
    if(index>=RANDOM_START) return "Random";
    if(index>=MOST_SIMILAR_START) return "Most Similar";
    return "Smallest To Largest";
  }
  
  /**
   * Uses the same index ranges as getConstructionTreeLegend, so a heading's colour always matches
   * its legend.
   */
  public static Color getConstructionTreeColor(int index)
  {
    if(index==NEGATIVE) return Color.black;
    if(index>=RANDOM_START) return PLOTBOX_CYANISH;
    if(index>=MOST_SIMILAR_START) return Color.blue;
    return Color.red;
  }
  
  /**
   * Positives become leaf nodes, with allowsChildren false, displayed by toDisplayString.
   * Negatives are kept in the SampleList but not shown. maxSamples caps each list separately, and
   * the check comes after adding, so a cap of 3 keeps exactly 3 and a cap of 0 still keeps one.
   */
  public DefaultMutableTreeNode buildSampleListNode(String type,Agent agent,String shortId,String longId,
                                                    List sampleDocuments,List negativeSamples,int maxSamples)
  {
    SampleList sampleList=new SampleList(agent,type,shortId,longId);
    DefaultMutableTreeNode sampleListNode=new DefaultMutableTreeNode(sampleList,true);
    int count=0;
    for(Iterator i=sampleDocuments.iterator();i.hasNext();)
    {
      SampleDocument sample=(SampleDocument)i.next();
      sampleList.sampleDocuments.add(sample);
      DefaultMutableTreeNode sampleNode=new DefaultMutableTreeNode(sample,false)
      {
        public String toString() { return ((SampleDocument)getUserObject()).toDisplayString(); }
      };
      sampleListNode.add(sampleNode);
      if(++count>=maxSamples) break;
    }
    if(negativeSamples!=null)
    {
      count=0;
      for(Iterator i=negativeSamples.iterator();i.hasNext();)
      {
        SampleDocument sample=(SampleDocument)i.next();
        sampleList.negativeSampleDocuments.add(sample);
        if(++count>=maxSamples) break;
      }
    }
    return sampleListNode;
  }
  
  /**
   * A fresh menu is built for each popup, but every menu shares the one RENDER_HTML action and so
   * the one document list it reads.
   */
  private JPopupMenu getPopupMenu()
  {
    JPopupMenu popupMenu=new JPopupMenu();
    popupMenu.add(new JMenuItem(getAction(RENDER_HTML)));
    return popupMenu;    
  }
  
  /**
   * Turns a path into one element name: with every occurrence replaced, "C:\agents\x" becomes
   * "C___agents_x".
   */
  public static String xmlizeFilePath(String filePath)
  {
    filePath=Strings.replace(filePath,"\\","_");
    filePath=Strings.replace(filePath,"/","_");
    return Strings.replace(filePath,":","__");
  }
  
  /**
   * "__" is restored before "_", otherwise each colon would come back as two backslashes.
   */
  public static String deXmlizeFilePath(String xmlizedfilePath)
  {
    xmlizedfilePath=Strings.replace(xmlizedfilePath,"__",":");
    return Strings.replace(xmlizedfilePath,"_","\\");
  }
  
  /**
   * Splits the id at its first '.', so "wrapA.page1.html" gives wrapper "wrapA" and file
   * "page1.html". Returns null when no wrapper id or file name matches. An id with no '.' makes
   * substring throw.
   */
  public static SampleDocument getSampleDocument(Agent agent,String fileNameWithWrapper)
  {
    int dot=fileNameWithWrapper.indexOf('.');
    String wrapperName=fileNameWithWrapper.substring(0,dot);
    String fileName=fileNameWithWrapper.substring(dot+1);
    for(Iterator i=agent.getWrappers().iterator();i.hasNext();)
    {
      Wrapper wrapper=(Wrapper)i.next();
      if(wrapper.getId().equals(wrapperName)) return getSampleDocument(wrapper,fileName);
    }
    return null;
  }
  
  public static SampleDocument getSampleDocument(Wrapper wrapper,String fileName)
  {
    // Linear search by exact file name; the first match wins and null means none.
    for(Iterator i=wrapper.getSampleDocuments().iterator();i.hasNext();)
    {
      SampleDocument sampleDoc=(SampleDocument)i.next();
      if(sampleDoc.getFileName().equals(fileName)) return sampleDoc;
    }
    return null;
  }

  public static Comparator getSampleDocumentComparator()
  {
    // Orders samples by file name with wrapper using String.compareTo, which is case-sensitive and
    // compares character codes.
    Comparator comparator=
      new Comparator()
      {
        public int compare(Object a,Object b)
        {
          String stringA=((SampleDocument)a).getFileNameWithWrapper();
          String stringB=((SampleDocument)b).getFileNameWithWrapper();
          return stringA.compareTo(stringB);
        }
      };
    return comparator;
  }
  
  /**
   * Synchronized on the frame, sharing its lock with the flag blocks in generatePlots. It compares
   * the last two selected samples in selection order, compares one sample with itself when only
   * one is selected, and returns when none is. The four signatures and their colours are opened in
   * a new frame with one text pane per sample.
   */
  private synchronized void showDifferences(JTree constructionSampleTree)
  {
    List selectedSamples=getSelectedConstructionSampleDocuments(constructionSampleTree);
    SampleDocument sample1;
    SampleDocument sample2;
    if(selectedSamples.size()>=2){
    sample1=(SampleDocument)selectedSamples.get(selectedSamples.size()-2);
    sample2=(SampleDocument)selectedSamples.get(selectedSamples.size()-1);
    }
    else if(selectedSamples.size()==1){
    sample1=(SampleDocument)selectedSamples.get(0);
    sample2=(SampleDocument)selectedSamples.get(0);
    }
    else return;
    DocumentNGramAnalyzer analyzer1=new DocumentNGramAnalyzer();
    analyzer1.setDocument(sample1.getDocument());
    DocumentNGramAnalyzer analyzer2=new DocumentNGramAnalyzer();
    analyzer2.setDocument(sample2.getDocument());
    List nGramSignatures=getDifferenceSignatures(constructionSampleTree,sample1,sample2,analyzer1,analyzer2);

    // The colors are applied in the same order as nGramSignatures above, so keep the two in sync
    List colors=new ArrayList(4);
    Color lightYellow=new Color(255,255,191);
    colors.add(Color.red); // Left sample only
    colors.add(Color.pink); // Both samples, but not final
    colors.add(Color.yellow); // Final signature
    colors.add(lightYellow); // All samples (including negative)
    String key="Red: left sample only   "+
               "Pink: both samples, but not final   "+
               "Yellow: final signature   "+
               "Light Yellow: all samples (including negative)";
    String title=sample1.getFileNameWithWrapper()+","+sample2.getFileNameWithWrapper()+"    ["+key+"]";
    SignatureAttributeSetMapper mapper=new SignatureAttributeSetMapper(nGramSignatures,colors,3);

    // Show the document frame
    JFrame frame=new JFrame();
    frame.setTitle(title);
    frame.setSize(800,800);
    Windows.maximize(frame);
    JSplitPane splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    // The divider starts at half of the frame's current width, so the two documents get equal
    // room.
    splitPane.setDividerLocation(frame.getWidth()/2);
    frame.setContentPane(splitPane);
    
    // Both analyzers get the same four signatures, so a colour means the same set in both panes;
    // the signatures must be set before analyze runs.
    analyzer1.setNGramSignatures(nGramSignatures);
    analyzer2.setNGramSignatures(nGramSignatures);
    analyzer1.analyze();
    analyzer2.analyze();
    JTextPane doc1Pane=new JTextPane();
    // Each pane gets its own fresh default document, so the inserts in populateDifferencesFrame
    // start from an empty text.
    doc1Pane.setDocument(doc1Pane.getEditorKit().createDefaultDocument());
    JTextPane doc2Pane=new JTextPane();
    doc2Pane.setDocument(doc2Pane.getEditorKit().createDefaultDocument());
    splitPane.setLeftComponent(new JScrollPane(new TextPaneWrapPanel(doc1Pane,true)));
    splitPane.setRightComponent(new JScrollPane(new TextPaneWrapPanel(doc2Pane,true)));
    populateDifferencesFrame(analyzer1,sample1,mapper,doc1Pane);
    populateDifferencesFrame(analyzer2,sample2,mapper,doc2Pane);
    
    frame.setVisible(true);
  }
  
  /**
   * Cuts the content into segments at the analyzer's text starts. Each segment runs to the next
   * start and the last to the end, e.g. starts 0, 5, 9 over 12 characters give [0,5), [5,9),
   * [9,12). Each segment is inserted at its own start, which works only when the starts begin at 0
   * and increase, so every insert lands at the current end. A BadLocationException is rethrown as
   * FetchRuntimeException.
   */
  private void populateDifferencesFrame(DocumentNGramAnalyzer analyzer,SampleDocument sample,
                                        SignatureAttributeSetMapper signatureAttributeSetMapper,
                                        JTextPane docPane)
  {
    String content=sample.getDocument().getContent();
    IntList textStarts=analyzer.getTextStarts();
    List nGramSignatureSet=analyzer.getNGramSignatureSetsPerTextStart();
    int size=textStarts.size();
    for(int j=0;j<size;j++)
    {
      int textStart=textStarts.get(j);
      String text;
      if(j==size-1) text=content.substring(textStart);
      else
      {
        int nextTextStart=textStarts.get(j+1);
        text=content.substring(textStart,nextTextStart);
      }
      Object nullOrNGramSignatureOrSet=nGramSignatureSet.get(j);
      // The mapper turns whatever the analyzer recorded for this segment into the colour
      // attributes built from the shared signature and colour lists.
      AttributeSet attributeSet=signatureAttributeSetMapper.getAttributeSetForSignatureSet(nullOrNGramSignatureOrSet);
      try
      {
        docPane.getDocument().insertString(textStart,text,attributeSet);
        docPane.setCaretPosition(0);
      }
      catch(BadLocationException e) { throw new FetchRuntimeException(e); }
    }
  }

  /**
   * Builds, or takes from the cache, one construction over the tree's most-similar samples
   * followed by its negatives, in tree order. commonSignature is its final signature.
   * positiveOnlySignature is the signature after the last positive minus the common one. The
   * signature at the left sample's position, minus both, is then split into n-grams present in
   * both documents and n-grams only in the left one. Results come back in the order of the colour
   * list in showDifferences.
   */
  private List getDifferenceSignatures(JTree constructionSampleTree,
                                       SampleDocument sample1,SampleDocument sample2,
                                       DocumentNGramAnalyzer analyzer1,DocumentNGramAnalyzer analyzer2)
  {
    NGramSignature commonSignature=null; // Final signature of the construction over all samples
    NGramSignature positiveOnlySignature=null; // Last positive signature minus the common signature
    String treeId=constructionSampleTree.getModel().getRoot().toString();
    boolean buildCommonConstruction;
    NGramSignatureConstruction commonConstruction;
    // The cache is keyed by the root's display string, so a tree for the same list and counts
    // reuses the construction and positive-only signature built the first time.
    if(m_differencesSignatureTreeCache.containsKey(treeId))
    {
      buildCommonConstruction=false;
      List temp=(List)m_differencesSignatureTreeCache.get(treeId);
      commonConstruction=(NGramSignatureConstruction)temp.get(0);
      commonSignature=commonConstruction.getLastNGramSignature();
      positiveOnlySignature=(NGramSignature)temp.get(1);
    }
    else
    {
      buildCommonConstruction=true;
      commonConstruction=new NGramSignatureConstruction(true);
    }
    ConstructionNode mostToLeastSimilarConstructionNode=null;
    ConstructionNode negativeConstructionNode=null;
    for(Enumeration i=((DefaultMutableTreeNode)constructionSampleTree.getModel().getRoot()).children();i.hasMoreElements();)
    {
      DefaultMutableTreeNode node=(DefaultMutableTreeNode)i.nextElement();
      if(node instanceof ConstructionNode)
      {
        ConstructionNode constructionNode=(ConstructionNode)node;
        if(constructionNode.isMostToLeastSimilar()==true) { mostToLeastSimilarConstructionNode=constructionNode; continue; }
        if(constructionNode.isNegative()==true) { negativeConstructionNode=constructionNode; continue; }
      }
    }
    
    int position=0;
    int positivePosition=-1;
    int sample1Position=-1;
    for(Enumeration j=mostToLeastSimilarConstructionNode.children();j.hasMoreElements();)
    {
      ConstructionSampleNode sampleNode=(ConstructionSampleNode)j.nextElement();
      SampleDocument sample=sampleNode.getSampleDocument();
      if(sample.equals(sample1)==true) sample1Position=position;
      if(buildCommonConstruction==true)
      {
        String docId=sample.getFileNameWithWrapper();
        com.eldatra.wrap.document.main.Document doc=sample.getDocument();
        commonConstruction.addDocument(docId,doc);
      }
      position++;
    }
    // Index of the construction's signature after its last positive sample; with 6 most-similar
    // samples this is 5.
    positivePosition=position-1;
    // When the left sample is not in the most-similar group, for instance chosen from the
    // negatives, the last positive position is used instead.
    if(sample1Position==-1) sample1Position=positivePosition;
    
    if(buildCommonConstruction==true)
    {
      for(Enumeration j=negativeConstructionNode.children();j.hasMoreElements();)
      {
        ConstructionSampleNode sampleNode=(ConstructionSampleNode)j.nextElement();
        SampleDocument sample=sampleNode.getSampleDocument();
        String docId=sample.getFileNameWithWrapper();
        com.eldatra.wrap.document.main.Document doc=sample.getDocument();
        commonConstruction.addDocument(docId,doc);
      }
      commonSignature=new NGramSignature(commonConstruction.getLastNGramSignature());
      // Taken at positivePosition, the construction's signature after all positives, before any
      // negative is added.
      positiveOnlySignature=new NGramSignature((NGramSignature)commonConstruction.getNGramSignatures().get(positivePosition));
      positiveOnlySignature.removeAll(commonSignature);
    }
    
    // Signature at the left sample's position in the construction, minus the positive-only and common parts
    NGramSignature constructionOnlySignature=new NGramSignature((NGramSignature)commonConstruction.getNGramSignatures().get(sample1Position));
    constructionOnlySignature.removeAll(positiveOnlySignature);
    constructionOnlySignature.removeAll(commonSignature);

    // N-grams of the right document that lie in the construction-only part; these count as shared
    // by both samples and are coloured pink.
    NGramSignature bothDocsSignature=NGramSignature.newInstance(analyzer2.getDocumentTokenList());
    bothDocsSignature.retainAll(constructionOnlySignature);

    // The left document's n-grams in the construction-only part, with the shared ones removed,
    // leaving what only the left sample holds.
    NGramSignature doc1OnlySignature=NGramSignature.newInstance(analyzer1.getDocumentTokenList());
    doc1OnlySignature.retainAll(constructionOnlySignature);
    doc1OnlySignature.removeAll(bothDocsSignature);
    
    List nGramSignatures=new ArrayList(4);
    nGramSignatures.add(doc1OnlySignature);
    nGramSignatures.add(bothDocsSignature);
    nGramSignatures.add(positiveOnlySignature);
    nGramSignatures.add(commonSignature);
    // Only a newly built construction is cached, together with its positive-only signature, in the
    // order the cached branch above reads them back.
    if(buildCommonConstruction==true)
    {
      List temp=new ArrayList();
      temp.add(commonConstruction);
      temp.add(positiveOnlySignature);
      m_differencesSignatureTreeCache.put(treeId,temp);
    }
    return nGramSignatures;
  }
  
  /**
   * The phrase is tokenised with Classifier.buildTokenList, the same tokeniser used for
   * signatures, so contains checks compare n-grams built the same way.
   */
  public final static NGram getTestNGram()
  {
    TokenList tokenList=Classifier.buildTokenList("Or Apply Online");
    return NGram.newInstance(tokenList);
  }
  
  /**
   * Logs at debug level the index of every signature containing the test n-gram; nothing is logged
   * when none does.
   */
  private void testSignatures(List nGramSignatures)
  {
    // Test some comparisons (contains)
    NGram testNGram=getTestNGram();
    for(int i=0;i<nGramSignatures.size();i++)
    {
      if(((NGramSignature)nGramSignatures.get(i)).contains(testNGram)==true)
      {
        Informant.debug("Contains 'Or Apply Online': "+i);
      }
    }
  }
  
  /**
   * Pairs the arrays by index, so signatures2 must be at least as long as signatures1. It logs
   * both reference identity and equals for each pair.
   */
  private void compareSignatures(NGramSignature[] signatures1,NGramSignature[] signatures2)
  {
    // Compare signatures by identity and by equality
    for(int i=0;i<signatures1.length;i++)
    {
      NGramSignature sig1=signatures1[i];
      NGramSignature sig2=signatures2[i];
      Informant.debug(i+" ==: "+(sig1==sig2)+"    equals: "+sig1.equals(sig2));
    }
  }
}
