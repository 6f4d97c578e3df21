package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.operation.DateNormalizer.TimeUnitMaps;
import com.eldatra.xmltransformer.data.operation.DateNormalizer.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * A content operation to normalize the date and time information for an arbitrary node in an XML document
 * into the following XML structure:<br>
 * <code>Event</code><br>
 * <code>   EventName</code><br>
 * <code>   VenueName</code><br>
 * <code>   StartDate</code><br>
 * <code>   EndDate</code><br>
 * <code>   StartTime</code><br>
 * <code>   EndTime</code><br>
 * Based on the date/time content of the event node, multiple <code>Event</code> nodes may be created.
 * <p>
 * <b>Configuration Parameters:</b>
 * <ul>
 * <li><code>inputDateFormat</code> - the format of ambiguous input dates (valid formats are
 * american: month/day/year, and european: day/month/year (default is american))</li>
 * <li><code>dateExpansionLimitTimeUnit</code> - the time unit to use when expanding relative date/time information (valid
 * time units are day, week, month, and year (default is month))</li>
 * <li><code>dateExpansionLimit</code> - the number of time units to use when expanding relative date/time information
 * (default is 6)</li>
 * <li><code>newNodeForResult</code> - indicates whether or not the result will be put into a newly created node (default is 
 * false)</li>
 * </ul>
 */
public class CustomDateNormalizer1Operation  extends AbstractAlterStructureOperation {

    // Member Variables
    private static Logger s_logger = Logger.getLogger(CustomDateNormalizer1Operation.class);

    // Input date format property.
    private static final String s_inputDateFormatStrings[] = {"American", "European"};
    private static final List s_inputDateFormatStringList = Arrays.asList(s_inputDateFormatStrings);

    /**
     * This is an index into s_inputDateFormatStrings: 0 is American and 1 is European.
     */
    private int m_inputDateFormat = 0; // default is "American" 
    
    // Date expansion limit value property. Default is 6.
    private int m_dateExpansionLimitValue = 6;
    
    // Date expansion limit time unit property.
    private static final String s_dateExpansionLimitTimeUnitStrings[] = {"Day", "Week", "Month", "Year"};
    private static final List s_dateExpansionLimitTimeUnitStringList = Arrays.asList(s_dateExpansionLimitTimeUnitStrings);
    
    /**
     * This holds a Calendar field constant, passed directly to Calendar.add when the end date is
     * expanded.
     */
    private int m_dateExpansionLimitTimeUnit = Calendar.MONTH; // default is Month
    
    // New node for result property.
    private boolean m_newNodeForResult = false; // default is false
    
    /**
     * An internal class for a custom date object. The class stores the parts of a date found
     * in the date and time nodes, each of which can be set on its own.
     * A part that has not been set has the value -1.
     */
    static class CustomDate implements Cloneable {
        
        // Member variables
        private int monthDay = -1;
        private int weekDay = -1;
        private int weekDayInMonth = -1;
        private int month = -1;
        private int year = -1;

