/*
 * Numbers the child elements of each element it is applied to, in document order, starting at a
 * configurable value and counting up by one. For each child it adds either an attribute or a new
 * child element, chosen by the index node type. That node takes the configured index node name and
 * holds the number as decimal text. The name, type and start value live in fields whose setters
 * each fire a change event. applyToNode reads those fields and hands the name and each number to
 * createNewNodeWithResultStr, which builds the node and reports it to the context.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IndexOperation extends AbstractAlterListStructureOperation
{
    public static final String INDEX_NODE_NAME = "INDEX_NODE";

    public static final int TYPE_ATTRIBUTE = 0;
    public static final int TYPE_ELEMENT = 1;

    /**
     * Order matches the TYPE_ constants, so a type value is its string's position in both the
     * array and the list.
     */
    private static final String[] s_indexNodeTypeStrings = {
        "Attribute", "Element"
    };
    private static final List s_indexNodeTypeStringList = Arrays.asList(s_indexNodeTypeStrings);

    private String m_indexNodeName = INDEX_NODE_NAME;

    private int m_indexNodeType = TYPE_ATTRIBUTE;

    private int m_startIndexAt = 1;

    public static String[] getIndexNodeTypesAsStringArray()
    {
        return s_indexNodeTypeStrings;
    }

    public static List getIndexNodeTypesAsStringList()
    {
        return s_indexNodeTypeStringList;
    }

    /**
     * A value other than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    public static String getIndexNodeTypeAsString(int a_indexNodeType)
    {
        return getIndexNodeTypesAsStringArray()[a_indexNodeType];
    }

    /**
     * The lookup is exact and case-sensitive: "Element" gives 1, while "element" throws.
     */
    public static int getIndexNodeTypeFromString(String a_indexNodeTypeString)
    {
        int indexNodeType = getIndexNodeTypesAsStringList().indexOf(a_indexNodeTypeString);
        if (indexNodeType == -1)
        {
            throw new FetchRuntimeException("Invalid Type string: " + a_indexNodeTypeString);
        }
        return indexNodeType;
    }

    IndexOperation()
    {
        super();
    }

    /**
     * Copying the fields through the setters fires one change event on the copy for each field.
     */
    public Object clone() throws CloneNotSupportedException
    {
        IndexOperation operation = (IndexOperation) super.clone();
        operation.setIndexNodeName(getIndexNodeName());
        operation.setIndexNodeType(getIndexNodeType());
        operation.setStartIndexAt(getStartIndexAt());
        return operation;
    }

    public String getIndexNodeName()
    {
        return m_indexNodeName;
    }

    public void setIndexNodeName(String a_indexNodeName)
    {
        m_indexNodeName = a_indexNodeName;
        fireChangeEventOccurred();
    }

    public int getIndexNodeType()
    {
        return m_indexNodeType;
    }

    public void setIndexNodeType(int a_indexNodeType)
    {
        m_indexNodeType = a_indexNodeType;
        fireChangeEventOccurred();
    }

    public int getStartIndexAt()
    {
        return m_startIndexAt;
    }

    public void setStartIndexAt(int a_startIndexAt)
    {
        m_startIndexAt = a_startIndexAt;
        fireChangeEventOccurred();
    }

    protected void applyToNode(Node a_node, Context a_context)
    {
        if (a_node.getNodeType() != Node.ELEMENT_NODE)
        {
            throw new FetchRuntimeException("Index operation not supported for node type: " + Nodes.getNodeTypeAsString(a_node));
        }
        // An element with no child elements gets no index nodes.
        List childList = Nodes.getChildElementsAsList(a_node);

        String indexNodeName = getIndexNodeName();
        // A null, empty or whitespace-only name falls back to INDEX_NODE. The fallback is stored
        // through the setter, so it fires a change event and is kept for later calls.
        if (StringUtils.isBlank(indexNodeName))
        {
            indexNodeName = INDEX_NODE_NAME;
            setIndexNodeName(indexNodeName);
        }

        // Example: a start of 1 and three child elements give "1", "2" and "3". A zero or negative
        // start is used as given.
        int index = getStartIndexAt();
        for (Iterator iter = childList.iterator(); iter.hasNext(); )
        {
            Node node = (Node) iter.next();
            createNewNodeWithResultStr(node, indexNodeName, String.valueOf(index), a_context);

            index++;
        }
    }

    private void createNewNodeWithResultStr(Node a_node, String a_indexNodeName, String a_indexStr, Context a_context)
    {
        Document xmlDoc = a_node.getOwnerDocument();

        // A type value other than the two constants matches no case and adds nothing.
        switch (getIndexNodeType())
        {
            case TYPE_ATTRIBUTE:
                // setAttributeNode replaces any attribute that already has this name, so applying
                // the operation again renumbers the children instead of adding duplicates.
                Attr attrNode = xmlDoc.createAttribute(a_indexNodeName);
                attrNode.setValue(a_indexStr);
                ((Element) a_node).setAttributeNode(attrNode);
                a_context.addToNodesAffectedAfter(attrNode);
                break;

            case TYPE_ELEMENT:
                // Unlike the attribute case, each application creates a fresh element and does not
                // replace an index element added before.
                Node newNode = Nodes.newElement(xmlDoc, a_indexNodeName);
                Nodes.setChildTextNodeValue(newNode, a_indexStr);
                Nodes.appendNodeAsFirstChild(a_node, newNode);
                a_context.addToNodesAffectedAfter(newNode);
                break;
        }
    }
}
