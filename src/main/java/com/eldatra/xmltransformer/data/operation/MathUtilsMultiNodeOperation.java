/*
 * Evaluates a math expression against an element and stores the result in a new child element or
 * attribute of that element. The expression's $Source token is replaced first by the element's
 * flattened value, then escaped XPaths are resolved against the element, and Utils.evalMathExpr
 * produces the result string. The result node's name and kind are configurable. The kind is held
 * as an int that indexes the type-name array, so TYPE_ATTRIBUTE is "Attribute" and TYPE_ELEMENT is
 * "Element".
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

public class MathUtilsMultiNodeOperation extends MathUtilsOperation
{	
 	public static final String  RESULT_NODE_NAME					= "RESULT_NODE";                                  
	public static final int		TYPE_ATTRIBUTE 			= 0;
	public static final int		TYPE_ELEMENT			= 1;
	/**
	 * The order here must match TYPE_ATTRIBUTE and TYPE_ELEMENT, because the int type is used
	 * directly as an index into this array and is returned by indexOf on the list.
	 */
	private static final String	s_resultNodeTypeStrings[] = { "Attribute","Element" }; 
	private static final List   s_resultNodeTypeStringList = Arrays.asList (s_resultNodeTypeStrings);

	private String m_resultNodeName = RESULT_NODE_NAME;
	private int m_resultNodeType = TYPE_ELEMENT;	
 
 
	//--------------------------------------------------------------------------
	// Public Methods
  
	public static String[] getResultNodeTypesAsStringArray ()
	{
		return s_resultNodeTypeStrings;
	}
  
   
	public static List getResultNodeTypesAsStringList ()
	{
		return s_resultNodeTypeStringList;
	}

	   
	public static String getResultNodeTypeAsString (int a_resultNodeType)
	{
		// Any int outside 0..1 throws ArrayIndexOutOfBoundsException.
		return getResultNodeTypesAsStringArray()[a_resultNodeType];
	}
   
   
	public static int getResultNodeTypeFromString (String a_resultNodeTypeString)
	{
		// indexOf compares with equals, so matching is case-sensitive: "Element" gives 1, while
		// "element" throws.
		int resultNodeType = getResultNodeTypesAsStringList().indexOf (a_resultNodeTypeString);

		if (resultNodeType == -1)
		{
			throw new FetchRuntimeException ("Invalid Type string: " + a_resultNodeTypeString);
		}

		return resultNodeType;
	}


	//--------------------------------------------------------------------------
	// Public Methods
  
	public Object clone () throws CloneNotSupportedException
	{
	  // Name and type are copied through the setters, which also fire change events on the clone.
	  MathUtilsMultiNodeOperation mathUtilsMultiNodeOperation = (MathUtilsMultiNodeOperation)super.clone();
  
	  mathUtilsMultiNodeOperation.setResultNodeName  (getResultNodeName ());
	  mathUtilsMultiNodeOperation.setResultNodeType  (getResultNodeType ());
  
	  return mathUtilsMultiNodeOperation;     
	}
   
 
	public String getResultNodeName ()
	{
		return m_resultNodeName;
	}
  
  
	public void setResultNodeName (String a_resultNodeName)
	{
		m_resultNodeName = a_resultNodeName;
		fireChangeEventOccurred();
	}
  
   
	public int getResultNodeType ()
	{
		return m_resultNodeType;
	}

  
	public void setResultNodeType (int a_resultNodeType)
	{
		m_resultNodeType = a_resultNodeType;
		fireChangeEventOccurred();
	}

       
	//--------------------------------------------------------------------------
	// MathUtilsMultiNodeOperation Methods
  		  
	protected void applyToNode (Node a_node, Context a_context)
	{
		switch (a_node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				String sourceStr = getSourceStr (a_node);
        
				// A blank expression leaves the element untouched and adds nothing to the affected
				// nodes.
				if (StringUtils.isNotBlank (getMathExpr ()))
				{
					// Example: the expression "$Source * 2" on an element whose flattened value is
					// "4" becomes "4 * 2" before the XPaths are replaced; a non-numeric value such
					// as "abc" gives "0 * 2" instead.
					String mathExprStr = unescapeSourceStrFromMathExpr (sourceStr,getMathExpr ());
					String mathExpr = Utils.replaceEscapedXPathsWithValues (a_node,mathExprStr,true);  
					String resultStr = Utils.evalMathExpr (mathExpr);
        
					createNewNodeWithResultStr (a_node,resultStr,a_context);    		
				} 
        
			break;
			default:
				throw new FetchRuntimeException ("MathUtils Multi Node operation not supported for node type: " + Nodes.getNodeTypeAsString (a_node));
		}
	}
    
      
	private void createNewNodeWithResultStr (Node a_node, String a_resultStr,Context a_context)
	{            
		String nodeName = getResultNodeName ();  
      
		// A blank name falls back to RESULT_NODE_NAME for this call only; the stored name is not
		// changed.
		if (StringUtils.isBlank (nodeName))
		{
			nodeName = RESULT_NODE_NAME;
		}
      
		Document xmlDoc = a_node.getOwnerDocument ();
      
		// A type other than TYPE_ATTRIBUTE or TYPE_ELEMENT matches no case, so no node is created
		// or recorded.
		switch (getResultNodeType ()) 
		{
			case TYPE_ATTRIBUTE:
				// The cast to Element holds because applyToNode calls this only for element nodes.
				// setAttributeNode replaces any existing attribute with the same name.
				Attr attrNode = xmlDoc.createAttribute (nodeName);
				attrNode.setValue (a_resultStr);
        
				((Element)a_node).setAttributeNode (attrNode);
        
				a_context.addToNodesAffectedAfter (attrNode);
        
				break;
			case TYPE_ELEMENT:
				// The new element is placed before the element's existing children, and the new
				// node, not its parent, is recorded as affected.
				Node newNode = Nodes.newElement (xmlDoc,nodeName); 
          
				Nodes.setChildTextNodeValue (newNode,a_resultStr);
				Nodes.appendNodeAsFirstChild (a_node,newNode);
          
				a_context.addToNodesAffectedAfter (newNode);
          
				   
				break;  
		}
	}         


	//--------------------------------------------------------------------------
	// Null Constructor

	MathUtilsMultiNodeOperation ()
	{
	}
}
