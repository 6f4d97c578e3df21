/*
 * Builds a tester window whose state flows through three choices. Choosing an agent (from the
 * combo, the Find... button, or the AgentFileNames property at start-up) loads it through the
 * PersistenceManager, lists its wrappers and fills the request combo with its connectors; choosing
 * a connector sets m_wrapper and m_requestDeclaration. Text in the Inputs area is parsed into
 * m_bindingSet when the area loses focus. Classify and Extract then fetch the declared request's
 * document with those bindings and run the Classifier or the Extractor over the selected wrappers.
 * Components are built lazily by getters on first use, and caught errors go to the Informant.
 */
package com.eldatra.wrap.test;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.PersistenceManager;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Connector;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.classify.Classifier;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.RequestBindingSet;
import com.eldatra.wrap.document.request.RequestDeclaration;
import com.eldatra.wrap.extract.Extractor;
import com.eldatra.wrap.extract.Idt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.SoftBevelBorder;

/**
 * A Swing test window for choosing an agent, a request and input bindings. Classify and Extract
 * fetch the request's document and show their results in tabs of the output pane.
 */
public class TestFrame extends JFrame {
    /**
     * Key of the property holding a comma-separated list of agent file names, loaded into the
     * agent combo at start-up.
     */
    public final static String AGENT_FILE_NAMES = "AgentFileNames";
    /**
     * Cap on the agent combo's history; setAgent removes the entry at this index once the count
     * exceeds it.
     */
    public final static int MAX_AGENTS = 5;
    private Properties m_properties;
    /**
     * Current agent, replaced by setAgent and read by setRequest and getSelectedWrappers.
     */
    private Agent m_agent;
    private Wrapper m_wrapper;
    /**
     * Set by setRequest and cleared by setAgent; fetchDocument refuses to run while it is null.
     */
    private RequestDeclaration m_requestDeclaration;
    /**
     * Replaced whole by setRequestInput; starts empty so a request can be made before any inputs
     * are entered.
     */
    private RequestBindingSet m_bindingSet = new RequestBindingSet();
    private JSplitPane m_splitPane;
    private JPanel m_inputPane;
    private JPanel m_inputPaneDetails;
    private JPanel m_labelPane;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel m_inputEntryPane;
    private JComboBox m_agentCombo;
    private JComboBox m_requestCombo;
    private JTextArea m_requestInputTextArea;
    private JList m_wrapperList;
    private JPanel m_inputButtonPane;
    private JButton jButton4;
    private JPanel m_actionPane;
    private JButton m_fetchButton;
    private JButton m_classifyButton;
    private JButton m_extractButton;
    private JTabbedPane m_outputTabbedPane;

    /**
     * args[0] is the path of the properties file; running with no argument throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        new TestFrame(args[0]).setVisible(true);
    }

    public TestFrame(Properties properties) {
        // Fancy-up the L&F.
        Windows.setSystemLookAndFeel();
        
        // Exit the system when this frame closes.
        Windows.exitSystemWhenClosed(this);

		// Must be set before initComponents, because building the agent combo reads
		// AGENT_FILE_NAMES from these properties and may load an agent.
		m_properties = properties;
        
        initComponents();
        
        // Set the location of the main window.
        Windows.centerOnScreen(this);
    }

    public TestFrame(String filename) {
        // The file is read before this object is built, so a read failure surfaces from the
        // constructor as FetchRuntimeException.
        this(getPropertiesFromFile(filename));
    }

    public Properties getProperties() { return m_properties; }

    /**
     * Every error caught in the frame's listeners goes to the Informant instead of propagating out
     * of the Swing event handler.
     */
    private void handleError(Throwable e) { Informant.error(e); }

