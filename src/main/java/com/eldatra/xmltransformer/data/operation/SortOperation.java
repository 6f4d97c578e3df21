package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Sorts all children Nodes of selected Node
 */
public class SortOperation extends AbstractAlterStructureOperation {
    /**
     * These must be kept in sync with s_sortTypeStrings.
     */
    public static final int TYPE_ALPHA_ASC = 0;     // Alphabetic Ascending
    public static final int TYPE_ALPHA_DESC = 1;    // Alphabetic Descending
    public static final int TYPE_NUMERIC_ASC = 2;   // Numeric Ascending
    public static final int TYPE_NUMERIC_DESC = 3;  // Numeric Descending
    public static final int TYPE_ORDER_BY = 4;      // Order by Other List
    /**
     * Index in this array is the sort type code, so the order here must match the TYPE_ constants
     * above; getSortTypeFromString relies on the same order.
     */
    private static final String[] s_sortTypeStrings = { "Alphabetic Ascending", "Alphabetic Descending",
                                                        "Numerical Ascending", "Numerical Descending",
                                                        "Order by Other List"};
    /**
     * Backed by s_sortTypeStrings, so indexOf on this list returns the matching TYPE_ constant.
     */
    private static final List s_sortTypeStringList = Arrays.asList(s_sortTypeStrings);

    public static String[] getSortTypesAsStringArray() {
        // Returns the shared array itself, so a caller that writes into it changes the names for
        // every instance.
        return s_sortTypeStrings;
    }

    public static List getSortTypesAsStringList() {
        return s_sortTypeStringList;
    }

    public static String getSortTypeAsString(int a_sortType) {
        // No range check: a type outside 0..4 throws ArrayIndexOutOfBoundsException.
        return getSortTypesAsStringArray()[a_sortType];
    }

    public static int getSortTypeFromString(String a_sortTypeString) {
        // Match is exact and case-sensitive; "Numeric Ascending" is not found because the stored
        // text reads "Numerical".
        int sortType = getSortTypesAsStringList().indexOf(a_sortTypeString);
        if (sortType == -1) {
            throw new FetchRuntimeException("Invalid SortType string: " + a_sortTypeString);
        }

        return sortType;
    }

    private NodeRetriever m_sortKey = null;
    /**
     * Numeric ascending is the default when no type has been set.
     */
    private int m_sortType = TYPE_NUMERIC_ASC;
    private NodeRetriever m_orderByNode = null;
    private NodeRetriever m_orderByKey = null;

    SortOperation() {}

    public Object clone() throws CloneNotSupportedException {
        SortOperation operation = (SortOperation) super.clone();
        // Only the sort key is re-set here; type and order-by fields keep whatever super.clone()
        // copied.
        operation.setSortKey(getSortKey());

        return operation;
    }

    public NodeRetriever getSortKey() {
        return m_sortKey;
    }

    public void setSortKey(NodeRetriever a_sortKey) {
        m_sortKey = a_sortKey;
        fireChangeEventOccurred();
    }

    public int getSortType() {
        return m_sortType;
    }

    public void setSortType(int a_sortType) {
        m_sortType = a_sortType;
        fireChangeEventOccurred();
    }

    public NodeRetriever getOrderByNode() {
        return m_orderByNode;
    }

    public void setOrderByNode(NodeRetriever a_orderByNode) {
        m_orderByNode = a_orderByNode;
        fireChangeEventOccurred();
    }

    public NodeRetriever getOrderByKey() {
        return m_orderByKey;
    }

    public void setOrderByKey(NodeRetriever a_orderByKey) {
        m_orderByKey = a_orderByKey;
        fireChangeEventOccurred();
    }

