/*
 * Collapses groups of selected nodes into one node holding an aggregate of their values. The
 * selected nodes are grouped by parent, and the first node in each group has its content replaced
 * by the SUM, AVG, MIN, MAX, COUNT or CONCAT text, while the rest are removed. The work is done on
 * a clone of the input document, so the caller's document is left as it was. The function is held
 * as an int constant, with static helpers mapping between constants and their display strings;
 * with FUNCTION_NONE the clone is returned unchanged.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class AggregateOperation extends AbstractAlterStructureOperation {

  public static final int FUNCTION_NONE = 0;
  public static final int FUNCTION_SUM = 1;
  public static final int FUNCTION_AVG = 2;
  public static final int FUNCTION_MIN = 3;
  public static final int FUNCTION_MAX = 4;
  public static final int FUNCTION_COUNT = 5;
  public static final int FUNCTION_CONCATENATE = 6;

  private int m_aggregateFunction = FUNCTION_NONE;

  /**
   * Unknown strings, the empty string included, map to FUNCTION_NONE. A null argument throws
   * NullPointerException because equals is called on it.
   */
  public static int getFunctionFromString(String a_function) {
    if (a_function.equals("SUM")) {
      return FUNCTION_SUM;
    } else if (a_function.equals("AVG")) {
      return FUNCTION_AVG;
    } else if (a_function.equals("MIN")) {
      return FUNCTION_MIN;
    } else if (a_function.equals("MAX")) {
      return FUNCTION_MAX;
    } else if (a_function.equals("COUNT")) {
      return FUNCTION_COUNT;
    } else if (a_function.equals("CONCAT")) {
      return FUNCTION_CONCATENATE;
    } else {
      return FUNCTION_NONE;
    }
  }

  /**
   * The inverse of getFunctionFromString; values outside 0 to 6 give null.
   */
  public static String getFunctionAsString(int a_function) {
    switch (a_function) {
      case FUNCTION_NONE:
        return "";
      case FUNCTION_SUM:
        return "SUM";
      case FUNCTION_AVG:
        return "AVG";
      case FUNCTION_MIN:
        return "MIN";
      case FUNCTION_MAX:
        return "MAX";
      case FUNCTION_COUNT:
        return "COUNT";
      case FUNCTION_CONCATENATE:
        return "CONCAT";
      default:
        return null;
    }
  }

  /**
   * The list order follows the constant values, so index i holds the string for constant i: index
   * 0 is "" for FUNCTION_NONE and index 6 is "CONCAT".
   */
  public static List getFunctionsAsStrings() {
    List functions = new ArrayList();
    functions.add("");
    functions.add("SUM");
    functions.add("AVG");
    functions.add("MIN");
    functions.add("MAX");
    functions.add("COUNT");
    functions.add("CONCAT");
    return functions;
  }

  AggregateOperation() {
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    AggregateOperation operation = (AggregateOperation)super.clone();
    operation.setAggregateFunction(getAggregateFunction());
    return operation;
  }

  public int getAggregateFunction() {
    return m_aggregateFunction;
  }

  public void setAggregateFunction(int a_aggregateFunction) {
    m_aggregateFunction = a_aggregateFunction;
    fireChangeEventOccurred();
  }

  /**
   * The apply override below does its own traversal and never calls this per-node hook.
   */
  @Override
  protected void applyToNode(Node a_node, Operation.Context a_ctx) {
    throw new FetchRuntimeException("Should not get here.");
  }

  @Override
  public TransformedDocument apply(TransformedDocument a_docBefore, Set a_nodesAffectedBefore,
      Set a_nodesAffectedAfter) throws InvalidFormatException {

    // Rejects a document whose format the operation type does not accept, before any cloning.
    if (!getType().getInputFormatsAccepted().contains(a_docBefore.getFormat())) {
      throw new InvalidFormatException(this, a_docBefore);
    }

    Document xmlDocBefore = a_docBefore.getXmlDocument();
    // All changes below are made to this clone, not to the caller's document.
    Document xmlDocAfter = Nodes.clone(xmlDocBefore);

    Operation.Context ctx = buildContext(xmlDocBefore, xmlDocAfter, a_nodesAffectedBefore,
        a_nodesAffectedAfter);
    buildNodesAffectedBefore(ctx);
    buildNodesAffectedAfter(ctx);

    if (getAggregateFunction() != FUNCTION_NONE) {
      List nodes = getNodesFilteredByCondition(xmlDocAfter);
      // The value functions drop non-leaf nodes, because only leaf text can be read as a value.
      // The CONCAT case falls through into COUNT's break, and COUNT keeps every node, non-leaf
      // ones included.
      switch (getAggregateFunction()) {
        case FUNCTION_NONE:
          break;
        case FUNCTION_SUM:
        case FUNCTION_AVG:
        case FUNCTION_MIN:
        case FUNCTION_MAX:
        case FUNCTION_CONCATENATE:
          for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            Node node = (Node)iter.next();
            if (!Nodes.isLeafXmlElement(node)) {
              // If it's not a leaf, remove it from consideration.
              iter.remove();
            }
          }
        case FUNCTION_COUNT:
          break;
        default:
          throw new FetchRuntimeException("Unknown aggregate function: '" + getAggregateFunction()
              + "'.");
      }
      // Each map entry holds the selected nodes under one parent. For example, three price
      // children of one item holding 1, 2 and 3 become, under SUM, a single price reading 6.0.
      Map parentNodeToGroupedNodeList = Utils.buildParentNodeToChildNodeMap(nodes);
      for (Iterator iter = parentNodeToGroupedNodeList.entrySet().iterator(); iter.hasNext();) {
        Map.Entry entry = (Map.Entry)iter.next();
        Node parentNode = (Node)entry.getKey();
        List nodeList = (List)entry.getValue();
        String aggregatedValue = getAggregatedValue(nodeList);
        // The first node keeps the result in place of its content (COUNT keeps non-leaf nodes).
        Element firstNodeInGroup = (Element)nodeList.get(0);
        // Clearing the children first means the aggregate replaces all content, including nested
        // elements under COUNT.
        Nodes.removeAllChildren(firstNodeInGroup);
        Text newChild = firstNodeInGroup.getOwnerDocument().createTextNode(aggregatedValue);
        firstNodeInGroup.appendChild(newChild);
        ctx.addToNodesAffectedAfter(firstNodeInGroup);
        // Starts at 1 to keep the first node; the others are detached from their parents, so they
        // drop out of the output.
        for (int i = 1; i < nodeList.size(); i++) {
          Element anotherNode = (Element)nodeList.get(i);
          anotherNode.getParentNode().removeChild(anotherNode);
        }
      }
    }
    return new TransformedDocument(xmlDocAfter);
  }

  /**
   * Computes every aggregate in one pass and then picks the one for the current function. Numeric
   * text feeds the sum, the average, the minimum and the maximum; other text feeds a string
   * minimum and maximum by compareTo; every non-null value is appended for CONCAT. If 3 and 5
   * parse as numbers and x does not, the values 3, x, 5 give SUM 8.0, AVG 4.0, MIN 3.0, MAX 5.0,
   * COUNT 3 and CONCAT 3x5.
   */
  private String getAggregatedValue(List a_nodeList) {
    // COUNT uses the node total, which includes nodes whose value is null.
    int count = a_nodeList.size();
    double total = 0;
    int countUsedForAverage = 0;
    // NaN marks that no numeric value has been seen yet; the first number sets both the minimum
    // and the maximum.
    double max = Double.NaN;
    double min = Double.NaN;
    StringBuffer concatBuffer = new StringBuffer();
    // NOTE: For processing string data...
    String maxString = null;
    String minString = null;
    for (Iterator i = a_nodeList.iterator(); i.hasNext();) {
      Node node = ((Node)i.next());
      String value = Nodes.getFirstChildValue(node);
      // A null value adds to nothing except the node count.
      if (value != null) {
        concatBuffer.append(value);
        // If it's null, then it is non-numeric.
        Number valueAsNumber = Numbers.getNumber(value);
        if (valueAsNumber != null) {
          double valueAsDouble = valueAsNumber.doubleValue();
          total += valueAsDouble;
          countUsedForAverage++;
          if (Double.isNaN(max)) {
            min = valueAsDouble;
            max = valueAsDouble;
          } else {
            min = Math.min(min, valueAsDouble);
            max = Math.max(max, valueAsDouble);
          }
        } else {
          if (maxString == null) {
            maxString = value;
            minString = value;
          } else {
            int result = minString.compareTo(value);
            if (result > 0) {
              minString = value;
            }
            result = maxString.compareTo(value);
            if (result < 0) {
              maxString = value;
            }
          }
        }
      }
    }
    String aggregatedValue = "";
    switch (getAggregateFunction()) {
      case FUNCTION_NONE:
        throw new FetchRuntimeException("Shouldn't be here.");
      case FUNCTION_SUM:
        aggregatedValue = String.valueOf(total);
        break;
      case FUNCTION_AVG:
        // With no numeric values, AVG gives "0" instead of dividing by zero.
        if (countUsedForAverage == 0) {
          aggregatedValue = "0";
        } else {
          aggregatedValue = String.valueOf(total / countUsedForAverage);
        }
        break;
      case FUNCTION_MIN:
        // Numbers take precedence: the string minimum is used only when no value was numeric, and
        // it is null if no node had a value at all.
        if (Double.isNaN(min)) {
          aggregatedValue = minString;
        } else {
          aggregatedValue = String.valueOf(min);
        }
        break;
      case FUNCTION_MAX:
        if (Double.isNaN(max)) {
          aggregatedValue = maxString;
        } else {
          aggregatedValue = String.valueOf(max);
        }
        break;
      case FUNCTION_COUNT:
        aggregatedValue = String.valueOf(count);
        break;
      case FUNCTION_CONCATENATE:
        aggregatedValue = concatBuffer.toString();
        break;
      default:
        break;
    }
    return aggregatedValue;
  }

}
