/*
 * Copies a node between adjacent rows of a list element. The element's child elements are taken as
 * rows in order, and for each neighbouring pair, the first node the copy retriever selects
 * relative to the source row is deep-cloned and appended to the other row. The copy type sets the
 * direction: previous-sibling copies each row's match into the row before it, and next-sibling
 * copies it into the row after it. Each appended clone is reported to the context, and nothing is
 * done unless a retriever with at least one XPath expression is set.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class CustomListCopyPrevNextRowOperation extends AbstractAlterListStructureOperation
{
    public static final int TYPE_PREV_SIBLING = 0;
    public static final int TYPE_NEXT_SIBLING = 1;

    /**
     * Labels are indexed by the TYPE_ constants, so position 0 is "Previous Sibling" and 1 is
     * "Next Sibling"; the list is a view of the same array.
     */
    private static final String[] s_copyTypeStrings = new String[] { "Previous Sibling",
            "Next Sibling" };

    private static final List s_copyTypeStringList = Arrays
            .asList(s_copyTypeStrings);

    public static String[] getCopyTypesAsStringArray()
    {
        return s_copyTypeStrings;
    }

    public static List getCopyTypesAsStringList()
    {
        return s_copyTypeStringList;
    }

    /**
     * An int outside 0 and 1 throws ArrayIndexOutOfBoundsException.
     */
    public static String getCopyTypeAsString(int a_copyType)
    {
        return getCopyTypesAsStringArray()[a_copyType];
    }

    /**
     * Matches the label exactly, including case, so "Next Sibling" gives 1; any other text throws
     * FetchRuntimeException.
     */
    public static int getCopyTypeFromString(String a_copyTypeString)
    {
        int copyType = getCopyTypesAsStringList().indexOf(a_copyTypeString);

        if (copyType == -1)
        {
            throw new FetchRuntimeException("Invalid CopyType string: "
                    + a_copyTypeString);
        }

        return copyType;
    }

    private NodeRetriever m_copyNode = null;

    /**
     * Defaults to next-sibling copying.
     */
    private int m_copyType = CustomListCopyPrevNextRowOperation.TYPE_NEXT_SIBLING;

    CustomListCopyPrevNextRowOperation()
    {
        super();
    }

    /**
     * The retriever reference is shared with the clone rather than copied, and each setter fires a
     * change event.
     */
    public Object clone() throws CloneNotSupportedException
    {
        CustomListCopyPrevNextRowOperation operation = (CustomListCopyPrevNextRowOperation) super
                .clone();
        operation.setCopyNode(getCopyNode());
        operation.setCopyType(getCopyType());

        return operation;
    }

    public NodeRetriever getCopyNode()
    {
        return m_copyNode;
    }

    public void setCopyNode(NodeRetriever a_copyNode)
    {
        m_copyNode = a_copyNode;
        fireChangeEventOccurred();
    }

    public int getCopyType()
    {
        return m_copyType;
    }

    public void setCopyType(int a_copyType)
    {
        m_copyType = a_copyType;
        fireChangeEventOccurred();
    }

    protected void applyToNode(Node a_node, Operation.Context a_context)
    {
        List rowList;

        if ((a_node.getNodeType() != Node.ELEMENT_NODE))
        {
            throw new FetchRuntimeException(
                    "Farelogix List Copy operation not supported for node type: "
                            + Nodes.getNodeTypeAsString(a_node));
        }
        // The retriever is assumed to be an XPathNodeRetriever; with none set or no expressions,
        // the element is left unchanged. A copy type other than 0 or 1 matches no case and also
        // does nothing.
        if (getCopyNode() != null && ((XPathNodeRetriever)getCopyNode()).getXPathExpressions().size() > 0)
        {
        	rowList = Nodes.getChildElementsAsList(a_node);
        	
            switch (getCopyType())
            {
                case CustomListCopyPrevNextRowOperation.TYPE_PREV_SIBLING:
                    performPrevSiblingCopy(rowList, a_context);
                    break;
                case CustomListCopyPrevNextRowOperation.TYPE_NEXT_SIBLING:
                    performNextSiblingCopy(rowList, a_context);
                    break;
            }
        }
    }

    /**
     * Row i is the source and row i - 1 the target, so the first row is never copied from and the
     * last never receives; with three rows, row 1 goes to row 0 and row 2 to row 1, and fewer than
     * two rows means no copies.
     */
    private void performPrevSiblingCopy(List a_rowList, Operation.Context a_context)
    {
        Node currNode;
        Node prevNode;
        NodeRetriever copyNodeNR = getCopyNode();

        for (int i = 1; i < a_rowList.size(); i++)
        {
            currNode = (Node) a_rowList.get(i);
            prevNode = (Node) a_rowList.get(i - 1);

            Node copyNode = Utils.getFirstRelativeNode(copyNodeNR, currNode);

            if (copyNode != null)
            {
                // A deep clone is appended so the source row keeps its own node.
                Node clonedCopyNode = copyNode.cloneNode(true);
                prevNode.appendChild(clonedCopyNode);
                
                a_context.addToNodesAffectedAfter(clonedCopyNode);
            }
        }
    }

    /**
     * Mirror of the previous-sibling case: row i feeds row i + 1, so with three rows, row 0 goes
     * to row 1 and row 1 to row 2, and the last row is never a source.
     */
    private void performNextSiblingCopy(List a_rowList, Operation.Context a_context)
    {
        Node currNode;
        Node nextNode;
        NodeRetriever copyNodeNR = getCopyNode();

        for (int i = 0; i < a_rowList.size() - 1; i++)
        {
            currNode = (Node) a_rowList.get(i);
            nextNode = (Node) a_rowList.get(i + 1);

            Node copyNode = Utils.getFirstRelativeNode(copyNodeNR, currNode);

            if (copyNode != null)
            {
                Node clonedCopyNode = copyNode.cloneNode(true);
                nextNode.appendChild(clonedCopyNode);
                a_context.addToNodesAffectedAfter(clonedCopyNode);
            }
        }
    }
}
