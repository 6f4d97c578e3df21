/*
 * Holds the shared named values for date normalization: integer and text codes for the two input
 * date orderings, expansion-limit defaults, tag names prefixed "sti" with their attribute names
 * and rule attribute values, tag names prefixed "rbp", default time-of-day fields, unprefixed
 * output tag names, and date and time patterns. Every member is public static final, so callers
 * refer to them through the class and the class holds no state of its own.
 */
package com.eldatra.xmltransformer.data.operation.DateNormalizer;

public class Constants {

  /**
   * The integer codes 0 and 1 pair with the text labels below, and both defaults point at the
   * American entry, so the int default is 0 and the text default is "American".
   */
  public final static int INPUT_DATE_FORMAT_AMERICAN = 0;
  public final static int INPUT_DATE_FORMAT_EUROPEAN = 1;
  public final static int DEFAULT_INPUT_DATE_FORMAT = INPUT_DATE_FORMAT_AMERICAN;

  public final static String INPUT_DATE_FORMAT_AMERICAN_STR = "American";
  public final static String INPUT_DATE_FORMAT_EUROPEAN_STR = "European";
  public final static String DEFAULT_INPUT_DATE_FORMAT_STR = INPUT_DATE_FORMAT_AMERICAN_STR;

  /**
   * The limit is a count paired with a time-unit code; 2 equals java.util.Calendar.MONTH, which
   * TimeUnitMaps.getCalendarTimeUnitAsString turns into "Month", so the default pair describes six
   * months.
   */
  public final static int DEFAULT_DATE_EXPANSION_LIMIT_VALUE = 6;
  public final static int DEFAULT_DATE_EXPANSION_LIMIT_TIMEUNIT = 2;

  // Enterpriseextractor Constants
  public final static String EE_TAG_RAW_TEXT = "stiRawText";
  public final static String EE_TAG_EVENT_NAME = "stiEventName";
  public final static String EE_TAG_VENUE_NAME = "stiVenueName";

  public final static String EE_TAG_TIME = "stiTime";
  public final static String EE_TAG_AM_PM = "stiAmPm";
  public final static String EE_TAG_TIME_ZONE = "stiTimeZone";
  public final static String EE_TAG_TIME_RANGE = "stiTimeRange";
  public final static String EE_TAG_TIME_PHASE= "stiTimePhase";

  // Day of the week - Sunday / Mon / Thursdays / Saturday
  public final static String EE_TAG_WEEK_DAY = "stiWeekDay";
  // Day of the month 1st / 2nd / 24th 
  public final static String EE_TAG_MONTH_DAY = "stiMonthDay";
  public final static String EE_TAG_MONTH_DAY_LIST = "stiMonthDayList";
  public final static String EE_TAG_MONTH_DAY_RANGE = "stiMonthDayRange";
  
  public final static String EE_TAG_WEEK_DAY_RANGE = "stiWeekDayRange";
  public final static String EE_TAG_WEEK_DAY_LIST = "stiWeekDayList";
  public final static String EE_TAG_DAY_FREQUENCY = "stiDayFreq";
  
  public final static String EE_TAG_WEEK_RECURRENCE = "stiWeekRec";

  public final static String EE_TAG_WEEK_FREQUENCY = "stiWeekFreq";
  public final static String EE_TAG_RECURRENCE_DAY = "stiRecDay";
  

  public final static String EE_TAG_MONTH = "stiMonth";
  public final static String EE_TAG_MONTH_RECURRENCE = "stiMonthRec";
  public final static String EE_TAG_MONTH_FREQUENCY = "stiMonthFreq";
  public final static String EE_TAG_MONTH_RANGE = "stiMonthRange";
  public final static String EE_TAG_MONTH_LIST = "stiMonthList";
  public final static String EE_TAG_MONTH_PHASE = "stiMonthPhase";

  public final static String EE_TAG_YEAR = "stiYear";
  public final static String EE_TAG_YEAR_RECURRENCE = "stiYearRec";
  public final static String EE_TAG_YEAR_FREQUENCY = "stiYearFreq";
  public final static String EE_TAG_YEAR_RANGE = "stiYearRange";
  public final static String EE_TAG_YEAR_LIST = "stiYearList";

  public final static String EE_TAG_DATE = "stiDate";
  public final static String EE_TAG_DATE_RANGE = "stiDateRange";

  public final static String EE_TAG_CONNECTOR = "stiConnector";
  public final static String EE_TAG_ORDINAL = "stiOrdinal";
  public final static String EE_TAG_FREQUENCY = "stiFreq";

  public final static String EE_ATTR_RULE = "rule";
  public final static String EE_ATTR_START_POS = "startpos";
  public final static String EE_ATTR_END_POS = "endpos";

