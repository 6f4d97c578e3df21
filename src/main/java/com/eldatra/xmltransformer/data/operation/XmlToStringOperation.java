/*
 * Serializes a node with NodePrinter and stores the resulting markup as text. The text either
 * replaces the node's children or goes into a new same-named sibling inserted before the node.
 * When the source node itself is not to be included, its own start and end tags are cut from the
 * printed string so only its content remains. The node that receives the text is reported to the
 * operation context.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.other.dom.NodePrinter;
import com.eldatra.other.dom.Nodes;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * AbstractAlterStructureOperation that converts a set of nodes into a String value.
 */
public class XmlToStringOperation extends AbstractAlterStructureOperation {
    /**
     * When false, the outer start and end tags of the source are trimmed from the printed string.
     */
    private boolean m_includeSourceNode = false;
    private boolean m_newNodeForResult = false;

    public boolean isIncludeSourceNode() {
        return m_includeSourceNode;
    }

    public void setIncludeSourceNode(boolean a_includeSourceNode) {
        m_includeSourceNode = a_includeSourceNode;
        fireChangeEventOccurred();
    }

    public boolean isNewNodeForResult() {
        return m_newNodeForResult;
    }

    public void setNewNodeForResult(boolean a_newNodeForResult) {
        m_newNodeForResult = a_newNodeForResult;
        fireChangeEventOccurred();
    }

    XmlToStringOperation() {}

    public Object clone() throws CloneNotSupportedException {
        XmlToStringOperation operation = (XmlToStringOperation) super.clone();
        operation.setIncludeSourceNode(isIncludeSourceNode());
        operation.setNewNodeForResult(isNewNodeForResult());

        return operation;
    }

    protected void applyToNode(Node a_node, Operation.Context a_context) {
        String resultXmlStr = NodePrinter.toString(a_node);
        if (!isIncludeSourceNode()) {
            String nodeName = a_node.getNodeName();
            String nodeNameUnclosedOpenTag = "<" + nodeName;
            String closeAngleBracket = ">";
            String nodeNameCloseTag = "</" + nodeName + ">";

            // Example for node "item": "<item id=\"1\"><b>x</b></item>" loses "<item", then
            // everything through the first ">", then everything from the last "</item>", leaving
            // "<b>x</b>"; the first step assumes the printout starts with the open tag.
            resultXmlStr = StringUtils.substring(resultXmlStr, nodeNameUnclosedOpenTag.length(), 
                                                 resultXmlStr.length());
            resultXmlStr = StringUtils.substring(resultXmlStr, StringUtils.indexOf(resultXmlStr, 
                                                 closeAngleBracket) + 1, resultXmlStr.length());
            resultXmlStr = StringUtils.substring(resultXmlStr, 0, StringUtils.lastIndexOf(resultXmlStr, 
                                                 nodeNameCloseTag));
        } 

        appendResultToSourceDoc(resultXmlStr, a_node, a_context);
    }

    private Node appendResultToSourceDoc(String a_resultStr, Node a_sourceNode, Operation.Context a_context) {
        if (isNewNodeForResult()) {
            Node newNode = Nodes.newElement(a_sourceNode.getOwnerDocument(), a_sourceNode.getNodeName());
            // The source node is left intact; the string goes into a new sibling with the same
            // name placed just before it.
            a_sourceNode.getParentNode().insertBefore(newNode, a_sourceNode);
            Nodes.setChildTextNodeValue(newNode, a_resultStr);

            a_context.addToNodesAffectedAfter(newNode);

            return newNode;

        } else {
            // Existing children are cleared first, so the markup text replaces the node's content
            // rather than being added to it.
            Nodes.removeAllChildren(a_sourceNode);
            Nodes.setChildTextNodeValue(a_sourceNode, a_resultStr);

            a_context.addToNodesAffectedAfter(a_sourceNode);

            return a_sourceNode;
        }
    }
}