    /**
     * Replaces the current agent, clears the wrapper and request selections, and puts the file
     * name at the top of the combo history unless it is there already. A null agent is reported,
     * but the steps still run, and the NPE at getWrappers lands in the catch and is reported too.
     */
    private void setAgent(String agentFileName) {
        try {
            Agent newAgent = (Agent)PersistenceManager.getCurrent().retrieveObject(Agent.class, agentFileName);
            if (newAgent == null) { handleError(new FetchRuntimeException("Agent does not exist: '" + agentFileName + "'")); }
            
            m_agent = newAgent;
            m_wrapper = null;
            m_requestDeclaration = null;

            // The name is put at the top only if it is new; e.g. with 5 names, a sixth is inserted
            // at index 0, the count becomes 6, and the entry pushed to index 5, the oldest, is
            // removed.
            if (((DefaultComboBoxModel)getAgentCombo().getModel()).getIndexOf(agentFileName) == -1) { getAgentCombo().insertItemAt(agentFileName, 0); }
            if (getAgentCombo().getItemCount() > MAX_AGENTS) { getAgentCombo().removeItemAt(MAX_AGENTS); }

            // The list holds each wrapper's display string, not the Wrapper object.
            DefaultListModel wrapperListModel = (DefaultListModel)getWrapperList().getModel();
            wrapperListModel.clear();

            // Emptying the combo fires its listener with no selection, which setRequest ignores.
            getRequestCombo().removeAllItems();

            Iterator i = newAgent.getWrappers().iterator();
            while (i.hasNext()) {
                Wrapper wrapper = (Wrapper)i.next();
                wrapperListModel.addElement(wrapper.toDisplayString());
            }

            // The connectors as "wrapperId.connectorName" ("$Entry" for an entry connector). The
            // first one is selected and passed to setRequest.
            i = newAgent.getAllConnectors().iterator();
            while (i.hasNext()) {
                getRequestCombo().addItem(((Connector)i.next()).getSourceIdAndName());
            }

            getRequestCombo().addItem("http://<<URL>>");
            getRequestCombo().addItem("file:///<<FILENAME>>");
        } catch (Throwable e) { handleError(e); }
        
    }

    /**
     * Expects "wrapperId.declarationName", split at the first dot, and keeps that connector's
     * request declaration. A choice with no dot (the URL and file templates) names no wrapper and
     * is ignored, as is none (setAgent emptying the combo).
     */
    private void setRequest(String wrapperIdAndRequestDeclarationName) {
        // A null choice maps to -1 so it returns the same way as a choice without a dot.
        int dot = (wrapperIdAndRequestDeclarationName == null) ? -1 : wrapperIdAndRequestDeclarationName.indexOf(".");
        if (dot == -1) { return; }
        // Split at the first dot: "w1.search" gives wrapper id "w1" and name "search", while
        // "w1.a.b" keeps "a.b" as the name.
        String wrapperId = wrapperIdAndRequestDeclarationName.substring(0, dot);
        String declarationName = wrapperIdAndRequestDeclarationName.substring(dot + 1);

        Connector connector = m_agent.getConnector(wrapperId, declarationName);
        m_wrapper = connector.getSourceWrapper();
        m_requestDeclaration = connector.getRequestDeclaration();
    }

    /** Fetches the request's document with the Inputs as bindings. */
    private Document fetchDocument() throws Exception {
        if (m_requestDeclaration == null) { throw new FetchRuntimeException("Choose an agent and a connector request first"); }
        // The request is built with whatever bindings the Inputs area last produced.
        return m_requestDeclaration.makeRequest(m_bindingSet).getDocument();
    }

    /** The wrappers selected in the list, or all of them when none is selected. */
    private List getSelectedWrappers() {
        List wrappers = new ArrayList();
        Iterator i = getWrapperList().getSelectedValuesList().iterator();
        while (i.hasNext()) {
            wrappers.add(m_agent.getWrapper((String)i.next()));
        }
        // A new list is returned either way, so callers never hold the agent's own wrapper
        // collection.
        return wrappers.isEmpty() ? new ArrayList(m_agent.getWrappers()) : wrappers;
    }

    /**
     * Parses "name=value,name=value" into a new binding set: each comma-separated piece is split
     * at its first '=', so "q=a=b" binds q to "a=b"; spaces are kept and a value cannot contain a
     * comma. Empty text gives an empty set. A piece with no '=' makes substring(0, -1) throw
     * before m_bindingSet is assigned, so the previous bindings stay and the focus listener
     * reports the error.
     */
    private void setRequestInput(String requestInput) {
        RequestBindingSet bindingSet = new RequestBindingSet();

        StringTokenizer t = new StringTokenizer(requestInput, ",");
        while (t.hasMoreTokens()) {
            String inputPiece = t.nextToken();
            int equalsPos = inputPiece.indexOf("=");
            String name = inputPiece.substring(0, equalsPos);
            String value = inputPiece.substring(equalsPos + 1);
            bindingSet.addBinding(name, value);
        }

        m_bindingSet = bindingSet;
    }

