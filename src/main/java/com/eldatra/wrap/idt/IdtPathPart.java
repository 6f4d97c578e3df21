/*
 * Represents one step of an IdtPath as a type code plus, for INDEX and NAME, an index or a name.
 * Each constructor accepts only the types it can fill and throws Error for any other type, and
 * getIndex and getName throw when called on the wrong type. compareTo defines the order used by
 * the TreeMap in IdtPathTreeNode and also backs equals. getDdtPathPart and matches relate a part
 * to its DdtPathPart counterpart.
 */
package com.eldatra.wrap.idt;

import com.eldatra.wrap.ddt.DdtPathPart;

/**
 * Represents one of the following:
 *	<ul><li>Root</li>
 * 	<li>Current folder "."</li>
 * 	<li>Parent folder ".."</li>
 * 	<li>Row 'n'</li>
 * 	<li>Node named 'name'</li>
 * </ul>
 */
public class IdtPathPart implements Comparable
{
	// ==========================================================
	// 					Data Members
	// ==========================================================
	public static final int TYPE_ROOT = 0;
	public static final int TYPE_CURRENT = 1;
	public static final int TYPE_PARENT = 2;
	public static final int TYPE_INDEX = 3;
	/**
	 * These codes are passed straight to DdtPathPart and compared with its getType, so they must
	 * agree with its codes.
	 */
	public static final int TYPE_NAME = 4;
	
	private int m_type;
	private int m_index;
	private String m_name;
	
	// ==========================================================
	//						Constructors
	// ==========================================================
	public IdtPathPart(int type)
	{
		switch(type)
		{
			case TYPE_ROOT:
			case TYPE_CURRENT:
			case TYPE_PARENT:
				m_type = type;
				break;			
			default:
				throw new Error("wrong constructor for type " + type);
		}
	}

	public IdtPathPart(int type, int index)
	{
		switch(type)
		{
			case TYPE_INDEX:
				m_type = type;
				m_index = index;
				break;			
			default:
				throw new Error("wrong constructor for type " + type);
		}
	}
	
	public IdtPathPart(int type, String name)
	{
		switch(type)
		{
			case TYPE_NAME:
				m_type = type;
				m_name = name;
				break;			
			default:
				throw new Error("wrong constructor for type " + type);
		}
	}

	// ==========================================================
	//						Methods
	// ==========================================================

	public int getType()
	{
		return m_type;
	}

	public int getIndex()
	{
		if (m_type != TYPE_INDEX)
		{
			throw new Error("getIndex() not valid for type " + m_type);
		}

		return m_index;
	}

	public String getName()
	{
		if (m_type != TYPE_NAME)
		{
			throw new Error("getName() not valid for type " + m_type);
		}

		return m_name;
	}

	@Override
	public int compareTo(Object o)
	{
		IdtPathPart part = (IdtPathPart)o;
		
		if (m_type < part.m_type)
		{
			return -1;
		}
		else if (m_type > part.m_type)
		{
			return 1;
		}
		
		if (m_type == TYPE_INDEX)
		{
			if (m_index == part.m_index)
			{
				return 0;
			}
			
			// Index -1 (last row) sorts after all other indexes.
			if (m_index == -1)
			{
				return 1;
			}
			else if (part.m_index == -1)
			{
				return -1;
			}
			
			// For example, the indexes 5, 0, -1, 1 sort as 0, 1, 5, -1.
			return m_index - part.m_index;
		}
		else if (m_type == TYPE_NAME)
		{
			return m_name.compareTo(part.m_name);
		}
		else if (m_type == TYPE_ROOT)
		{
			return 0;
		}
		
		throw new ClassCastException();
	}
	
	public DdtPathPart getDdtPathPart()
	{
		switch(m_type)
		{
			case TYPE_ROOT:
			case TYPE_INDEX:
				// ROOT and INDEX parts convert by type alone; only NAME parts carry a value.
				return new DdtPathPart(m_type);			
			case TYPE_NAME:
				return new DdtPathPart(m_type, getName());
			default:
				throw new Error("Unhandled type: " + m_type);
		}		
	}

	public boolean matches(DdtPathPart part)
	{
		// Beyond the type, only names are compared, so any two INDEX parts match whatever their
		// indexes.
		if (this.getType() != part.getType())
		{
			return false;
		}
		else if (this.getType() == TYPE_NAME)
		{
			return (this.getName().equals(part.getName()));
		}

		return true;
	}
	
	/**
	 * equals takes its meaning from compareTo, so a non-IdtPathPart argument throws instead of
	 * returning false. hashCode agrees with equals.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return (compareTo(obj) == 0);
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as compareTo, so equal parts hash alike; e.g. INDEX 2 gives 3*31+2
		// = 95.
		int hash = m_type * 31;
		if (m_type == TYPE_INDEX)
		{
			hash += m_index;
		}
		else if (m_type == TYPE_NAME && m_name != null)
		{
			hash += m_name.hashCode();
		}
		return hash;
	}
}
