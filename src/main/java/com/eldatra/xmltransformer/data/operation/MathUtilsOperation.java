/*
 * Base for operations that compute a value from a math expression. It holds the expression and the
 * helpers that subclasses use to read a node's source value and substitute it into the expression.
 * Subclasses decide where the evaluated result goes.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public abstract class MathUtilsOperation extends AbstractAlterNodeOperation	
{
	protected static final String MATH_EXPR_SOURCE = "$Source";
	  
	private String m_mathExpr = "";

   
	//--------------------------------------------------------------------------
	// Public Methods

	public Object clone () throws CloneNotSupportedException
     {
        MathUtilsOperation mathUtilsOperation = (MathUtilsOperation)super.clone();
  
        mathUtilsOperation.setMathExpr (getMathExpr());
  
        return mathUtilsOperation;     
    }
  

    public String getMathExpr ()
    {
       return m_mathExpr;
    }
  
    
    public void setMathExpr (String a_mathExpr)
    {
        m_mathExpr = a_mathExpr;
		fireChangeEventOccurred();
    }


	//--------------------------------------------------------------------------
	// MathUtilsOperation Methods
  
	protected String getSourceStr (Node a_node)
	{
		// Element, attribute and text nodes use their flattened value, and any other type throws.
		// Subclasses that call this before checking the node type are therefore stopped here.
		String sourceStr = "";
    
		switch (a_node.getNodeType())
		{
			case Node.ELEMENT_NODE:
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE:
				sourceStr = Utils.getNodeFlattenedValue (a_node);
  
			break;
			default:
				throw new FetchRuntimeException ("Node type: " + Nodes.getNodeTypeAsString (a_node) + "currently not supported" );
		}  
     
		return sourceStr;
	}


	protected String unescapeSourceStrFromMathExpr (String a_sourceStr,String a_mathExpr)
	{
		String mathExpr = a_mathExpr;
    
		// Every occurrence of $Source is replaced, and a source that is not a number becomes "0",
		// so "$Source + $Source" with source "x" yields "0 + 0". Without the token, the expression
		// is returned unchanged and the source is ignored.
		if (StringUtils.contains (a_mathExpr,MATH_EXPR_SOURCE))
		{
			if (! Numbers.isNumber (a_sourceStr))
			{
				a_sourceStr = "0";
			}
    
			mathExpr = StringUtils.replace (a_mathExpr,MATH_EXPR_SOURCE,a_sourceStr);
		}
     
		return mathExpr;
	} 


	//--------------------------------------------------------------------------
	// Null Constructor

	MathUtilsOperation ()
	{
	}
}