    protected void applyToNode(Node a_node, Operation.Context a_context) {
        // Must be Element type
        if (a_node.getNodeType() != Node.ELEMENT_NODE) {
            throw new FetchRuntimeException("Sort operation not supported for node type: " + Nodes.getNodeTypeAsString(a_node));
        }

        List sortRowList = Nodes.getChildElementsAsList(a_node);
        NodeRetriever sortKeyNR = getSortKey();
        int sortType = getSortType();

        // Before we create a comparator, we first handle TYPE_ORDER_BY since it's SPECIAL
        if (sortType == TYPE_ORDER_BY) {
            NodeRetriever orderByNodeNR = getOrderByNode();
            NodeRetriever orderByKeyNR = getOrderByKey();
            // The cast assumes any order-by retriever is an XPathNodeRetriever; another
            // implementation throws ClassCastException. An empty expression list counts as not
            // set.
            if (orderByNodeNR != null && 
                    ((XPathNodeRetriever) orderByNodeNR).getXPathExpressions().size() > 0) {
                // The OrderByNode is looked up relative to the node being sorted.
                List orderByNodeList = orderByNodeNR.getNodes(a_node);
                // Zero or several matching order-by nodes make the sort a silent no-op rather than
                // an error.
                if (orderByNodeList.size() != 1) return;
                Node orderByNode = (Node) orderByNodeList.get(0);
                // Each child element of the order-by node gives one key, in turn; its order sets
                // the output order.
                List orderRowList = Nodes.getChildElementsAsList(orderByNode);

                List orderedList = new ArrayList();

                // Loop thru all these rows...
                Iterator orderRowIter = orderRowList.iterator();
                while (orderRowIter.hasNext()) {
                    Node currNode = (Node) orderRowIter.next();
                    // Get the key value for each order row
                    String orderValue = Utils.getRelativeNodesJoinedFlattenedValue(orderByKeyNR, currNode);

                    // Make a COPY of the sortRowList because we're going to be deleting stuff
                    // and their iterator will barf with the same list.
                    List tempSortRowList = new ArrayList();
                    // A fresh copy is made for every order row because sortRowList shrinks as
                    // matches are removed.
                    Iterator sortRowCopyIter = sortRowList.iterator();
                    while (sortRowCopyIter.hasNext()) {
                        tempSortRowList.add(sortRowCopyIter.next());
                    }

                    // For each of the sortable rows, see if it matches the OrderBy Key.  If match, 
                    // save the node and delete from the 'pull' list.
                    Iterator tempIter = tempSortRowList.iterator();
                    while (tempIter.hasNext()) {
                        Node currSortNode = (Node) tempIter.next();
                        String sortValue = Utils.getRelativeNodesJoinedFlattenedValue(sortKeyNR, currSortNode);
                        // Match ignores case; every sort row equal to this key is taken, so one
                        // order row can pull several rows, kept in their original relative order.
                        if (sortValue.equalsIgnoreCase(orderValue)) {
                            orderedList.add(currSortNode);
                            // Removing a row keeps it from matching a later order row with the
                            // same key, so each row is placed once.
                            sortRowList.remove(currSortNode);
                        }
                    }
                }

                // If we have remaining rows in sortRowList, just add them to the bottom.
                Iterator remainingIter = sortRowList.iterator();
                // Unmatched rows keep their original relative order after all matched rows.
                while (remainingIter.hasNext()) {
                    orderedList.add(remainingIter.next());
                }

                // Now add all the rows of the newly ordered Node in order.
                //
                // NOTE: The rows are already children of a_node, so appending them doesn't add
                // anything, it simply moves each one to the end (a node may only belong to
                // one parent at a time), which reorders them.
                Iterator orderedIter = orderedList.iterator();
                while (orderedIter.hasNext()) {
                    Node currNode = (Node) orderedIter.next();
                    // The context records each moved row.
                    a_node.appendChild(currNode);
                    a_context.addToNodesAffectedAfter(currNode);
                }
            } else {
                throw new FetchRuntimeException("Please enter Order By Node.");
            }
            // Order-by mode never reaches the comparator below.
            return;
        }

        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                // Values are always Strings here; numeric modes have already replaced non-numbers
                // with "0".
                String strValue1 = ((NodeAndValue) o1).value.toString();
                String strValue2 = ((NodeAndValue) o2).value.toString();
                Double doubleValue1 = null, doubleValue2 = null;
                if (getSortType() == TYPE_NUMERIC_ASC || getSortType() == TYPE_NUMERIC_DESC) {
                    // Parsed again on every comparison; this relies on the "0" substitution below
                    // so the parse does not throw.
                    doubleValue1 = new Double(strValue1);
                    doubleValue2 = new Double(strValue2);
                }
                switch (getSortType()) {
                    // Plain String.compareTo is case-sensitive and by char code, so "B" sorts
                    // before "a".
                    case TYPE_ALPHA_ASC : return strValue1.compareTo(strValue2);
                    case TYPE_ALPHA_DESC : return strValue2.compareTo(strValue1); 
                    case TYPE_NUMERIC_ASC : return doubleValue1.compareTo(doubleValue2);
                    case TYPE_NUMERIC_DESC : return doubleValue2.compareTo(doubleValue1);
                }
                // Any other type leaves every pair equal; Collections.sort is stable, so order is
                // unchanged.
                return 0;
           }
        };

        List valueList = new ArrayList();
        // Loop thru all these rows...
        for (int i = 0; i < sortRowList.size(); i++) {
            Node currNode = (Node) sortRowList.get(i);
            // Grab the value of the selected SortKey values for this row to compare...
            String sortValue = Utils.getRelativeNodesJoinedFlattenedValue(sortKeyNR, currNode);
            // For example "abc" and "" both sort as 0, alongside any real zero values.
            if ((sortType == TYPE_NUMERIC_ASC || sortType == TYPE_NUMERIC_DESC) 
                    && !Numbers.isNumber(sortValue)) {
                // If we are sorting numbers but found a non-number, lie and say it's 0.
                sortValue = "0";
            }
            NodeAndValue nodeAndValue = new NodeAndValue();
            nodeAndValue.node = currNode;
            nodeAndValue.value = sortValue;
            valueList.add(nodeAndValue);
        }

        // Stable sort: rows with equal keys keep their document order.
        Collections.sort(valueList, comparator);

        Iterator iter = valueList.iterator();
        while (iter.hasNext()) {
            NodeAndValue nodeAndValue = (NodeAndValue) iter.next();
            // Re-append in sorted order, which moves each node to the end
            a_node.appendChild(nodeAndValue.node);
            a_context.addToNodesAffectedAfter(nodeAndValue.node);
        }
    }

    /**
     * Pairs each row with its precomputed key so the key is computed only once per row rather than
     * in every comparison.
     */
    class NodeAndValue {
        public Node node;
        public Object value;
    }
}