    private static Properties getPropertiesFromFile(String filename) {
        try {
            Properties properties = new Properties();
            properties.load(new BufferedInputStream(new FileInputStream(filename)));
            return properties;
        } catch (IOException e) { throw new FetchRuntimeException(e); }
    }

/******************************** UI *************************************************************/

    private JPanel getInputEntryPane() {
		// Entries are added in the same order as the labels (Agent, Request, Inputs, Wrappers),
		// and the combos and text area share the labels' heights of 27 and 81 so each label sits
		// beside its field.
		if (m_inputEntryPane == null) {
            m_inputEntryPane = new JPanel();
            m_inputEntryPane.setLayout(new BoxLayout(m_inputEntryPane, BoxLayout.Y_AXIS));
            m_inputEntryPane.setPreferredSize(new Dimension(500, 700));
            // Top alignment inside the X-axis details row, matching the label pane beside it.
            m_inputEntryPane.setAlignmentY(0f);

            // The pieces
            m_inputEntryPane.add(getAgentCombo());
            m_inputEntryPane.add(getRequestCombo());
            m_inputEntryPane.add(getRequestInputTextArea());
            m_inputEntryPane.add(new JScrollPane(getWrapperList()));
		}

        return m_inputEntryPane;
    }

    private JComboBox getAgentCombo() {
        if (m_agentCombo == null) {
            m_agentCombo = new JComboBox();
            // Editable so a path can be typed; confirming it fires the listener below just like
            // picking an entry.
            m_agentCombo.setEditable(true);

            m_agentCombo.setPreferredSize(new Dimension(200, 27));
            m_agentCombo.setMinimumSize(new Dimension(126, 27));
            // A width of 0x7fff (32767) with a fixed height lets the Y-axis box stretch the combo
            // sideways only.
            m_agentCombo.setMaximumSize(new Dimension(0x7fff, 27));
            
            String fileNames = getProperties().getProperty(AGENT_FILE_NAMES);
            if (fileNames != null) {
                DefaultComboBoxModel comboModel = (DefaultComboBoxModel)m_agentCombo.getModel();

                StringTokenizer t = new StringTokenizer(fileNames, ",");
                while (t.hasMoreTokens()) {
                    String fileName = t.nextToken();
                    comboModel.addElement(fileName);
                }
                
                // The first listed name is selected and loaded. m_agentCombo is already assigned,
                // so setAgent's calls to getAgentCombo return it instead of building another, and
                // setAgent finds the name present and inserts nothing.
                String agentFileName = (String)comboModel.getElementAt(0);
                comboModel.setSelectedItem(agentFileName);
                
                setAgent(agentFileName);
            }

            // Attached after the start-up load, so that load runs once, through the direct call
            // above rather than through this listener.
            m_agentCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    JComboBox cb = (JComboBox)evt.getSource();
                    String newSelection = (String)cb.getSelectedItem();
                    setAgent(newSelection);
                }
            });
        }
        
        return m_agentCombo;
    }

    private JComboBox getRequestCombo() {
        if (m_requestCombo == null) {
            m_requestCombo = new JComboBox();

            m_requestCombo.setPreferredSize(new Dimension(200, 27));
            m_requestCombo.setMinimumSize(new Dimension(126, 27));
            m_requestCombo.setMaximumSize(new Dimension(0x7fff, 27));
            
            // Every selection change, including those caused by setAgent refilling the combo, goes
            // to setRequest.
            m_requestCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    JComboBox cb = (JComboBox)evt.getSource();
                    String newSelection = (String)cb.getSelectedItem();
                    setRequest(newSelection);
                }
            });
        }

        return m_requestCombo;
    }

    private JTextArea getRequestInputTextArea() {
        if (m_requestInputTextArea == null) {
            m_requestInputTextArea = new JTextArea();

            m_requestInputTextArea.setPreferredSize(new Dimension(200, 81));
            m_requestInputTextArea.setMinimumSize(new Dimension(126, 81));
            m_requestInputTextArea.setMaximumSize(new Dimension(0x7fff, 81));

            m_requestInputTextArea.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent evt) {
                }
                
                // Bindings are re-parsed only when focus leaves the area, so edits count once
                // focus moves elsewhere; on a parse error the old bindings are kept and the error
                // is reported.
                public void focusLost(FocusEvent evt) {
                    JTextArea tf = (JTextArea)evt.getSource();
                    String text = tf.getText();
                    try {
                        setRequestInput(text);
                    } catch (Throwable e) { handleError(e); }
                }
            });
        }
        
        return m_requestInputTextArea;
    }

    private JList getWrapperList() {
        if (m_wrapperList == null) {
            // A DefaultListModel is required, since setAgent casts the model to it to clear and
            // refill the list.
            m_wrapperList = new JList(new DefaultListModel());

            m_wrapperList.setPreferredSize(new Dimension(200, 200));
            m_wrapperList.setMaximumSize(new Dimension(0x7fff, 0x7fff));
            m_wrapperList.setMinimumSize(new Dimension(126, 27));
        }

        return m_wrapperList;
    }

    private ListCellRenderer getWrapperListRenderer() {
        ListCellRenderer renderer = new ListCellRenderer() {
            // One check box is reused for every cell, retargeted on each call and checked when its
            // row is selected.
            private JCheckBox m_checkBox = new JCheckBox();

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                m_checkBox.setText(((Wrapper)value).toDisplayString());
                m_checkBox.setSelected(isSelected);
                
                return m_checkBox;
            }
        };
        return renderer;
    }

    private JSplitPane getSplitPane() {
        if (m_splitPane == null) {
            m_splitPane = new JSplitPane();
            m_splitPane.setDividerLocation(0.800000011920929);
            m_splitPane.setLeftComponent(getInputPane());
			m_splitPane.setRightComponent(getOutputTabbedPane());
        }

        return m_splitPane;
    }

    private JPanel getInputPane() {
        if (m_inputPane == null) {
		    m_inputPane = new JPanel();
		    // Details fill the center and the action buttons sit at the bottom, 10 pixels below
		    // them.
		    m_inputPane.setLayout(new BorderLayout(0, 10));
		    m_inputPane.add(m_inputPaneDetails, BorderLayout.CENTER);
		    m_inputPane.add(m_actionPane, BorderLayout.SOUTH);
        }

        return m_inputPane;
    }

	private JTabbedPane getOutputTabbedPane() {
		if (m_outputTabbedPane == null) {
            m_outputTabbedPane = new JTabbedPane();
            // Room for the output beside the input pane, which pack() otherwise leaves none.
            m_outputTabbedPane.setPreferredSize(new Dimension(500, 700));
        }

		return m_outputTabbedPane;
	}

    // The fetch button is never created, so this returns null.
    private JButton getFetchButton() {
        if (m_fetchButton == null) {
        }
        return m_fetchButton;
    }

    private JButton getClassifyButton() {
        if (m_classifyButton == null) {
            m_classifyButton = new JButton();
            m_classifyButton.setText("Classify");
            m_classifyButton.setAlignmentX(0.5f);
            m_classifyButton.setName("classifyButton");
            
            m_classifyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    try {
                        // Old tabs are removed first, so a failed fetch leaves the pane empty
                        // instead of showing results from an earlier run.
                        getOutputTabbedPane().removeAll();
                        // Picks the best match among the selected wrappers, or among all of them
                        // when none is selected.
                        Wrapper wrapper = Classifier.getCurrent().getBestClassification(fetchDocument(), getSelectedWrappers(), null);
                        getOutputTabbedPane().addTab("Classify", new JScrollPane(new JTextArea(wrapper.toDisplayString())));
                    } catch (Throwable e) { handleError(e); }
                }
            });
        }
        
        return m_classifyButton;
    }

    private JButton getExtractButton() {
        // Unlike the other getters this builds a new button on every call; initComponents calls it
        // once.
        m_extractButton = new JButton();
        m_extractButton.setText("Extract");
        m_extractButton.setAlignmentX(0.5f);
        m_extractButton.setName("extractButton");
        
        m_extractButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    getOutputTabbedPane().removeAll();
                    Document document = fetchDocument();
                    Iterator i = getSelectedWrappers().iterator();
                    while (i.hasNext()) {
                        Wrapper wrapper = (Wrapper)i.next();
                        // Every selected wrapper runs against the one fetched document and gets
                        // its own tab titled by its display string; an error part-way is reported
                        // and leaves the tabs already added.
                        Idt idt = Extractor.run(wrapper, document);
                        idt.doPostExtractionProcessing(null, false, true);
                        getOutputTabbedPane().addTab(wrapper.toDisplayString(), new JScrollPane(new JTextArea(idt.getRoot().toString())));
                    }
                } catch (Throwable e) { handleError(e); }
            }
        });
        
        return m_extractButton;
    }

