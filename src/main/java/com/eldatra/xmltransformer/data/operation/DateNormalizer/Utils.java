/*
 * Static helpers that classify connector text in date and time strings and decide, from am/pm
 * letters and hour numbers, whether an end time falls on the day after its start time.
 */
package com.eldatra.xmltransformer.data.operation.DateNormalizer;

import org.apache.commons.lang.StringUtils;

public class Utils {

  /**
   * Matches "and", "&" or "&amp;" (the escaped ampersand of XML text), ignoring case.
   */
  public static boolean isConjunctionConnector(String a_connector) {
    if (a_connector.equalsIgnoreCase("and")
        || a_connector.equalsIgnoreCase("&")
        || a_connector.equalsIgnoreCase("&amp;"))
      return true;
    else
      return false;
  }

  public static String getDateConnector(String a_dateStr) {
    String dateConnector = "";

    // Checks run in order, so a string holding both "-" and "/" reports "-".
    if (StringUtils.contains(a_dateStr, "-"))
      dateConnector = "-";
    else if (StringUtils.contains(a_dateStr, "/"))
      dateConnector = "/";
    else if (StringUtils.contains(a_dateStr, "."))
      dateConnector = ".";

    return dateConnector;
  }
  
  public static String getTimeConnector(String a_timeStr) {
    String timeConnector = "";
    if (StringUtils.contains(a_timeStr, ":"))
      timeConnector = ":";
    else if (StringUtils.contains(a_timeStr, "."))
      timeConnector = ".";
    return timeConnector;
  }

  
  /**
   * Start with "p" and end with "a" means next day, as in "10pm" to "2am"; with matching markers a
   * 12 o'clock start gives false, a 12 o'clock end gives true ("11pm" to "12pm"), and otherwise an
   * earlier end hour gives true ("9am" to "8am"). Equal hours, am followed by pm, or no markers
   * give false.
   */
  public static boolean isEndTimeNextDayOfStartTime(String a_startTime, String a_endTime) {
    a_startTime = a_startTime.toLowerCase();
    a_endTime = a_endTime.toLowerCase();
    if (StringUtils.contains(a_startTime, "p")
        && StringUtils.contains(a_endTime, "a")) {
      return true;
    }
    if ((StringUtils.contains(a_startTime, "p") && StringUtils.contains(a_endTime, "p"))
       || (StringUtils.contains(a_startTime, "a") && StringUtils.contains(a_endTime, "a"))) {
      int startHours = getHoursInTimeStr(a_startTime);
      int endHours = getHoursInTimeStr(a_endTime);
      if (startHours != endHours) {
        if(startHours == 12)
          return false;
        if (endHours == 12)
          return true;
        if (endHours < startHours)
          return true;
       }
    }
    return false;
  }

  private static int getHoursInTimeStr(String a_timeStr) {
    // "10:30pm" gives "10" and "9pm", which has no colon, gives "9"; a dot separator as in
    // "9.30pm" leaves "9.30" and parseInt throws NumberFormatException.
    a_timeStr = StringUtils.substringBefore(a_timeStr, ":");
    a_timeStr = StringUtils.remove(a_timeStr, "a");
    a_timeStr = StringUtils.remove(a_timeStr, "p");
    a_timeStr = StringUtils.remove(a_timeStr, "m");
    return Integer.parseInt(a_timeStr);
  }

}
