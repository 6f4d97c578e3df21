/*
 * Reformats a date held in an element or attribute: the text is parsed with an input format and
 * time zone, shifted by a signed amount of a time unit, optionally truncated, and rendered with an
 * output format and time zone. The custom time zones and the shift amount may each be given as
 * escaped XPath, marked by a "<", which is resolved against the node being changed before the
 * conversion. The input and output time-zone settings are stored as ints that index the matching
 * string arrays, and the static helpers convert in both directions between the ints and the labels
 * shown to users. The new string replaces the node's first child value and the node is recorded as
 * affected.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.error.InvalidDateFormatException;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class FormatDateOperation extends AbstractAlterNodeOperation {

	/**
	 * These values are positions in s_inputTimeZoneStrings and s_outputTimeZoneStrings, so the
	 * constants and the label order must stay aligned; inputs accept only the first three.
	 */
	public static final int TIMEZONE_HOST_SERVER = 0;
	public static final int TIMEZONE_GMT = 1;
	public static final int TIMEZONE_CUSTOM = 2;
	
	public static final int TIMEZONE_HOST_SERVER_WITH_GMT_OFFSET = 3;
	public static final int TIMEZONE_CUSTOM_WITH_GMT_OFFSET = 4;

	/**
	 * Kept as a string because the shift amount may also be an escaped XPath expression evaluated
	 * per node.
	 */
	public static final String DEFAULT_ADDSUBTRACT_VALUE = "0";
	public static final Dates.TimeUnit DEFAULT_ADDSUBTRACT_TIMEUNIT = Dates.TIMEUNIT_DAY_OF_MONTH;

	private String m_inputFormat = "";
	private static final String[] s_inputTimeZoneStrings = {
		"Host Server", "GMT", "Custom"
	};
	/**
	 * Arrays.asList gives a fixed-size list backed by the array, so indexOf on it yields the same
	 * positions as the array.
	 */
	private static final List s_inputTimeZoneStringList = Arrays.asList(s_inputTimeZoneStrings);
	private int m_inputTimeZone = TIMEZONE_HOST_SERVER;
	private String m_inputCustomTimeZone = "";
	private String m_addSubtractValue = DEFAULT_ADDSUBTRACT_VALUE;
	private static final String[] s_addSubtractTimeUnitStrings = {
		"Minute", "Hour", "Day", "Month", "Year"
	};
	private static final List s_addSubtractTimeUnitStringList = Arrays.asList(s_addSubtractTimeUnitStrings);
	private Dates.TimeUnit m_addSubtractTimeUnit = DEFAULT_ADDSUBTRACT_TIMEUNIT;
	private boolean m_truncateDateAfterAddSubtract = false;
	private String m_outputFormat = "";
	private static final String[] s_outputTimeZoneStrings = {
		"Host Server", "GMT", "Custom",
		"Host Server with GMT Offset", "Custom with GMT Offset"
	};
	private static final List s_outputTimeZoneStringList = Arrays.asList(s_outputTimeZoneStrings);
	private int m_outputTimeZone = TIMEZONE_HOST_SERVER;
	
	private String m_outputCustomTimeZone = "";
	
	public static String[] getInputTimeZonesAsStringArray() {
		return s_inputTimeZoneStrings;
	}

	public static List getInputTimeZonesAsStringList() {
		return s_inputTimeZoneStringList;
	}

	/**
	 * An index outside 0 to 2 throws ArrayIndexOutOfBoundsException rather than a
	 * FetchRuntimeException.
	 */
	public static String getInputTimeZoneAsString(int inputTimeZone) {
		return getInputTimeZonesAsStringArray()[inputTimeZone];
	}
	
	/**
	 * Looks up the label's position, so "Custom" gives 2, which equals TIMEZONE_CUSTOM; an unknown
	 * label throws.
	 */
	public static int getInputTimeZoneFromString(String inputTimeZoneString) {
		int timeZone = getInputTimeZonesAsStringList().indexOf(inputTimeZoneString);
		if (timeZone == -1) {
			throw new FetchRuntimeException("Invalid Input TimeZone string: " + inputTimeZoneString);
		}
		return timeZone;
	}

	public static String[] getAddSubtractTimeUnitsAsStringArray() {
		return s_addSubtractTimeUnitStrings;
	}

	public static List getAddSubtractTimeUnitsAsStringList() {
		return s_addSubtractTimeUnitStringList;
	}

	/**
	 * A null unit is shown as the default unit's text, not as null.
	 */
	public static String getAddSubtractTimeUnitAsString(Dates.TimeUnit addSubtractTimeUnit) {
		if (addSubtractTimeUnit == null) {
			return DEFAULT_ADDSUBTRACT_TIMEUNIT.toString();
		}
		return addSubtractTimeUnit.toString();
	}
		
	public static Dates.TimeUnit getAddSubtractTimeUnitFromString(String addSubtractTimeUnitString) {
		return Dates.getTimeUnit(addSubtractTimeUnitString);
	}
	
	public static String[] getOutputTimeZonesAsStringArray() {
		return s_outputTimeZoneStrings;
	}
	
	public static List getOutputTimeZonesAsStringList() {
		return s_outputTimeZoneStringList;
	}
	
	/**
	 * Valid indices run from 0 to 4; for example 3 gives "Host Server with GMT Offset".
	 */
	public static String getOutputTimeZoneAsString(int outputTimeZone) {
		return getOutputTimeZonesAsStringArray()[outputTimeZone];
	}
	
	public static int getOutputTimeZoneFromString(String outputTimeZoneString) {
		int timeZone = getOutputTimeZonesAsStringList().indexOf(outputTimeZoneString);
		if (timeZone == -1) {
			throw new FetchRuntimeException("Invalid Output TimeZone string: " + outputTimeZoneString);
		}
		return timeZone;
	}
	
	FormatDateOperation() {
	}

	/**
	 * Each value is reapplied through its setter, so the copy fires a change event per property.
	 */
	public Object clone() throws CloneNotSupportedException {
		FormatDateOperation operation =
			(FormatDateOperation)super.clone();
		operation.setInputFormat(getInputFormat());
		operation.setInputTimeZone(getInputTimeZone());
		operation.setInputCustomTimeZone(getInputCustomTimeZone());
		operation.setAddSubtractValue(getAddSubtractValue());
		operation.setAddSubtractTimeUnit(getAddSubtractTimeUnit());
		operation.setTruncateDateAfterAddSubtract(isTruncateDateAfterAddSubtract());
		operation.setOutputFormat(getOutputFormat());
		operation.setOutputTimeZone(getOutputTimeZone());
		operation.setOutputCustomTimeZone(getOutputCustomTimeZone());
		return operation;
	}

	public String getInputFormat() {
		return m_inputFormat;
	}

	public void setInputFormat(String inputFormat) {
		m_inputFormat = inputFormat;
		fireChangeEventOccurred();
	}

	public int getInputTimeZone() {
		return m_inputTimeZone;
	}

	public void setInputTimeZone(int inputTimeZone) {
		m_inputTimeZone = inputTimeZone;
		fireChangeEventOccurred();
	}

	public String getInputCustomTimeZone() {
		return m_inputCustomTimeZone;
	}

	public void setInputCustomTimeZone(String inputCustomTimeZone) {
		m_inputCustomTimeZone = inputCustomTimeZone;
		fireChangeEventOccurred();
	}

	public String getAddSubtractValue() {
		return m_addSubtractValue;
	}

	public void setAddSubtractValue(String a_addSubtractValue) {
		m_addSubtractValue = a_addSubtractValue;
		fireChangeEventOccurred();
	}

	public Dates.TimeUnit getAddSubtractTimeUnit() {
		return m_addSubtractTimeUnit;
	}

	public boolean isTruncateDateAfterAddSubtract() {
		return m_truncateDateAfterAddSubtract;
	}

	public void setTruncateDateAfterAddSubtract(boolean truncateDateAfterAddSubtract) {
		m_truncateDateAfterAddSubtract = truncateDateAfterAddSubtract;
		fireChangeEventOccurred();
	}

	public void setAddSubtractTimeUnit(Dates.TimeUnit addSubtractTimeUnit) {
		m_addSubtractTimeUnit = addSubtractTimeUnit;
		fireChangeEventOccurred();
	}

	public String getOutputFormat() {
		return m_outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		m_outputFormat = outputFormat;
		fireChangeEventOccurred();
	}

	public int getOutputTimeZone() {
		return m_outputTimeZone;
	}

	public void setOutputTimeZone(int outputTimeZone) {
		m_outputTimeZone = outputTimeZone;
		fireChangeEventOccurred();
	}

	public String getOutputCustomTimeZone() {
		return m_outputCustomTimeZone;
	}

	public void setOutputCustomTimeZone(String outputCustomTimeZone) {
		m_outputCustomTimeZone = outputCustomTimeZone;
		fireChangeEventOccurred();
	}

	protected void applyToNode(Node a_node, Context a_context) {
		switch (a_node.getNodeType()) {
			case Node.ELEMENT_NODE :
			case Node.ATTRIBUTE_NODE :
			{
				// The current date text is read from the node's child text.
				String oldDateString = Nodes.getChildTextNodeValue(a_node);
				String newDateString = null;
				String inputCustomTimeZone = getInputCustomTimeZone();
				String outputCustomTimeZone = getOutputCustomTimeZone();
				String addSubtractValueStr = getAddSubtractValue();
				// A "<" marks an escaped XPath expression; it is replaced by the joined flattened
				// values it selects relative to this node, so each node can carry its own zone or
				// offset.
				if (StringUtils.contains(inputCustomTimeZone, "<")) {
					inputCustomTimeZone = Utils.getJoinedFlattenedValueFromEscapedXPath(a_node, inputCustomTimeZone);
				}
				if (StringUtils.contains(outputCustomTimeZone, "<")) {
					outputCustomTimeZone = Utils.getJoinedFlattenedValueFromEscapedXPath(a_node, outputCustomTimeZone);
				}
				if (StringUtils.contains(addSubtractValueStr, "<")) {
					addSubtractValueStr = Utils.getJoinedFlattenedValueFromEscapedXPath(a_node, addSubtractValueStr);
				}
				int addSubtractValue = 0;
				// A shift value that is not a number, including one whose XPath selects nothing
				// usable, falls back to 0, meaning no shift.
				if (!Numbers.isNumber(addSubtractValueStr)) {
					addSubtractValue = 0;
				} else {
					addSubtractValue = Integer.parseInt(addSubtractValueStr);
				}
				try {
					// The int time-zone codes are passed as is; the custom zone strings are
					// presumably consulted only when the matching code selects a custom zone.
					newDateString =
						Dates.convertFormat(
							oldDateString,
							m_inputFormat,
							m_inputTimeZone,
							inputCustomTimeZone,
							addSubtractValue,
							m_addSubtractTimeUnit,
							m_truncateDateAfterAddSubtract,
							m_outputFormat,
							m_outputTimeZone,
							outputCustomTimeZone);
				} catch (InvalidDateFormatException e) {
					// The parse error is wrapped with the offending date text so the failing value
					// shows in the message.
					String errMsg = "FormatDateError '" + oldDateString + "'";
					throw new FetchRuntimeException(errMsg, e);
				}

				// The result is written into the first child's value, so the node's existing text
				// node is updated in place.
				a_node.getFirstChild().setNodeValue(newDateString);
				a_context.addToNodesAffectedAfter(a_node);

				break;
			}
				
			default :
				throw new FetchRuntimeException(
					"Node type currently not supported: "
						+ Nodes.getNodeTypeAsString(a_node));
		}
	}
}
