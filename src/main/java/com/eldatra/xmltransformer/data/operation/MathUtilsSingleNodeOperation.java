/*
 * Evaluates the math expression against a single node. It either overwrites that node's value with
 * the result or, for elements, inserts a copy of the element that holds the result. getSourceStr
 * checks the node type before anything is evaluated, so only element, attribute and text nodes get
 * past the first step.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class MathUtilsSingleNodeOperation extends MathUtilsOperation
{ 
	/**
	 * When true, the original node is kept and the result goes into a copy placed just before it.
	 */
	private boolean m_newNodeForResult = false;
   
	    
	//--------------------------------------------------------------------------
	// Public Methods
  
	public Object clone () throws CloneNotSupportedException
	{
	    MathUtilsSingleNodeOperation mathUtilsSingleNodeOperation = (MathUtilsSingleNodeOperation)super.clone();
  
	    mathUtilsSingleNodeOperation.setNewNodeForResult  (isNewNodeForResult ());
  
	    return mathUtilsSingleNodeOperation;     
	}
			 
  
	public boolean isNewNodeForResult()
	{
	   return m_newNodeForResult;
	}
  
  
	public void setNewNodeForResult (boolean a_newNodeForResult)
	{
	    m_newNodeForResult = a_newNodeForResult;
		fireChangeEventOccurred();
	}

      
	//--------------------------------------------------------------------------
	// MathUtilsSingleNodeOperation Methods
  		 
	protected void applyToNode (Node a_node, Context a_context)
	{
		String sourceStr = getSourceStr (a_node);

		// A blank expression changes nothing and records no affected node.
		if (StringUtils.isNotBlank (getMathExpr ()))
		{
			String mathExprStr = unescapeSourceStrFromMathExpr (sourceStr,getMathExpr ());
			String mathExpr = Utils.replaceEscapedXPathsWithValues (a_node,mathExprStr,true);  
			String resultStr = Utils.evalMathExpr (mathExpr);

			if (isNewNodeForResult())
			{
				createNewNodeWithResultStr (a_node,resultStr,a_context);    		       
			}
			else
			{
				replaceNodeValueWithResultStr (a_node,resultStr,a_context);
			}
		}
	}
  
        
	private void replaceNodeValueWithResultStr (Node a_node, String a_resultStr,Context a_context)
	{
		switch (a_node.getNodeType())
		{
			case Node.ELEMENT_NODE:            
				// For an element, the result goes into its child text through
				// Nodes.setChildTextNodeValue, while attributes and text nodes take the result as
				// their own value.
				Nodes.setChildTextNodeValue (a_node,a_resultStr);
    
				a_context.addToNodesAffectedAfter (a_node);
   
				break;
			case Node.ATTRIBUTE_NODE:  
			case Node.TEXT_NODE:
				a_node.setNodeValue (a_resultStr); 
    
				a_context.addToNodesAffectedAfter (a_node);   			
								
				break;
			}  
	}    
	
		
	private void createNewNodeWithResultStr (Node a_node, String a_resultStr,Context a_context)
	{               
		Node newNode = null;
      
		switch (a_node.getNodeType())
		{
			case Node.ELEMENT_NODE:   
				// A deep clone keeps the element's attributes and children. Inserting it before
				// the original leaves the original, with its old value, directly after the copy.
				// The node must have a parent for insertBefore to be called.
				newNode = a_node.cloneNode (true);        
				newNode = a_node.getParentNode().insertBefore (newNode,a_node);
				      
				Nodes.setChildTextNodeValue (newNode,a_resultStr);
				  
				a_context.addToNodesAffectedAfter (newNode);                 	   
  			 
				break;
			// Attribute and text nodes have no copy path and fall through to the same exception as
			// the default case.
			case Node.ATTRIBUTE_NODE:  
			case Node.TEXT_NODE:               			
			default:
				throw new FetchRuntimeException ("\"Create New Node for Result\" not supported for node type: " + Nodes.getNodeTypeAsString (a_node));
			}  
	}          


	//--------------------------------------------------------------------------
	// Null Constructor

	MathUtilsSingleNodeOperation ()
	{
	}
}
