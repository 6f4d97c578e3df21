/*
 * Shows a CookieJar in a Swing window: a tree of its cookies grouped by domain, then path, above a
 * colored log of listener events. The frame registers itself as a CookieJarListener on the jar
 * given to setCookieJar. cookiesRetrieved and cookieRejected only append log lines, while
 * cookieJarModified also edits the tree through cookieAdded and cookieRemoved. Tree changes go
 * through the shared DefaultTreeModel so the JTree repaints, and log output goes through println
 * into the JTextPane document. initialize must run before setCookieJar, since setCookieJar clears
 * the tree model and text pane that initialize creates.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.common.util.swing.TextPaneWrapPanel;
import com.eldatra.common.util.swing.Windows;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * An example {@link CookieJarListener} implementation.
 */
public class CookieJarFrame
	extends JFrame
	implements CookieJarListener
{
	/**
	 * Special value that is tied to a non-existant level in the node type
	 * hierarchy.
	 */
	public static final int NONE		= -1;
	
	/**
	 * Type for Cookie Jar Nodes, the root node.
	 */
	public static final int COOKIE_JAR	= 1;

	/**
	 * Type for Domain Nodes, the level under Cookie Jar Nodes.
	 */
	public static final int DOMAIN		= 2;

	/**
	 * Type for Path Nodes, the level under Domain Nodes.
	 */
	public static final int PATH		= 3;

	/**
	 * Type for Cookie Nodes, the level under Path Nodes.
	 */
	public static final int COOKIE		= 4;
	
	/**
	 * The jar currently listened to; null before the first setCookieJar call and whenever null is
	 * passed there.
	 */
	private CookieJar m_cookieJar;
	/**
	 * Model of the JTree built in initialize; its root is the single COOKIE_JAR node, which
	 * setCookieJar empties but never replaces.
	 */
	private DefaultTreeModel m_treeModel;
	private JTextPane m_textPane;
	/**
	 * Log line styles set in initializeAttributeSets: each event header is bold, rejected lines
	 * are red and retrieved lines are blue.
	 */
	private MutableAttributeSet m_rejectedEventAttributeSet;
	private MutableAttributeSet m_rejectedCookieAttributeSet;
	private MutableAttributeSet m_retrievedEventAttributeSet;
	private MutableAttributeSet m_retrievedCookieAttributeSet;
	private MutableAttributeSet m_modifiedEventAttributeSet;
	private MutableAttributeSet m_modifiedCookieAttributeSet;
	
	/**
	 * Tree node that records which level of the hierarchy it sits at; its user object is a domain,
	 * a path or an HttpCookie, and for the root a fixed label.
	 */
	private static class CookieNode
		extends DefaultMutableTreeNode
	{
		private int m_type;
		
		/**
		 * The COOKIE_JAR case falls through into DOMAIN and PATH, so the root both gets its label
		 * and allows children; only COOKIE nodes are leaves, and any other type throws. Because
		 * the JTree is built with asksAllowsChildren set, an empty domain or path node still draws
		 * as a folder.
		 */
		private CookieNode(int type, Object domainOrPathOrCookie)
		{
			super(domainOrPathOrCookie);
			m_type = type;
			
			switch (type)
			{
				case COOKIE_JAR :
					setUserObject("Cookie Jar");
				case DOMAIN :
				case PATH :
					setAllowsChildren(true);
					break;
				
				case COOKIE :
					setAllowsChildren(false);
					break;
					
				default :
					throw new FetchRuntimeException("Invalid CookieNode type: '" + type + "'");
			}
		}

		private int getType()
		{
			return(m_type);
		}
		
		/**
		 * Maps each level to the one below it: COOKIE_JAR to DOMAIN, DOMAIN to PATH, PATH to
		 * COOKIE, and COOKIE to NONE.
		 */
		private int getChildType()
		{
			switch (getType())
			{
				case COOKIE_JAR :
					return(DOMAIN);
					
				case DOMAIN :
					return(PATH);
					
				case PATH :
					return(COOKIE);
					
				case COOKIE :
					return(NONE);
					
				default :
					throw new FetchRuntimeException("Invalid CookieNode type: '" + getType() + "'");
			}
		}

		/**
		 * Linear scan of the direct children, comparing user objects with equals; returns the
		 * first match or null, so with duplicate entries the earliest inserted one wins.
		 */
		private CookieNode getChildHolding(Object childUserObject)
		{
			Enumeration e;
			CookieNode child;
			
			e = children();
			
			while (e.hasMoreElements())
			{
				child = (CookieNode)e.nextElement();
				if (child.getUserObject().equals(childUserObject))
				{
					return(child);
				}
			}
			
			return(null);
		}
		
		 /**
		  * The JTree draws this text as the node label; cookie leaves leave out domain and path
		  * because their parent nodes already show them.
		  */
		 public String toString()
		 {
		 	switch (getType())
		 	{
		 		case COOKIE_JAR :
		 		case DOMAIN :
		 		case PATH :
		 			return(getUserObject().toString());
		 			
		 		case COOKIE :
		 			return(((HttpCookie)getUserObject()).toStringWithoutDomainAndPath());
		 			
		 		default :
		 			throw new FetchRuntimeException("Invalid CookieNode type: '" + getType() + "'");
		 	}
		 }
	}

	/**
	 * Creates a new instance.
	 */
	public CookieJarFrame(CookieJar cookieJar)
	{
		super("Cookie Jar Viewer");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(800, 600);
		initialize();
		Windows.centerOnScreen(this);
		
		// Called after initialize because it clears the tree model and text pane built there;
		// m_cookieJar is still null at this point, so a non-null jar is always attached.
		setCookieJar(cookieJar);
	}

	/**
	 * Initializes this instance.
	 */
	public void initialize()
	{
		CookieNode cookieJarNode;
		JTree tree;
		JSplitPane splitPane;
		TextPaneWrapPanel textPaneWrapPanel;
		JMenuBar jmenubar;
		JMenu fileMenu;
		JMenuItem clearCookiesJMenuItem;
		ActionListener listener;
		
		initializeAttributeSets();
		
		// 1 is COOKIE_JAR, and the null user object is replaced with the label by the constructor.
		cookieJarNode = new CookieNode(1, null);
		
		// Tree panel.
		tree = new JTree(cookieJarNode, true);
		// Kept so later edits go through the model, whose insert and remove calls notify the tree.
		m_treeModel = (DefaultTreeModel)tree.getModel();
		tree.setShowsRootHandles(true);

		// Event panel.
		m_textPane = new JTextPane();
		textPaneWrapPanel = new TextPaneWrapPanel(m_textPane, false);
		
		// Tree above, log below, with the divider 300 pixels down the 600 pixel tall frame.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tree), new JScrollPane(textPaneWrapPanel));
		splitPane.setDividerLocation(300);
		splitPane.setDividerSize(15);
		splitPane.setOneTouchExpandable(true);
		
		setContentPane(splitPane);
		
		// Listener
		listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only asks the jar to empty itself; the tree is changed solely in the listener
				// callbacks, not here.
				m_cookieJar.removeAll();
			}
		};
		
		// JMenuBar
		jmenubar = new JMenuBar();
		
		fileMenu = jmenubar.add(new JMenu("File"));
		
		clearCookiesJMenuItem = fileMenu.add(new JMenuItem("Clear Cookies"));
		clearCookiesJMenuItem.addActionListener(listener);
		
		setJMenuBar(jmenubar);
	}
	
	/**
	 * Initializes the AttributeSet field members.
	 */
	public void initializeAttributeSets()
	{
		m_rejectedEventAttributeSet = new SimpleAttributeSet();
		StyleConstants.setBold(m_rejectedEventAttributeSet, true);
		StyleConstants.setForeground(m_rejectedEventAttributeSet, Color.red);
		
		m_rejectedCookieAttributeSet = new SimpleAttributeSet();
		StyleConstants.setForeground(m_rejectedCookieAttributeSet, Color.red);
		
		m_retrievedEventAttributeSet = new SimpleAttributeSet();
		StyleConstants.setBold(m_retrievedEventAttributeSet, true);
		StyleConstants.setForeground(m_retrievedEventAttributeSet, Color.blue);
		
		m_retrievedCookieAttributeSet = new SimpleAttributeSet();
		StyleConstants.setForeground(m_retrievedCookieAttributeSet, Color.blue);
		
		m_modifiedEventAttributeSet = new SimpleAttributeSet();
		StyleConstants.setBold(m_modifiedEventAttributeSet, true);
		
		// Left null, so modified cookie lines are inserted with a null attribute set rather than a
		// style of their own.
		m_modifiedCookieAttributeSet = null;
	}
	
	/**
	 * Sets the {@link CookieJar} to which this instance is listening.
	 */
	public synchronized void setCookieJar(CookieJar cookieJar)
	{
		CookieNode rootNode;
		Document document;
		
		// Passing the jar already held, including null twice, changes nothing, so the tree and log
		// are kept.
		if (cookieJar != m_cookieJar)
		{
			if (m_cookieJar != null)
			{
				// Detaching first keeps the old jar's events from reaching the view once it is
				// cleared.
				m_cookieJar.removeCookieJarListener(this);
			}
			
			// Remove contents from the tree.
			rootNode = (CookieNode)m_treeModel.getRoot();
			// Children are detached directly, then the model tells the JTree the structure changed.
			rootNode.removeAllChildren();
			m_treeModel.reload();
			
			// Remove contents from the text pane.
			document = m_textPane.getDocument();
			try
			{
				// Removing from offset 0 for the full length empties the log; a
				// BadLocationException is rethrown unchecked.
				document.remove(0, document.getLength());
			}
			catch (BadLocationException e)
			{
				throw new FetchRuntimeException(e);
			}
			
			m_cookieJar = cookieJar;
			
			if (m_cookieJar != null)
			{
				// The tree starts empty for the new jar and fills only as cookieJarModified
				// reports added cookies.
				m_cookieJar.addCookieJarListener(this);
			}
		}
	}
	
	// Implementation of CookieJarListener.
	/**
	 * @see com.eldatra.wrap.document.request.CookieJarListener#cookiesRetrieved(com.eldatra.wrap.document.request.CookieJarEvent)
	 */
	public void cookiesRetrieved(CookieJarEvent e)
	{
		Iterator i;
		HttpCookie cookie;
		
		println("Cookies Retrieved:  " + e.getUrl().toExternalForm(), m_retrievedEventAttributeSet);
		i = e.getRetrievedCookies().iterator();
		while (i.hasNext())
		{
			cookie = (HttpCookie)i.next();
			println(cookie.toDisplayString(), m_retrievedCookieAttributeSet);
		}
	}
	
	/**
	 * @see com.eldatra.wrap.document.request.CookieJarListener#cookieRejected(com.eldatra.wrap.document.request.CookieJarEvent)
	 */
	public void cookieRejected(CookieJarEvent e)
	{
		println("Cookie Rejected:  " + e.getUrl().toExternalForm(), m_rejectedEventAttributeSet);
		println(e.getRejectedCookie().toDisplayString(), m_rejectedCookieAttributeSet);
	}

	/**
	 * @see com.eldatra.wrap.document.request.CookieJarListener#cookieJarModified(com.eldatra.wrap.document.request.CookieJarEvent)
	 */
	public void cookieJarModified(CookieJarEvent e)
	{
		// Checks run in the order added, removed, replaced, and only the first true branch runs;
		// an event matching none of them leaves tree and log unchanged.
		if (e.isCookieAdded())
		{
			cookieAdded(e.getAddedCookie());
			println("Cookie Added:", m_modifiedEventAttributeSet);
			println(e.getAddedCookie().toDisplayString(), m_modifiedCookieAttributeSet);
		}
		else if (e.isCookieRemoved())
		{
			cookieRemoved(e.getRemovedCookie());
			println("Cookie Removed:", m_modifiedEventAttributeSet);
			println(e.getRemovedCookie().toDisplayString(), m_modifiedCookieAttributeSet);
		}
		else if (e.isCookieReplaced())
		{
			// Removing before adding means that when the old and new cookie share domain and path,
			// the path node is reused and the new leaf is appended at the end of its children.
			cookieRemoved(e.getRemovedCookie());
			cookieAdded(e.getAddedCookie());
			println("Cookie Replaced:", m_modifiedEventAttributeSet);
			println(e.getRemovedCookie().toDisplayString(), m_modifiedCookieAttributeSet);
			println("with", m_modifiedEventAttributeSet);
			println(e.getAddedCookie().toDisplayString(), m_modifiedCookieAttributeSet);
		}
	}
	
	/**
	 * Finds or creates the domain node, then the path node, then always appends a new leaf.
	 * Example: on an empty tree, a cookie for example.com with path /a adds three nodes; a second
	 * one for example.com with path /b reuses the domain node and adds two. Adding the same cookie
	 * twice yields two leaves.
	 */
	private void cookieAdded(HttpCookie cookie)
	{
		CookieNode rootNode;
		CookieNode domainNode;
		CookieNode pathNode;
		CookieNode cookieNode;
		
		rootNode = (CookieNode)m_treeModel.getRoot();
		
		domainNode = rootNode.getChildHolding(cookie.getDomain());
		if (domainNode == null)
		{
			domainNode = new CookieNode(DOMAIN, cookie.getDomain());
			m_treeModel.insertNodeInto(domainNode, rootNode, rootNode.getChildCount());
		}
		
		pathNode = domainNode.getChildHolding(cookie.getPath());
		if (pathNode == null)
		{
			pathNode = new CookieNode(PATH, cookie.getPath());
			m_treeModel.insertNodeInto(pathNode, domainNode, domainNode.getChildCount());
		}
		
		cookieNode = new CookieNode(COOKIE, cookie);
		m_treeModel.insertNodeInto(cookieNode, pathNode, pathNode.getChildCount());
	}
	
	/**
	 * A cookie that had expired before this frame was attached was never added through
	 * cookieAdded, so it has no node to remove.
	 */
	private void cookieRemoved(HttpCookie cookie)
	{
		CookieNode rootNode;
		CookieNode domainNode;
		CookieNode pathNode;
		CookieNode cookieNode;

		// Walks domain, then path, then the leaf matched by the cookie's equals, stopping at the
		// first missing level. Domain and path nodes emptied by a removal stay in the tree.
		rootNode = (CookieNode)m_treeModel.getRoot();
		domainNode = rootNode.getChildHolding(cookie.getDomain());
		pathNode = (domainNode == null) ? null : domainNode.getChildHolding(cookie.getPath());
		cookieNode = (pathNode == null) ? null : pathNode.getChildHolding(cookie);
		
		if (cookieNode != null)
		{
			m_treeModel.removeNodeFromParent(cookieNode);
		}
	}
	
	/**
	 * Appends the given text followed by a line separator to the JTextPane
	 * used by this instance.
	 */
	public void println(String text, MutableAttributeSet attr)
	{
		Document document;
		
		try
		{
			document = m_textPane.getDocument();
			// Inserting at getLength appends at the end of the document, so lines appear in call
			// order.
			document.insertString(document.getLength(), text + Fetch.LINE_SEPARATOR, attr);	
		}
		catch (BadLocationException e)
		{
			throw new FetchRuntimeException(e);
		}
	}
}
