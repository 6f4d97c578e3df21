/*
 * Adjusts the depart and arrive date nodes of the rows under a list element in two passes. The
 * first pass applies each row's arrive-next-day offset to that row's arrive date and copies the
 * new date onto every later row, so offsets build up down the list. The second pass reads a
 * location and a date from the list element itself. At the first row departing from that location,
 * it resets the depart date and shifts that row's arrival, and every later row, by the same number
 * of days. addToDate parses, shifts and rewrites a date, returning the new text.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * Class for carrier specific list date operations
 */
public class CustomListDate2Operation extends AbstractAlterListStructureOperation {

  public static final String DATE_FORMAT = "MMM-dd-yyyy";

  private NodeRetriever m_departDate = null;

  private NodeRetriever m_arriveDate = null;

  /**
   * Per-row day offset for the arrive date; a blank value means no shift.
   */
  private NodeRetriever m_arriveNextDay = null;

  /**
   * Per-row depart location, compared with the location read through m_departNextDayFromLocation.
   */
  private NodeRetriever m_departFromLocation = null;

  /**
   * Resolved against the list element, not a row: names the location whose first departing row
   * receives the date read through m_departNextDayDate.
   */
  private NodeRetriever m_departNextDayFromLocation = null;

  private NodeRetriever m_departNextDayDate = null;

  // public methods

  public Object clone() throws CloneNotSupportedException {
    // The setters copy references, so the clone shares the original's retriever objects; each call
    // also fires a change event on the clone.
    CustomListDate2Operation operation = (CustomListDate2Operation) super.clone();
    operation.setDepartDate(getDepartDate());
    operation.setArriveDate(getArriveDate());
    operation.setArriveNextDay(getArriveNextDay());
    operation.setDepartFromLocation(getDepartFromLocation());
    operation.setDepartNextDayFromLocation(getDepartNextDayFromLocation());
    operation.setDepartNextDayDate(getDepartNextDayDate());

    return operation;
  }

  public NodeRetriever getDepartDate() {
    return m_departDate;
  }

  public void setDepartDate(NodeRetriever a_departDate) {
    m_departDate = a_departDate;
    fireChangeEventOccurred();
  }

  public NodeRetriever getArriveDate() {
    return m_arriveDate;
  }

  public void setArriveDate(NodeRetriever a_arriveDate) {
    m_arriveDate = a_arriveDate;
    fireChangeEventOccurred();
  }

  public NodeRetriever getArriveNextDay() {
    return m_arriveNextDay;
  }

  public void setArriveNextDay(NodeRetriever a_arriveNextDay) {
    m_arriveNextDay = a_arriveNextDay;
    fireChangeEventOccurred();
  }

  public NodeRetriever getDepartFromLocation() {
    return m_departFromLocation;
  }

  public void setDepartFromLocation(NodeRetriever a_departFromLocation) {
    m_departFromLocation = a_departFromLocation;
    fireChangeEventOccurred();
  }

  public NodeRetriever getDepartNextDayFromLocation() {
    return m_departNextDayFromLocation;
  }

  public void setDepartNextDayFromLocation(NodeRetriever a_departNextDayFromLocation) {
    m_departNextDayFromLocation = a_departNextDayFromLocation;
    fireChangeEventOccurred();
  }

  public NodeRetriever getDepartNextDayDate() {
    return m_departNextDayDate;
  }

  public void setDepartNextDayDate(NodeRetriever a_departNextDayDate) {
    m_departNextDayDate = a_departNextDayDate;
    fireChangeEventOccurred();
  }

  // protected overwritten methods

