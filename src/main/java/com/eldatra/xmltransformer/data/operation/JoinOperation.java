/*
 * Joins the child rows of the element it is applied to with the child rows of one other node,
 * which a NodeRetriever finds relative to that element. A joined source row gets the children of
 * the matching join row through Nodes.appendChildren. Rows match when the flattened values of the
 * source key and join key retrievers are equal, ignoring case. The join type chooses between
 * matching on keys, matching on keys with empty padding rows for whatever is unmatched, a cross
 * product, or pairing by position. When newNodeForResult is set, the element is first deep-copied
 * as its prior sibling, and the copy receives the result.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JoinOperation extends AbstractAlterListStructureOperation
{
    public static final int TYPE_INNER = 0;
    public static final int TYPE_FULL_OUTER = 1;
    public static final int TYPE_CROSS_PRODUCT = 2;
    public static final int TYPE_BY_ROW_INDEX = 3;

    /**
     * Order matches the TYPE_ constants, so a join type value is its string's position in both the
     * array and the list.
     */
    private static final String[] s_joinTypeStrings = {
        "Inner", "Full Outer", "Cross Product", "By Row Index"
    };

    private static final List s_joinTypeStringList = Arrays.asList(s_joinTypeStrings);

    /**
     * The source key is evaluated on each source row and the join key on each join row. The
     * join-with retriever is evaluated on the element being processed.
     */
    private NodeRetriever m_sourceKey = null;
    private NodeRetriever m_joinWithNode = null;
    private NodeRetriever m_joinWithKey = null;
    private int m_joinType = TYPE_INNER;
    /**
     * When true, the join result goes into a deep copy placed before the original, and the
     * original rows are left as they were.
     */
    private boolean m_newNodeForResult = false;

    public static String[] getJoinTypesAsStringArray()
    {
        return s_joinTypeStrings;
    }

    public static List getJoinTypesAsStringList()
    {
        return s_joinTypeStringList;
    }

    public static String getJoinTypeAsString(int a_joinType)
    {
        return getJoinTypesAsStringArray()[a_joinType];
    }

    public static int getJoinTypeFromString(String a_joinTypeString)
    {
        int joinType = getJoinTypesAsStringList().indexOf(a_joinTypeString);
        if (joinType == -1)
        {
            throw new FetchRuntimeException("Invalid JoinType string: " + a_joinTypeString);
        }
        return joinType;
    }

    JoinOperation()
    {
        super();
    }

    /**
     * The copy receives the same NodeRetriever references as this operation, and each setter fires
     * a change event on it.
     */
    public Object clone() throws CloneNotSupportedException
    {
        JoinOperation operation = (JoinOperation) super.clone();
        operation.setSourceKey(getSourceKey());
        operation.setJoinWithNode(getJoinWithNode());
        operation.setJoinWithKey(getJoinWithKey());
        operation.setJoinType(getJoinType());
        operation.setNewNodeForResult(isNewNodeForResult());
        return operation;
    }

    public NodeRetriever getSourceKey()
    {
        return m_sourceKey;
    }

    public void setSourceKey(NodeRetriever a_sourceKey)
    {
        m_sourceKey = a_sourceKey;
        fireChangeEventOccurred();
    }

    public NodeRetriever getJoinWithNode()
    {
        return m_joinWithNode;
    }

    public void setJoinWithNode(NodeRetriever a_joinWithNode)
    {
        m_joinWithNode = a_joinWithNode;
        fireChangeEventOccurred();
    }

    public NodeRetriever getJoinWithKey()
    {
        return m_joinWithKey;
    }

    public void setJoinWithKey(NodeRetriever a_joinWithKey)
    {
        m_joinWithKey = a_joinWithKey;
        fireChangeEventOccurred();
    }

    public int getJoinType()
    {
        return m_joinType;
    }

    public void setJoinType(int a_joinType)
    {
        m_joinType = a_joinType;
        fireChangeEventOccurred();
    }

    public boolean isNewNodeForResult()
    {
        return m_newNodeForResult;
    }

    public void setNewNodeForResult(boolean a_newNodeForResult)
    {
        m_newNodeForResult = a_newNodeForResult;
        fireChangeEventOccurred();
    }

    protected void applyToNode(Node a_node, Context a_context)
    {
        if (a_node.getNodeType() != Node.ELEMENT_NODE)
        {
            throw new FetchRuntimeException("Join operation not supported for node type: " + Nodes.getNodeTypeAsString(a_node));
        }
        // With no join-with retriever, or when it finds zero nodes or more than one, the element
        // is left untouched and no error is raised.
        if (getJoinWithNode() != null)
        {
            List joinWithNodeList = getJoinWithNode().getNodes(a_node);

            if (joinWithNodeList.size() == 1)
            {
                Node sourceNode = a_node;
                Node joinWithNode = (Node) joinWithNodeList.get(0);

                if (isNewNodeForResult())
                {
                    // The deep clone goes directly before the original and becomes the element
                    // whose rows are joined.
                    sourceNode = Nodes.insertAsPriorSibling(a_node, a_node.cloneNode(true));
                    a_context.addToNodesAffectedAfter(sourceNode);
                }

                List sourceNodeRowList = Nodes.getChildElementsAsList(sourceNode);
                List joinWithNodeRowList = Nodes.getChildElementsAsList(joinWithNode);

                // A join type outside the four constants matches no case, and the rows stay as
                // they are; any copy made above stays in place.
                switch (getJoinType())
                {
                    case TYPE_INNER:
                        performInnerJoin(sourceNodeRowList, joinWithNodeRowList, a_context);
                        break;
                    case TYPE_FULL_OUTER:
                        performFullOuterJoin(sourceNodeRowList, joinWithNodeRowList, a_context);
                        break;
                    case TYPE_CROSS_PRODUCT:
                        performCrossProductJoin(sourceNodeRowList, joinWithNodeRowList, a_context);
                        break;
                    case TYPE_BY_ROW_INDEX:
                        performMergeJoin(sourceNodeRowList, joinWithNodeRowList, a_context);
                        break;
                }
            }
        }
    }

    /**
     * Compares every source row with every join row, so a source row that matches several join
     * rows gets children from each of them, in join-list order. Source rows without a match are
     * kept unchanged.
     */
    private void performInnerJoin(List a_sourceNodeRowList, List a_joinWithNodeRowList, Context a_context)
    {
        Node currSourceRowNode;
        Node currJoinWithRowNode;
        String sourceKey;
        String joinWithKey;

        for (int i = 0; i < a_sourceNodeRowList.size(); i++)
        {
            currSourceRowNode = (Node) a_sourceNodeRowList.get(i);
            sourceKey = Utils.getRelativeNodesJoinedFlattenedValue(getSourceKey(), currSourceRowNode);

            for (int j = 0; j < a_joinWithNodeRowList.size(); j++)
            {
                currJoinWithRowNode = (Node) a_joinWithNodeRowList.get(j);
                joinWithKey = Utils.getRelativeNodesJoinedFlattenedValue(getJoinWithKey(), currJoinWithRowNode);

                // Example: the keys "A1" and "a1" match, because equalsIgnoreCase ignores case.
                if (sourceKey.equalsIgnoreCase(joinWithKey))
                {
                    Nodes.appendChildren(currSourceRowNode, currJoinWithRowNode, true);
                    a_context.addToNodesAffectedAfter(currSourceRowNode);
                }
            }
        }
    }

    private void performFullOuterJoin(List a_sourceNodeRowList, List a_joinWithNodeRowList, Context a_context)
    {
        Node currSourceRowNode;
        Node currJoinWithRowNode;
        String sourceKey;
        String joinWithKey;
        String rowName;
        Node parentNode;
        Node clonedRowNode;
        boolean sourceRowMatched = false;
        // One flag per join row, set once any source row matches it; join rows still false after
        // the loop are later added as new rows.
        boolean[] joinWithRowMatched = new boolean[a_joinWithNodeRowList.size()];

        // Empty templates of the first row in each list, used as padding. They are built before
        // the loop appends anything, so the source template holds only the source's own fields.
        // Each is null when its list is empty.
        Node sourceRowStructureNode = getListFirstNodeStructure(a_sourceNodeRowList);
        Node joinWithRowStructureNode = getListFirstNodeStructure(a_joinWithNodeRowList);

        for (int i = 0; i < a_sourceNodeRowList.size(); i++)
        {
            currSourceRowNode = (Node) a_sourceNodeRowList.get(i);
            sourceKey = Utils.getRelativeNodesJoinedFlattenedValue(getSourceKey(), currSourceRowNode);

            sourceRowMatched = false;
            for (int j = 0; j < a_joinWithNodeRowList.size(); j++)
            {
                currJoinWithRowNode = (Node) a_joinWithNodeRowList.get(j);
                joinWithKey = Utils.getRelativeNodesJoinedFlattenedValue(getJoinWithKey(), currJoinWithRowNode);

                if (sourceKey.equalsIgnoreCase(joinWithKey))
                {
                    Nodes.appendChildren(currSourceRowNode, currJoinWithRowNode, true);
                    a_context.addToNodesAffectedAfter(currSourceRowNode);

                    // Once set, neither flag is cleared again within this source row.
                    if (!sourceRowMatched)
                        sourceRowMatched = true;
                    if (!joinWithRowMatched[j])
                        joinWithRowMatched[j] = true;
                }
            }
            // An empty join list has no fields to add.
            if (!sourceRowMatched && joinWithRowStructureNode != null)
            {
                Nodes.appendChildren(currSourceRowNode, joinWithRowStructureNode, true);
                a_context.addToNodesAffectedAfter(currSourceRowNode);
            }
        }

        // Unmatched join rows are added only when a source row exists to supply the row name and
        // the parent; with no source rows they are dropped.
        if (a_sourceNodeRowList.size() > 0)
        {
            rowName = ((Node) a_sourceNodeRowList.get(0)).getNodeName();
            parentNode = ((Node) a_sourceNodeRowList.get(0)).getParentNode();

            for (int i = 0; i < joinWithRowMatched.length; i++)
            {
                if (!joinWithRowMatched[i])
                {
                    // Example: the source rows are named row and an unmatched join row is named
                    // item. A deep copy of the join row gets the empty source fields and is
                    // appended under the source rows' parent. It is then passed to
                    // Utils.replaceElementWithRenamedNode with the name row, and the node that
                    // call returns is what the context records.
                    clonedRowNode = ((Node) a_joinWithNodeRowList.get(i)).cloneNode(true);
                    Nodes.appendChildren(clonedRowNode, sourceRowStructureNode, true);
                    parentNode.appendChild(clonedRowNode);
                    clonedRowNode = Utils.replaceElementWithRenamedNode((Element) clonedRowNode, rowName);
                    a_context.addToNodesAffectedAfter(clonedRowNode);
                }
            }
        }
    }

    /**
     * Each source row is replaced by one deep copy for each join row. The copies are appended at
     * the end of the row's parent, each with that join row's children added, and then the original
     * row is removed. Example: 2 source rows and 3 join rows leave 6 rows. With no join rows,
     * every source row is removed.
     */
    private void performCrossProductJoin(List a_sourceNodeRowList, List a_joinWithNodeRowList, Context a_context)
    {
        Node currSourceRowNode;
        Node currJoinWithRowNode;
        Node sourceParentNode;
        Node sourceNode;

        for (int i = 0; i < a_sourceNodeRowList.size(); i++)
        {
            currSourceRowNode = (Node) a_sourceNodeRowList.get(i);
            sourceParentNode = currSourceRowNode.getParentNode();

            for (int j = 0; j < a_joinWithNodeRowList.size(); j++)
            {
                currJoinWithRowNode = (Node) a_joinWithNodeRowList.get(j);
                // Each copy is cloned from the untouched original, so a copy holds only its own
                // join row's children and none from earlier join rows.
                sourceNode = currSourceRowNode.cloneNode(true);
                sourceParentNode.appendChild(sourceNode);
                Nodes.appendChildren(sourceNode, currJoinWithRowNode, true);
                a_context.addToNodesAffectedAfter(sourceNode);
            }
            sourceParentNode.removeChild(currSourceRowNode);
        }
    }

    /**
     * Pairs rows by position: source row i gets the children of join row i. The loop stops at the
     * shorter list, so extra rows in either list are left unchanged. Example: 3 source rows and 2
     * join rows join only rows 0 and 1.
     */
    private void performMergeJoin(List a_sourceNodeRowList, List a_joinWithNodeRowList, Context a_context)
    {
        Node currSourceRowNode;
        Node currJoinWithRowNode;

        for (int i = 0; i < a_sourceNodeRowList.size() && i < a_joinWithNodeRowList.size(); i++)
        {
            currSourceRowNode = (Node) a_sourceNodeRowList.get(i);
            currJoinWithRowNode = (Node) a_joinWithNodeRowList.get(i);

            Nodes.appendChildren(currSourceRowNode, currJoinWithRowNode, true);
            a_context.addToNodesAffectedAfter(currSourceRowNode);

            if (i == (a_joinWithNodeRowList.size() - 1))
                break;
        }
    }

    /**
     * Builds an empty row template from a deep copy of the first node in the list. Each child of
     * the copy is emptied of its own children, and Nodes.deleteAllChildTextNodes is then applied
     * to the copy. Returns null for an empty list.
     */
    private Node getListFirstNodeStructure(List a_list)
    {
        Node rowStructureNode = null;
        if (a_list.size() >= 1)
        {
            rowStructureNode = ((Node) a_list.get(0)).cloneNode(true);
            NodeList childNodes = rowStructureNode.getChildNodes();
            // The NodeList is live, but emptying a child does not add or remove children of the
            // copy, so the length and indexes stay stable during the loop.
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                Nodes.removeAllChildren(childNodes.item(i));
            }
            Nodes.deleteAllChildTextNodes(rowStructureNode);
        }
        return rowStructureNode;
    }
}
