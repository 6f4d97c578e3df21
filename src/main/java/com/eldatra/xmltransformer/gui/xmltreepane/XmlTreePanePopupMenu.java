/*
 * Popup menu for the XML tree pane that holds the mouse location, so menu actions can read the
 * clicked path, node and aspect; setMouseLocation must run before any getter.
 */
package com.eldatra.xmltransformer.gui.xmltreepane;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class XmlTreePanePopupMenu extends JPopupMenu 
{
	private XmlTreePane.MouseLocation m_mouseLocation;

	void setMouseLocation(XmlTreePane.MouseLocation mouseLocation)
	{
		m_mouseLocation = mouseLocation;
	}

	public TreePath getTreePath()
	{
		return m_mouseLocation.treePath;
	}

	public XmlTreePaneNode getXmlTreePaneNode()
	{
		return m_mouseLocation.xmlTreePaneNode;
	}

	public XmlNodeAspect getXmlNodeAspect()
	{
		return m_mouseLocation.nodeAspect;
	}
}