  @SuppressWarnings("unchecked")
  protected void applyToNode(Node a_node, Context a_context) {
    if (a_node.getNodeType() != Node.ELEMENT_NODE) {
      throw new FetchRuntimeException("Continental List Date operation not supported for node type: "
              + Nodes.getNodeTypeAsString(a_node));
    }
    // All six retrievers must be set and each must hold at least one XPath expression; otherwise
    // the list is left unchanged.
    if (getDepartDate() != null
        && getArriveDate() != null
        && getArriveNextDay() != null
        && getDepartFromLocation() != null
        && getDepartNextDayFromLocation() != null
        && getDepartNextDayDate() != null
        && ((XPathNodeRetriever) getDepartDate()).getXPathExpressions().size() > 0
        && ((XPathNodeRetriever) getArriveDate()).getXPathExpressions().size() > 0
        && ((XPathNodeRetriever) getArriveNextDay()).getXPathExpressions().size() > 0
        && ((XPathNodeRetriever) getDepartFromLocation()).getXPathExpressions().size() > 0
        && ((XPathNodeRetriever) getDepartNextDayFromLocation()).getXPathExpressions().size() > 0
        && ((XPathNodeRetriever) getDepartNextDayDate()).getXPathExpressions().size() > 0) {

      List rowList = Nodes.getChildElementsAsList(a_node);
      for (int i = 0; i < rowList.size(); i++) {
        Node currNode = (Node) rowList.get(i);
        Node arriveNextDayNode = Utils.getFirstRelativeNode(getArriveNextDay(), currNode);
        String dayToAddStr = Nodes.getChildTextNodeValue(arriveNextDayNode);
        // Example: all rows start on day D and row 1 has offset "1", so row 1 arrives on D+1 and
        // rows 2 and 3 get D+1 for both dates. If row 2 also has "1", it arrives on D+2 and row 3
        // is overwritten again with D+2.
        if (StringUtils.isNotBlank(dayToAddStr)) {
          String addedDate = addToDate(getArriveDate(), currNode, Integer.parseInt(dayToAddStr));
          // Later rows receive the absolute new date, replacing whatever they held rather than
          // shifting it.
          for (int j = i + 1; j < rowList.size(); j++) {
            Node currSubsequentRowNode = (Node) rowList.get(j);
            Node departDateNode =
              Utils.getFirstRelativeNode(getDepartDate(), currSubsequentRowNode);
            Node arriveDateNode =
              Utils.getFirstRelativeNode(getArriveDate(), currSubsequentRowNode);
            Nodes.setChildTextNodeValue(departDateNode, addedDate);
            Nodes.setChildTextNodeValue(arriveDateNode, addedDate);
          }
        }
      }

      // Both values here come from the list element; a blank location skips the whole second pass.
      Node departNextDayFromLocationNode =
        Utils.getFirstRelativeNode(getDepartNextDayFromLocation(), a_node);
      String departNextDayFromLocation = Nodes.getChildTextNodeValue(departNextDayFromLocationNode);
      if (StringUtils.isNotBlank(departNextDayFromLocation)) {
        Node departNextDayDateNode =
          Utils.getFirstRelativeNode(getDepartNextDayDate(), a_node);
        String departNextDayDateStr = Nodes.getChildTextNodeValue(departNextDayDateNode);
        Date departNextDayDate = Dates.fromStringAndFormat(departNextDayDateStr, DATE_FORMAT);
        for (int i = 0; i < rowList.size(); i++) {
          Node currNode = (Node) rowList.get(i);
          Node departFromLocationNode = Utils.getFirstRelativeNode(getDepartFromLocation(), currNode);
          String departFromLocation = Nodes.getChildTextNodeValue(departFromLocationNode);
          // Case-sensitive match, and the break below means only the first matching row and the
          // rows after it are changed; rows before it stay as they are.
          if (departFromLocation.equals(departNextDayFromLocation)) {
            Node currRowDepartDateNode =
              Utils.getFirstRelativeNode(getDepartDate(), currNode);
            String currRowDepartDateStr = Nodes.getChildTextNodeValue(currRowDepartDateNode);
            // The old text was read just above so the shift can still be measured after this
            // overwrite.
            Nodes.setChildTextNodeValue(currRowDepartDateNode, departNextDayDateStr);

            // get difference between current depart date and the new depart date
            Date currRowDepartDate = Dates.fromStringAndFormat(currRowDepartDateStr, DATE_FORMAT);
            // The millisecond gap is divided by 86,400,000 and truncated to whole days, e.g. old
            // depart D and new depart D+2 gives 2; moving the date earlier gives a negative count.
            long dateDiff = departNextDayDate.getTime() - currRowDepartDate.getTime();
            int dateDiffInDays = new Long(dateDiff / (3600 * 24 * 1000)).intValue();

            // The matching row's depart date is already set, so only its arrival is shifted. Later
            // rows have both dates moved by the same count, which keeps the spacing between them.
            addToDate(getArriveDate(), currNode, dateDiffInDays);
            for (int j = i + 1; j < rowList.size(); j++) {
              Node currSubsequentRowNode = (Node) rowList.get(j);
              addToDate(getDepartDate(), currSubsequentRowNode, dateDiffInDays);
              addToDate(getArriveDate(), currSubsequentRowNode, dateDiffInDays);
            }
            break;
          }
        }
      }
    }
  }

  /**
   * Adds the given number of days to the date specified by the retriever.
   * 
   * @param a_nodeRetriever points to the node holding the date.
   * @param a_contextNode the context node.
   * @param a_dayToAdd the number of days to add.
   * @return the new date string.
   */
  private String addToDate(NodeRetriever a_nodeRetriever, Node a_contextNode, int a_dayToAdd) {
    Node dateNode = Utils.getFirstRelativeNode(a_nodeRetriever, a_contextNode);
    String date = Nodes.getChildTextNodeValue(dateNode);
    Date oldDate = Dates.fromStringAndFormat(date, DATE_FORMAT);
    Date newDate = Dates.addTimePeriodToDate(oldDate, Dates.TIMEUNIT_DAY_OF_MONTH, a_dayToAdd);
    String addedDate = Dates.toFormattedString(newDate, DATE_FORMAT);
    Nodes.setChildTextNodeValue(dateNode, addedDate);

    return addedDate;
  }
}
