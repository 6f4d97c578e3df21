/*
 * Replaces a node's HH:mm value with the number of hours since a second HH:mm time, or writes that
 * number into a new copy of the node. applyToNode fetches the second time through the
 * subtract-time retriever, relative to the node, and checks both strings with isTimeFormat. It
 * gets the decimal hour count from getTimeDifference. It then either overwrites the node or
 * inserts a result copy before it, and registers the changed node with the context.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * Computes the difference in hours between two HH:mm times.
 */
public class CustomTimeDifferenceOperation extends AbstractAlterNodeOperation {
  private NodeRetriever m_subtractTime = null;
  /**
   * When true the original node is kept and the result goes into a deep copy inserted before it;
   * only element nodes support this.
   */
  private boolean m_newNodeForResult = false;

  CustomTimeDifferenceOperation() {
    //do nothing
  }

  public Object clone() throws CloneNotSupportedException {
    CustomTimeDifferenceOperation operation = (CustomTimeDifferenceOperation) super.clone();
    operation.setSubtractTime(getSubtractTime());
    operation.setNewNodeForResult(isNewNodeForResult());
    return operation;
  }

  public NodeRetriever getSubtractTime() {
    return m_subtractTime;
  }

  public void setSubtractTime(NodeRetriever a_subtractTime) {
    m_subtractTime =  a_subtractTime;
    fireChangeEventOccurred();
  }

  public boolean isNewNodeForResult() {
    return m_newNodeForResult;
  }

  public void setNewNodeForResult(boolean a_newNodeForResult) {
    m_newNodeForResult = a_newNodeForResult;
    fireChangeEventOccurred();
  }

  protected void applyToNode(Node a_node, Context a_context) {
    if(getSubtractTime() != null) {
      List subtractTimeNodeList = getSubtractTime().getNodes(a_node);
      // Runs only when the retriever finds exactly one node; finding none or several leaves a_node
      // unchanged.
      if(subtractTimeNodeList.size() == 1) {
        String subtractFromTime = getNodeValue(a_node);
        if(!isTimeFormat(subtractFromTime)) {
          throw new FetchRuntimeException("Source node value is not in HH:mm format");
        }
        Node subtractTimeNode = (Node) subtractTimeNodeList.get(0);
        String subtractTime = getNodeValue(subtractTimeNode);
        if(!isTimeFormat(subtractTime)) {
          throw new FetchRuntimeException("Time to subtract value is not in HH:mm format");
        }

        String resultStr = getTimeDifference(subtractFromTime, subtractTime);
        if(isNewNodeForResult()) {
          createNewNodeWithResultStr(a_node, resultStr, a_context);
        } else {
          replaceNodeValueWithResultStr(a_node, resultStr, a_context);
        }
      }
    }

  }

  private String getNodeValue(Node a_node) {
    String value = "";
    // Element, text and attribute nodes all give their flattened value and any other type throws,
    // so the write methods below only ever see these three types.
    switch(a_node.getNodeType()) {
      case Node.ELEMENT_NODE:
        value = Utils.getNodeFlattenedValue(a_node);
        break;
      case Node.TEXT_NODE:
      case Node.ATTRIBUTE_NODE:
        value = Utils.getNodeFlattenedValue(a_node);
        break;
      default:
        throw new FetchRuntimeException("Node type: " + Nodes.getNodeTypeAsString(a_node) + "currently not supported");
    }

    return value;
  }

  private boolean isTimeFormat(String a_timeStr) {
    boolean result = false;
    // Requires exactly two characters, a colon and two more characters, with both pairs passing
    // Numbers.isNumber; hour and minute ranges are not checked here.
    if(a_timeStr.length() == 5
        && a_timeStr.substring(2, 3).equals(":")
        && Numbers.isNumber(a_timeStr.substring(0, 2))
        && Numbers.isNumber(a_timeStr.substring(3, 5))) {
      result = true;
    }
    return result;
  }

  private String getTimeDifference(String a_subtractFromTime, String a_subtractTime) {
    int hour1 = Integer.parseInt(StringUtils.substringBefore(a_subtractFromTime, ":"));
    int hour2 = Integer.parseInt(StringUtils.substringBefore(a_subtractTime, ":"));
    // Wraps around midnight: 08:30 minus 10:45 gives hours -2, raised to 22; minutes -15 become 45
    // and hours drop to 21, so the result is "21.75".
    int hourDiff = hour1 - hour2;
    if(hourDiff < 0) {
      hourDiff += 24;
    }

    int min1 = Integer.parseInt(StringUtils.substringAfter(a_subtractFromTime, ":"));
    int min2 = Integer.parseInt(StringUtils.substringAfter(a_subtractTime, ":"));
    int minDiff = min1 - min2;
    if(minDiff < 0) {
      minDiff += 60;
      hourDiff --;
      if(hourDiff < 0) {
        hourDiff += 24;
      }
    }

    // Minutes become a fraction of an hour and String.valueOf prints the double, so 2 hours 30
    // minutes gives "2.5" and equal times give "0.0".
    double timeDiff = hourDiff + (double) minDiff / 60;
    return String.valueOf(timeDiff);
  }

  private void replaceNodeValueWithResultStr(Node a_node, String a_resultStr, Context a_context) {
    // Elements get their child text replaced, while text and attribute nodes have their value set
    // directly.
    switch (a_node.getNodeType()) {
      case Node.ELEMENT_NODE:
        Nodes.setChildTextNodeValue(a_node, a_resultStr);
        a_context.addToNodesAffectedAfter(a_node);
        break;
      case Node.TEXT_NODE:
      case Node.ATTRIBUTE_NODE:
        a_node.setNodeValue(a_resultStr);
        a_context.addToNodesAffectedAfter(a_node);
        break;
    }
  }

  private void createNewNodeWithResultStr(Node a_node, String a_resultStr, Context a_context) {
    switch (a_node.getNodeType()) {
      case Node.ELEMENT_NODE:
        // The deep copy is placed before a_node and then given the result, so the original keeps
        // its time and the copy keeps the same name and attributes.
        Node newNode = a_node.cloneNode(true);
        newNode = Nodes.insertAsPriorSibling(a_node, newNode);
        Nodes.setChildTextNodeValue(newNode, a_resultStr);
        a_context.addToNodesAffectedAfter(newNode);
        break;
      default:
        throw new FetchRuntimeException("\"Create New Node for Result\" not supported for node type: "
              + Nodes.getNodeTypeAsString(a_node));
    }
  }


}
