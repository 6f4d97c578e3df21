/*
 * Rewrites the depart and arrive date nodes of each child row of a list element so that the dates
 * follow on from one another. applyToNode walks the rows in document order and carries the
 * previous row's arrive time and date forward as the next row's starting point. isNextDaysTime
 * decides when a time crossing midnight pushes a date on by a day. addToDate and copyDateStr do
 * the reads and writes on the first node each retriever finds in a row. Every setter fires a
 * change event.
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
public class CustomListDate1Operation extends AbstractAlterListStructureOperation {

  public static final String DATE_FORMAT = "MMM-dd-yyyy";

  // instance data members
  private NodeRetriever m_departTime = null;
  private NodeRetriever m_arriveTime = null;
  private NodeRetriever m_departDate = null;
  private NodeRetriever m_arriveDate = null;
  /**
   * When true, the arrive date is shifted by the day count read through m_nextDay instead of by
   * comparing depart and arrive times.
   */
  private boolean m_useNextDay = false;
  private NodeRetriever m_nextDay = null;
  /**
   * When true, each row is handled on its own: depart dates are left as they are and only the
   * arrive date is derived from the same row's depart date.
   */
  private boolean m_calculateOnlyArriveDate = false;

  // public methods

  @Override
  public Object clone() throws CloneNotSupportedException {
    CustomListDate1Operation operation = (CustomListDate1Operation) super.clone();
    return operation;
  }




  public NodeRetriever getDepartTime() {
    return m_departTime;
  }

  public void setDepartTime(NodeRetriever a_departTime) {
    m_departTime = a_departTime;
    fireChangeEventOccurred();
  }

  public NodeRetriever getArriveTime() {
    return m_arriveTime;
  }

  public void setArriveTime(NodeRetriever a_arriveTime) {
    m_arriveTime = a_arriveTime;
    fireChangeEventOccurred();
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

  public boolean isUseNextDay() {
    return m_useNextDay;
  }

  public void setUseNextDay(boolean a_useNextDay) {
    m_useNextDay = a_useNextDay;
    fireChangeEventOccurred();
  }

  public NodeRetriever getNextDay() {
    return m_nextDay;
  }

  public void setNextDay(NodeRetriever a_nextDay) {
    m_nextDay = a_nextDay;
    fireChangeEventOccurred();
  }

  public boolean isCalculateOnlyArriveDate() {
    return m_calculateOnlyArriveDate;
  }

  public void setCalculateOnlyArriveDate(boolean a_calculateOnlyArriveDate) {
    m_calculateOnlyArriveDate = a_calculateOnlyArriveDate;
    fireChangeEventOccurred();
  }

  // protected overwritten methods

  @SuppressWarnings("unchecked")
  protected void applyToNode(Node a_node, Context a_context) {
    if (a_node.getNodeType() != Node.ELEMENT_NODE) {
      throw new FetchRuntimeException("Farelogix List Date operation not supported for node type: "
          + Nodes.getNodeTypeAsString(a_node));
    }
    // Nothing happens unless all four retrievers are set and each one, cast to XPathNodeRetriever,
    // holds at least one XPath expression.
    if (getDepartTime() != null && getArriveTime() != null && getDepartDate() != null
        && getArriveDate() != null
        && ((XPathNodeRetriever) getDepartTime()).getXPathExpressions().size() > 0
        && ((XPathNodeRetriever) getArriveTime()).getXPathExpressions().size() > 0
        && ((XPathNodeRetriever) getDepartDate()).getXPathExpressions().size() > 0
        && ((XPathNodeRetriever) getArriveDate()).getXPathExpressions().size() > 0) {
      List rowList = Nodes.getChildElementsAsList(a_node);
      // These are read only for rows after the first, and by then they hold the previous row's
      // final values.
      String prevArriveTime = "";
      String prevArriveDate = "";
      for (int i = 0; i < rowList.size(); i++) {
        Node currNode = (Node) rowList.get(i);
        String departTime =
            Utils.getRelativeNodesJoinedFlattenedValue(getDepartTime(), currNode);
        String arriveTime =
            Utils.getRelativeNodesJoinedFlattenedValue(getArriveTime(), currNode);
        if (!isCalculateOnlyArriveDate()) {
          // The first row keeps its own depart date. Each later row starts from the previous row's
          // arrive date and moves one day on if it departs at or before the previous arrival, e.g.
          // previous arrival 23:50 and departure 00:20.
          if (i != 0) {
            // if it is not the first row
            copyDateStr(getDepartDate(), currNode, prevArriveDate);
            if (isNextDaysTime(prevArriveTime, departTime)) {
              addToDate(getDepartDate(), currNode, 1);
            }
          }
        }
        String departDate =
            Utils.getRelativeNodesJoinedFlattenedValue(getDepartDate(), currNode);
        // The arrival starts on the departure day, which is read back after any shift above, and
        // is then moved on below if needed.
        copyDateStr(getArriveDate(), currNode, departDate);
        if (isUseNextDay()) {
          if (getNextDay() == null) {
            throw new FetchRuntimeException("Please enter NextDay if you want to use Next Day.");
          }
          String nextDayStr =
              Utils.getRelativeNodesJoinedFlattenedValue(getNextDay(), currNode);
          // A blank value leaves the arrive date equal to the depart date; otherwise the text is
          // parsed as a day count, so "1" moves it one day on.
          if (StringUtils.isNotBlank(nextDayStr)) {
            addToDate(getArriveDate(), currNode, Integer.parseInt(nextDayStr));
          }
        } else if (isNextDaysTime(departTime, arriveTime)) {
          addToDate(getArriveDate(), currNode, 1);
        }
        // Keeps this row's arrive time and adjusted arrive date for the next row; arrive-only mode
        // skips this because it never chains rows.
        if (!isCalculateOnlyArriveDate()) {
          prevArriveTime = arriveTime;
          String arriveDate =
              Utils.getRelativeNodesJoinedFlattenedValue(getArriveDate(), currNode);
          prevArriveDate = arriveDate;
        }
      }
    }
  }


  // private methods

  /**
   * Determines whether the second of two times described as hh:mm falls on the next day.
   * 
   * @param a_time1 earlier time
   * @param a_time2 later time
   * @return true if time2 is not after time1 within the same day, otherwise false.
   */
  private boolean isNextDaysTime(String a_time1, String a_time2) {
    boolean result = false;
    // Hours are compared first, and minutes only when the hours are equal. Equal times count as
    // the next day: 14:05 against 14:05 returns true, and 23:10 against 23:05 also returns true,
    // while 09:00 against 10:00 returns false.
    int hour1 = Integer.parseInt(StringUtils.substringBefore(a_time1, ":"));
    int hour2 = Integer.parseInt(StringUtils.substringBefore(a_time2, ":"));
    if (hour2 - hour1 < 0) {
      result = true;
    }
    if (hour2 - hour1 == 0) {
      int min1 = Integer.parseInt(StringUtils.substringAfter(a_time1, ":"));
      int min2 = Integer.parseInt(StringUtils.substringAfter(a_time2, ":"));
      if ((min2 - min1) <= 0) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Adds the given number of days to the date specified by the retriever.
   * 
   * @param a_nodeRetriever points to the node holding the date.
   * @param a_contextNode the context node.
   * @param a_dayToAdd the number of days to add.
   */
  private void addToDate(NodeRetriever a_nodeRetriever, Node a_contextNode, int a_dayToAdd) {
    // Parses the first matched node's text with DATE_FORMAT, adds the days in the day-of-month
    // unit, formats the result with the same pattern and writes it back over the old text.
    Node dateNode =
        Utils.getFirstRelativeNode(a_nodeRetriever, a_contextNode);
    String date = Nodes.getChildTextNodeValue(dateNode);
    Date oldDate = Dates.fromStringAndFormat(date, DATE_FORMAT);
    Date newDate =
        Dates.addTimePeriodToDate(oldDate, Dates.TIMEUNIT_DAY_OF_MONTH, a_dayToAdd);
    String addedDate = Dates.toFormattedString(newDate, DATE_FORMAT);
    Nodes.setChildTextNodeValue(dateNode, addedDate);
  }

  /**
   * Copies the specified date string to the date specified by the retriever.
   * 
   * @param a_nodeRetriever points to the node to set the date.
   * @param a_contextNode the context node.
   * @param a_dateStr the date to set.
   */
  private void copyDateStr(NodeRetriever a_nodeRetriever, Node a_contextNode, String a_dateStr) {
    Node dateNode =
        Utils.getFirstRelativeNode(a_nodeRetriever, a_contextNode);
    Nodes.setChildTextNodeValue(dateNode, a_dateStr);
  }

}
