/*
 * Counts the child elements of each element node and writes the count back into that node, either
 * as an attribute or as a new first-child element. The output node's name and kind are
 * configurable, and the two TYPE_ constants index s_countNodeTypeStrings for display labels.
 * applyToNode rejects nodes that are not elements, then createNewNodeWithResultStr builds the
 * output node and records it in the context. A blank configured name is replaced with
 * COUNT_NODE_NAME, and the setter used for that also fires a change event.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CountOperation extends AbstractAlterListStructureOperation
{
    public static final String COUNT_NODE_NAME = "COUNT_NODE";
    
    public static final int TYPE_ATTRIBUTE = 0;
    public static final int TYPE_ELEMENT = 1;
    
    /**
     * Order must match TYPE_ATTRIBUTE and TYPE_ELEMENT, because the lookups use the array index as
     * the type.
     */
    private static final String[] s_countNodeTypeStrings = 
    {
        "Attribute",
        "Element"
    };
    
    private static final List s_countNodeTypeStringList = 
        Arrays.asList(s_countNodeTypeStrings);
    
    public static String[] getCountNodeTypesAsStringArray()
    {
        return s_countNodeTypeStrings;
    }
    
    public static List getCountNodeTypesAsStringList()
    {
        return s_countNodeTypeStringList;
    }
    
    public static String getCountNodeTypeAsString(int a_countNodeType)
    {
        // Only 0 and 1 are valid here; any other value throws ArrayIndexOutOfBoundsException.
        return getCountNodeTypesAsStringArray()[a_countNodeType];
    }
    
    public static int getCountNodeTypeFromString(String a_countNodeTypeString)
    {
        int countNodeType = 
            getCountNodeTypesAsStringList().indexOf(a_countNodeTypeString);
        
        if (countNodeType == -1)
        {
            throw new FetchRuntimeException("Invalid Type string: " + a_countNodeTypeString);
        }
        
        return countNodeType;
    }
    
    private String m_countNodeName = COUNT_NODE_NAME;
    private int m_countNodeType = TYPE_ATTRIBUTE;
    
    CountOperation()
    {
        
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        CountOperation copy = (CountOperation) super.clone();
        copy.setCountNodeName(getCountNodeName());
        copy.setCountNodeType(getCountNodeType());
        return (copy);
    }
    
    public String getCountNodeName()
    {
        return m_countNodeName;
    }
    
    public void setCountNodeName(String a_countNodeName)
    {
        m_countNodeName = a_countNodeName;
        fireChangeEventOccurred();
    }
    
    public int getCountNodeType()
    {
        return m_countNodeType;
    }
    
    public void setCountNodeType(int a_countNodeType)
    {
        m_countNodeType = a_countNodeType;
        fireChangeEventOccurred();
    }
    
    protected void applyToNode(Node a_node, Operation.Context a_context)
    {
        // Unlike a skip, a non-element node stops the operation with a runtime error.
        if (a_node.getNodeType() != Node.ELEMENT_NODE)
        {
            throw new FetchRuntimeException(
                    "Count operation not supported for node type: " + Nodes.getNodeTypeAsString(a_node));
        }
        
        // The count is the size of the list from Nodes.getChildElementsAsList; for a list of 3
        // items the stored string is "3".
        int count = Nodes.getChildElementsAsList(a_node).size();
        createNewNodeWithResultStr(a_node, String.valueOf(count), a_context);
    }
    
    private void createNewNodeWithResultStr(
            Node a_node, 
            String a_countStr,
            Operation.Context a_context)
    {
        String countNodeName = getCountNodeName();
        
        // StringUtils.isBlank is true for null, "" and whitespace-only names such as "  ".
        if (StringUtils.isBlank(countNodeName))
        {
            countNodeName = COUNT_NODE_NAME;
            // Saving the default through the setter changes the operation's own setting and fires
            // a change event while it is being applied.
            setCountNodeName(countNodeName);
        }
        
        Document xmlDoc = a_node.getOwnerDocument();
        
        switch (getCountNodeType())
        {
            case TYPE_ATTRIBUTE:
            {
                Attr attrNode = xmlDoc.createAttribute(countNodeName);
                attrNode.setValue(a_countStr);
                ((Element) a_node).setAttributeNode(attrNode);
                a_context.addToNodesAffectedAfter(attrNode);
                break;
            }
            
            case TYPE_ELEMENT:
            {
                Node newNode = Nodes.newElement(xmlDoc, countNodeName);
                Nodes.setChildTextNodeValue(newNode, a_countStr);
                // The count element is added after counting and is placed first among the
                // children, so it is not part of its own count.
                Nodes.appendNodeAsFirstChild(a_node, newNode);
                a_context.addToNodesAffectedAfter(newNode);
                break;
            }
            
            // Type values other than 0 and 1 add nothing and record nothing, without raising an
            // error.
            default:
            {
                break;
            }
        }
    }
}