        public CustomDate() {
        }

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new FetchRuntimeException(e);
            }
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int a_month) {
            month = a_month;
        }

        public int getMonthDay() {
            return monthDay;
        }

        public void setMonthDay(int a_monthDay) {
            monthDay = a_monthDay;
        }

        public int getWeekDay() {
            return weekDay;
        }

        public void setWeekDay(int a_weekDay) {
            weekDay = a_weekDay;
        }

        public int getWeekDayInMonth() {
            return weekDayInMonth;
        }

        public void setWeekDayInMonth(int a_weekDayInMonth) {
            weekDayInMonth = a_weekDayInMonth;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int a_year) {
            year = a_year;
        }
        
    }
    
    /**
     * An internal class for representing a recurrence pattern. The class can be used to store information
     * present in the recurrence rules to create Event nodes accordingly.
     * A value that has not been set is -1.<p>
     */
    static class RecurrencePattern {
        
        // Member variables
        int recurrenceTimeUnit = -1;
        int recurrenceFrequency = -1;
        
        public RecurrencePattern() {
        }

        public int getRecurrenceTimeUnit() {
            return recurrenceTimeUnit;
        }

        public void setRecurrenceTimeUnit(int a_recurrenceTimeUnit) {
            recurrenceTimeUnit = a_recurrenceTimeUnit;
        }

        public int getRecurrenceFrequency() {
            return recurrenceFrequency;
        }

        public void setRecurrenceFrequency(int a_recurrenceFrequency) {
            recurrenceFrequency = a_recurrenceFrequency;
        }
    }

    // Static methods to work with configuration properties.
    
    /**
     * Returns the input date format strings as a String array.
     * @return the input date format strings as a String array
     */
    public static String[] getInputDateFormatAsStringArray() {
        return s_inputDateFormatStrings;
    }

    /**
     * Returns the input date format values as a List of Strings.
     * @return the input date format values as a List of Strings
     */
    public static List getInputDateFormatsAsStringList() {
        return s_inputDateFormatStringList;
    }

    /**
     * Returns the input date format specified by the given format index as a String.
     * @param a_inputDateFormat a valid input date format index
     * @return the input date format in string format
     */
    public static String getInputDateFormatAsString(int a_inputDateFormat) {
        return getInputDateFormatAsStringArray()[a_inputDateFormat];
    }

    /**
     * Returns the input date format specified by the given format String as an integer, or throws a
     * runtime exception if the format String wasn't valid.
     * @param a_inputDateFormatString a valid input date format string
     * @return the input date format as an integer
     */
    public static int getInputDateFormatFromString(String a_inputDateFormatString) {
        // The match is exact and case-sensitive against "American" and "European". The returned
        // index is the value stored by setInputDateFormat.
        final int inputDateFormat = CustomDateNormalizer1Operation.getInputDateFormatsAsStringList().indexOf(a_inputDateFormatString);
        if (inputDateFormat == -1) {
            throw new FetchRuntimeException("Invalid input date format string: " + a_inputDateFormatString);
        }
        return inputDateFormat;
    }

    /**
     * Returns the date expansion limit time units as a String array.
     * @return the date expansion limit time units as a String array
     */
    public static String[] getDateExpansionLimitTimeUnitsAsStringArray() {
        return s_dateExpansionLimitTimeUnitStrings;
    }

    /**
     * Returns the date expansion limit time units as a List of Strings.
     * @return the date expansion limit time units as a List of Strings
     */
    public static List getDateExpansionLimitTimeUnitsAsStringList() {
        return s_dateExpansionLimitTimeUnitStringList;
    }

    /**
     * Returns the date expansion limit time unit specified by the given Java calendar time unit constant value 
     * as a String.
     * @param a_dateExpansionLimitTimeUnit a Java calendar date expansion limit time unit constant value
     * @return the date expansion limit time unit in string format
     */
    public static String getDateExpansionLimitTimeUnitAsString(int a_dateExpansionLimitTimeUnit) {
        // Calendar constant 0 is not one of the supported units, so it is reported as month, which
        // is the default.
        if (a_dateExpansionLimitTimeUnit == 0) {
            return TimeUnitMaps.getCalendarTimeUnitAsString(Calendar.MONTH); // 0 falls back to month
        } else {
            return TimeUnitMaps.getCalendarTimeUnitAsString(a_dateExpansionLimitTimeUnit);
        }
    }

    /**
     * Returns the date expansion limit time unit specified by the given String as a Java calendar time unit 
     * constant value.
     * @param a_dateExpansionLimitTimeUnitString a valid date expansion limit time unit string
     * @return the date expansion limit time unit as an integer
     */
    public static int getDateExpansionLimitTimeUnitFromString(String a_dateExpansionLimitTimeUnitString) {
        return TimeUnitMaps.getCalendarTimeUnitValue(a_dateExpansionLimitTimeUnitString);
    }

    /**
     * Default constructor.
     */
    CustomDateNormalizer1Operation() {
        super(); 
    }
    
    /** 
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        // Copying through the setters fires a change event on the clone for each property.
        CustomDateNormalizer1Operation operation = (CustomDateNormalizer1Operation) super.clone();
        operation.setInputDateFormat(getInputDateFormat());
        operation.setDateExpansionLimitValue(getDateExpansionLimitValue());
        operation.setDateExpansionLimitTimeUnit(getDateExpansionLimitTimeUnit());
        operation.setNewNodeForResult(isNewNodeForResult());
        return operation; 
    }
    
    public int getInputDateFormat() {
        return m_inputDateFormat;
    }

    public void setInputDateFormat(int a_inputDateFormat) {
        m_inputDateFormat = a_inputDateFormat;
        fireChangeEventOccurred();
    }
    
    public int getDateExpansionLimitTimeUnit() {
        return m_dateExpansionLimitTimeUnit;
    }

    public void setDateExpansionLimitTimeUnit(int a_dateExpansionLimitTimeUnit) {
        m_dateExpansionLimitTimeUnit = a_dateExpansionLimitTimeUnit;
        fireChangeEventOccurred();
    }
    
    public int getDateExpansionLimitValue() {
        return m_dateExpansionLimitValue;
    }

    public void setDateExpansionLimitValue(int a_dateExpansionLimitValue) {
        m_dateExpansionLimitValue = a_dateExpansionLimitValue;
        fireChangeEventOccurred();
    }
    
    public boolean isNewNodeForResult() {
        return m_newNodeForResult;
    }
    
    public void setNewNodeForResult(boolean a_newNodeForResult) {
        m_newNodeForResult = a_newNodeForResult;
        fireChangeEventOccurred();
    }

    /** 
     * @see com.eldatra.xmltransformer.data.operation.AbstractAlterStructureOperation#applyToNode(org.w3c.dom.Node, com.eldatra.xmltransformer.data.operation.Operation.Context)
     */
    protected void applyToNode(Node a_node, Operation.Context a_context) {
        // Only elements are accepted, because all lookups are child paths from the node.
        if (a_node.getNodeType() != Node.ELEMENT_NODE) {
            throw new FetchRuntimeException("Date Normalizer operation not supported for node type: " + 
                    Nodes.getNodeTypeAsString(a_node));     
        }
        final Document doc = a_node.getOwnerDocument();
        final CachedXPathAPI cachedXPathAPI = new CachedXPathAPI();

        
        final CustomDate cStartDate = new CustomDate();
        final CustomDate cEndDate = new CustomDate();
        final List cStartDateList = new ArrayList();
        // The list always starts with exactly one start date. Later steps may add dates by
        // cloning, but none remove dates, so index 0 always exists.
        cStartDateList.add(cStartDate); // add only a single start date object
        final RecurrencePattern recPattern = new RecurrencePattern();

        // Build up the CustomDate objects for each date/time/rec pattern node

        // StiDateRange
        processDateRangeNode(a_node, cStartDateList, cEndDate, 
                recPattern, cachedXPathAPI);
        
        // StiDate
        processDateNode(a_node, cStartDateList, cachedXPathAPI);
        
        // MonthDayRange
        processMonthDayRangeNode(a_node, cStartDateList, cEndDate, cachedXPathAPI);

        // StiMonthDay
        processMonthDayNode(a_node, cStartDateList, cachedXPathAPI);

        // StiMonthRange
        processMonthRangeNode(a_node, cStartDateList, cEndDate, cachedXPathAPI);

        // StiMonth
        processMonthNode(a_node, cStartDateList, cachedXPathAPI);
        
        // StiMonthPhase
        processMonthPhaseNode(a_node, cStartDateList, cEndDate, cachedXPathAPI);
        
        // StiYearRange
        processYearRangeNode(a_node, cStartDateList, cEndDate, cachedXPathAPI);
        
        // StiYear
        processYearNode(a_node, cStartDateList, cachedXPathAPI);

        // StiWeekDayRange
        processWeekDayRangeNode(a_node, cStartDateList, recPattern, cachedXPathAPI);
        
        // StiWeekDayList
        processWeekDayListNode(a_node, cStartDateList, cachedXPathAPI);
        
        // StiWeekDay
        processWeekDayNode(a_node, cStartDateList, cachedXPathAPI, recPattern);
        
        // StiYearRec
        processYearRecNode(a_node, cStartDateList, recPattern, cachedXPathAPI);
        
        // StiYearFreq
        processYearFreqNode(a_node, recPattern, cachedXPathAPI);
        
        // StiMonthRec
        processMonthRecNode(a_node, cStartDateList, recPattern, cachedXPathAPI);
        
        // StiMonthFreq
        processMonthFreqNode(a_node, recPattern, cachedXPathAPI);
        
        // StiWeekRec
        processWeekRecNode(a_node, cStartDateList, recPattern, cachedXPathAPI);
        
        // StiWeekFreq
        processWeekFreqNode(a_node, recPattern, cachedXPathAPI);
        
        // StiDayFreq
        processDayFreqNode(a_node, recPattern, cachedXPathAPI);

        // Build up the Time objects for each time node

        final List timeNodes = new ArrayList();
        
        // StiTimePhase
        processTimePhaseNode(a_node, timeNodes, cachedXPathAPI);

        // StiTimeRange
        processTimeRangeNode(a_node, timeNodes, cachedXPathAPI);

        // StiTime
        processTimeNode(a_node, timeNodes, cachedXPathAPI);


        // Get EventName. This element is required, and if it's missing it will be empty.
        Node eventNameNode = getNode(a_node, "stiEventName", cachedXPathAPI);
        // A missing name still yields an empty EventName, so every Event has the same children.
        if (eventNameNode == null) {
            eventNameNode = Nodes.newElement(doc, "EventName");
        } else {
            eventNameNode = Nodes.newElement(doc, "EventName", Nodes.getChildTextNodeValue(eventNameNode));
        }
        
        // Get VenueName. This element is required, and if it's missing it will be empty.
        Node venueNameNode = getNode(a_node, "stiVenueName", cachedXPathAPI);
        if (venueNameNode == null) {
            venueNameNode = Nodes.newElement(doc, "VenueName");
        } else {
            venueNameNode = Nodes.newElement(doc, "VenueName", Nodes.getChildTextNodeValue(venueNameNode));
        }
        
        // Create the result node, and import the event name and venue name nodes there for each resulting event node
        // This will completely overwrite the contents of the operated on node, or put the result in a new target node.
        Node resultNode = null;
        
        // With newNodeForResult, the original node is kept and a sibling with the same name is
        // inserted before it. Otherwise the original node's children are replaced. All source data
        // must already have been read at this point.
        if (isNewNodeForResult()) {
            // Create a new result node
            resultNode = Nodes.newElement(doc, a_node.getNodeName());

            // Insert the new result node immediately before the operated on node
            a_node.getParentNode().insertBefore(resultNode,a_node);
        } else {
            // Use the operated on node as the result node.
            // note: at this point we have already extracted the text from the node, we will overwrite its contents
            // below!
            resultNode = a_node;
            
            // Remove all children from the result node only if using the operated on node as the result node
            Nodes.removeAllChildren(resultNode);
        }
        
        // Finally, create the StartDate, EndDate, and Time(s) for each event
        createEventNodes(resultNode, eventNameNode, venueNameNode, cStartDateList, cEndDate, recPattern, timeNodes);
    
        // Update the end date nodes
        updateEndDateNodes(resultNode);
    }

    /**
     * Processes a StiDateRange child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiDateRange rule="DateMonthDayRange1"]  from Jun 14 to 15  [StiConfidence 90]<br>
     * [StiMonthDayRange] from [StiDate] [StiMonthDay] [/StiMonthDay] [/StiDate] to [StiDate] [StiMonthDay] 15 [/StiMonthDay] [/StiDate] [/StiMonthDayRange] 
     * [/StiDateRange]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cEndDate the custom end date object to set values into
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processDateRangeNode(Node a_node, List a_cStartDateList, CustomDate a_cEndDate, 
            RecurrencePattern a_recPattern, CachedXPathAPI a_cachedXPathAPI) 
    {
        Node node = getNode(a_node, "stiDateRange", a_cachedXPathAPI);
        if (node != null) {
            // A second CStartDate object is used only for a "Span" rule (a conjunct date range).
            // Otherwise, only the first CStartDate object is used.
            boolean isConjunctDateRange = false;
            // Every StiDateRange is expected to carry a rule attribute. A missing attribute fails
            // with a NullPointerException here.
            String rule = node.getAttributes().getNamedItem("rule").getNodeValue();
            // Only these two rules produce a conjunct range, which means two separate start dates
            // rather than a start and an end.
            if (rule.equals("DateNameSpan3") || rule.equals("DateNameSpan5")) {
                isConjunctDateRange = true;
            }
            
            // Add an additional CStartDate object if a conjunct date range
            if (isConjunctDateRange) {
                // The clone copies the values set so far into a second start date, and the two
                // dates are filled independently afterwards.
                a_cStartDateList.add(((CustomDate)a_cStartDateList.get(0)).clone());
            }

            // Process all StiDates (should be 1-2)
            final NodeList dateNodeList = getNodeList(node, "stiDate", a_cachedXPathAPI);

            // Special handling for ambiguous dates (xx-xx-xxxx, xx/xx/xxxx, xx.xx.xxxx)
            boolean areAmbiguousDates = false;
            String date1Rule = "";
            String date2Rule = "";
            // Ambiguous handling applies only when there are exactly two StiDate nodes and both
            // have ambiguous numeric rules. Any other case goes through the field-by-field path.
            if (dateNodeList.getLength() == 2) {
                date1Rule = dateNodeList.item(0).getAttributes().getNamedItem("rule").getNodeValue();
                date2Rule = dateNodeList.item(1).getAttributes().getNamedItem("rule").getNodeValue();
                if (isAmbiguousDateNode(date1Rule) && isAmbiguousDateNode(date2Rule)) {
                    areAmbiguousDates = true;
                } 
            }

            if (areAmbiguousDates) {
                // We have ambiguous dates: use the ambiguous date processing code
                processAmbiguousDateNode(dateNodeList.item(0), date1Rule, 
                        (CustomDate)a_cStartDateList.get(0), a_cachedXPathAPI);
                // If we have a conjunct range, put the second date in the second CStartDate object, otherwise put it in CEndDate
                if (isConjunctDateRange) {
                    processAmbiguousDateNode(dateNodeList.item(1), date2Rule, 
                            (CustomDate)a_cStartDateList.get(1), a_cachedXPathAPI);
                    
                } else {
                    processAmbiguousDateNode(dateNodeList.item(1), date2Rule, a_cEndDate, a_cachedXPathAPI);
                }
            } else {
                // Non-ambiguous date processing

                // MonthDayRange
                NodeList nodeList = getNodeList(node, ".//stiMonthDay", a_cachedXPathAPI);
                if (nodeList.getLength() > 0) {
                    int firstMonthDayValue = TimeUnitMaps.getDayValue(Nodes.getChildTextNodeValue(nodeList.item(0)));
                    ((CustomDate)a_cStartDateList.get(0)).setMonthDay(firstMonthDayValue);
                    // With two values, the second goes to the second start date or to the end
                    // date. With one value, the same value is copied, so the range starts and ends
                    // on it.
                    if (nodeList.getLength() == 2) {
                        int secondMonthDayValue = TimeUnitMaps.getDayValue(Nodes.getChildTextNodeValue(nodeList.item(1)));
                        if (isConjunctDateRange) {
                            ((CustomDate)a_cStartDateList.get(1)).setMonthDay(secondMonthDayValue);
                        } else {
                            a_cEndDate.setMonthDay(secondMonthDayValue);
                        }
                    } else { 
                        // Only a single node exists
                        // If a conjunct range, put the same date in both CStartDate objects, otherwise set it to CEndDate
                        if (isConjunctDateRange) {
                            ((CustomDate)a_cStartDateList.get(1)).setMonthDay(firstMonthDayValue);
                        } else {
                            a_cEndDate.setMonthDay(firstMonthDayValue);
                        }
                    }
                }

                // MonthRange
                nodeList = getNodeList(node, ".//stiMonth", a_cachedXPathAPI);
                if (nodeList.getLength() > 0) {
                    int firstMonthValue = TimeUnitMaps.getMonthValue(Nodes.getChildTextNodeValue(nodeList.item(0)));
                    ((CustomDate)a_cStartDateList.get(0)).setMonth(firstMonthValue);
                    if (nodeList.getLength() == 2) {
                        int secondMonthValue = TimeUnitMaps.getMonthValue(Nodes.getChildTextNodeValue(nodeList.item(1)));
                        if (isConjunctDateRange) {
                            ((CustomDate)a_cStartDateList.get(1)).setMonth(secondMonthValue);
                        } else {
                            a_cEndDate.setMonth(secondMonthValue);
                        }
                    } else { 
                        // Only a single node exists
                        // If a conjunct range, put the same date in both CStartDate objects, otherwise set it to CEndDate
                        if (isConjunctDateRange) {
                            ((CustomDate)a_cStartDateList.get(1)).setMonth(firstMonthValue);
                        } else {
                            a_cEndDate.setMonth(firstMonthValue);
                        }
                    }
                }

                // YearRange
                nodeList = getNodeList(node, ".//stiYear", a_cachedXPathAPI);
                if (nodeList.getLength() > 0) {
                    int firstYearValue = TimeUnitMaps.getYearValue(Nodes.getChildTextNodeValue(nodeList.item(0)));
                    ((CustomDate)a_cStartDateList.get(0)).setYear(firstYearValue);
                    if (nodeList.getLength() == 2) {
                        int secondYearValue = TimeUnitMaps.getYearValue(Nodes.getChildTextNodeValue(nodeList.item(1)));
                        if (isConjunctDateRange) {
                            ((CustomDate)a_cStartDateList.get(1)).setYear(secondYearValue);
                        } else {
                            a_cEndDate.setYear(secondYearValue);
                        }
                    } else { 
                        // Only a single node exists
                        // If a conjunct range, put the same date in both CStartDate objects, otherwise set it to CEndDate
                        if (isConjunctDateRange) {
                            ((CustomDate)a_cStartDateList.get(1)).setYear(firstYearValue);
                        } else {
                            a_cEndDate.setYear(firstYearValue);
                        }
                    }
                }
            }
            
            // If not a conjunct date range, the event recurs daily within the range.
            if (!isConjunctDateRange) {
                // A non-conjunct date range recurs every day from start to end. A conjunct range
                // has no recurrence, so its two start dates each become a single event.
                a_recPattern.setRecurrenceTimeUnit(Calendar.DAY_OF_YEAR);
                a_recPattern.setRecurrenceFrequency(1);
            }

        }
    }
    
    /**
     * Processes a StiDate child node, if it exists. Ambiguous numeric dates are handed to
     * the ambiguous date processing.
     * <p>
     * A valid example for this node is:<br>
     * [StiDate rule="DateMonthDay2"]  21 Sep  [StiConfidence 90]<br>
     * [StiMonthDay] 21 [/StiMonthDay] [StiMonth] sept [/StiMonth] 
     * [/StiDate]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processDateNode(Node a_node, List a_cStartDateList, CachedXPathAPI a_cachedXPathAPI) {
        Node node = getNode(a_node, "stiDate", a_cachedXPathAPI);
        if (node != null) {
            String rule = node.getAttributes().getNamedItem("rule").getNodeValue();
            // Ambiguous numeric dates fill only the first start date. Named dates below are
            // written into every start date in the list.
            if (isAmbiguousDateNode(rule)) {
                // Special handling for ambiguous numeric dates (xx-xx-xxxx, xx/xx/xxxx, xx.xx.xxxx)
                processAmbiguousDateNode(node, rule, 
                        (CustomDate)a_cStartDateList.get(0), a_cachedXPathAPI);
            } else {
                // Non-ambiguous date processing
                Node dateFieldNode = getNode(node, "stiMonthDay", a_cachedXPathAPI);
                if (dateFieldNode != null) {
                    int monthDay = TimeUnitMaps.getDayValue(Nodes.getChildTextNodeValue(dateFieldNode));
                    Iterator iter = a_cStartDateList.iterator();
                    while (iter.hasNext()) {
                        ((CustomDate)iter.next()).setMonthDay(monthDay);
                    }
                }
                dateFieldNode = getNode(node, "stiMonth", a_cachedXPathAPI);
                if (dateFieldNode != null) {
                    int month = TimeUnitMaps.getMonthValue(Nodes.getChildTextNodeValue(dateFieldNode));
                    Iterator iter = a_cStartDateList.iterator();
                    while (iter.hasNext()) {
                        ((CustomDate)iter.next()).setMonth(month);
                    }
                }
                dateFieldNode = getNode(node, "stiYear", a_cachedXPathAPI);
                if (dateFieldNode != null) {
                    int year = TimeUnitMaps.getYearValue(Nodes.getChildTextNodeValue(dateFieldNode));
                    Iterator iter = a_cStartDateList.iterator();
                    while (iter.hasNext()) {
                        ((CustomDate)iter.next()).setYear(year);
                    }
                }
            }
        }
    }

    /**
     * Processes an ambiguous StiDate node. The algorithm is the following:
     * <ol>
     * <li>if the first date field is four digits long then the date is in year, month, day order</li>
     * <li>if the first date field is not four digits long then the month and day may be ambiguous. The
     * configured input date format is used to disambiguate the month and day fields, and the third field is the year.
     * </ol>
     * @param a_node a node in the document
     * @param a_rule the rule of the date
     * @param a_customDate the custom date object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processAmbiguousDateNode(Node a_node, String a_rule, CustomDate a_customDate, CachedXPathAPI a_cachedXPathAPI) {
        Node rawTextNode = getNode(a_node, "stiRawText", a_cachedXPathAPI);
        String dateStr = "";
        if (rawTextNode != null) {
            dateStr = Nodes.getChildTextNodeValue(rawTextNode);
        } else {
            // Fall back to the node text when there is no raw text
            dateStr = Nodes.getChildTextNodeValue(a_node); 
        }

        // Use our processing algorithm
        final String[] datePieces = StringUtils.split(dateStr, Utils.getDateConnector(dateStr));
        // A four digit first piece is read as year, month, day. For example, "2008-06-14" gives
        // year 2008, month 5 and day 14.
        if (datePieces[0].length() == 4) {
            a_customDate.setYear(TimeUnitMaps.getYearValue(datePieces[0]));
            // CustomDate months follow Calendar.MONTH, where January is 0, so the numeric month is
            // reduced by one.
            a_customDate.setMonth(Integer.parseInt(datePieces[1]) - 1); // convert 1-based month to 0-based
            a_customDate.setMonthDay(Integer.parseInt(datePieces[2]));
        } else {
            // At this point, there is an ambiguity about the month/day or day/month field pair
            if (getInputDateFormat() == 0) {
                // American format: month/day
                a_customDate.setMonth(Integer.parseInt(datePieces[0]) - 1); // convert 1-based month to 0-based
                a_customDate.setMonthDay(Integer.parseInt(datePieces[1]));
            } else {
                // European format: day/month
                a_customDate.setMonthDay(Integer.parseInt(datePieces[0]));
                a_customDate.setMonth(Integer.parseInt(datePieces[1]) - 1); // convert 1-based month to 0-based
            }
            a_customDate.setYear(TimeUnitMaps.getYearValue(datePieces[2]));
        }
    }

    /**
     * Processes a StiMonthDayRange child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiMonthDayRange]  from 9 to 11  [StiConfidence 90]<br>
     * [StiMonthDay] 9 [/StiMonthDay]
     * [StiMonthDay] 11 [/StiMonthDay] 
     * [/StiMonthDayRange] 
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cEndDate the custom end date object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processMonthDayRangeNode(Node a_node, List a_cStartDateList, CustomDate a_cEndDate, 
            CachedXPathAPI a_cachedXPathAPI) 
    {
        Node node = getNode(a_node, "stiMonthDayRange", a_cachedXPathAPI);
        if (node != null) {
            // Put the first MonthDay node content inside the CStartDate objects, and the second one inside the 
            // CEndDate object
            final NodeList nodeList = getNodeList(node, "stiMonthDay", a_cachedXPathAPI);
            // Exactly two StiMonthDay children are required. Otherwise nothing is set and only an
            // error is logged. The same rule holds for the month and year ranges below.
            if (nodeList.getLength() != 2) {
                s_logger.error("The <stiMonthDatRange> node does not have two <stiMonthDay> nodes");
            } else {
                int firstMonthDay = TimeUnitMaps.getDayValue(Nodes.getChildTextNodeValue(nodeList.item(0)));
                final Iterator iter = a_cStartDateList.iterator();
                while (iter.hasNext()) {
                    ((CustomDate)iter.next()).setMonthDay(firstMonthDay);
                } 
                // All start dates share the first value, and the single end date takes the second.
                a_cEndDate.setMonthDay(TimeUnitMaps.getDayValue(Nodes.getChildTextNodeValue(nodeList.item(1))));
            }
        }
    }

    /**
     * Processes a StiMonthDay child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiMonthDay] 8 [/StiMonthDay]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    
    private void processMonthDayNode(Node a_node, List a_cStartDateList, CachedXPathAPI a_cachedXPathAPI) {
        Node node = getNode(a_node, "stiMonthDay", a_cachedXPathAPI);
        if (node != null) {
            int monthDay = TimeUnitMaps.getDayValue(Nodes.getChildTextNodeValue(node));
            final Iterator iter = a_cStartDateList.iterator();
            while (iter.hasNext()) {
                ((CustomDate)iter.next()).setMonthDay(monthDay);
            } 
        }
    }

    /**
     * Processes a StiMonthRange child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiMonthRange]  from September to May  [StiConfidence 90]<br>
     * [StiMonth] September [/StiMonth]
     * [StiMonth] May [/StiMonth] 
     * [/StiMonthRange] 
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cEndDate the custom end date object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processMonthRangeNode(Node a_node, List a_cStartDateList, CustomDate a_cEndDate, 
            CachedXPathAPI a_cachedXPathAPI) 
    {
        Node node = getNode(a_node, "stiMonthRange", a_cachedXPathAPI);
        if (node != null) {
            // Put the first Month node content inside the CStartDate objects, and the second one inside the CEndDate object
            final NodeList nodeList = getNodeList(node, "stiMonth", a_cachedXPathAPI);
            if (nodeList.getLength() != 2) {
                s_logger.error("The <stiMonthRange> node does not have two <stiMonth> nodes");
            } else {
                int firstMonth = TimeUnitMaps.getMonthValue(Nodes.getChildTextNodeValue(nodeList.item(0)));
                final Iterator iter = a_cStartDateList.iterator();
                while (iter.hasNext()) {
                    ((CustomDate)iter.next()).setMonth(firstMonth);
                } 
                a_cEndDate.setMonth(TimeUnitMaps.getMonthValue(Nodes.getChildTextNodeValue(nodeList.item(1))));
            }
        }
    }

    /**
     * Processes a StiMonth child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiMonth] February [/StiMonth]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processMonthNode(Node a_node, List a_cStartDateList, CachedXPathAPI a_cachedXPathAPI) {
        Node node = getNode(a_node, "stiMonth", a_cachedXPathAPI);
        if (node != null) {
            int month = TimeUnitMaps.getMonthValue(Nodes.getChildTextNodeValue(node));
            final Iterator iter = a_cStartDateList.iterator();
            while (iter.hasNext()) {
                ((CustomDate)iter.next()).setMonth(month);
            } 
        }
    }

    /**
     * Processes a StiMonthPhase child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiMonthPhase ] WINTER [/StiMonthPhase]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cEndDate the custom end date object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processMonthPhaseNode(Node a_node, List a_cStartDateList, CustomDate a_cEndDate, 
            CachedXPathAPI a_cachedXPathAPI) 
    {
        Node node = getNode(a_node, "stiMonthPhase", a_cachedXPathAPI);
        if (node != null) {
            // The month phase value holds the first and last month separated by "|"
            final String monthPhaseValue = TimeUnitMaps.getMonthPhaseValue(Nodes.getChildTextNodeValue(node));
            // The phase value is expected to be "firstMonth|lastMonth". The first month goes to
            // every start date and the last month to the end date.
            final int firstMonth = TimeUnitMaps.getMonthValue(StringUtils.substringBefore(monthPhaseValue, "|"));
            final Iterator iter = a_cStartDateList.iterator();
            while (iter.hasNext()) {
                ((CustomDate)iter.next()).setMonth(firstMonth);
            } 
            a_cEndDate.setMonth(TimeUnitMaps.getMonthValue(StringUtils.substringAfter(monthPhaseValue, "|")));
        }
    }

    /**
     * Processes a StiYearRange child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiYearRange]  from 2008 to 2009  [StiConfidence 90]<br>
     * [StiYear] 2008 [/StiYear]
     * [StiYear] 2009 [/StiYear] 
     * [/StiYearRange] 
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cEndDate the custom end date object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processYearRangeNode(Node a_node, List a_cStartDateList, CustomDate a_cEndDate, 
            CachedXPathAPI a_cachedXPathAPI) 
    {
        Node node = getNode(a_node, "stiYearRange", a_cachedXPathAPI);
        if (node != null) {
            // Put the first Year node content inside the CStartDate objects, and the second one inside the CEndDate object
            final NodeList nodeList = getNodeList(node, "stiYear", a_cachedXPathAPI);
            if (nodeList.getLength() != 2) {
                s_logger.error("The <stiYearRange> node does not have two <stiYear> nodes");
            } else {
                int firstYear = TimeUnitMaps.getYearValue(Nodes.getChildTextNodeValue(nodeList.item(0)));
                final Iterator iter = a_cStartDateList.iterator();
                while (iter.hasNext()) {
                    ((CustomDate)iter.next()).setYear(firstYear);
                } 
                a_cEndDate.setYear(TimeUnitMaps.getYearValue(Nodes.getChildTextNodeValue(nodeList.item(1))));
            }
        }
    }

    /**
     * Processes a StiYear child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiYear] 2007 [/StiYear]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processYearNode(Node a_node, List a_cStartDateList, CachedXPathAPI a_cachedXPathAPI) {
        Node node = getNode(a_node, "stiYear", a_cachedXPathAPI);
        if (node != null) {
            int year = TimeUnitMaps.getYearValue(Nodes.getChildTextNodeValue(node));
            final Iterator iter = a_cStartDateList.iterator();
            while (iter.hasNext()) {
                ((CustomDate)iter.next()).setYear(year);
            } 
        }
    }

    /**
     * Processes a StiWeekDayRange child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiWeekDayRange] Friday to Saturday [/StiWeekDayRange]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processWeekDayRangeNode(Node a_node, List a_cStartDateList, RecurrencePattern a_recPattern, 
            CachedXPathAPI a_cachedXPathAPI) 
    {
        Node node = getNode(a_node, "stiWeekDayRange", a_cachedXPathAPI);

        if (node != null) {
            final NodeList nodeList = getNodeList(node, "stiWeekDay", a_cachedXPathAPI);
            
            // Iterate over a copy of the CStartDateList, since new dates are added to the original one
            final List clonedCStartDateList = (ArrayList) ((ArrayList)a_cStartDateList).clone();
            
            // Exactly two StiWeekDay children are required. Otherwise the start dates and the
            // recurrence stay unchanged apart from the logged error.
            if (nodeList.getLength() != 2) {
                s_logger.error("Processing <stiWeekDayRange> node: Node does not contain two <stiWeekDay> nodes.");
            } else {
                int weekDay1 = TimeUnitMaps.getWeekDayValue(Nodes.getChildTextNodeValue(nodeList.item(0)));
                int weekDay2 = TimeUnitMaps.getWeekDayValue(Nodes.getChildTextNodeValue(nodeList.item(1)));
                
                // Set int array with the int value of all week days starting from 
                // nodeList(0) (first week day) to and including nodeList(1) (second week day)
                final int[] weekDays = TimeUnitMaps.getDaysInWeekDayRange(weekDay1, weekDay2);
                
                // Create a CustomDate for each of the weekDays
                for (int i = 0; i < weekDays.length; i++) {
                    // Iterate through CStartDateList and set weekDay field of CStartDate object
                    final Iterator iter = clonedCStartDateList.iterator();
                    while (iter.hasNext()) {
                        final CustomDate customDate = (CustomDate)iter.next();
                        // On the first weekday, the existing start dates are updated in place.
                        // Each later weekday adds one clone per original date. For example, 2
                        // start dates and the range Friday to Sunday give 2 + 2×2 = 6 dates.
                        if (i == 0) {
                            // First time running through loop, reuse old CStartDate objects
                            customDate.setWeekDay(weekDays[i]);
                        } else {
                            // Not first time running through loop, clone new CStartDate object and add to CStartDateList
                            final CustomDate clonedCustomDate = (CustomDate) customDate.clone();
                            clonedCustomDate.setWeekDay(weekDays[i]);
                            a_cStartDateList.add(clonedCustomDate); // use original list to add to
                        }
                    }
                }
                
                // Each day of week is a separate event
                a_recPattern.setRecurrenceTimeUnit(Calendar.WEEK_OF_YEAR);
                
                // Check for StiFreq field to determine recurrence frequency
                Node freqNode = getNode(node, "stiFreq", a_cachedXPathAPI); 
                if (freqNode != null) {
                    a_recPattern.setRecurrenceFrequency(TimeUnitMaps.getFrequencyValue(Nodes.getChildTextNodeValue(freqNode)));
                } else {
                    a_recPattern.setRecurrenceFrequency(1); // default is weekly
                }
            }
        }
    }

    /**
     * Processes a StiWeekDayList child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiWeekDayList] Friday Saturday [/StiWeekDayList]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processWeekDayListNode(Node a_node, List a_cStartDateList, CachedXPathAPI a_cachedXPathAPI) {
        final Node node = getNode(a_node, "stiWeekDayList", a_cachedXPathAPI);
        if (node != null) {
            // If we have the same number of CStartDate objects as StiWeekDay children nodes, we set a WeekDay 
            // for each CStartDate object
            final NodeList nodeList = getNodeList(node, "stiWeekDay", a_cachedXPathAPI);
            // An empty StiWeekDayList leaves the start dates unchanged.
            if (nodeList.getLength() > 0) {
                // When the weekday count equals the start date count, weekdays are assigned to
                // start dates in order by position. Otherwise every start date gets the first
                // weekday.
                if (nodeList.getLength() == a_cStartDateList.size()) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        final int weekDay = TimeUnitMaps.getWeekDayValue(Nodes.getChildTextNodeValue(nodeList.item(i)));
                        ((CustomDate)a_cStartDateList.get(i)).setWeekDay(weekDay);
                    }
                } else { 
                    // If we don't have the same number of CStartDate objects, set the WeekDay of the first
                    // StiWeekDay child node for all CStartDate objects
                    final Iterator iter = a_cStartDateList.iterator();
                    while (iter.hasNext()) {
                        final int weekDay = TimeUnitMaps.getWeekDayValue(Nodes.getChildTextNodeValue(nodeList.item(0)));
                        ((CustomDate) iter.next()).setWeekDay(weekDay);
                    }
                }
            }
        }
    }

    /**
     * Processes a StiWeekDay child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiWeekDay] Thu [/StiWeekDay]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     * @param a_recPattern the recurrence pattern object to set values into
     */
    private void processWeekDayNode(Node a_node, List a_cStartDateList, 
            CachedXPathAPI a_cachedXPathAPI, RecurrencePattern a_recPattern) 
    {
        final Node node = getNode(a_node, "stiWeekDay", a_cachedXPathAPI);
        if (node != null) {
            final Iterator iter = a_cStartDateList.iterator();
            while (iter.hasNext()) {
                final int weekDay = TimeUnitMaps.getWeekDayValue(Nodes.getChildTextNodeValue(node));
                ((CustomDate)iter.next()).setWeekDay(weekDay);
            } 
            
            // Set the recurrence parameters if both month and month day are missing.
            final CustomDate customDate = (CustomDate) a_cStartDateList.get(0);
            // A weekday alone means a weekly event. If a month or month day is already known, the
            // weekday only shifts that date and the recurrence stays as it is. Only the first
            // start date is checked.
            if (customDate.getMonth() == -1 && customDate.getMonthDay() == -1) {
                // Each day of week is a separate event
                a_recPattern.setRecurrenceTimeUnit(Calendar.WEEK_OF_YEAR);
                a_recPattern.setRecurrenceFrequency(1); // default is weekly
            }
        }
    }

    /**
     * Processes a StiYearRec child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiYearRec] S [/StiYearRec]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processYearRecNode(Node a_node, List a_cStartDateList, RecurrencePattern a_recPattern, 
            CachedXPathAPI a_cachedXPathAPI) 
    {
        final Node node = getNode(a_node, "stiYearRec", a_cachedXPathAPI);
        if (node != null) {
            final Node monthNode = getNode(node, "stiMonth", a_cachedXPathAPI);
            if (monthNode != null) {
                // A month inside StiYearRec overrides any month set by the earlier date nodes.
                final int month = TimeUnitMaps.getMonthValue(Nodes.getChildTextNodeValue(monthNode));
                final Iterator iter = a_cStartDateList.iterator();
                while (iter.hasNext()) {
                    ((CustomDate)iter.next()).setMonth(month);
                } 
            }
            
            // The event recurs yearly
            a_recPattern.setRecurrenceTimeUnit(Calendar.YEAR);
            
            // Check for StiFreq field to determine recurrence frequency
            Node freqNode = getNode(node, "stiFreq", a_cachedXPathAPI); 
            if (freqNode != null) {
                a_recPattern.setRecurrenceFrequency(TimeUnitMaps.getFrequencyValue(Nodes.getChildTextNodeValue(freqNode)));
            } else {
                a_recPattern.setRecurrenceFrequency(1); // default is yearly
            }
        }
    }

    /**
     * Processes a StiYearFreq child node, if it exists. Sets a yearly recurrence, with the
     * frequency taken from an optional StiFreq child node (default is 1).
     * <p>
     * A valid example for this node is:<br>
     * [StiYearFreq] S [/StiYearFreq]
     * @param a_node a node in the document
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processYearFreqNode(Node a_node, RecurrencePattern a_recPattern, CachedXPathAPI a_cachedXPathAPI) {
        final Node node = getNode(a_node, "stiYearFreq", a_cachedXPathAPI);
        processFreqNode(node, a_recPattern, Calendar.YEAR, a_cachedXPathAPI);
    }

    /**
     * Processes a StiMonthRec child node, if it exists.
     * <p>
     * A valid example for this node is:<br>
     * [StiMonthRec] S [StiOrdinal]Third[/StiOrdinal] Wednesday of every month[/StiMonthRec]
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processMonthRecNode(Node a_node, List a_cStartDateList, 
            RecurrencePattern a_recPattern, CachedXPathAPI a_cachedXPathAPI) 
    {
        final Node node = getNode(a_node, "stiMonthRec", a_cachedXPathAPI);
        if (node != null) {
            // An StiOrdinal child gives the week day in month, an StiWeekDay child gives the week day
            Node mRecDetailNode = getNode(node, "stiOrdinal", a_cachedXPathAPI);
            if (mRecDetailNode != null) {
                // The ordinal text is mapped through getDayValue, so words such as "Third" become
                // a number that is used as DAY_OF_WEEK_IN_MONTH.
                final int weekDayInMonth = TimeUnitMaps.getDayValue(Nodes.getChildTextNodeValue(mRecDetailNode));
                final Iterator iter = a_cStartDateList.iterator();
                while (iter.hasNext()) {
                    ((CustomDate)iter.next()).setWeekDayInMonth(weekDayInMonth);
                } 
            }
            mRecDetailNode = getNode(node, "stiWeekDay", a_cachedXPathAPI);
            if (mRecDetailNode != null) {
                final int weekDay = TimeUnitMaps.getWeekDayValue(Nodes.getChildTextNodeValue(mRecDetailNode));
                final Iterator iter = a_cStartDateList.iterator();
                while (iter.hasNext()) {
                    ((CustomDate)iter.next()).setWeekDay(weekDay);
                } 
            }
            
            // This depends on the process order. A month set earlier makes this a yearly event,
            // such as the third Wednesday of June, while no month makes it monthly.
            if (((CustomDate) a_cStartDateList.get(0)).getMonth() == -1) {
                // No month given: the event recurs monthly
                a_recPattern.setRecurrenceTimeUnit(Calendar.MONTH);
            } else {
                // A month is given: the event recurs yearly
                a_recPattern.setRecurrenceTimeUnit(Calendar.YEAR);
            }
            
            // Check for StiFreq field to determine recurrence frequency
            mRecDetailNode = getNode(node, "stiFreq", a_cachedXPathAPI); 
            if (mRecDetailNode != null) {
                a_recPattern.setRecurrenceFrequency(TimeUnitMaps.getFrequencyValue(Nodes.getChildTextNodeValue(mRecDetailNode)));
            } else {
                a_recPattern.setRecurrenceFrequency(1);
            }
        }
    }

    /**
     * Processes a StiMonthFreq child node, if it exists. Sets a monthly recurrence, with the
     * frequency taken from an optional StiFreq child node (default is 1).
     * <p>
     * A valid example for this node is:<br>
     * [StiMonthFreq] S [/StiMonthFreq]
     * @param a_node a node in the document
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processMonthFreqNode(Node a_node, RecurrencePattern a_recPattern, CachedXPathAPI a_cachedXPathAPI) {
        final Node node = getNode(a_node, "stiMonthFreq", a_cachedXPathAPI);
        processFreqNode(node, a_recPattern, Calendar.MONTH, a_cachedXPathAPI);
    }

    /**
     * Processes StiWeekRec child nodes, if they exist.
     * <p>
     * A valid example for this node is:<br>
     * [StiWeekRec] some weekdays  [StiConfidence 90]<br>
     * [StiRecDay] M [/StiRecDay]
     * [StiRecDay] W [/StiRecDay]
     * [StiRecDay] F [/StiRecDay] [/StiWeekRec]
     * 
     * note: an [StiWeekDay] node is used when there is no [StiRecDay] node.
     * @param a_node a node in the document
     * @param a_cStartDateList the custom start date list to set values into
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processWeekRecNode(Node a_node, List a_cStartDateList, 
            RecurrencePattern a_recPattern, CachedXPathAPI a_cachedXPathAPI) 
    {
        final NodeList nodeList = getNodeList(a_node, "stiWeekRec", a_cachedXPathAPI);
        
        // Iterate over a copy of the CStartDateList, since new dates are added to the original one
        final List clonedCStartDateList = (ArrayList) ((ArrayList)a_cStartDateList).clone();
        
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);
            
            // There is only one StiRecDay for this pattern
            Node wRecDetailNode = getNode(node, "stiRecDay", a_cachedXPathAPI);
            // StiWeekDay is the fallback when no StiRecDay exists. If neither exists, no weekday
            // is set, but the recurrence is still set below.
            if (wRecDetailNode == null) {
                wRecDetailNode = getNode(node, "stiWeekDay", a_cachedXPathAPI);
            }
            
            if (wRecDetailNode != null) {
                // Iterate through CStartDateList and set WeekDay field of CStartDate object
                final int weekDay = TimeUnitMaps.getWeekDayValue(Nodes.getChildTextNodeValue(wRecDetailNode));

                final Iterator iter = clonedCStartDateList.iterator();
                while (iter.hasNext()) {
                    final CustomDate customDate = (CustomDate)iter.next();
                    // The first StiWeekRec updates the existing start dates in place. Every later
                    // StiWeekRec adds clones carrying its weekday, giving one start date per node
                    // per original date.
                    if (i == 0) {
                        // First time running through loop, reuse old CStartDate objects
                        customDate.setWeekDay(weekDay);
                    } else {
                        // Not first time running through loop, clone new CStartDate object and add to CStartDateList
                        final CustomDate clonedCustomDate = (CustomDate) customDate.clone();
                        clonedCustomDate.setWeekDay(weekDay);
                        a_cStartDateList.add(clonedCustomDate); // use original list to add to
                    }
                }
            }
            // Only the first StiWeekRec sets the weekly recurrence and its frequency. Any StiFreq
            // in later nodes is ignored.
            if (i == 0) {
                // The recurrence is only set from the first week recurrence node
                a_recPattern.setRecurrenceTimeUnit(Calendar.WEEK_OF_YEAR);
                
                // Check for StiFreq field to determine recurrence frequency
                wRecDetailNode = getNode(node, "stiFreq", a_cachedXPathAPI); 
                if (wRecDetailNode != null) {
                    a_recPattern.setRecurrenceFrequency(TimeUnitMaps.getFrequencyValue(Nodes.getChildTextNodeValue(wRecDetailNode)));
                } else {
                    a_recPattern.setRecurrenceFrequency(1); // default is weekly
                }
            }
        }
    }

    /**
     * Processes a StiWeekFreq child node, if it exists. Sets a weekly recurrence, with the
     * frequency taken from an optional StiFreq child node (default is 1).
     * <p>
     * A valid example for this node is:<br>
     * [StiWeekFreq] S [/StiWeekFreq]
     * @param a_node a node in the document
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processWeekFreqNode(Node a_node, RecurrencePattern a_recPattern, CachedXPathAPI a_cachedXPathAPI) {
        final Node node = getNode(a_node, "stiWeekFreq", a_cachedXPathAPI);
        processFreqNode(node, a_recPattern, Calendar.WEEK_OF_YEAR, a_cachedXPathAPI);
    }

    /**
     * Processes a StiDayFreq child node, if it exists. Sets a daily recurrence, with the
     * frequency taken from an optional StiFreq child node (default is 1).
     * <p>
     * A valid example for this node is:<br>
     * [StiDayFreq] [StiFreq]F[/StiFreq] [/StiDayFreq]
     * @param a_node a node in the document
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processDayFreqNode(Node a_node, RecurrencePattern a_recPattern, CachedXPathAPI a_cachedXPathAPI) {
        final Node node = getNode(a_node, "stiDayFreq", a_cachedXPathAPI);
        processFreqNode(node, a_recPattern, Calendar.DAY_OF_YEAR, a_cachedXPathAPI);
    }
    
    /** 
     * Processes a recurrence frequency child node, e.g. StiDayFreq, StiWeekFreq, StiMonthFreq, StiYearFreq.
     * @param a_node a node in the document
     * @param a_recPattern the recurrence pattern object to set values into
     * @param a_recTimeUnit the time unit for the recurrence pattern
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processFreqNode(Node a_node, RecurrencePattern a_recPattern, int a_recTimeUnit, 
            CachedXPathAPI a_cachedXPathAPI) 
    {
        // A null node leaves the recurrence untouched, so the caller can pass the lookup result
        // directly.
        if (a_node != null) {
            a_recPattern.setRecurrenceTimeUnit(a_recTimeUnit); 
            
            // Check for StiFreq field to determine recurrence frequency
            final Node freqNode = getNode(a_node, "stiFreq", a_cachedXPathAPI); 
            if (freqNode != null) {
                a_recPattern.setRecurrenceFrequency(TimeUnitMaps.getFrequencyValue(Nodes.getChildTextNodeValue(freqNode)));
            } else {
                a_recPattern.setRecurrenceFrequency(1); // default frequency is 1
            }
        }
    }
    
    /**
     * Processes StiTimePhase child nodes, if they exist and there are no StiTimeRange or StiTime child nodes.
     * <p>
     * A valid example for this node is:<br>
     * [StiTimePhase] MIDDAY [/StiTimePhase]
     * @param a_node a node in the document
     * @param a_timeNodes a List of Time nodes
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processTimePhaseNode(Node a_node, List a_timeNodes, CachedXPathAPI a_cachedXPathAPI) {
        final Node timeRangeNode = getNode(a_node, "stiTimeRange", a_cachedXPathAPI);
        final Node timeNode = getNode(a_node, "stiTime", a_cachedXPathAPI);
        
        // Time phases are used only as a fallback. When any StiTimeRange or StiTime child exists,
        // phases are ignored entirely, so phase times and exact times are never mixed in one
        // result.
        if (timeRangeNode != null || timeNode != null) {
            // We will use regular time processing
            return;
        }
        
        final Document doc = a_node.getOwnerDocument();
        final NodeIterator nodeIterator = getNodeIterator(a_node, "stiTimePhase", a_cachedXPathAPI);
        
        Node node;
        while ((node = nodeIterator.nextNode()) != null) {
            final Element timeElement = Nodes.newElement(doc, "Time");
            
            String timePhaseValue = TimeUnitMaps.getTimePhaseValue(Nodes.getChildTextNodeValue(node));
            Element element = Nodes.newElement(doc, "StartTime", timePhaseValue);
            timeElement.appendChild(element);
            
            // An empty EndTime is added so that every Time element has the same StartTime and
            // EndTime pair when copied into an Event.
            element = Nodes.newElement(doc, "EndTime");
            timeElement.appendChild(element);
            
            a_timeNodes.add(timeElement);
        }    
    }
    
    /**
     * Processes any StiTimeRange child nodes, if they exist.
     * <p>
     * A valid example for this node is:<br>
     * [StiTimeRange PU="true" BS="true"]  from 9am to 11am  [StiConfidence 90]<br>
     * [StiTime PU="true" BS="true"] 9am [/StiTime]
     * [StiTime PU="true" BS="true"] 11am [/StiTime] [/StiTimeRange]
     * 
     * @param a_node a node in the document
     * @param a_timeNodes a List of time nodes
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processTimeRangeNode(Node a_node, List a_timeNodes, CachedXPathAPI a_cachedXPathAPI) {
        final Document doc = a_node.getOwnerDocument();
        final NodeIterator nodeIterator = getNodeIterator(a_node, "stiTimeRange", a_cachedXPathAPI);
        
        Node node;
        while ((node = nodeIterator.nextNode()) != null) {
            final NodeList nodeList = getNodeList(node, "stiTime", a_cachedXPathAPI);
            // A range must have exactly two StiTime children. Otherwise it is logged and skipped,
            // and it produces no Time element.
            if (nodeList.getLength() != 2) {
                s_logger.error("The <stiTimeRange> node does not have two <stiTime> nodes");
            } else {
                final Element timeElement = Nodes.newElement(doc, "Time");

                final Node startTimeNode = nodeList.item(0);
                final Node endTimeNode = nodeList.item(1);
                
                String startTimeStr = null;
                String endTimeStr = null;
                
                final Node startTimeRawTextNode = getNode(startTimeNode, "stiRawText", a_cachedXPathAPI);
                
                // The raw text is preferred over the node text whenever a StiRawText child exists.
                if (startTimeRawTextNode != null) {
                    startTimeStr = Nodes.getChildTextNodeValue(startTimeRawTextNode);
                } else {
                    // Fall back to the node text when there is no raw text
                    startTimeStr = Nodes.getChildTextNodeValue(startTimeNode); 
                }
                
                final Node endTimeRawTextNode = getNode(endTimeNode, "stiRawText", a_cachedXPathAPI);
                
                if (endTimeRawTextNode != null) {
                    endTimeStr = Nodes.getChildTextNodeValue(endTimeRawTextNode);
                } else {
                    // Fall back to the node text when there is no raw text
                    endTimeStr = Nodes.getChildTextNodeValue(endTimeNode); 
                }
                
                //access the start time node
                final String startTime = TimeUnitMaps.getTimeValue(startTimeStr);
                timeElement.appendChild(Nodes.newElement(doc, "StartTime", startTime));
                
                //access the end time node
                final String endTime = TimeUnitMaps.getTimeValue(endTimeStr);
                timeElement.appendChild(Nodes.newElement(doc, "EndTime", endTime));

                //we know that end time node follows start time node, so if the start time node value > end time node
                //value then end time may be on next day
                final String IsEndTimeNextDayStr = String.valueOf(Utils.isEndTimeNextDayOfStartTime(startTime, endTime));
                timeElement.appendChild(Nodes.newElement(doc, "EndTimeNextDay", IsEndTimeNextDayStr));
                                
                a_timeNodes.add(timeElement);
            }
        }    
    }
    
    /**
     * Processes any StiTime child nodes, if they exist
     * <p>
     * A valid example for this node is:<br>
     * [StiTime PU="true" BS="true"] noon [/StiTime]
     * 
     * @param a_node a node in the document
     * @param a_timeNodes a List of time nodes
     * @param a_cachedXPathAPI a cached Xpath API
     */
    private void processTimeNode(Node a_node, List a_timeNodes, CachedXPathAPI a_cachedXPathAPI) {
        final Document doc = a_node.getOwnerDocument();
        // The path "stiTime" matches only direct StiTime children of the operated node. The
        // StiTime nodes nested inside a StiTimeRange are therefore not counted twice.
        final NodeIterator nodeIterator = getNodeIterator(a_node, "stiTime", a_cachedXPathAPI);
        
        Node node;
        while ((node = nodeIterator.nextNode()) != null) {
            final Element timeElement = Nodes.newElement(doc, "Time");
            
            // access the start time node
            String startTimeStr = null;
            Node timeRawTextNode = getNode(node, "stiRawText", a_cachedXPathAPI);
            if (timeRawTextNode != null) {
                startTimeStr = Nodes.getChildTextNodeValue(timeRawTextNode);
            } else {
                // Fall back to the node text when there is no raw text
                startTimeStr = Nodes.getChildTextNodeValue(node); 
            }
            
            final Element element = Nodes.newElement(doc, "StartTime", TimeUnitMaps.getTimeValue(startTimeStr));
            timeElement.appendChild(element);
            
            // There is no end time, but an empty end time node is still added
            final Element element2 = Nodes.newElement(doc, "EndTime");
            timeElement.appendChild(element2);
            
            a_timeNodes.add(timeElement);
        }    
    }

    /**
     * Creates the <code>Event</code> child nodes of the result node, which each
     * have an <code>EventName</code>, <code>VenueName</code>, <code>StartDate</code>, <code>StartTime</code>, and 
     * optionally <code>EndDate</code>, and <code>EndTime</code> child nodes.
     * @param a_resultNode the result node
     * @param a_eventNameNode the event name node
     * @param a_venueNameNode the venue name node
     * @param a_cStartDateList the custom start date list
     * @param a_cEndDate the custom end date object
     * @param a_recPattern the recurrence pattern object
     * @param a_timeNodes a List of time nodes
     */
    private void createEventNodes(Node a_resultNode, Node a_eventNameNode, Node a_venueNameNode, 
            List a_cStartDateList, CustomDate a_cEndDate, 
            RecurrencePattern a_recPattern, List a_timeNodes) 
    {
        // Get initialized Calendar objects for iterating through potentially 
        // multiple final event start and end date results
        final Calendar[] startDates = getCalendarsForCustomStartDateList(a_cStartDateList);
        // This stays null for non-recurring events, which are never compared with an end date.
        Calendar endDate = null; // null if non-recurring event (read below)
        
        // All StartDate text uses this pattern, and updateEndDateNodes parses it with the same
        // pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        
        // Create the desired number of Event child sub-nodes.
        if (a_recPattern.getRecurrenceTimeUnit() == -1) {
            // A non-recurring event. The result contains as many result nodes as there are startDates.
            for (int i = 0; i < startDates.length; i++) {
                final String startDate = dateFormat.format(startDates[i].getTime());
                createEventNode(a_resultNode, a_eventNameNode, a_venueNameNode, startDate, a_timeNodes);
            }
        } else {
            // A recurring event. The result contains a result node for each recurrence
            // up to and including the end date
            endDate = getCalendarForCustomEndDate(a_cEndDate, startDates[0]);
            // Create nodes for every event start date less than or equal to the event end date 
            // (for multiple start date, create for all) 
            for (int i = 0; i < startDates.length; i++) {
                // For a recurring event, each start date emits one event per step until it passes
                // the end date. The end date itself is included, because both calendars were
                // cleared first and their time fields are equal. Each start calendar in the array
                // is advanced in place.
                while (startDates[i].before(endDate) || startDates[i].equals(endDate)) {
                    final String startDate = dateFormat.format(startDates[i].getTime());
                    createEventNode(a_resultNode, a_eventNameNode, a_venueNameNode, startDate, a_timeNodes);
                    
                    // Get ready for the next possible event with an updated startDate, according
                    // to the recurrence pattern time unit and frequency
                    startDates[i].add(a_recPattern.getRecurrenceTimeUnit(), a_recPattern.getRecurrenceFrequency());
                    
                    // Reset the weekday in month after doing the date add
                    int weekDayInMonth = ((CustomDate)a_cStartDateList.get(i)).getWeekDayInMonth();
                    if (weekDayInMonth != -1) {
                        // Adding a month or year to a calendar keeps the day of month, not the nth
                        // weekday. Setting DAY_OF_WEEK and DAY_OF_WEEK_IN_MONTH again puts each step
                        // back on the same ordinal weekday, such as the third Wednesday.
                        int weekDay = ((CustomDate)a_cStartDateList.get(i)).getWeekDay();
                        if (weekDay != -1) {
                            startDates[i].set(Calendar.DAY_OF_WEEK, weekDay);
                        }
                        startDates[i].set(Calendar.DAY_OF_WEEK_IN_MONTH, weekDayInMonth);
                    }
                }
            }
        }
    }
    
    /**
     * Creates <code>Event</code> child sub-nodes for a start date, one per time node (or a single one if there
     * are no time nodes), with a <code>EventName</code>, <code>VenueName</code>, 
     * <code>StartDate</code>, <code>StartTime</code>, and 
     * optionally <code>EndDate</code>, and <code>EndTime</code> child nodes.
     * @param a_resultNode the result node
     * @param a_eventNameNode the event name node
     * @param a_venueNameNode the venue name node
     * @param a_startDate the event start date as a string
     * @param a_timeNodes a List of time nodes
     */
    private void createEventNode(Node a_resultNode, Node a_eventNameNode, Node a_venueNameNode, 
            String a_startDate, List a_timeNodes) {
        //create a event node for each time, event node contains name, venue name, start date, start time, end time, end date
        final Document doc = a_resultNode.getOwnerDocument();
        int j = 0;
        Element eventElement = null;
        Element dateElement = null;

        // The do/while always creates at least one Event. With no time nodes, a single Event is
        // created with empty StartTime and EndTime. Otherwise one Event is created per time node.
        do {
            eventElement = Nodes.newElement(doc, "Event");
            a_resultNode.appendChild(eventElement);
            //copy event name node
            eventElement.appendChild(a_eventNameNode.cloneNode(true));
            //copy venue name node
            eventElement.appendChild(a_venueNameNode.cloneNode(true));
            
            //create start date node
            dateElement = Nodes.newElement(doc, "StartDate", a_startDate);
            eventElement.appendChild(dateElement);
            
            //create empty end date node
            eventElement.appendChild(Nodes.newElement(doc, "EndDate"));

            if (a_timeNodes.size() > 0) {
                //copy start time and end time node
                Nodes.appendChildren(eventElement, (Node)a_timeNodes.get(j), true);
                j++;
            } else {
                // Create empty start and end time nodes
                eventElement.appendChild(Nodes.newElement(doc, "StartTime"));
                eventElement.appendChild(Nodes.newElement(doc, "EndTime"));
            }
        } while (j < a_timeNodes.size());
    }
    
    /**
     * Updates the <code>Event</code> child nodes of the result node where the end date child
     * node can be set based on the value of the EndTimeNextDay child node.
     * @param a_resultNode the result node
     */
    private void updateEndDateNodes(Node a_resultNode) {
        final CachedXPathAPI cachedXPathAPI = new CachedXPathAPI();
        // The path "Event" selects only the direct Event children of the result node. All of them
        // were appended by createEventNodes.
        final NodeList nodeList = getNodeList(a_resultNode, "Event", cachedXPathAPI);
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);
            final Node endTimeNextDayNode = getNode(node, "EndTimeNextDay", cachedXPathAPI);
            // Only Events built from a StiTimeRange carry EndTimeNextDay. Events from time phases,
            // single times, or no time keep an empty EndDate.
            if (endTimeNextDayNode != null) {
                final boolean isEndTimeNextDay =
                    Boolean.parseBoolean(Nodes.getChildTextNodeValue(endTimeNextDayNode));

                //access start date node, if value of end time node is next day end date = start date + 1 day
                final String startDate = Nodes.getChildTextNodeValue(getNode(node, "StartDate", cachedXPathAPI));
                String endDate = ""; // the usual case
                if (isEndTimeNextDay) {
                    final Calendar cal = Calendar.getInstance();
                    try {
                        // The StartDate text was written with the same yyyy/MM/dd pattern, so
                        // parsing it back is expected to succeed. A parse failure is rethrown as a
                        // runtime exception.
                        cal.setTime(dateFormat.parse(startDate));
                    } catch (ParseException e) {
                        throw new FetchRuntimeException(e);
                    }
                    // Adding one DAY_OF_YEAR rolls the month and year over. For example,
                    // 2008/12/31 becomes 2009/01/01.
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    endDate = dateFormat.format(cal.getTime());
                }

                //Set end date node value (an empty string unless the end time is on the next day)
                Nodes.setChildTextNodeValue(getNode(node, "EndDate", cachedXPathAPI), endDate);

                // EndTimeNextDay is only a working marker between createEventNodes and this
                // method. Removing it leaves the output with just the documented Event children.
                node.removeChild(endTimeNextDayNode);
            }
        }
    }

    /**
     * Returns an array of Calendar objects for the given custom start date list.
     * @param a_cStartDateList a List of CustomDate objects
     * @return an array of Calendar objects representing custom start dates. Note that
     *         if the year or month is not defined, it is taken from today, and an undefined
     *         month day is set to the first of the month.
     */
    private Calendar[] getCalendarsForCustomStartDateList(List a_cStartDateList) {
        // Set up necessary objects to create date objects from all of the custom start date objects.
        final Calendar now = Calendar.getInstance();
        
        final Calendar[] startDates = new Calendar[a_cStartDateList.size()];
        for (int i = 0; i < startDates.length; i++) {
            startDates[i] = Calendar.getInstance();
            // Clearing removes the current time of day and the other fields taken from "now".
            // Without it, two dates on the same day would not be equal in the recurrence loop.
            startDates[i].clear();
            
            // Get each custom start date object
            final CustomDate cStartDate = (CustomDate) a_cStartDateList.get(i);
    
            // Set the year
            if (cStartDate.getYear() == -1) {
                // A missing year defaults to the current year.
                startDates[i].set(Calendar.YEAR, now.get(Calendar.YEAR));
            } else {
                startDates[i].set(Calendar.YEAR, cStartDate.getYear());
            }
    
            // Set the month
            if (cStartDate.getMonth() == -1) {
                // A missing month defaults to the current month.
                startDates[i].set(Calendar.MONTH, now.get(Calendar.MONTH));
            } else {
                startDates[i].set(Calendar.MONTH, cStartDate.getMonth());
            }
    
            // Set the month day
            if (cStartDate.getMonthDay() == -1) {
                // A missing month day defaults to the first of the month. The weekday adjustment
                // below can then move it forward.
                startDates[i].set(Calendar.DATE, 1);
            } else {
                startDates[i].set(Calendar.DATE, cStartDate.getMonthDay());
            }
            
            // Set weekday if not -1
            if (cStartDate.getWeekDay() != -1) {
                // Setting DAY_OF_WEEK after DATE lets Calendar resolve against whichever field was
                // set last. The loop below then forces the date onto the wanted weekday.
                startDates[i].set(Calendar.DAY_OF_WEEK, cStartDate.getWeekDay());
            } 
            
            // Set weekday in month if not -1
            if (cStartDate.getWeekDayInMonth() != -1) {
                // Setting DAY_OF_WEEK_IN_MONTH together with DAY_OF_WEEK selects an ordinal
                // weekday of the month, such as the third Wednesday. This combination is not
                // followed by the forward scan.
                startDates[i].set(Calendar.DAY_OF_WEEK_IN_MONTH, cStartDate.getWeekDayInMonth());
            } 
            
            // Adjust for a day of the week if needed
            if (cStartDate.getWeekDay() != -1 && cStartDate.getWeekDayInMonth() == -1) {
                // We don't have a week day in month, so advance the date until it falls on the given day of the week
                while (startDates[i].get(Calendar.DAY_OF_WEEK) != cStartDate.getWeekDay()) {
                    // add one day to the start date
                    startDates[i].add(Calendar.DAY_OF_YEAR, 1);
                }
            }
        }
        
        return startDates;
    }

    /**
     * Returns a Calendar object for the given custom end date. If the end date has no month, it is
     * derived from the start date and the date expansion limit. A missing year is taken from the start date.
     * @param a_cEndDate a CustomDate object representing a custom end date, perhaps only partially defined
     * @param a_startDate a Calendar object representing the start date of a date range
     * @return a Calendar object representing a custom end date
     */
    private Calendar getCalendarForCustomEndDate(CustomDate a_cEndDate, Calendar a_startDate) {
        Calendar endDate = Calendar.getInstance();
        // Clearing zeroes the time fields so that the before and equals comparisons against the
        // cleared start calendars look only at the date.
        endDate.clear();
        
        if (a_cEndDate.getMonth() == -1) {
            // Start with the startDate, and then advance it by the expansion value+unit
            final Calendar tempDate = (Calendar) a_startDate.clone();
            // The end date is derived from the start date plus the configured expansion. For
            // example, the defaults of MONTH and 6 turn 2008/03/01 into 2008/09/01 before the
            // month-end adjustment.
            tempDate.add(getDateExpansionLimitTimeUnit(), getDateExpansionLimitValue());
            
            // If the date expansion time unit is month or year, move the end date to the end of a month,
            // e.g. a start date of 12/01/2008 with a date expansion of 4 months gives 4/01/2009, which
            // is moved to 3/31/2009.
            if (getDateExpansionLimitTimeUnit() == Calendar.MONTH || getDateExpansionLimitTimeUnit() == Calendar.YEAR) {
                // After the 7th, use the last day of this month. Otherwise, the last day of the previous month.
                if (tempDate.get(Calendar.DAY_OF_MONTH) > 7) {
                    tempDate.set(Calendar.DAY_OF_MONTH, tempDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    tempDate.add(Calendar.MONTH, -1);
                    tempDate.set(Calendar.DAY_OF_MONTH, tempDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
            }

            endDate = tempDate;
        } else {
            // Set the endDate directly
            endDate.set(Calendar.MONTH, a_cEndDate.getMonth());
            if (a_cEndDate.getYear() == -1) {
                endDate.set(Calendar.YEAR, a_startDate.get(Calendar.YEAR));
            } else {
                endDate.set(Calendar.YEAR, a_cEndDate.getYear());
            }
            if (a_cEndDate.getMonthDay() == -1) {
                // With no end day, the range runs to the last day of the end month.
                // getActualMaximum uses the month and year set just above, so February gives 28 or
                // 29.
                endDate.set(Calendar.DATE, endDate.getActualMaximum(Calendar.DATE));
            } else {
                endDate.set(Calendar.DATE, a_cEndDate.getMonthDay());
            }
            // An end month earlier in the year than the start is read as falling in the next year.
            // For example, a start of September 2008 with an end of May and no year gives May
            // 2009.
            if (a_startDate.after(endDate)) {
                endDate.add(Calendar.YEAR, 1);
            }
        } 
        return endDate;
    }

    /**
     * Returns true if the given date rule indicates an ambiguous date value.
     *
     * @param a_rule a date rule
     * @return true if the given date rule indicates an ambiguous date value
     */
    private boolean isAmbiguousDateNode(String a_rule) {
        // Only these numeric rules need the input date format or a year-first check to tell the
        // fields apart.
        if (a_rule.equals("DateNumDash1") || a_rule.equals("DateNumDash2") || 
                a_rule.equals("DateNumSlash") || a_rule.equals("DateNumDot") ||
                a_rule.equals("DateNumDashRev1") || a_rule.equals("DateNumDashRev2") ||
                a_rule.equals("DateNumSlashRev") || a_rule.equals("DateNumDotRev")) {
            return true;
        }
        return false;
    }

    /**
     * Helper method for retrieving node iterator.
     * @param a_ctxNode the context node
     * @param a_xpathStr the Xpath string
     * @param a_cachedXPathAPI a cached Xpath API
     * @return an iterator for the nodes identified by the given Xpath String
     */
    private NodeIterator getNodeIterator(Node a_ctxNode, String a_xpathStr, CachedXPathAPI a_cachedXPathAPI) {
        try {
            return a_cachedXPathAPI.selectNodeIterator(a_ctxNode, a_xpathStr);
        } catch (TransformerException e) {
            // The TransformerException is not chained. Only the XPath string is kept in the
            // message.
            throw new FetchRuntimeException("Error while trying to get node iterator for xpath string: " + a_xpathStr);
        }
    }

    /**
     * Helper method for retrieving node list.
     * @param a_ctxNode the context node
     * @param a_xpathStr the Xpath string
     * @param a_cachedXPathAPI a cached Xpath API
     * @return a node list for the nodes identified by the given Xpath String
     */
    private NodeList getNodeList(Node a_ctxNode, String a_xpathStr, CachedXPathAPI a_cachedXPathAPI) {
        try {
            return a_cachedXPathAPI.selectNodeList(a_ctxNode, a_xpathStr);
        } catch (TransformerException e) {
            throw new FetchRuntimeException("Error while trying to get node list for xpath string: " + a_xpathStr);
        }
    }
    
    /**
     * Helper method for retrieving a single node.
     * @param a_ctxNode the context node
     * @param a_xpathStr the Xpath string
     * @param a_cachedXPathAPI a cached Xpath API
     * @return the node identified by the given Xpath String, or null if not found
     */
    private Node getNode(Node a_ctxNode, String a_xpathStr, CachedXPathAPI a_cachedXPathAPI) {
        try {
            // Only the first match in document order is returned, or null when nothing matches.
            return a_cachedXPathAPI.selectSingleNode(a_ctxNode, a_xpathStr);
        } catch (TransformerException e) {
            throw new FetchRuntimeException("Error while trying to get node for xpath string: " + a_xpathStr);
        }
    }
}