  public final static String EE_CONJUNCT_DATE_RANGE_RULE_ATTR_VALUE_1 = "DateNameSpan3";
  public final static String EE_CONJUNCT_DATE_RANGE_RULE_ATTR_VALUE_2 = "DateNameSpan5";

  /**
   * Eight rule values: each separator (dash in two forms, slash, dot) appears once plain and once
   * with a Rev suffix, and these are the same three separators that Utils.getDateConnector
   * detects.
   */
  public final static String EE_AMBIGUOUS_DATE_RULE_ATTR_VALUE_1 = "DateNumDash1";
  public final static String EE_AMBIGUOUS_DATE_RULE_ATTR_VALUE_2 = "DateNumDash2";
  public final static String EE_AMBIGUOUS_DATE_RULE_ATTR_VALUE_3 = "DateNumSlash";
  public final static String EE_AMBIGUOUS_DATE_RULE_ATTR_VALUE_4 = "DateNumDot";
  public final static String EE_AMBIGUOUS_DATE_RULE_ATTR_VALUE_5 = "DateNumDashRev1";
  public final static String EE_AMBIGUOUS_DATE_RULE_ATTR_VALUE_6 = "DateNumDashRev2";
  public final static String EE_AMBIGUOUS_DATE_RULE_ATTR_VALUE_7 = "DateNumSlashRev";
  public final static String EE_AMBIGUOUS_DATE_RULE_ATTR_VALUE_8 = "DateNumDotRev";

  // ResultBean Enterpriseextractor Constants
  public final static String RBEE_TAG_TIMESTAMP = "rbpTimeStamp";
  public final static String RBEE_TAG_DATE = "rbpDate";
  public final static String RBEE_TAG_DAY = "rbpDay";
  public final static String RBEE_TAG_MONTH = "rbpMonth";
  public final static String RBEE_TAG_MONTH_TEXT = "rbpMonthTxt";
  public final static String RBEE_TAG_YEAR = "rbpYear";

  public final static String RBEE_TAG_TIME = "rbpTime";
  public final static String RBEE_TAG_CLOCK_TIME = "rbpClockTime";
  public final static String RBEE_TAG_HOUR = "rbpHour";
  public final static String RBEE_TAG_MINUTE = "rbpMin";
  public final static String RBEE_TAG_SECOND = "rbpSec";
  public final static String RBEE_TAG_AMPM = "rbpAmPm";
  public final static String RBEE_TAG_ZONE = "rbpZone";
  public final static String RBEE_TAG_OFFSET = "rbpOffset";

  /**
   * Fallback field values of day 1 and midnight; day of month counts from 1 while the time fields
   * count from 0, matching how java.util.Calendar numbers DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and
   * SECOND.
   */
  public final static int DEFAULT_DAY_OF_MONTH = 1;
  public final static int DEFAULT_HOUR_OF_DAY = 0;
  public final static int DEFAULT_MINUTE = 0;
  public final static int DEFAULT_SECOND = 0;

  /**
   * Output tag names carry no prefix, unlike the sti and rbp sets above.
   */
  public final static String TAG_EVENT = "Event";
  public final static String TAG_RAW_TEXT = "RawText";
  public final static String TAG_EVENT_NAME = "EventName";
  public final static String TAG_VENUE_NAME = "VenueName";

  public final static String TAG_START_DATE = "StartDate";
  public final static String TAG_END_DATE = "EndDate";
  public final static String TAG_START_TIME = "StartTime";
  public final static String TAG_END_TIME = "EndTime";

  public final static String TAG_DATE = "Date";
  public final static String TAG_TIME = "Time";
  public final static String TAG_TIME_ZONE = "TimeZone";

  /**
   * In Java date pattern letters MM is the month and mm the minute; HH is the 24-hour hour, so
   * TIME_FORMAT carries no am/pm marker and DATE_FORMAT puts a four-digit year first with slashes
   * between fields.
   */
  public final static String DATE_FORMAT = "yyyy/MM/dd";
  public final static String TIME_FORMAT = "HH:mm:ss";

  /**
   * 7 equals Calendar.SATURDAY, the highest weekday number; TimeUnitMaps.getDaysInWeekDayRange
   * wraps from it back to 1, Calendar.SUNDAY.
   */
  public final static int LAST_WEEK_DAY = 7;
  public final static String TAG_END_TIME_NEXT_DAY = "EndTimeNextDay";

  /**
   * Key of the standard Java system property that holds the platform line separator, for use with
   * System.getProperty.
   */
  public static final String SYSTEM_PROPERTY_LINE_SEPARATOR = "line.separator";
}
