/*
 * Splits the text of an element or attribute with a regular expression and turns each part into a
 * new element, naming the elements by cycling through a comma-separated list of output names. The
 * new elements are built in the source node's owner document. For an element source they go in
 * just before it; for an attribute source they go last under its owner element. Each new element
 * is reported to the operation context. Unless the copy flag is set, the source node is then
 * removed. Nothing happens when either the expression or the name list is empty.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Splits the selected Node
 */
public class SplitOperation extends AbstractAlterNodeOperation {

    /**
     * Passed to String.split, so it is a regular expression rather than a literal separator; the
     * empty default makes applyToNode a no-op.
     */
    private String m_splitExpression = "";
    /**
     * Comma-separated list of element names; each entry is trimmed before use, so "a, b" yields
     * "a" and "b".
     */
    private String m_outputNodeNames = "";
    private boolean m_shouldCopy = false;
    /**
     * When true, the pass count over the name list is appended; names "a,b" with five parts give
     * a0, b0, a1, b1, a2.
     */
    private boolean m_shouldUniquelyNameOutputNodes = false;

    SplitOperation() {}

    /**
     * Each setting is copied through its setter, so the clone fires a change event once per
     * setting.
     */
    public Object clone() throws CloneNotSupportedException {
        SplitOperation operation = (SplitOperation) super.clone();
        operation.setSplitExpression(getSplitExpression());
        operation.setOutputNodeNames(getOutputNodeNames());
        operation.setShouldCopy(getShouldCopy());
        operation.setShouldUniquelyNameOutputNodes(getShouldUniquelyNameOutputNodes());

        return operation;
    }

    public String getSplitExpression() {
        return m_splitExpression;
    }

    public void setSplitExpression(String splitExpression) {
        m_splitExpression = splitExpression;
        fireChangeEventOccurred();
    }

    public String getOutputNodeNames() {
        return m_outputNodeNames;
    }

    public void setOutputNodeNames(String outputNodeNames) {
        m_outputNodeNames = outputNodeNames;
        fireChangeEventOccurred();
    }

    public boolean getShouldCopy() {
        return m_shouldCopy;
    }

    public void setShouldCopy(boolean shouldCopy) {
        m_shouldCopy = shouldCopy;
        fireChangeEventOccurred();
    }

    public boolean getShouldUniquelyNameOutputNodes() {
        return m_shouldUniquelyNameOutputNodes;
    }

    public void setShouldUniquelyNameOutputNodes(boolean shouldUniquelyNameOutputNodes) {
        m_shouldUniquelyNameOutputNodes = shouldUniquelyNameOutputNodes;
        fireChangeEventOccurred();
    }

    protected void applyToNode(Node node, Operation.Context a_context) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE   :
            case Node.ATTRIBUTE_NODE :
                if (getOutputNodeNames().equals("") || getSplitExpression().equals("")) {
                    return;
                }

                // Pull from OutputNodeNames in sequence and append to document...
                // If we get to the end of the list, pull off the first name again...
                // If requested, append the loop number to make the node names unique...
                String[] outputNodeNames = getOutputNodeNames().split(",");
                // Only the text returned by Nodes.getChildTextNodeValue is split; child elements
                // are not examined here.
                String originalString = Nodes.getChildTextNodeValue(node);
                // String.split discards trailing empty strings, so "x,y,," split on "," gives two
                // parts, not four.
                String[] resultParts = originalString.split(getSplitExpression());
                ArrayList outputNodeList = new ArrayList();
                int outputNodeNamesArrayIndex = 0;
                int outputNodeNamesLoop = 0;
                for (int i = 0; i < resultParts.length; i++) {
                    // Wraps back to the first name when the list runs out and counts the completed
                    // pass for the optional suffix.
                    if (outputNodeNamesArrayIndex >= outputNodeNames.length) {
                        outputNodeNamesArrayIndex = 0;
                        outputNodeNamesLoop++;
                    }
                    String nodeName = outputNodeNames[outputNodeNamesArrayIndex].trim();
                    if (getShouldUniquelyNameOutputNodes()) {
                        nodeName = nodeName + outputNodeNamesLoop;
                    }
                    Node currentOutputNode = Nodes.newElement(node.getOwnerDocument(), nodeName, resultParts[i]);
                    outputNodeList.add(currentOutputNode);
                    outputNodeNamesArrayIndex++;
                }
                // An attribute's parts go last under its owner element.
                boolean isAttribute = node.getNodeType() == Node.ATTRIBUTE_NODE;
                // An attribute has no parent node in the DOM, so its owner element takes that
                // role.
                Node parentNode = isAttribute ? ((Attr) node).getOwnerElement() : node.getParentNode();
                Iterator outputNodes = outputNodeList.iterator();
                while (outputNodes.hasNext()) {
                    Node outputNode = (Node) outputNodes.next();
                    // A null reference node means append at the end; for an element each part
                    // lands right before the source, which keeps the parts in split order ahead of
                    // it.
                    parentNode.insertBefore(outputNode, isAttribute ? null : node);
                    a_context.addToNodesAffectedAfter(outputNode);
                }

                // Removal must come after the inserts, because the element is the reference node
                // for insertBefore.
                if (!getShouldCopy()) {
                    if (isAttribute) {
                        ((Element) parentNode).removeAttributeNode((Attr) node);
                    } else {
                        parentNode.removeChild(node);
                    }
                }
                break;
            default :
                // Any other node type, such as a text node, is rejected.
                throw new FetchRuntimeException("Node type currently not supported: " + node.getNodeType());
        }
    }
}
