/*
 * Rewrites a leaf element's text, an attribute's value or any node's name by substituting a
 * regular expression. applyToNode first decides whether the node qualifies. It then reads the
 * value to change, applies the substitution, writes the result back and records the changed node
 * as affected.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.RegExps;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import org.w3c.dom.Node;

public class ApplyRegularExpressionOperation extends AbstractAlterNodeOperation {

  private String m_regularExpression = "";
  private String m_substitution = "";
  /**
   * When true, names are rewritten instead of values, and any node type qualifies.
   */
  private boolean m_applyToNodeName = false;

  ApplyRegularExpressionOperation() {
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    ApplyRegularExpressionOperation operation = (ApplyRegularExpressionOperation)super.clone();
    // The clone copies all three settings through the setters, which also fire change events.
    operation.setRegularExpression(getRegularExpression());
    operation.setSubstitution(getSubstitution());
    operation.setApplyToNodeName(shouldApplyToNodeName());
    return operation;
  }

  public String getRegularExpression() {
    return m_regularExpression;
  }

  public void setRegularExpression(String a_regularExpression) {
    m_regularExpression = a_regularExpression;
    fireChangeEventOccurred();
  }

  public String getSubstitution() {
    return m_substitution;
  }

  public void setSubstitution(String a_substitution) {
    m_substitution = a_substitution;
    fireChangeEventOccurred();
  }

  public boolean shouldApplyToNodeName() {
    return m_applyToNodeName;
  }

  public void setApplyToNodeName(boolean a_applyToNodeName) {
    m_applyToNodeName = a_applyToNodeName;
    fireChangeEventOccurred();
  }

  @Override
  protected void applyToNode(Node a_node, Operation.Context a_ctx) {

    boolean shouldApply = false;
    boolean isLeafXmlElement = false;
    if (shouldApplyToNodeName()) {
      // Note: if we're applying to the node name, we assume
      // that we want to apply to any type... even to, say,
      // comments and text nodes.
      shouldApply = true;
    } else {
      // Without name mode only elements and attributes are handled: non-leaf elements are skipped
      // silently, and any other node type throws.
      switch (a_node.getNodeType()) {
        case Node.ELEMENT_NODE:
          isLeafXmlElement = Nodes.isLeafXmlElement(a_node);
          shouldApply = isLeafXmlElement;
          break;
        case Node.ATTRIBUTE_NODE:
          shouldApply = true;
          break;
        default:
          throw new FetchRuntimeException("Node type currently not supported: "
              + a_node.getNodeType());
      }
    }
    if (shouldApply) {
      // The value comes from one of three places depending on the mode: the node name, a leaf
      // element's first child text, or an attribute's value.
      String beforeValue = null;
      if (shouldApplyToNodeName()) {
        beforeValue = a_node.getNodeName();
      } else {
        switch (a_node.getNodeType()) {
          case Node.ELEMENT_NODE:
            if (isLeafXmlElement) {
              Node firstChild = a_node.getFirstChild();
              // A leaf element with no child leaves the value null, so nothing is changed or
              // recorded.
              if (firstChild != null) {
                beforeValue = firstChild.getNodeValue();
              }
            }
            break;
          case Node.ATTRIBUTE_NODE:
            beforeValue = a_node.getNodeValue();
            break;
        }
      }
      if (beforeValue != null) {
        String afterValue = RegExps.substituteAllMatches(beforeValue, getRegularExpression(),
            getSubstitution());
        if (shouldApplyToNodeName()) {
          // Renaming is done by replacing the node, so a_node is reassigned and the replacement,
          // not the old node, is recorded as affected.
          a_node = Utils.replaceNodeWithRenamedNode(a_node, afterValue);
        } else {
          switch (a_node.getNodeType()) {
            case Node.ELEMENT_NODE:
              if (isLeafXmlElement) {
                // An empty result removes the text child, leaving an empty element instead of an
                // empty text node.
                if (afterValue.equals("")) {
                  a_node.removeChild(a_node.getFirstChild());
                } else {
                  a_node.getFirstChild().setNodeValue(afterValue);
                }
              }
              a_node.setNodeValue(afterValue);
              break;
            case Node.ATTRIBUTE_NODE:
              a_node.setNodeValue(afterValue);
              break;
          }
        }
        a_ctx.addToNodesAffectedAfter(a_node);
      }
    }

  }

}
