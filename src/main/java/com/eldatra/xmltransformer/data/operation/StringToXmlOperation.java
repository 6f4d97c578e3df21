/*
 * Parses an element's flattened text as XML and puts the resulting nodes into that element's
 * document. The result either replaces the element's children or goes inside a new sibling element
 * of the same name inserted before it. The text is wrapped in a temporary RemoveMeAndKeepChildren
 * root, so fragments with several top-level nodes or loose text still form one well-formed
 * document. After the parsed tree is imported and placed, that wrapper is unwrapped and its
 * children take its place. Any failure during parsing, import or placement is rethrown with the
 * source text attached.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * AbstractAlterStructureOperation that parses a String value into a set of nodes.
 */
public class StringToXmlOperation extends AbstractAlterStructureOperation {
    private final String OPEN_TAG_REMOVE_ME_AND_KEEP_CHILDREN = "<RemoveMeAndKeepChildren>";
    private final String CLOSE_TAG_REMOVE_ME_AND_KEEP_CHILDREN = "</RemoveMeAndKeepChildren>";
    private final String TAG_REMOVE_ME_AND_KEEP_CHILDREN = "RemoveMeAndKeepChildren";

    /**
     * When true, the source element stays as it is and the result goes into a new sibling; when
     * false, the source's children are replaced.
     */
    private boolean m_newNodeForResult = false;

    public boolean isNewNodeForResult() {
        return m_newNodeForResult;
    }

    public void setNewNodeForResult(boolean a_newNodeForResult) {
        m_newNodeForResult = a_newNodeForResult;
        fireChangeEventOccurred();
    }

    StringToXmlOperation() {}

    public Object clone() throws CloneNotSupportedException {
        StringToXmlOperation operation = (StringToXmlOperation) super.clone();
        operation.setNewNodeForResult(isNewNodeForResult());

        return operation;
    }

    protected void applyToNode(Node a_node, Operation.Context a_context) {
        // Note: resultant doc will belong to another Document (our sourceDoc will not know it)
        String sourceStr = getSourceStr(a_node);
        // For example, "<a/>text" becomes
        // "<RemoveMeAndKeepChildren><a/>text</RemoveMeAndKeepChildren>", which has a single root.
        String sourceXmlStr = OPEN_TAG_REMOVE_ME_AND_KEEP_CHILDREN + sourceStr
                                + CLOSE_TAG_REMOVE_ME_AND_KEEP_CHILDREN;
        try {
            Document resultDoc = Nodes.parse(sourceXmlStr);
            // Now we must move this imported doc to our sourceDoc
            Node resultNode = a_node.getOwnerDocument().importNode(resultDoc.getDocumentElement(), true);

            // The parsed tree was deep-imported into the source document first, since the DOM
            // refuses to insert nodes that belong to another Document.
            Node resultAppendedNode = appendResultToSourceDoc(resultNode, a_node, a_context);
            // The wrapper is only unwrapped after placement, because it is looked up beneath the
            // node that now holds it.
            removeRemoveMeNode(resultAppendedNode);

        } catch (Exception e) {
            throw new FetchRuntimeException("problem converting string to xml:" + sourceStr, e);
        }
    }

    /**
     * Only elements are supported; any other node type throws.
     */
    private String getSourceStr(Node a_node) {
        String sourceStr = null;
        switch (a_node.getNodeType()) {
            case Node.ELEMENT_NODE : {
                sourceStr = Utils.getNodeFlattenedValue(a_node);
                break;
            }
            default: throw new FetchRuntimeException("Node type: " + Nodes.getNodeTypeAsString(a_node) + "currently not supported");
        }
        return sourceStr;
    }

    private Node appendResultToSourceDoc(Node a_resultNode, Node a_sourceNode, Operation.Context a_context) {
        if (isNewNodeForResult()) {
            // The new element copies the source's name, so a <note> source gets an empty <note>
            // sibling before it; the source must have a parent.
            Node newNode = Nodes.newElement(a_sourceNode.getOwnerDocument(), a_sourceNode.getNodeName());
            a_sourceNode.getParentNode().insertBefore(newNode, a_sourceNode);
            newNode.appendChild(a_resultNode);

            a_context.addToNodesAffectedAfter(newNode);

            return newNode;

        } else {
            // The old children are cleared first so the parsed nodes replace the text instead of
            // following it.
            Nodes.removeAllChildren(a_sourceNode);
            a_sourceNode.appendChild(a_resultNode);

            a_context.addToNodesAffectedAfter(a_sourceNode);

            return a_sourceNode;
        }
    }

    private void removeRemoveMeNode(Node a_node) {
        // We need to remove the holding node we placed around the source doc
        Node removeNode = Nodes.getNode(a_node, TAG_REMOVE_ME_AND_KEEP_CHILDREN);
        Node parentNode = removeNode.getParentNode();

        // Pull all the children out and make them siblings
        Node childNode = removeNode.getFirstChild();
        // insertBefore moves the child out of the wrapper, so re-reading the first child walks
        // every child in order until the wrapper is empty.
        while (childNode != null) {
            parentNode.insertBefore(childNode, removeNode);
            childNode = removeNode.getFirstChild();
        }

        parentNode.removeChild(removeNode);
    }
}
