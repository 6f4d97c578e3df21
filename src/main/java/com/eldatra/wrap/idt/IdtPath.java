/*
 * Holds an immutable, ordered list of IdtPathPart steps, either parsed from a string such as
 * "/a/b[2]" or built up with add, and compares it with DdtPath values. add, getParent and getTail
 * each copy the list into a new instance, which is what lets getTail cache its result safely.
 * matches walks both paths head by head and recurses on the tails. toString renders the parts back
 * as text, with either zero-based indexes or one-based row labels.
 */
package com.eldatra.wrap.idt;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.wrap.ddt.DdtPath;
import com.eldatra.wrap.ddt.DdtPathPart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class IdtPath
{
	private ArrayList m_parts;
	/**
	 * Built lazily by getTail and reused afterwards; this is only valid because m_parts is never
	 * modified after construction.
	 */
	private IdtPath m_tailCache;

	public IdtPath()
	{
		m_parts = new ArrayList();
	}
	
	/**
	 * Constructor for an IdtPath storing a path in string form.
	 * 
	 * @param pathString
	 */
	public IdtPath(String pathString)
	{
		this();
		
		// Returning the delimiters as tokens lets the loop see "/", "[" and "]" themselves; e.g.
		// "/a/b[2]" yields "/", "a", "/", "b", "[", "2", "]" and becomes ROOT, NAME a, NAME b,
		// INDEX 2.
		StringTokenizer st = new StringTokenizer(pathString, "/[]", true);
		boolean inBrackets = false;
		while (st.hasMoreElements())
		{
			String tkn = st.nextToken();
			if (tkn.equals("/"))
			{
				// Only a leading slash adds a ROOT part; later slashes are just separators, and a
				// string like "a/b" gets no ROOT at all.
				if (m_parts.isEmpty())
				{
					m_parts.add(new IdtPathPart(IdtPathPart.TYPE_ROOT));				
				}
			}
			else if ( tkn.equals("[") )
			{
				inBrackets = true;
			} 
			else if ( tkn.equals("]") )
			{
				if (inBrackets)
				{
					inBrackets = false;
				}
				else
				{
					throw new FetchRuntimeException(
						"Bad path: " + pathString);
				}
			}
			else if ( inBrackets )
			{
				m_parts.add(new IdtPathPart( 
					IdtPathPart.TYPE_INDEX, Integer.parseInt(tkn) ));
			}		
			else 
			{
				// Any other token becomes a NAME part, including "." and ".."; CURRENT and PARENT
				// parts only enter a path through add.
				m_parts.add(new IdtPathPart(
					IdtPathPart.TYPE_NAME, tkn));
			}
		}
	}
		
	/**
	 * Takes ownership of the list without copying it; every caller passes a freshly made list.
	 */
	private IdtPath(ArrayList parts)
	{
		m_parts = parts;
	}
	
	public boolean isEmpty()
	{
		return m_parts.isEmpty();
	}
	
	public IdtPathPart getHead()
	{
		return (IdtPathPart)m_parts.get(0);
	}

	/**
	 * Returns an IdtPath representing the tail (everything except get(0)). 
	 * Result of this is cached, so to improve performance caller should hang
	 * onto tail if going to use it repeatedly.
	 * 
	 * @return
	 */
	public IdtPath getTail()
	{
		// Cache tail for performance. Assumes immutable.
		if (m_tailCache == null)
		{			
			ArrayList tail = new ArrayList(m_parts);
			tail.remove(0);
			m_tailCache = new IdtPath(tail);
		}
		
		return m_tailCache;
	}
	
	/**
	 * Returns the last element of the path.
	 * @return
	 */
	public IdtPathPart getLast()
	{
		return (IdtPathPart)m_parts.get( m_parts.size() - 1 );
	}
	
	/**
	 * Returns an IdtPath representing the path without the last element. 
	 * 
	 * @return
	 */
	public IdtPath getParent()
	{
		ArrayList parent = new ArrayList( m_parts );
		parent.remove( parent.size() - 1 );
		return new IdtPath(parent);
	}
	

	public IdtPath add(IdtPathPart part)
	{
		ArrayList newList = new ArrayList( m_parts );
		newList.add(part);
		return new IdtPath(newList);
	}

	public DdtPath getDdtPath()
	{
		DdtPath path = new DdtPath();
		
		Iterator it = m_parts.iterator();
		while ( it.hasNext() )
		{
			IdtPathPart part = (IdtPathPart)it.next();
			path = path.add(part.getDdtPathPart());
		}
		
		return path;
	}
	
	/**
	 * True only when both paths have the same length and every part matches the part at the same
	 * position; an index part matches any index, since IdtPathPart.matches compares values only
	 * for names.
	 */
	public boolean matches(DdtPath path)
	{
		// Check for both empty.
		if (this.isEmpty() && path.isEmpty())
		{
			return true;
		}
		
		// If either is empty but other is not --no match.
		if (this.isEmpty() || path.isEmpty()) 
		{
			return false;
		}

		if (!getHead().matches(path.getHead()))
		{
			return false;
		}

		return getTail().matches(path.getTail());
	}
	
	public boolean endMatchesWith(DdtPathPart part)
	{
		return ( isEmpty() == false && 
			((IdtPathPart)m_parts.get(m_parts.size() - 1)).matches(part) );
	}
	
	@Override
	public String toString()
	{
		return toString(true, true);
	}

	public String toABString()
	{
		return toString(false, false);
	}
	
	/**
	 * rootSeparator controls the slash written for a ROOT part; zeroBased chooses raw indexes such
	 * as "[2]" over one-based labels such as "[row 3]", or "[last row]" for -1.
	 */
	public String toString(boolean rootSeparator, boolean zeroBased)
	{
		StringBuffer sb = new StringBuffer();

		boolean insertSeparator = false;
		
		Iterator it = m_parts.iterator();
		while ( it.hasNext() )
		{
			IdtPathPart part = (IdtPathPart)it.next();
			
			switch(part.getType())
			{
				case IdtPathPart.TYPE_ROOT:
					if (rootSeparator)
					{
						sb.append("/");
					}
					// Cleared after ROOT so that the next part is not preceded by a second slash.
					insertSeparator = false;
					break;				
				case IdtPathPart.TYPE_CURRENT:
					if (insertSeparator)
					{
						sb.append("/");
					}
					sb.append(".");
					insertSeparator = true;
					break;				
				case IdtPathPart.TYPE_PARENT:
					if (insertSeparator)
					{
						sb.append("/");
					}
					sb.append("..");
					insertSeparator = true;
					break;				
				case IdtPathPart.TYPE_INDEX:
					int i = part.getIndex();
					String iStr;
					if (zeroBased)
					{
						iStr = Integer.toString(i);
					}
					else 
					{
						// Shifts the index to one-based, so -1 becomes 0, which marks the last
						// row.
						if ((++i) == 0)
						{
							iStr = "last row";
						}
						else
						{
							iStr = "row " + Integer.toString(i);
						}
					}
						
					sb.append( "[" + iStr + "]" );
					insertSeparator = true;
					break;				
				case IdtPathPart.TYPE_NAME:
					if (insertSeparator)
					{
						sb.append("/");
					}
					sb.append(part.getName());
					insertSeparator = true;
					break;				
				default:
					throw new FetchRuntimeException( 
						"Unknown type: " + part.getType() );
			}
		}		
		return sb.toString();
	}

}
