/*
 * Builds a string from an expression by replacing its escaped XPaths with values read relative to
 * an element, then stores that string in a new child element or attribute of the element. The
 * merge node's name and kind are configurable. The kind is an int that indexes the type-name
 * array, so TYPE_ATTRIBUTE is "Attribute" and TYPE_ELEMENT is "Element". Setters fire change
 * events, and clone copies all three settings through them.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MergeOperation extends AbstractAlterStructureOperation
{
	public static final String  MERGE_NODE_NAME					= "MERGE_NODE";                                  
	public static final int		TYPE_ATTRIBUTE 			= 0;
	public static final int		TYPE_ELEMENT			= 1;
	/**
	 * The order here must match TYPE_ATTRIBUTE and TYPE_ELEMENT, since the int type indexes this
	 * array and is returned by indexOf on the list.
	 */
	private static final String	s_mergeNodeTypeStrings[] = { "Attribute","Element" }; 
	private static final List   s_mergeNodeTypeStringList = Arrays.asList (s_mergeNodeTypeStrings);
 
 
	//--------------------------------------------------------------------------
	// Public Methods
  
	public static String[] getMergeNodeTypesAsStringArray ()
	{
		return s_mergeNodeTypeStrings;
	}
  
   
	public static List getMergeNodeTypesAsStringList ()
	{
		return s_mergeNodeTypeStringList;
	}

	   
	public static String getMergeNodeTypeAsString (int a_mergeNodeType)
	{
		// Only 0 and 1 are valid; any other int throws ArrayIndexOutOfBoundsException.
		return getMergeNodeTypesAsStringArray()[a_mergeNodeType];
	}
   
   
	public static int getMergeNodeTypeFromString (String a_mergeNodeTypeString)
	{
		// Matching uses equals, so "Attribute" gives 0 and "attribute" throws.
		int mergeNodeType = getMergeNodeTypesAsStringList().indexOf (a_mergeNodeTypeString);

		if (mergeNodeType == -1)
		{
			throw new FetchRuntimeException ("Invalid Type string: " + a_mergeNodeTypeString);
		}

		return mergeNodeType;
	}


	//--------------------------------------------------------------------------
	// Public Methods
  
	public Object clone () throws CloneNotSupportedException
	{
	  MergeOperation mergeOperation = (MergeOperation)super.clone();
  
	  mergeOperation.setMergeExpr (getMergeExpr());
	  mergeOperation.setMergeNodeName  (getMergeNodeName ());
	  mergeOperation.setMergeNodeType  (getMergeNodeType ());
  
	  return mergeOperation;     
	}
   
 
	public String getMergeExpr ()
	{
		return m_mergeExpr;
	}
  
  
	public void setMergeExpr (String a_mergeExpr)
	{
		m_mergeExpr = a_mergeExpr;
		fireChangeEventOccurred();
	}


	public String getMergeNodeName ()
	{
		return m_mergeNodeName;
	}
  
  
	public void setMergeNodeName (String a_mergeNodeName)
	{
		m_mergeNodeName = a_mergeNodeName;
		fireChangeEventOccurred();
	}

   
	public int getMergeNodeType ()
	{
		return m_mergeNodeType;
	}

  
	public void setMergeNodeType (int a_mergeNodeType)
	{
		m_mergeNodeType = a_mergeNodeType;
		fireChangeEventOccurred();
	}

       
	//--------------------------------------------------------------------------
	// MergeOperation Methods
  		  
	protected void applyToNode (Node a_node,Context a_context)
	{   
		switch (a_node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				// Only element nodes are accepted at all. A blank expression creates no node and
				// records nothing as affected.
				if (StringUtils.isNotBlank (getMergeExpr()))
				{
					String mergeStr = Utils.replaceEscapedXPathsWithValues (a_node,getMergeExpr()); 
				
					createNewNodeWithMergeStr (a_node,mergeStr,a_context);                 
				}
			
			break;
			default:
				throw new FetchRuntimeException ("Merge operation not supported for node type: " + Nodes.getNodeTypeAsString (a_node));
		}
	}
  
		   
	private void createNewNodeWithMergeStr (Node a_node, String a_mergeStr,Context a_context)
	{
		String nodeName = getMergeNodeName ();

		// Unlike the math result name, a blank name here is written back through the setter, so
		// applying the operation can change its stored settings and fire a change event.
		if (StringUtils.isBlank (nodeName))
		{
			nodeName = MERGE_NODE_NAME;
			setMergeNodeName (nodeName);
		}

		Document xmlDoc = a_node.getOwnerDocument ();

		switch (getMergeNodeType()) 
		{
			case TYPE_ATTRIBUTE:
				// The cast holds because only element nodes reach this method. Any existing
				// attribute with the same name is replaced.
				Attr attrNode = xmlDoc.createAttribute (nodeName);
				attrNode.setValue (a_mergeStr);

				((Element)a_node).setAttributeNode (attrNode);

				a_context.addToNodesAffectedAfter (attrNode);

				break;
			case TYPE_ELEMENT:
				// The merge element goes in ahead of the element's existing children and is itself
				// recorded as affected.
				Node newNode = Nodes.newElement (xmlDoc,nodeName); 

				Nodes.setChildTextNodeValue (newNode,a_mergeStr);
				Nodes.appendNodeAsFirstChild (a_node,newNode);
  
				a_context.addToNodesAffectedAfter (newNode);
				
				break;			  
		}
	}     
	
	
	//--------------------------------------------------------------------------
	// Data
	
	private String m_mergeExpr = "";
	/**
	 * These fields are declared below the methods, but their initializers still run before the
	 * constructor body, so a new operation starts with MERGE_NODE_NAME and the element type.
	 */
	private String m_mergeNodeName = MERGE_NODE_NAME;
	private int m_mergeNodeType = TYPE_ELEMENT;	
	
}
