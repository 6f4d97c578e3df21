/*
 * One node of IdtPathTree: it holds its own full path, an optional stored object and its children
 * keyed by IdtPathPart.
 */
package com.eldatra.wrap.idt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class IdtPathTreeNode
{
	/**
	 * Keyed by IdtPathPart in a TreeMap, so children are ordered and found by compareTo, not by
	 * hashCode.
	 */
	private TreeMap m_children;
	private IdtPath m_path;
	private Object m_obj;
	
	public IdtPathTreeNode(IdtPath path)
	{
		m_path = path;
		m_children = new TreeMap();
	}
	
	public IdtPathTreeNode getChild(IdtPathPart pathPart)
	{
		IdtPathTreeNode node = 
			(IdtPathTreeNode)m_children.get(pathPart);
		
		if (node == null)
		{
			// A missing child is created on demand, with the parent's path plus this part as its
			// path.
			node = new IdtPathTreeNode( m_path.add(pathPart) );
			m_children.put(pathPart, node);
		}
		
		return node;
	}

	public void put(Object obj)
	{
		m_obj = obj;
	}
	
	public Object get()
	{
		return m_obj;
	}
	
	public IdtPath getPath()
	{
		return m_path;
	}
	
	public List getSubPaths()
	{
		ArrayList list = new ArrayList();
		Iterator it = m_children.values().iterator();
		while (it.hasNext())
		{
			list.add(((IdtPathTreeNode)it.next()).m_path);
		}
		return list;
	}
}
