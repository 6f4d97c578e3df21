/*
 * Replaces the value of an element or attribute with the value it maps to in an ordered lookup
 * table, keyed by the node's current value as read by Utils.getNodeValue. When a key is missing
 * from the table, the node is either left alone or, if the not-found option is set, given a
 * configured fallback value. The table type and location are stored, copied by clone and reported
 * through change events, but the lookup itself reads only the in-memory map. Every setter fires a
 * change event after storing its value.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Node;

public class LookupValueOperation extends AbstractAlterNodeOperation
{
	/**
	 * Display names for the table type, with the first entry used as the default for new
	 * operations. The list view keeps the same order, so an index taken from one matches the
	 * other.
	 */
	private static final String s_tableTypeStrings[] = { "Operation","Database","Flat File" }; 
	private static final List s_tableTypeStringsAsList = Arrays.asList (s_tableTypeStrings);

	private String m_tableType = getTableTypeStrings()[0];
	private String m_tableLocation = "";
	/**
	 * Keys and values are cast to String when read, and the map keeps entries in insertion order.
	 */
	private LinkedHashMap m_lookupTable = new LinkedHashMap();
	private boolean m_replaceWithNotFoundValueIfNotFound = false;
	private String m_notFoundValue = "";
	
    
    //--------------------------------------------------------------------------
	// Public Methods
	
	public static String[] getTableTypeStrings ()
	{
		return s_tableTypeStrings;
	}

	public static List getTableTypeStringsAsList ()
	{
		return s_tableTypeStringsAsList;
	}


    //--------------------------------------------------------------------------
	// Public Methods
	
	public Object clone () throws CloneNotSupportedException
	{
		// Fields are copied through the setters, so the clone fires its own change events. The
		// lookup table is copied into a new map, so adding or removing entries on one operation
		// does not affect the other, although the key and value objects are shared.
		LookupValueOperation operation = (LookupValueOperation)super.clone();
		
		operation.setTableType (getTableType());
		operation.setTableLocation (getTableLocation());
		operation.setLookupTable (new LinkedHashMap (getLookupTable()));
		operation.setReplaceWithNotFoundValueIfNotFound (isReplaceWithNotFoundValueIfNotFound());
		operation.setNotFoundValue (getNotFoundValue());
		
		return operation;
	}
	
	public String getTableType ()
	{
		return m_tableType;
	}
	
	public void setTableType (String a_tableType)
	{
		m_tableType = a_tableType;
		fireChangeEventOccurred();
	}
	
	public String getTableLocation ()
	{
		return m_tableLocation;
	}
	
	public void setTableLocation (String a_tableLocation)
	{
		m_tableLocation = a_tableLocation;
		fireChangeEventOccurred();
	}
	
	public LinkedHashMap getLookupTable ()
	{
		return m_lookupTable;
	}
	
	public void setLookupTable (LinkedHashMap a_lookupTable)
	{
		m_lookupTable = a_lookupTable;
		fireChangeEventOccurred();
	}
	
	public boolean isReplaceWithNotFoundValueIfNotFound ()
	{
		return m_replaceWithNotFoundValueIfNotFound;
	}
	
	public void setReplaceWithNotFoundValueIfNotFound (boolean a_replaceWithNotFoundValueIfNotFound)
	{
		m_replaceWithNotFoundValueIfNotFound = a_replaceWithNotFoundValueIfNotFound;
		fireChangeEventOccurred();
	}
	
	public String getNotFoundValue ()
	{
		return m_notFoundValue;
	}
	
	public void setNotFoundValue (String a_notFoundValue)
	{
		m_notFoundValue = a_notFoundValue;
		fireChangeEventOccurred();
	}
	

   
    //--------------------------------------------------------------------------
    // AbstractAlterNodeOperation Methods
    
	protected void applyToNode (Node a_node, Context a_context)
	{
		switch (a_node.getNodeType ())
		{
			case Node.ELEMENT_NODE:
			case Node.ATTRIBUTE_NODE:
				boolean makeChange = true;
				String key = Utils.getNodeValue (a_node);
				// A missing key and a key mapped to null both give null here, and both take the
				// not-found path. Example: with table {"A"->"Alpha"} and node value "B", the flag
				// off sets makeChange to false and the node keeps "B"; with the flag on and
				// not-found value "?", "?" is written.
				String lookupValue = (String)getLookupTable().get(key);
				
				if (lookupValue == null)
				{
					if (isReplaceWithNotFoundValueIfNotFound())
					{
						lookupValue = getNotFoundValue();
					}
					else
					{
						makeChange = false;
					}
				}
				
				if (makeChange)
				{
					switch (a_node.getNodeType ())
					{
						case Node.ELEMENT_NODE:
							// Writes to the first child only, so an element with no children gets
							// a new text child and one with mixed content keeps its other children.
							Node firstChild = a_node.getFirstChild();
							if (firstChild == null)
							{
								a_node.appendChild (a_node.getOwnerDocument().createTextNode (lookupValue));
							}
							else
							{
								firstChild.setNodeValue(lookupValue);
							}
							
							break;
						case Node.ATTRIBUTE_NODE:
							a_node.setNodeValue (lookupValue);
							
							break;
						default:
							throw new FetchRuntimeException ("Node type currently not supported: " + Nodes.getNodeTypeAsString (a_node));
					}
				}
				
				// The node is recorded as affected even when makeChange is false and its value was
				// left unchanged.
				a_context.addToNodesAffectedAfter (a_node);
				
				break;
			default:
				throw new FetchRuntimeException ("Node type currently not supported: " + Nodes.getNodeTypeAsString (a_node));
		}
	}
	

    //--------------------------------------------------------------------------
	// Null Constructor
	
	LookupValueOperation ()
	{
	}
}