/*********************************** UI Definition *************************************************************/

    private void initComponents() {
		// (Re-)define all component members
		m_inputPaneDetails = new JPanel();
		m_labelPane = new JPanel();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jButton4 = new JButton();
		m_inputButtonPane = new JPanel();
		m_actionPane = new JPanel();

		// Window
		setTitle("Fetch Classify Extract Tester");
		setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		setName("TestFrame");
		// getSplitPane builds the input pane from the panels created above, so those assignments
		// must stay first. The panels are filled afterwards; pack() comes once they are full.
		setContentPane(getSplitPane());

		// Input Pane
		//	Details
		m_inputPaneDetails.setLayout(new BoxLayout(m_inputPaneDetails, BoxLayout.X_AXIS));
		m_inputPaneDetails.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		m_inputPaneDetails.setAlignmentX(1f);
		//		Labels
		m_labelPane.setLayout(new BoxLayout(m_labelPane, BoxLayout.Y_AXIS));
		m_labelPane.setAlignmentY(0f);

		// Labels are right-aligned (alignment 1) and fixed to the height of the field they name.
		jLabel1.setText("Agent");
		jLabel1.setPreferredSize(new Dimension(33, 27));
		jLabel1.setMinimumSize(new Dimension(33, 27));
		jLabel1.setAlignmentX(1f);
		jLabel1.setMaximumSize(new Dimension(33, 27));
		m_labelPane.add(jLabel1);

		jLabel2.setText("Request");
		jLabel2.setPreferredSize(new Dimension(47, 27));
		jLabel2.setMinimumSize(new Dimension(47, 27));
		jLabel2.setAlignmentX(1f);
		jLabel2.setMaximumSize(new Dimension(47, 27));
		m_labelPane.add(jLabel2);

		jLabel3.setText("Inputs");
		jLabel3.setPreferredSize(new Dimension(35, 81));
		jLabel3.setMinimumSize(new Dimension(35, 81));
		jLabel3.setAlignmentX(1f);
		jLabel3.setMaximumSize(new Dimension(35, 81));
		m_labelPane.add(jLabel3);

		jLabel4.setText("Wrappers");
		jLabel4.setPreferredSize(new Dimension(57, 27));
		jLabel4.setMinimumSize(new Dimension(57, 27));
		jLabel4.setAlignmentX(1f);
		jLabel4.setMaximumSize(new Dimension(57, 27));
		m_labelPane.add(jLabel4);

		m_inputPaneDetails.add(m_labelPane);
		m_inputPaneDetails.add(getInputEntryPane());
		//		Input Buttons
		m_inputButtonPane.setLayout(new BoxLayout(m_inputButtonPane, BoxLayout.Y_AXIS));
		m_inputButtonPane.setAlignmentY(0f);

		jButton4.setText("Find...");
		jButton4.setAlignmentX(0.5f);
		// Opens the chosen agent folder as choosing it in the agent combo does.
		jButton4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(TestFrame.this) == JFileChooser.APPROVE_OPTION) {
					// Selecting the folder path fires the agent combo's listener, and setAgent
					// adds the path to the top of the history if it is new.
					getAgentCombo().setSelectedItem(chooser.getSelectedFile().getPath());
				}
			}
		});
		m_inputButtonPane.add(jButton4);

		m_inputPaneDetails.add(m_inputButtonPane);

		// Action Pane
		m_actionPane.setLayout(new BoxLayout(m_actionPane, BoxLayout.X_AXIS));
		m_actionPane.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		// A preferred width of 500 matches the input entry pane above.
		m_actionPane.setPreferredSize(new Dimension(500, 33));
		if (getFetchButton() != null) {
			m_actionPane.add(getFetchButton());
		}
		m_actionPane.add(getClassifyButton());
		m_actionPane.add(getExtractButton());
		pack();
    }
}
