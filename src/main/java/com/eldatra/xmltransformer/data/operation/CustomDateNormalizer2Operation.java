/*
 * Rewrites an element that holds a tagged date. It reads the first rbpTimeStamp descendant, fills
 * a CustomDate from its rbpDate parts and a CustomTime from its rbpTime parts, then turns them
 * into Date, Time and TimeZone elements. As isNewNodeForResult decides, the results either replace
 * the element's children or go into a new element of the same name inserted just before it, and
 * that node is reported to the context. Any exception while parsing or building leads to a
 * fallback set of elements built from empty values. When no timestamp is found, the element is
 * left as it is and a warning is logged.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.date.GregorianDateNormalizer;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.parsers.rulebased.Language;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.javax.Throwables;
import com.eldatra.other.dom.NodePrinter;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;
import com.eldatra.xmltransformer.data.operation.DateNormalizer.TimeUnitMaps;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomDateNormalizer2Operation extends AbstractAlterStructureOperation
{
    private static Logger s_logger = Logger.getLogger(CustomDateNormalizer2Operation.class);

    /**
     * Either a Language constant name or, when it contains "<", an escaped XPath that
     * getLanguageValue resolves per node; the resolved text must match a constant for
     * Language.valueOf.
     */
    private String m_language = Language.ENGLISH_US.toString();
    /**
     * When true, results go into a new sibling placed before the source element, which keeps its
     * children; when false, the source element's children are replaced.
     */
    private boolean m_newNodeForResult = false;
    
    /**
     * Parsed date parts, each -1 while absent; month is zero-based like Calendar.MONTH, so
     * toString adds one and prints month 2 with day 5 as 3/5/ followed by the year.
     */
    public static class CustomDate
    {
    	private int monthDay = -1;
    	private int month = -1;
    	private int year = -1;
    	
		public int getMonth()
		{
			return month;
		}
		public void setMonth(int a_month)
		{
			month = a_month;
		}
		public int getMonthDay()
		{
			return monthDay;
		}
		public void setMonthDay(int a_monthDay)
		{
			monthDay = a_monthDay;
		}
		public int getYear()
		{
			return year;
		}
		public void setYear(int a_year)
		{
			year = a_year;
		}
		public boolean equals(Object o) {
			if(!(o instanceof CustomDate))
				return false;
			
			CustomDate d = (CustomDate)o;
			return (monthDay == d.monthDay && month == d.month && year == d.year);
		}
		public String toString() {
			return getMonth()+1 + "/" + getMonthDay() + "/" + getYear();
		}
    }
    
    /**
     * Parsed clock parts, each -1 while absent and the zone null; amPm holds what
     * TimeUnitMaps.getAmPmValue returned and is later passed to Calendar.AM_PM.
     */
    static class CustomTime
    {
    	private int hours = -1;
    	private int minutes = -1;
    	private int seconds = -1;
    	private int amPm = -1;
    	private String timeZone = null;
    	
		public CustomTime()
		{
		}
		public int getHours()
		{
			return hours;
		}
		public void setHours(int a_hours)
		{
			hours = a_hours;
		}
		public int getMinutes()
		{
			return minutes;
		}
		public void setMinutes(int a_minutes)
		{
			minutes = a_minutes;
		}
		public int getSeconds()
		{
			return seconds;
		}
		public void setSeconds(int a_seconds)
		{
			seconds = a_seconds;
		}
		public int getAmPm()
		{
			return amPm;
		}
		public void setAmPm(int a_amPm)
		{
			amPm = a_amPm;
		}
		public String getTimeZone()
		{
			return timeZone;
		}
		public void setTimeZone(String a_timeZone)
		{
			timeZone = a_timeZone;
		}
    }

    public String getLanguage()
    {
        return m_language;
    }

    public void setLanguage(String a_language)
    {
        m_language = a_language;
        fireChangeEventOccurred();
    }
    
    public boolean isNewNodeForResult()
    {
        return m_newNodeForResult;
    }

    public void setNewNodeForResult(boolean a_newNodeForResult)
    {
        m_newNodeForResult = a_newNodeForResult;
        fireChangeEventOccurred();
    }

    CustomDateNormalizer2Operation()
    {
        super();
    }

    /**
     * Only the result-placement flag is set again here, through its setter, which also fires a
     * change event; the language is not reapplied.
     */
    public Object clone() throws CloneNotSupportedException
    {
    	CustomDateNormalizer2Operation operation = (CustomDateNormalizer2Operation) super.clone();
        operation.setNewNodeForResult(this.isNewNodeForResult());

        return operation;
    }

    protected void applyToNode(Node a_node, Operation.Context a_context)
    {
        if ((a_node.getNodeType() != Node.ELEMENT_NODE))
        {
            throw new FetchRuntimeException("Factiva Date Normalizer operation" + " not supported for node type: "
                    + Nodes.getNodeTypeAsString(a_node));
        }
        
        String lineSeparator = System.getProperty("line.separator");
        Document xmlDoc = a_node.getOwnerDocument();
        CustomDate customDate = new CustomDate();
        CustomTime customTime = new CustomTime();
        // One XPath cache is shared by the date and time lookups for this node.
        CachedXPathAPI cachedXPathAPI = new CachedXPathAPI();
        // The source is printed before any change so the logs can show the original text even
        // after its children have been replaced.
        String sourceStr = NodePrinter.toString(a_node);
        try
        {
	        // Only the first rbpTimeStamp under a_node is used.
	        NodeList timestampNodeList = Nodes.getNodeList(a_node, ".//rbpTimeStamp", cachedXPathAPI);
	        Node timestampNode = null;
	        if(timestampNodeList.getLength()>0)
	        {
	        	timestampNode = timestampNodeList.item(0);
	        	
	        	// Language.valueOf throws when the resolved text names no constant, and the catch
	        	// below then writes the empty fallback.
	        	Language language = Language.valueOf(getLanguageValue(a_node));
	        	
	        	// The date is read before the time, both from the same timestamp node, and any
	        	// part not found keeps its -1.
	        	processDateNode(timestampNode, customDate, language, cachedXPathAPI);
	        	
	        	processTimeNode(timestampNode, customTime, cachedXPathAPI);
	
	        	Node resultDateNode = createResultDateNode(customDate, xmlDoc);
	            Node resultTimeNode = createResultTimeNode(customTime, xmlDoc);
	            Node resultTimeZoneNode = createResultTimeZoneNode(customTime, xmlDoc);
	            
	            appendResultToSourceDoc(resultDateNode, resultTimeNode, resultTimeZoneNode, 
	                    a_node, a_context);
	        }
	        else
	        {
	        	s_logger.warn("The tagged date does not have any timestamp node."+lineSeparator+ "and the tagged date string is: " + lineSeparator + sourceStr);
	        }
        }
        catch (Exception e)
        {
        	s_logger.error("Error in normalizing the factiva date: " + lineSeparator + sourceStr + lineSeparator 
        			+ "and the error is: " + lineSeparator + Throwables.getStackTraceAsString(e));
        	// Fallback: a fresh CustomDate has month -1, so Date is empty; a fresh CustomTime
        	// gives Time 00:00:00 and an empty TimeZone.
        	Node resultDateNode = createResultDateNode(new CustomDate(), xmlDoc);
            Node resultTimeNode = createResultTimeNode(new CustomTime(), xmlDoc);
            Node resultTimeZoneNode = createResultTimeZoneNode(new CustomTime(), xmlDoc);
            
            appendResultToSourceDoc(resultDateNode, resultTimeNode, resultTimeZoneNode, 
                    a_node, a_context);
        }
    }
    
    /**
     * Parses the rbpDate child of a_node into a new CustomDate with its own XPath cache; any field
     * not found stays -1.
     */
    public static CustomDate processDateNode(Node a_node, Language a_language)
    {
    	CachedXPathAPI cachedXPathAPI = new CachedXPathAPI();
    	CustomDate d = new CustomDate();
    	processDateNode(a_node, d, a_language, cachedXPathAPI);
    	return d;
    }
    
    /**
     * Each of rbpDay, rbpMonth and rbpYear is optional, and a blank text leaves its field at -1.
     */
    private static void processDateNode(Node a_node, CustomDate a_customDate, Language a_language, CachedXPathAPI a_cachedXPathAPI)
    {
    	Node dateNode = Nodes.getNode(a_node, "rbpDate", a_cachedXPathAPI);
        
    	if(dateNode!=null)
        {
	    	Node dateFieldNode = Nodes.getNode(dateNode, "rbpDay", a_cachedXPathAPI);
	    	if(dateFieldNode!=null)
	    	{
				String monthDayStr = Nodes.getChildTextNodeValue(dateFieldNode);
				if (StringUtils.isNotBlank(monthDayStr))
				{
					int monthDay = TimeUnitMaps.getDayValue(monthDayStr);
							
					a_customDate.setMonthDay(monthDay);
				}
	    	}
	
	    	dateFieldNode = Nodes.getNode(dateNode, "rbpMonth", a_cachedXPathAPI);
	    	if(dateFieldNode!=null)
	    	{
				String monthStr = Nodes.getChildTextNodeValue(dateFieldNode);
				if (StringUtils.isNotBlank(monthStr))
				{
					// Numeric months are one-based in the text and stored zero-based: "3" becomes
					// 2, which is March for Calendar.
					if (Numbers.isNumber(monthStr))
					{
						int month = Integer.parseInt(monthStr);
						a_customDate.setMonth(month - 1);
					}
					else
					{
						// Month names are resolved in the given language, and the returned code is
						// stored as is, without the minus one applied to digits.
						int month = new GregorianDateNormalizer().getMonthCode(monthStr, a_language, true);
						
						a_customDate.setMonth(month);
					}
				}
	    	}
	    	
	    	dateFieldNode = Nodes.getNode(dateNode, "rbpYear", a_cachedXPathAPI);
	    	if(dateFieldNode!=null)
	    	{
				String yearStr = Nodes.getChildTextNodeValue(dateFieldNode);
				
				if (StringUtils.isNotBlank(yearStr))
				{
					int year = TimeUnitMaps.getYearValue(yearStr);
					a_customDate.setYear(year);
				}
	    	}
        }
    }
    
    /**
     * Hours, minutes and seconds sit under rbpClockTime, while rbpAmPm and rbpOffset or rbpZone
     * are direct children of rbpTime; a non-numeric clock field is logged and left at -1.
     */
    private void processTimeNode(Node a_node, CustomTime a_customTime, CachedXPathAPI a_cachedXPathAPI)
    {
    	Node timeNode = Nodes.getNode(a_node, "rbpTime", a_cachedXPathAPI);
        
        if(timeNode!=null)
        {
	    	Node clockTimeNode = Nodes.getNode(timeNode, "rbpClockTime", a_cachedXPathAPI);
	    	Node timeFieldNode = null;
	    	if (clockTimeNode != null)
			{
				timeFieldNode = Nodes.getNode(clockTimeNode, "rbpHour", a_cachedXPathAPI);
				if (timeFieldNode != null)
				{
					String hourStr = Nodes.getChildTextNodeValue(timeFieldNode);
					
					if (Numbers.isNumber(hourStr))
					{
						a_customTime.setHours(Integer.parseInt(hourStr));
					}
					else
					{
					    s_logger.error("Hours in the time extracted is not a number.");
					}		
				}
				
				timeFieldNode = Nodes.getNode(clockTimeNode, "rbpMin", a_cachedXPathAPI);
				if (timeFieldNode != null)
				{
					String minuteStr = Nodes.getChildTextNodeValue(timeFieldNode);
					
					if (Numbers.isNumber(minuteStr))
					{
						a_customTime.setMinutes(Integer.parseInt(minuteStr));
					}
					else
					{
					    s_logger.error("Minutes in the time extracted is not a number.");
					}		
				}
				
				timeFieldNode = Nodes.getNode(clockTimeNode, "rbpSec", a_cachedXPathAPI);
				if (timeFieldNode != null)
				{
					String secondStr = Nodes.getChildTextNodeValue(timeFieldNode);
					
					if (Numbers.isNumber(secondStr))
					{
						a_customTime.setSeconds(Integer.parseInt(secondStr));
					}
					else
					{
					    s_logger.error("Seconds in the time extracted is not a number.");
					}		
				}
			}
	    	
	    	timeFieldNode = Nodes.getNode(timeNode, "rbpAmPm", a_cachedXPathAPI);
			if (timeFieldNode != null)
			{
				String amPm = Nodes.getChildTextNodeValue(timeFieldNode);
				a_customTime.setAmPm(TimeUnitMaps.getAmPmValue(amPm));
			}
			
			// rbpOffset takes precedence; rbpZone is read only when rbpOffset is missing, and
			// either text is kept unconverted.
			timeFieldNode = Nodes.getNode(timeNode, "rbpOffset", a_cachedXPathAPI);
			if (timeFieldNode != null)
			{
				String timeZone = Nodes.getChildTextNodeValue(timeFieldNode);
				a_customTime.setTimeZone(timeZone);
			}
			else {//If there is no Offset, try to get the timezone abbreviation
				timeFieldNode = Nodes.getNode(timeNode, "rbpZone", a_cachedXPathAPI);
				if (timeFieldNode != null)
				{
					String timeZone = Nodes.getChildTextNodeValue(timeFieldNode);
					a_customTime.setTimeZone(timeZone);
				}
			}
        }
    }
    
    /**
     * Builds Date as yyyy/MM/dd, or an empty Date element when no month was parsed, even if a day
     * or year was.
     */
    private Node createResultDateNode(CustomDate a_customDate, 
            Document a_xmlDoc)
    {
    	Node dateNode = null;
    	boolean emptyDateNode = false;
    	// without a month the Date element is left empty
    	Calendar now = Calendar.getInstance();
    	Calendar date = Calendar.getInstance();
    	// clear() drops the current time, so only the fields set below count.
    	date.clear();
    	
    	if(a_customDate.getMonth() == -1)
    		emptyDateNode = true;
    	else
    		date.set(Calendar.MONTH, a_customDate.getMonth());
    	
    	if(emptyDateNode)
    		dateNode = Nodes.newElement(a_xmlDoc, "Date");
    	else
    	{
            // missing year defaults to the current year
            if(a_customDate.getYear() == -1)
            	date.set(Calendar.YEAR, now.get(Calendar.YEAR));
            else
            	date.set(Calendar.YEAR, a_customDate.getYear());
            
            // missing day defaults to the first of the month
            if(a_customDate.getMonthDay() == -1)
            	date.set(Calendar.DAY_OF_MONTH, 1);
            else
            	date.set(Calendar.DAY_OF_MONTH, a_customDate.getMonthDay());
    		
            // Example: month 2 with no day and no year formats as the current year followed by
            // /03/01.
            String dateStr = Dates.toFormattedString(date.getTime(), "yyyy/MM/dd");
	        dateNode = Nodes.newElement(a_xmlDoc, "Date", dateStr);
    	}
        return dateNode;
    }
    
    /**
     * Builds Time as HH:mm:ss on today's date, of which only the clock part is printed; with
     * nothing parsed, the result is 00:00:00.
     */
    private Node createResultTimeNode(CustomTime a_customTime, Document a_xmlDoc)
    {
    	// missing time fields default to zero
    	Calendar now = Calendar.getInstance();
    	Calendar time = Calendar.getInstance();
    	time.clear();
    	
    	time.set(Calendar.YEAR, now.get(Calendar.YEAR));
    	time.set(Calendar.MONTH, now.get(Calendar.MONTH));
    	time.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
    	
    	if(a_customTime.getHours() != -1)
    	{
    		// with an AM/PM marker the hour is on the 12-hour clock
    		if(a_customTime.getAmPm() != -1)
    		{
    			// Hours are reduced mod 12 because Calendar.HOUR runs from 0 to 11: 12 with PM
    			// gives 12:00:00 and 12 with AM gives 00:00:00, while without a marker 15 goes
    			// straight into HOUR_OF_DAY as 15:00:00.
    			time.set(Calendar.AM_PM, a_customTime.getAmPm());
    			time.set(Calendar.HOUR, a_customTime.getHours() % 12);
    		}
    		else
    		{
    			time.set(Calendar.HOUR_OF_DAY, a_customTime.getHours());
	    	}
    	}
    	else
    		time.set(Calendar.HOUR_OF_DAY, 0);
    	
    	if(a_customTime.getMinutes() != -1)
    		time.set(Calendar.MINUTE, a_customTime.getMinutes());
    	else
    		time.set(Calendar.MINUTE, 0);
    	
    	if(a_customTime.getSeconds() != -1)
    		time.set(Calendar.SECOND, a_customTime.getSeconds());
    	else
    		time.set(Calendar.SECOND, 0);
    	
    	String timeStr = Dates.toFormattedString(time.getTime(), "HH:mm:ss");
    	Node timeNode = Nodes.newElement(a_xmlDoc, "Time", timeStr);
        
    	return timeNode;
    }
    
    /**
     * A TimeZone element is returned in both branches, empty when no offset or zone text was
     * found.
     */
    private Node createResultTimeZoneNode(CustomTime a_customTime, Document a_xmlDoc)
    {
    	Node timeZoneNode = null;
    	
    	if(a_customTime.getTimeZone() != null)
    		timeZoneNode = Nodes.newElement(a_xmlDoc, "TimeZone", a_customTime.getTimeZone());
    	else
    		timeZoneNode = Nodes.newElement(a_xmlDoc, "TimeZone");
    	return timeZoneNode;
    }


    /**
     * Date, Time and TimeZone are appended in that order to whichever node holds the result.
     */
    private void appendResultToSourceDoc(Node a_resultDateNode, Node a_resultTimeNode, 
    		Node a_resultTimeZoneNode,
            Node a_sourceNode, Operation.Context a_context)
    {
        if (isNewNodeForResult())
        {
            Node newNode = Nodes.newElement(a_sourceNode.getOwnerDocument(), 
                    a_sourceNode.getNodeName());

            // The source must have a parent here; the new element goes before it, and the source
            // keeps its original children.
            a_sourceNode.getParentNode().insertBefore(newNode, a_sourceNode);

            newNode.appendChild(a_resultDateNode);
            newNode.appendChild(a_resultTimeNode);
            newNode.appendChild(a_resultTimeZoneNode);
            
            a_context.addToNodesAffectedAfter(newNode);
        }
        else
        {
            // Existing children are removed first, so the three result elements become the only
            // content.
            Nodes.removeAllChildren(a_sourceNode);

            a_sourceNode.appendChild(a_resultDateNode);
            a_sourceNode.appendChild(a_resultTimeNode);
            a_sourceNode.appendChild(a_resultTimeZoneNode);
            
            a_context.addToNodesAffectedAfter(a_sourceNode);
        }
    }

    /**
     * A value containing "<" is treated as an escaped XPath and evaluated against a_node, joining
     * the flattened results; otherwise the configured text is returned unchanged.
     */
    private String getLanguageValue(Node a_node)
    {
        String language = getLanguage();

        if (StringUtils.contains(language, "<"))
        {
            language = Utils.getJoinedFlattenedValueFromEscapedXPath(a_node, language);
        }

        return language;
    }
}
