/*
 * Stores objects at rooted IdtPaths in a tree of IdtPathTreeNode, which is created lazily from the
 * root down. put, get and getSubPaths all go through findNode, which builds any missing nodes, so
 * even a lookup can grow the tree. getEntryPaths walks the tree depth first and collects the paths
 * that hold an object, and getMatchingPaths filters those paths against a DdtPath.
 */
package com.eldatra.wrap.idt;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.wrap.ddt.DdtPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class IdtPathTree 
{
	private IdtPathTreeNode m_root;
	
	public void put(IdtPath path, Object obj)
	{
		findNode(path).put(obj);
	}
	
	public Object get(IdtPath path)
	{
		return findNode(path).get();
	}
	
	public List getSubPaths(IdtPath path)
	{
		// A null path asks for the top level: the root's path, or an empty list before the first
		// put.
		if (path == null)
		{
			if (m_root == null)
			{
				return Collections.EMPTY_LIST;
			}

			return Collections.singletonList(m_root.getPath());
		}

		return findNode(path).getSubPaths();
	}
	
	public List getEntryPaths()
	{
		ArrayList l = new ArrayList();
		getEntryPaths( getSubPaths(null), l );
		return l;
	}
	
	private void getEntryPaths(List paths, ArrayList l)
	{
		Iterator it = paths.iterator();
		while (it.hasNext())
		{
			IdtPath path = (IdtPath)it.next();
			// Lists each parent before its children, with siblings in IdtPathPart order; nodes
			// holding null are skipped, but their children are still searched.
			if ( get(path) != null)
			{
				l.add(path);
			}
			getEntryPaths(getSubPaths(path), l);
		}
	}
	
	public List getMatchingPaths(DdtPath path)
	{
		List l = getEntryPaths();
		Iterator it = l.iterator();
		while (it.hasNext())
		{
			IdtPath idtPath = (IdtPath)it.next();
			if (! idtPath.matches(path))
			{
				it.remove();
			}
		}
		return l;
	}
	
	/**
	 * Given an IdtPath, returns the matching TreeNode, creating any missing
	 * nodes along the path.
	 * 
	 * @param path
	 * @return
	 */
	private IdtPathTreeNode findNode(IdtPath path)
	{
		if (path.isEmpty())
		{
			throw new FetchRuntimeException("Empty path not allowed.");
		}
		
		IdtPathPart part = path.getHead();
		path = path.getTail();
		
		// Every path must begin with ROOT, as one parsed from a string starting with "/" does.
		if (part.getType() != IdtPathPart.TYPE_ROOT)
		{
			throw new FetchRuntimeException("Path needs to start with root.");
		}
		
		if (m_root == null)
		{
			IdtPath rootPath = new IdtPath();
			rootPath = rootPath.add(new IdtPathPart(
					IdtPathPart.TYPE_ROOT));
			m_root = new IdtPathTreeNode(rootPath);
		}

		IdtPathTreeNode node = m_root;		
		while (! path.isEmpty())
		{
			part = path.getHead();
			path = path.getTail();
			
			switch(part.getType())
			{
				// A "." step stays on the current node.
				case IdtPathPart.TYPE_CURRENT:
					break;				
				case IdtPathPart.TYPE_PARENT:
					throw new Error("Parent paths not implemented.");				
				case IdtPathPart.TYPE_INDEX:
				case IdtPathPart.TYPE_NAME:
					node = node.getChild(part);
					break;				
				default:
					throw new FetchRuntimeException("Unexpected path.");
			}
		}
		
		return node;
	}
}
