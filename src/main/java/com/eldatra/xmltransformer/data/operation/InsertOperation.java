/*
 * Adds one new node, with a configured name and value, for each node the operation is applied to.
 * Under an element it can add an element, an attribute or text, or it can wrap the element, or all
 * of its siblings, in a new element; a non-empty text node can only be wrapped. applyToNode sends
 * elements to insertIntoElement and text or CDATA nodes to insertIntoText. It throws
 * FetchRuntimeException for attribute nodes, for other node types and for locations that cannot
 * apply to text. Nodes that are created or moved are reported to the context through
 * addToNodesAffectedAfter.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class InsertOperation extends AbstractAlterStructureOperation
{
    public static final int LOCATION_FIRST_CHILD = 0;
    public static final int LOCATION_LAST_CHILD = 1;
    public static final int LOCATION_PRIOR_SIBLING = 2;
    public static final int LOCATION_PARENT = 3;
    public static final int LOCATION_PARENT_INCLUDE_SIBLINGS = 4;

    public static final int TYPE_ELEMENT = 0;
    public static final int TYPE_ATTRIBUTE = 1;
    public static final int TYPE_TEXT = 2;

    /**
     * Order matches the LOCATION_ constants, so a location value is its string's position in both
     * the array and the list.
     */
    private static final String[] s_locationStrings = {
        "As First Child", "As Last Child", "As Prior Sibling",
        "As Parent", "As Parent Of All Siblings"
    };
    private static final List s_locationStringList = Arrays.asList(s_locationStrings);

    /**
     * Order matches the TYPE_ constants, so "Text" sits at index 2, the value of TYPE_TEXT.
     */
    private static final String[] s_nodeTypeStrings = {
        "Element", "Attribute", "Text"
    };
    private static final List s_nodeTypeStringList = Arrays.asList(s_nodeTypeStrings);

    /**
     * Marks, in the document being transformed, a wrapper this operation made around all
     * siblings.
     */
    private static final String WRAPPER_OF_SIBLINGS = "InsertOperation.wrapperOfSiblings";

    private int m_nodeType = TYPE_ELEMENT;
    private int m_insertLocation = LOCATION_LAST_CHILD;
    private String m_newName = "NEW_NODE";
    private String m_newValue = "";

    public static String[] getLocationsAsStringArray()
    {
        return s_locationStrings;
    }

    public static List getLocationsAsStringList()
    {
        return s_locationStringList;
    }

    /**
     * A value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public static String getLocationAsString(int location)
    {
        return getLocationsAsStringArray()[location];
    }

    /**
     * The match is exact and case-sensitive, so "as parent" is rejected while "As Parent" gives 3.
     */
    public static int getLocationFromString(String locationString)
    {
        int location = getLocationsAsStringList().indexOf(locationString);
        if (location == -1)
        {
            throw new FetchRuntimeException("Invalid Location string: " + locationString);
        }
        return location;
    }

    public static String[] getNodeTypesAsStringArray()
    {
        return s_nodeTypeStrings;
    }

    public static List getNodeTypesAsStringList()
    {
        return s_nodeTypeStringList;
    }

    public static String getNodeTypeAsString(int nodeType)
    {
        return getNodeTypesAsStringArray()[nodeType];
    }

    public static int getNodeTypeFromString(String nodeTypeString)
    {
        int nodeType = getNodeTypesAsStringList().indexOf(nodeTypeString);
        if (nodeType == -1)
        {
            throw new FetchRuntimeException("Invalid NodeType string: " + nodeTypeString);
        }
        return nodeType;
    }

    InsertOperation()
    {
        super();
    }

    /**
     * Each setter fires a change event on the copy as it copies one field across.
     */
    public Object clone() throws CloneNotSupportedException
    {
        InsertOperation operation = (InsertOperation) super.clone();
        operation.setNodeType(getNodeType());
        operation.setInsertLocation(getInsertLocation());
        operation.setNewName(getNewName());
        operation.setNewValue(getNewValue());
        return operation;
    }

    public int getNodeType()
    {
        return m_nodeType;
    }

    public void setNodeType(int nodeType)
    {
        m_nodeType = nodeType;
        fireChangeEventOccurred();
    }

    public int getInsertLocation()
    {
        return m_insertLocation;
    }

    public void setInsertLocation(int insertLocation)
    {
        m_insertLocation = insertLocation;
        fireChangeEventOccurred();
    }

    public String getNewName()
    {
        return m_newName;
    }

    public void setNewName(String newName)
    {
        m_newName = newName;
        fireChangeEventOccurred();
    }

    public String getNewValue()
    {
        return m_newValue;
    }

    public void setNewValue(String newValue)
    {
        m_newValue = newValue;
        fireChangeEventOccurred();
    }

    protected void applyToNode(Node node, Context context)
    {
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
                insertIntoElement((Element) node, context);
                break;
            case Node.ATTRIBUTE_NODE:
                throw new FetchRuntimeException("Can not insert into Attribute Node");
            // Text and CDATA nodes share one path; the cast to Text holds for both because
            // CDATASection extends Text. Only the two parent locations can apply here.
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                switch (getInsertLocation())
                {
                    case LOCATION_FIRST_CHILD:
                    case LOCATION_LAST_CHILD:
                        throw new FetchRuntimeException("Can not insert children into Text Node");
                    case LOCATION_PRIOR_SIBLING:
                        throw new FetchRuntimeException("Can not insert into prior sibling of Text Node");
                    case LOCATION_PARENT:
                    case LOCATION_PARENT_INCLUDE_SIBLINGS:
                        insertIntoText((Text) node, context);
                        break;
                    default:
                        throw new FetchRuntimeException("Unexpected insert location: " + getInsertLocation());
                }
                break;
            default:
                throw new FetchRuntimeException("Node type currently not supported: " + node.getNodeType());
        }
    }

    private void insertIntoElement(Element element, Context context)
    {
        Document xmlDoc = element.getOwnerDocument();
        String name = getNewName();
        String value = getNewValue();
        // An empty value becomes null, so the element branches build elements without text and the
        // text branch then adds nothing.
        if (value.equals(""))
            value = null;

        Element newNode;
        Attr newAttribute;
        Text newText;
        Node parentNode;

        switch (getNodeType())
        {
            case TYPE_ELEMENT:
                switch (getInsertLocation())
                {
                    case LOCATION_FIRST_CHILD:
                        newNode = Nodes.newElement(xmlDoc, name, value);
                        // getFirstChild is null on an element with no children, and insertBefore
                        // with a null reference appends, so the first-child case also works on an
                        // empty element.
                        element.insertBefore(newNode, element.getFirstChild());
                        // Both the target element and the new child are reported, because the
                        // target's content changed too.
                        context.addToNodesAffectedAfter(element);
                        context.addToNodesAffectedAfter(newNode);
                        break;
                    case LOCATION_LAST_CHILD:
                        newNode = Nodes.newElement(xmlDoc, name, value);
                        element.appendChild(newNode);
                        context.addToNodesAffectedAfter(element);
                        context.addToNodesAffectedAfter(newNode);
                        break;
                    case LOCATION_PRIOR_SIBLING:
                        newNode = Nodes.newElement(xmlDoc, name, value);
                        // The element must have a parent; the new element goes directly before it,
                        // among its own siblings.
                        element.getParentNode().insertBefore(newNode, element);
                        context.addToNodesAffectedAfter(element);
                        context.addToNodesAffectedAfter(newNode);
                        break;
                    case LOCATION_PARENT:
                        // A wrapper takes no value, so it holds only the element it wraps. The
                        // wrapper is inserted first at the element's position; appendChild then
                        // moves the element out of the parent and into the wrapper, which keeps
                        // the element's old place in the sibling order.
                        newNode = Nodes.newElement(xmlDoc, name);
                        element.getParentNode().insertBefore(newNode, element);
                        newNode.appendChild(element);
                        context.addToNodesAffectedAfter(element);
                        context.addToNodesAffectedAfter(newNode);
                        break;
                    case LOCATION_PARENT_INCLUDE_SIBLINGS:
                        newNode = Nodes.newElement(xmlDoc, name);
                        parentNode = element.getParentNode();
                        // A later match among siblings already wrapped finds the wrapper as its
                        // parent, and that wrapper holds them all already.
                        if (parentNode.getUserData(WRAPPER_OF_SIBLINGS) == this)
                            break;
                        // This marker lets the check above recognise the wrapper when a later
                        // sibling matches. It holds this operation instance, so a wrapper made by
                        // any other instance, a clone included, is not treated as its own.
                        newNode.setUserData(WRAPPER_OF_SIBLINGS, this, null);
                        // Each appendChild moves the parent's current first child into the
                        // wrapper, so reading getFirstChild again walks the list until the parent
                        // is empty. Every kind of child moves, text included. Example: a parent
                        // holding a, a text node and b ends up holding only the wrapper, which
                        // holds a, the text node and b.
                        Node childNode = parentNode.getFirstChild();
                        while (childNode != null)
                        {
                            newNode.appendChild(childNode);
                            context.addToNodesAffectedAfter(childNode);
                            childNode = parentNode.getFirstChild();
                        }
                        // Appended only after the loop has emptied the parent, so the wrapper
                        // becomes the parent's only child.
                        parentNode.appendChild(newNode);
                        context.addToNodesAffectedAfter(element);
                        break;
                    default:
                        throw new FetchRuntimeException("Unexpected insert location: " + getInsertLocation());
                }
                break;
            case TYPE_ATTRIBUTE:
                // Attributes ignore the location setting; setAttributeNode replaces any attribute
                // that already has this name.
                newAttribute = xmlDoc.createAttribute(name);
                newAttribute.setValue(value);
                element.setAttributeNode(newAttribute);
                context.addToNodesAffectedAfter(newAttribute);
                break;
            case TYPE_TEXT:
                // A non-empty value always goes in as the last child, whatever the location
                // setting.
                if (value != null)
                {
                    newText = xmlDoc.createTextNode(value);
                    element.appendChild(newText);
                    context.addToNodesAffectedAfter(newText);
                }
                break;
            default:
                throw new FetchRuntimeException("Unexpected node type: " + getNodeType());
        }
    }

    private void insertIntoText(Text text, Context context)
    {
        // Empty text is left unwrapped and nothing is reported.
        if (text.getNodeValue().equals(""))
            return;

        Document xmlDoc = text.getOwnerDocument();
        Element newNode;

        // For text, both parent locations wrap only this node and not its siblings. The attribute
        // and text node types throw here.
        switch (getNodeType())
        {
            case TYPE_ELEMENT:
                newNode = Nodes.newElement(xmlDoc, getNewName());
                // This uses the same insert-then-move order as wrapping an element, so the text
                // keeps its position among its siblings.
                text.getParentNode().insertBefore(newNode, text);
                newNode.appendChild(text);
                context.addToNodesAffectedAfter(text);
                context.addToNodesAffectedAfter(newNode);
                break;
            default:
                throw new FetchRuntimeException("Unexpected node type: " + getNodeType());
        }
    }
}
