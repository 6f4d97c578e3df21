/*
 * Converts words and numbers taken from date and time text into java.util.Calendar constants,
 * clock strings and plain integers. Each lookup table is a static map built lazily the first time
 * its getter runs and then kept for the life of the class. Except for the plain-text unit table,
 * keys are MultiKey alias sets: a getter wraps its input in a one-element MultiKey, which is
 * lowercased and hashed on its first three letters, and Map.get then compares it with a stored key
 * by binary-searching the stored aliases for it. The remaining getters work by arithmetic or
 * string stripping alone and touch no map.
 */
package com.eldatra.xmltransformer.data.operation.DateNormalizer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TimeUnitMaps {

  private static Logger s_logger = Logger.getLogger(TimeUnitMaps.class);
  
  /**
   * Each map stays null until its getter's first call runs the matching init method; being static,
   * one copy is shared by every caller.
   */
  private static Map m_calendarTimeUnitMap;
  private static Map m_timePhaseMap;
  private static Map m_timeMap;
  private static Map m_weekDayMap;
  private static Map m_monthMap;
  private static Map m_monthPhaseMap;



  /**
   * Keys are exact, case-sensitive unit names and values are Calendar field constants, so "Week"
   * maps to Calendar.WEEK_OF_YEAR.
   */
  private static void initCalendarTimeUnitMap() {
    m_calendarTimeUnitMap = new HashMap();
    m_calendarTimeUnitMap.put("Day", new Integer(Calendar.DAY_OF_YEAR));
    m_calendarTimeUnitMap.put("Week", new Integer(Calendar.WEEK_OF_YEAR));
    m_calendarTimeUnitMap.put("Month", new Integer(Calendar.MONTH));
    m_calendarTimeUnitMap.put("Year", new Integer(Calendar.YEAR));
  }

  private static void initTimePhaseMap() {
    m_timePhaseMap = new HashMap();
    // Values are clock strings with an am/pm suffix, in the same form getTimeValue returns for
    // noon and midnight.
    m_timePhaseMap.put(new MultiKey(new String[] {"all day", "all days"}), "9:00am");
    m_timePhaseMap.put(new MultiKey(new String[] {"morning", "mornings"}), "8:00am");
    m_timePhaseMap.put(new MultiKey(new String[] {"afternoon", "afternoons"}), "1:00pm");
    m_timePhaseMap.put(new MultiKey(new String[] {"evening", "evenings"}), "6:00pm");
    m_timePhaseMap.put(new MultiKey(new String[] {"night", "nights"}), "8:00pm");
    
  }
  
  private static void initTimeMap() {
    m_timeMap = new HashMap();
    m_timeMap.put(new MultiKey(new String[] { "noon" }), "12:00pm");
    m_timeMap.put(new MultiKey(new String[] { "midnight" }), "12:00am");
  }

  private static void initWeekDayMap() {
    m_weekDayMap = new HashMap();
    // Aliases must stay lowercase: MultiKey sorts them before lowercasing, and its binarySearch
    // needs the final array in sorted order.
    m_weekDayMap.put(new MultiKey(new String[] {"sundays", "sunday", "sun"}), new Integer(Calendar.SUNDAY));
    m_weekDayMap.put(new MultiKey(new String[] {"mondays", "monday", "mon"}), new Integer(Calendar.MONDAY));
    m_weekDayMap.put(new MultiKey(new String[] {"tuesdays", "tuesday", "tue"}), new Integer(Calendar.TUESDAY));
    m_weekDayMap.put(new MultiKey(new String[] {"wednesdays", "wednesday", "wed"}), new Integer(Calendar.WEDNESDAY));
    m_weekDayMap.put(new MultiKey(new String[] {"thursdays", "thursday", "thu"}), new Integer(Calendar.THURSDAY));
    m_weekDayMap.put(new MultiKey(new String[] {"fridays", "friday", "fri"}), new Integer(Calendar.FRIDAY));
    m_weekDayMap.put(new MultiKey(new String[] {"saturdays", "saturday", "sat"}), new Integer(Calendar.SATURDAY));
  }

  private static void initMonthMap() {
    m_monthMap = new HashMap();
    // Calendar month constants count from 0, so "jan" gives 0 and "dec" gives 11; every alias of a
    // month shares its first three letters, which keeps a lookup in the bucket its stored key
    // hashes to.
    m_monthMap.put(new MultiKey(new String[] {"january", "jan" }), new Integer(Calendar.JANUARY));
    m_monthMap.put(new MultiKey(new String[] {"february", "feb" }), new Integer(Calendar.FEBRUARY));
    m_monthMap.put(new MultiKey(new String[] {"march", "mar" }), new Integer(Calendar.MARCH));
    m_monthMap.put(new MultiKey(new String[] {"april", "apr" }), new Integer(Calendar.APRIL));
    m_monthMap.put(new MultiKey(new String[] {"may" }), new Integer(Calendar.MAY));
    m_monthMap.put(new MultiKey(new String[] {"june", "jun" }), new Integer(Calendar.JUNE));
    m_monthMap.put(new MultiKey(new String[] {"july", "jul" }), new Integer(Calendar.JULY));
    m_monthMap.put(new MultiKey(new String[] {"august", "aug" }), new Integer(Calendar.AUGUST));
    m_monthMap.put(new MultiKey(new String[] {"september", "sep", "sept" }), new Integer(Calendar.SEPTEMBER));
    m_monthMap.put(new MultiKey(new String[] {"october", "oct" }), new Integer(Calendar.OCTOBER));
    m_monthMap.put(new MultiKey(new String[] {"november", "nov" }), new Integer(Calendar.NOVEMBER));
    m_monthMap.put(new MultiKey(new String[] {"december", "dec" }), new Integer(Calendar.DECEMBER));
  }
  
  private static void initMonthPhaseMap() {
    m_monthPhaseMap = new HashMap();
    // Each value names a first and last month joined by "|"; winter's pair, december to february,
    // runs past the end of the year.
    m_monthPhaseMap.put(new MultiKey(new String[] {"summer", "summers" }), "may|august");
    m_monthPhaseMap.put(new MultiKey(new String[] {"spring", "springs" }), "january|april");
    m_monthPhaseMap.put(new MultiKey(new String[] {"fall", "falls" }), "september|december");
    m_monthPhaseMap.put(new MultiKey(new String[] {"autumn", "autumns" }), "september|december");
    m_monthPhaseMap.put(new MultiKey(new String[] {"winter", "winters" }), "december|february");
  }
  
  public static int getCalendarTimeUnitValue(String a_calendarTimeUnitStr) {
    if (m_calendarTimeUnitMap == null)
        initCalendarTimeUnitMap();
    Object obj = m_calendarTimeUnitMap.get(a_calendarTimeUnitStr);
    // An unknown unit name makes get return null, and the toString call then throws
    // NullPointerException.
    return (Integer.parseInt(obj.toString()));
  }
  
  /**
   * Reverse of getCalendarTimeUnitValue for the four units; any other field code yields "Unknown".
   */
  public static String getCalendarTimeUnitAsString(int a_calendarTimeUnit) {
    String timeUnit = "Unknown";
    switch(a_calendarTimeUnit) {
      case Calendar.YEAR:
        timeUnit = "Year";
        break;
      case Calendar.MONTH:
        timeUnit = "Month";
        break;
      case Calendar.WEEK_OF_YEAR:
        timeUnit = "Week";    
        break;
      case Calendar.DAY_OF_YEAR:
        timeUnit = "Day";
        break;
    }    
    return timeUnit;     
  }
  
  public static String getTimePhaseValue(String a_timePhaseStr) {
    if (m_timePhaseMap == null)
      initTimePhaseMap();
    // Example: "Mornings" becomes the key "mornings", hashed on "mor" like the stored
    // {"morning","mornings"} key, and is found by binary search, giving "8:00am"; an unmatched
    // phrase leaves obj null and toString throws NullPointerException.
    Object obj = m_timePhaseMap.get(new MultiKey(new String[] {a_timePhaseStr}));
    return obj.toString();
  }

  public static String getTimeValue(String a_timeStr) {
    // Only all-letter input is looked up, so "Noon" gives "12:00pm" while "7:30" or "7pm" comes
    // back unchanged, as does any word missing from the table.
    if (StringUtils.isAlpha(a_timeStr)) {
      if (m_timeMap == null)
        initTimeMap();
      Object obj = m_timeMap.get(new MultiKey(new String[] { a_timeStr }));
      if (obj == null)
        return a_timeStr;
      return obj.toString();
    }
    else {
      return a_timeStr;
    }
  }
  
  public static int getDayValue(String a_monthDayStr) {
    // Suffixes are stripped wherever they occur: "21st" becomes "21" and "3rd" becomes "3"; any
    // other leftover text makes parseInt throw NumberFormatException.
    String monthDay = StringUtils.lowerCase(a_monthDayStr);
    monthDay = StringUtils.remove(monthDay, "st");
    monthDay = StringUtils.remove(monthDay, "th");
    monthDay = StringUtils.remove(monthDay, "nd");
    monthDay = StringUtils.remove(monthDay, "rd");
    return Integer.parseInt(monthDay);
  }
  
  public static int getWeekDayValue(String a_weekDayStr) {
    if (m_weekDayMap == null)
        initWeekDayMap();
    Object obj = m_weekDayMap.get(new MultiKey(new String[] {a_weekDayStr}));
    // An unknown name leaves obj null and unboxing it throws NullPointerException; results run
    // from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
    return ((Integer)obj).intValue();
  }

  public static int getMonthValue(String a_monthStr) {
    if (m_monthMap == null)
        initMonthMap();
    // Dots are removed first so an abbreviation such as "Sept." matches the "sept" alias and
    // yields Calendar.SEPTEMBER (8).
    a_monthStr = StringUtils.remove(a_monthStr, ".");
    Object obj = m_monthMap.get(new MultiKey(new String[] {a_monthStr}));
    return ((Integer)obj).intValue();
  }

  public static String getMonthPhaseValue(String a_monthPhaseStr) {
    if (m_monthPhaseMap == null)
        initMonthPhaseMap();
    // The "first|last" string is returned unsplit; an unknown season throws NullPointerException
    // as in the other lookups.
    Object obj = m_monthPhaseMap.get(new MultiKey(new String[] {a_monthPhaseStr}));
    return obj.toString();
  }

  public static int getYearValue(String a_yearStr) {
    int year = (Integer.parseInt(a_yearStr)) ;

    // Two-digit years are placed in the current century
    if (a_yearStr.length() <= 2) {
      int currentYear = Calendar.getInstance().get(Calendar.YEAR);
      int currentCentury = (currentYear / 100);
      year = currentCentury*100 + year;  
    }
    return year;
  }
  
  public static int getFrequencyValue(String a_frequency) {
    // Any word other than "other", in any letter case, makes parseInt throw NumberFormatException.
    if (a_frequency.equalsIgnoreCase("other"))
      return 2;
    return Integer.parseInt(a_frequency);
  }

  public static int[] getDaysInWeekDayRange(int a_weekDay1, int a_weekDay2) {
    int weekDays[] = null;
    // A range such as Fri-Mon wraps around the end of the week
    if (a_weekDay1 > a_weekDay2) {
      // Example: Fri (6) to Mon (2) gives length 7-6+1+2 = 4, filled with 6, 7 and then 1, 2.
      weekDays = new int[Constants.LAST_WEEK_DAY-a_weekDay1+1+a_weekDay2];
      int index = 0;
      for (int i=a_weekDay1; i<=Constants.LAST_WEEK_DAY; i++) {
        weekDays[index] = i;
        index++;
      }
      for (int i=1; i<=a_weekDay2; i++) {
        weekDays[index] = i;
        index++;
      }
    }
    else {
      // Mon (2) to Wed (4) gives 2, 3, 4; equal days give a one-element array.
      weekDays = new int[a_weekDay2-a_weekDay1+1];
      int index = 0;
      for (int i=a_weekDay1; i<=a_weekDay2; i++) {
        weekDays[index] = i;
        index++;
      }
    }
    return weekDays;
  }

  public static int getAmPmValue(String a_amPmStr) {
    // Dots are removed before comparing, so "P.M." and " pm " both give Calendar.PM; anything else
    // is logged and returns -1, which callers must test for.
    String amPmStr = StringUtils.remove(a_amPmStr, ".").toLowerCase().trim();
    if (amPmStr.equals("am"))
      return Calendar.AM;
    if (amPmStr.equals("pm"))
      return Calendar.PM;
    s_logger.error("The meridian indicator in the time extracted is not am/pm.");
    return -1;
  }
}
