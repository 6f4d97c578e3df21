/*
 * Moves information between attributes, leaf elements and text nodes, with the direction chosen by
 * an int change type. The six constants index s_changeTypeStrings, which lets the UI convert
 * between the stored int and a display label. applyToNode handles each change type on one kind of
 * node and ignores nodes of any other kind. Each helper reads the source node, removes it unless
 * copy mode is on, appends or sets the new node on the same parent, and records that node in the
 * context.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ChangeTypeOperation extends AbstractAlterNodeOperation
{
	public static final int CHANGE_TYPE_ATTRIBUTE_NAME_VALUE_TO_LEAF_ELEMENT = 0;
	public static final int CHANGE_TYPE_ATTRIBUTE_NAME_TO_TEXT = 1;
	public static final int CHANGE_TYPE_LEAF_ELEMENT_TO_ATTRIBUTE_NAME_VALUE = 2;
	public static final int CHANGE_TYPE_LEAF_ELEMENT_NAME_TO_TEXT = 3;
	public static final int CHANGE_TYPE_TEXT_TO_ATTRIBUTE_NAME = 4;
	public static final int CHANGE_TYPE_TEXT_TO_LEAF_ELEMENT_NAME = 5;
	
	/**
	 * Order must match the CHANGE_TYPE_ constants, because both lookup methods below use the array
	 * index as the change type.
	 */
	private static final String[] s_changeTypeStrings = 
	{
		"Attribute Name/Value To Leaf Element",
		"Attribute Name To Text",
		"Leaf Element To Attribute Name/Value",
		"Leaf Element Name To Text",
		"Text To Attribute Name",
		"Text To Leaf Element Name"
	};
	
	/**
	 * Arrays.asList is backed by s_changeTypeStrings, so the array and the list always show the
	 * same entries.
	 */
	private static final List s_changeTypeStringList = 
		Arrays.asList(s_changeTypeStrings);
	
	public static String[] getChangeTypesAsStringArray()
	{
		return s_changeTypeStrings;
	}
	
	public static List getChangeTypesAsStringList()
	{
		return s_changeTypeStringList;
	}
	
	public static String getChangeTypeAsString(int a_changeType)
	{
		// A value outside 0 to 5 throws ArrayIndexOutOfBoundsException rather than
		// FetchRuntimeException.
		return getChangeTypesAsStringArray()[a_changeType];
	}
	
	public static int getChangeTypeFromString(String a_changeTypeString)
	{
		// The match is exact and case-sensitive: "text to attribute name" returns -1 and so
		// throws.
		int changeType = getChangeTypesAsStringList().indexOf(a_changeTypeString);
		
		if (changeType == -1)
		{
			throw new FetchRuntimeException("Invalid ChangeType string: " + a_changeTypeString);
		}
		
		return changeType;
	}
	
    private int m_changeType = CHANGE_TYPE_ATTRIBUTE_NAME_VALUE_TO_LEAF_ELEMENT;
    /**
     * When true, the source node stays in place and the new node is added alongside it.
     */
    private boolean m_copy = false;
	
	ChangeTypeOperation()
	{
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		ChangeTypeOperation copy = (ChangeTypeOperation) super.clone();
		copy.setChangeType(getChangeType());
        copy.setCopy(isCopy());
		return (copy);
	}
	
	public int getChangeType()
	{
		return m_changeType;
	}
	
	public void setChangeType(int a_changeType)
	{
	    m_changeType = a_changeType;
	    fireChangeEventOccurred();
	}
	
    public boolean isCopy()
    {
        return m_copy;
    }
    
    public void setCopy(boolean a_copy)
    {
        m_copy = a_copy;
        fireChangeEventOccurred();
    }

	protected void applyToNode(Node a_node, Operation.Context a_context)
	{
	    // Each pair of change types shares one handler, and the handler reads the change type
	    // again to choose what to build.
	    switch (getChangeType())
	    {
		    case CHANGE_TYPE_ATTRIBUTE_NAME_VALUE_TO_LEAF_ELEMENT:
		    case CHANGE_TYPE_ATTRIBUTE_NAME_TO_TEXT:
		    {
		    	if (a_node.getNodeType() == Node.ATTRIBUTE_NODE)
		    	{
		            changeAttribute((Attr) a_node, a_context);
		    	}
		    	
		        break;
		    }
	    
			case CHANGE_TYPE_LEAF_ELEMENT_TO_ATTRIBUTE_NAME_VALUE:
			case CHANGE_TYPE_LEAF_ELEMENT_NAME_TO_TEXT:
		    {
		    	if (a_node.getNodeType() == Node.ELEMENT_NODE)
		    	{
		            changeLeafElement((Element) a_node, a_context);
		    	}
		    	
		        break;
		    }
	    
			case CHANGE_TYPE_TEXT_TO_ATTRIBUTE_NAME:
			case CHANGE_TYPE_TEXT_TO_LEAF_ELEMENT_NAME:
		    {
		    	if (a_node.getNodeType() == Node.TEXT_NODE)
		    	{
		            changeText((Text) a_node, a_context);
		    		
		    	}
		    	
		        break;
		    }
	    
			// Reached only for values outside 0 to 5, for example 6 set through setChangeType.
			default:
			{
				throw new FetchRuntimeException("Unexpected change type: " + 
						getChangeType());
			}
	    }
	}
	
	private void changeAttribute(Attr a_attr, Operation.Context a_context)
	{
		String newEltName = a_attr.getName();
		String newEltValue = a_attr.getValue();
		
		if (newEltValue.equals(""))
		{
			// An empty value becomes null before it is passed to Nodes.newElement.
			newEltValue = null;
		}
		
		// Read before removal: once an attribute is detached, the DOM reports its owner element as
		// null.
		Element parentElt = a_attr.getOwnerElement();
		
		if (! isCopy())
		{
		    parentElt.removeAttributeNode(a_attr);
		}
		
		if (getChangeType() == CHANGE_TYPE_ATTRIBUTE_NAME_VALUE_TO_LEAF_ELEMENT)
        {
	        Element newElt = 
	        	Nodes.newElement(a_attr.getOwnerDocument(), newEltName, newEltValue);
	        // The new element becomes the parent's last child. For example, attribute id="7" on an
	        // item element is removed and an id element is appended under that item.
	        parentElt.appendChild(newElt);
	        a_context.addToNodesAffectedAfter(newElt);
        }
        else if (getChangeType() == CHANGE_TYPE_ATTRIBUTE_NAME_TO_TEXT)
        {
            // Only the attribute name is kept: for id="7" the appended text is "id", and the value
            // 7 is dropped.
            Text newTxt = a_attr.getOwnerDocument().createTextNode(newEltName);
            parentElt.appendChild(newTxt);
            a_context.addToNodesAffectedAfter(newTxt);
        }
	}
	
	private void changeLeafElement(Element a_elt, Operation.Context a_context)
	{
		// Elements that Nodes.isLeafXmlElement rejects are left unchanged and nothing is recorded.
		if (Nodes.isLeafXmlElement(a_elt))
		{
			String newEltName = a_elt.getTagName();
			String newEltValue = Nodes.getChildTextNodeValue(a_elt);
			// The cast requires the leaf to have an element parent; a root element's parent is the
			// Document node.
			Element parentElt = (Element) a_elt.getParentNode();
			
			if (! isCopy())
			{
				parentElt.removeChild(a_elt);
			}
			
			if (getChangeType() == CHANGE_TYPE_LEAF_ELEMENT_TO_ATTRIBUTE_NAME_VALUE)
			{
				Attr newAttr = a_elt.getOwnerDocument().createAttribute(newEltName);
				newAttr.setValue(newEltValue);
				// Under DOM rules, setAttributeNode replaces any attribute of the same name
				// already on the parent.
				parentElt.setAttributeNode(newAttr);
				a_context.addToNodesAffectedAfter(newAttr);
			}
			else if (getChangeType() == CHANGE_TYPE_LEAF_ELEMENT_NAME_TO_TEXT)
	        {
	            Text newTxt = a_elt.getOwnerDocument().createTextNode(newEltName);
	            parentElt.appendChild(newTxt);
	            a_context.addToNodesAffectedAfter(newTxt);
	        }
		}
	}
	
	private void changeText(Text a_txt, Operation.Context a_context)
	{
		String newEltValue = a_txt.getNodeValue();
		Element parentElt = (Element) a_txt.getParentNode();
		
		if (! isCopy())
		{
			parentElt.removeChild(a_txt);
		}
		
		if (getChangeType() == CHANGE_TYPE_TEXT_TO_ATTRIBUTE_NAME)
		{
			// The text becomes an attribute name with no value set; text such as "two words" is
			// not a legal name, so createAttribute throws a DOMException.
			Attr newAttr = a_txt.getOwnerDocument().createAttribute(newEltValue);
			parentElt.setAttributeNode(newAttr);
			a_context.addToNodesAffectedAfter(newAttr);
		}
		else if (getChangeType() == CHANGE_TYPE_TEXT_TO_LEAF_ELEMENT_NAME)
        {
            // The element takes the text as its name, so the same legal-name rule applies as for
            // attributes.
            Element newElt = Nodes.newElement(a_txt.getOwnerDocument(), newEltValue);
            parentElt.appendChild(newElt);
            a_context.addToNodesAffectedAfter(newElt);
        }
	}
}
