/*
 * Fills in departure and arrival dates along a chain of legs, where each child element of the list
 * element is one leg whose time and date nodes are reached through the four retrievers. Rows are
 * processed in order, and one row's arrival time and date feed the next row's departure date, so
 * row order matters. Dates are read and written as text in DATE_FORMAT, and times are compared by
 * their hour and minute fields. Unless only arrival dates are calculated, every row after the
 * first takes its departure date from the previous arrival.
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

public class FarelogixListDateOperation extends AbstractAlterListStructureOperation
{
	/**
	 * Pattern used both to parse each date node's text and to write it back after days are added.
	 */
	public static final String DATE_FORMAT = "MMM-dd-yyyy";
	private NodeRetriever m_departTime = null;
	private NodeRetriever m_arriveTime = null;
	private NodeRetriever m_departDate = null;
	private NodeRetriever m_arriveDate = null;
	private boolean m_useNextDay = false;
	private NodeRetriever m_nextDay = null;
	private boolean m_calculateOnlyArriveDate = false;

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		FarelogixListDateOperation clone = (FarelogixListDateOperation) super.clone();

		return clone;
	}

	public NodeRetriever getDepartTime()
	{
		return m_departTime;
	}

	public void setDepartTime(NodeRetriever a_departTime)
	{
		m_departTime = a_departTime;
		fireChangeEventOccurred();
	}

	public NodeRetriever getArriveTime()
	{
		return m_arriveTime;
	}

	public void setArriveTime(NodeRetriever a_arriveTime)
	{
		m_arriveTime = a_arriveTime;
		fireChangeEventOccurred();
	}

	public NodeRetriever getDepartDate()
	{
		return m_departDate;
	}

	public void setDepartDate(NodeRetriever a_departDate)
	{
		m_departDate = a_departDate;
		fireChangeEventOccurred();
	}

	public NodeRetriever getArriveDate()
	{
		return m_arriveDate;
	}

	public void setArriveDate(NodeRetriever a_arriveDate)
	{
		m_arriveDate = a_arriveDate;
		fireChangeEventOccurred();
	}

	public boolean isUseNextDay()
	{
		return m_useNextDay;
	}

	public void setUseNextDay(boolean a_useNextDay)
	{
		m_useNextDay = a_useNextDay;
		fireChangeEventOccurred();
	}

	public NodeRetriever getNextDay()
	{
		return m_nextDay;
	}

	public void setNextDay(NodeRetriever a_nextDay)
	{
		m_nextDay = a_nextDay;
		fireChangeEventOccurred();
	}

	public boolean isCalculateOnlyArriveDate()
	{
		return m_calculateOnlyArriveDate;
	}

	public void setCalculateOnlyArriveDate(boolean a_calculateOnlyArriveDate)
	{
		m_calculateOnlyArriveDate = a_calculateOnlyArriveDate;
		fireChangeEventOccurred();
	}

	/**
	 * @see com.eldatra.xmltransformer.data.operation.AbstractAlterStructureOperation#applyToNode(org.w3c.dom.Node, com.eldatra.xmltransformer.data.operation.Operation.Context)
	 */
	protected void applyToNode(Node a_node, Operation.Context a_context)
	{
		if (a_node.getNodeType() != Node.ELEMENT_NODE)
			throw new FetchRuntimeException("Farelogix List Date operation not supported for node type: " + Nodes.getNodeTypeAsString(a_node));

		// All four retrievers, cast to XPathNodeRetriever, must have at least one expression;
		// otherwise the element is left untouched and no error is raised.
		if (getDepartTime() == null ||
			getArriveTime() == null ||
			getDepartDate() == null ||
			getArriveDate() == null ||
				((XPathNodeRetriever) getDepartTime()).getXPathExpressions().size() == 0 ||
			((XPathNodeRetriever) getArriveTime()).getXPathExpressions().size() == 0 ||
			((XPathNodeRetriever) getDepartDate()).getXPathExpressions().size() == 0 ||
			((XPathNodeRetriever) getArriveDate()).getXPathExpressions().size() == 0)
			return;

		List rowList = Nodes.getChildElementsAsList(a_node);

		// These hold the previous row's arrival time and date; they are read only from the second
		// row on, and only in the mode that also updates them, so the starting values are never
		// used.
		String prevArriveTime = "";
		String prevArriveDate = "";

		for (int i = 0; i < rowList.size(); i++)
		{
			Node currNode = (Node) rowList.get(i);

			String departTime = Utils.getRelativeNodesJoinedFlattenedValue(getDepartTime(), currNode);
			String arriveTime = Utils.getRelativeNodesJoinedFlattenedValue(getArriveTime(), currNode);

			// The first row keeps its own departure date, and so does every row when only arrival
			// dates are calculated.
			if (!isCalculateOnlyArriveDate() && i != 0)
			{
				//just copy the date from the previous arrival
				copyDateStr(getDepartDate(), currNode, prevArriveDate);
				//if next day
				if (isNextDaysTime(prevArriveTime, departTime))
				{
					// For example, a previous arrival at 23:10 followed by a departure at 06:45
					// moves the departure date one day later.
					addToDate(getDepartDate(), currNode, 1);
				}
			}

			// Read after the adjustment above so that the arrival date starts from the corrected
			// departure date.
			String departDate = Utils.getRelativeNodesJoinedFlattenedValue(getDepartDate(), currNode);

			copyDateStr(getArriveDate(), currNode, departDate);

			if (isUseNextDay())
			{
				if (getNextDay() == null)
				{
					// Thrown on the first row when next-day mode is on but no retriever is set.
					throw new FetchRuntimeException("Please enter NextDay if you want to use Next Day.");
				}

				String nextDayStr = Utils.getRelativeNodesJoinedFlattenedValue(getNextDay(), currNode);
				if (StringUtils.isNotBlank(nextDayStr))
				{
					// A blank value leaves the arrival date equal to the departure date; otherwise
					// the value must parse as an int, or NumberFormatException is thrown, and that
					// many days are added.
					addToDate(getArriveDate(), currNode, Integer.parseInt(nextDayStr));
				}
			}
			else
			{
				//cycle the arrive date to the next day if needed
				if (isNextDaysTime(departTime, arriveTime))
				{
					// For example, departing 22:00 and arriving 05:30 adds one day; equal times
					// also count as the next day.
					addToDate(getArriveDate(), currNode, 1);
				}
			}

			if  (!isCalculateOnlyArriveDate())
			{
				prevArriveTime = arriveTime;

				// Read back from the node so the next row sees the arrival date after any days
				// were added.
				String arriveDate = Utils.getRelativeNodesJoinedFlattenedValue(getArriveDate(), currNode);
				prevArriveDate = arriveDate;
			}
		}
	}

	/**
	 * Returns true when the second time is on or before the first, comparing the hour before the
	 * colon and, only when the hours are equal, the minutes after it: 09:15 then 09:15 gives true,
	 * and 09:15 then 09:40 gives false. When the hours match, a time without a colon gives empty
	 * minutes and parseInt throws NumberFormatException.
	 */
	private boolean isNextDaysTime(String a_time1, String a_time2)
	{
		boolean result = false;

		int hour1 = Integer.parseInt(StringUtils.substringBefore(a_time1, ":"));
		int hour2 = Integer.parseInt(StringUtils.substringBefore(a_time2, ":"));

		if ((hour2 - hour1) < 0)
		{
			result = true;
		}
		if ((hour2 - hour1) == 0)
		{
			int min1 = Integer.parseInt(StringUtils.substringAfter(a_time1, ":"));
			int min2 = Integer.parseInt(StringUtils.substringAfter(a_time2, ":"));
			if ((min2 - min1) <= 0)
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Parses the text of the first node the retriever selects under the row, adds the given number
	 * of days and writes the result back in the same format.
	 */
	private void addToDate(NodeRetriever a_nodeRetriever, Node a_contextNode, int a_dayToAdd)
	{
		Node dateNode = Utils.getFirstRelativeNode(a_nodeRetriever, a_contextNode);
		String date = Nodes.getChildTextNodeValue(dateNode);
		Date oldDate = Dates.fromStringAndFormat(date, DATE_FORMAT);
		Date newDate = Dates.addTimePeriodToDate(oldDate, Dates.TIMEUNIT_DAY_OF_MONTH, a_dayToAdd);
		String addedDate = Dates.toFormattedString(newDate, DATE_FORMAT);
		Nodes.setChildTextNodeValue(dateNode, addedDate);
	}

	private void copyDateStr(NodeRetriever a_nodeRetriever, Node a_contextNode, String a_dateStr)
	{
		// Overwrites the text of the first matching node with the given string as is, without
		// parsing it.
		Node dateNode = Utils.getFirstRelativeNode(a_nodeRetriever, a_contextNode);
		Nodes.setChildTextNodeValue(dateNode, a_dateStr);
	}
}
