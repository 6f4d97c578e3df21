/*
 * Wraps runs of adjacent child rows of a list element into new wrapper elements, one wrapper per
 * run of rows whose key values match ignoring case. applyToNode reads each row's key through the
 * group-key retriever and compares it with the previous row's key. It then either moves the row
 * into the current wrapper, or appends a new wrapper named by m_groupNodeName and starts a new run
 * there.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Groups consecutive child rows sharing the same key value under a new node.
 */
public class CustomListGroupConsecutiveOperation extends AbstractAlterListStructureOperation {
  /**
   * Default wrapper element name until setGroupNodeName replaces it.
   */
  public static final String GROUP_NODE_NAME = "NEW_NODE";

  private NodeRetriever m_groupKey = null;
  private String m_groupNodeName = GROUP_NODE_NAME;

  CustomListGroupConsecutiveOperation() {
    //do nothing
  }

  public Object clone() throws CloneNotSupportedException {
    CustomListGroupConsecutiveOperation operation = (CustomListGroupConsecutiveOperation) super.clone();
    operation.setGroupKey(getGroupKey());
    operation.setGroupNodeName(getGroupNodeName());

    return operation;
  }

  public NodeRetriever getGroupKey() {
    return m_groupKey;
  }

  public void setGroupKey(NodeRetriever a_groupKey) {
    m_groupKey =  a_groupKey;
    fireChangeEventOccurred();
  }

  public String getGroupNodeName() {
    return m_groupNodeName;
  }

  public void setGroupNodeName(String a_newNodeName) {
    m_groupNodeName = a_newNodeName;
    fireChangeEventOccurred();
  }

  protected void applyToNode(Node a_node, Context a_context) {
    if(a_node.getNodeType() != Node.ELEMENT_NODE) {
      throw new FetchRuntimeException("Farelogix List Group operation not supported for node type: " + Nodes.getNodeTypeAsString(a_node));
    }

    if(getGroupKey() != null
        && ((XPathNodeRetriever) getGroupKey()).getXPathExpressions().size() > 0) {
      // The row list is taken before any change, so wrappers appended to a_node are never visited.
      // Each appendChild moves a row out of a_node, leaving the wrappers in the rows' original
      // order.
      List rowList = Nodes.getChildElementsAsList(a_node);
      // Null before the first row, so equalsIgnoreCase fails and the first row always opens a
      // wrapper; keys A, a, B, A give wrappers [A, a], [B], [A].
      String prevGroupValue = null;
      Node newNode = null;
      for (int i = 0; i < rowList.size(); i++) {
        Node currNode = (Node) rowList.get(i);
        String groupValue = Utils.getRelativeNodesJoinedFlattenedValue(getGroupKey(), currNode);
        if(groupValue.equalsIgnoreCase(prevGroupValue)) {
          newNode.appendChild(currNode);
        } else {
          newNode = Nodes.newElement(currNode.getOwnerDocument(), getGroupNodeName());
          a_context.addToNodesAffectedAfter(newNode);
          a_node.appendChild(newNode);
          newNode.appendChild(currNode);
        }

        prevGroupValue = groupValue;
        a_context.addToNodesAffectedAfter(currNode);
      }
    }
  }
}
