package com.eldatra.common.util.javax;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.error.InvalidDateFormatException;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;

/**
 * Static helpers for dates.
 */
public class Dates {

   /**
    * A unit of time that dates can be shifted by: a Calendar field with a display name.
    */
   public static final class TimeUnit {

      private final String m_name;
      private final int m_calendarField;

      private TimeUnit(String name, int calendarField) {
         m_name = name;
         m_calendarField = calendarField;
      }

      /** Returns the display name, which getTimeUnit reads back. */
      public String toString() {
         return m_name;
      }
   }

   /**
    * This unit is public so callers can pass the day unit directly. It is also in s_timeUnits, so
    * getTimeUnit("Day") returns the same instance.
    */
   public static final TimeUnit TIMEUNIT_DAY_OF_MONTH = new TimeUnit("Day", Calendar.DAY_OF_MONTH);

   /** Every unit, by the display names that FormatDateOperation offers. */
   private static final TimeUnit[] s_timeUnits = {
      new TimeUnit("Minute", Calendar.MINUTE),
      new TimeUnit("Hour", Calendar.HOUR_OF_DAY),
      TIMEUNIT_DAY_OF_MONTH,
      new TimeUnit("Month", Calendar.MONTH),
      new TimeUnit("Year", Calendar.YEAR)
   };

   /** Time zone codes of convertFormat (the TIMEZONE_ constants of FormatDateOperation). */
   private static final int TIMEZONE_HOST_SERVER = 0;
   private static final int TIMEZONE_GMT = 1;
   private static final int TIMEZONE_CUSTOM = 2;
   /**
    * Codes 3 and 4 pick the same zones as 0 and 2; they only append the offset to the output.
    */
   private static final int TIMEZONE_HOST_SERVER_WITH_GMT_OFFSET = 3;
   private static final int TIMEZONE_CUSTOM_WITH_GMT_OFFSET = 4;

   private static final String DATE_FORMAT = "yyyy-MM-dd";
   private static final String TIME_FORMAT = "HH:mm:ss";
   private static final String DATE_TIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

   private Dates() {
   }

   public static Date now() {
      return new Date();
   }

   /** Returns the date as "yyyy-MM-dd". */
   public static String toDateString(Date date) {
      return toFormattedString(date, DATE_FORMAT);
   }

   /** Returns the time of day as "HH:mm:ss". */
   public static String toTimeString(Date date) {
      return toFormattedString(date, TIME_FORMAT);
   }

   /** Returns the date and time as "yyyy-MM-dd HH:mm:ss", which fromDateTimeString reads back. */
   public static String toDateTimeString(Date date) {
      return toFormattedString(date, DATE_TIME_FORMAT);
   }

   public static Date fromDateTimeString(String text) {
      return fromStringAndFormat(text, DATE_TIME_FORMAT);
   }

   /** Parses the text with a SimpleDateFormat pattern; throws FetchRuntimeException if it does not match. */
   public static Date fromStringAndFormat(String text, String format) {
      try {
         // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
         // Parsing here is lenient, uses the default time zone and ignores text after a match,
         // unlike convertFormat.
         return new SimpleDateFormat(format).parse(text);
      }
      catch (ParseException e) {
         throw new FetchRuntimeException("Date '" + text + "' does not match the format '" + format + "'", e);
      }
   }

   public static String toFormattedString(Date date, String format) {
      // Formatting uses the host's default time zone and locale.
      return new SimpleDateFormat(format).format(date);
   }

   public static Date addTimePeriodToDate(Date date, TimeUnit timeUnit, int amount) {
      // Calendar.add clamps the day: January 31 plus one Month gives the last day of February.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      calendar.add(timeUnit.m_calendarField, amount);
      return calendar.getTime();
   }

   /** Returns the time unit whose toString is the given name. */
   public static TimeUnit getTimeUnit(String name) {
      for (int i = 0; i < s_timeUnits.length; i++) {
         // Names match exactly and case-sensitively.
         if (s_timeUnits[i].m_name.equals(name)) {
            return s_timeUnits[i];
         }
      }
      throw new FetchRuntimeException("Unknown time unit: '" + name + "'");
   }

   /**
    * Reads a date in inputFormat (a SimpleDateFormat pattern, parsed strictly and in whole) in the
    * input time zone, shifts it by addSubtractValue time units, optionally truncates it to that
    * unit (for days: midnight), and writes it in outputFormat in the output time zone. The shift
    * and the truncation happen in the output time zone. Time zone codes: 0 host server, 1 GMT,
    * 2 custom (a TimeZone id such as "America/New_York" or "GMT-05:00"); for the output also 3 and
    * 4, host server or custom followed by a blank and the zone's GMT offset, e.g. " GMT-05:00".
    */
   public static String convertFormat(String date, String inputFormat, int inputTimeZone, String inputCustomTimeZone,
                                      int addSubtractValue, TimeUnit addSubtractTimeUnit,
                                      boolean truncateAfterAddSubtract, String outputFormat, int outputTimeZone,
                                      String outputCustomTimeZone) throws InvalidDateFormatException {
      SimpleDateFormat parser;
      SimpleDateFormat formatter;
      try {
         parser = new SimpleDateFormat(inputFormat);
         formatter = new SimpleDateFormat(outputFormat);
      }
      catch (IllegalArgumentException e) {
         // A bad pattern becomes the checked InvalidDateFormatException. A null pattern throws
         // NullPointerException instead.
         throw new InvalidDateFormatException("Invalid date format: " + e.getMessage());
      }
      // Strict parsing rejects out-of-range fields, such as day 30 in February, instead of rolling
      // them into the next month.
      parser.setLenient(false);
      parser.setTimeZone(getTimeZone(inputTimeZone, inputCustomTimeZone));
      // A null date reads as "", which then fails to parse and throws. Blanks around the text are
      // allowed.
      String text = (date == null) ? "" : date.trim();
      ParsePosition position = new ParsePosition(0);
      Date parsed = parser.parse(text, position);
      // parse with a position returns null instead of throwing. The index check also rejects
      // trailing text, such as "12:00 extra" read with "HH:mm".
      if (parsed == null || position.getIndex() != text.length()) {
         throw new InvalidDateFormatException("Date '" + date + "' does not match the format '" + inputFormat + "'");
      }

      TimeZone outputZone = getTimeZone(outputTimeZone, outputCustomTimeZone);
      // The calendar is in the output zone, so the shift and the truncation act on output-zone
      // fields. Truncating to Day gives midnight there, not in the input zone.
      Calendar calendar = Calendar.getInstance(outputZone);
      calendar.setTime(parsed);
      if (addSubtractTimeUnit != null) {
         // Adding Days keeps the wall-clock time across a daylight-saving change, while Hours and
         // Minutes add elapsed time.
         calendar.add(addSubtractTimeUnit.m_calendarField, addSubtractValue);
         if (truncateAfterAddSubtract) {
            // Truncation happens only when a unit is given. Truncating to Month gives the first
            // day of the month at midnight.
            calendar = DateUtils.truncate(calendar, addSubtractTimeUnit.m_calendarField);
         }
      }
      formatter.setTimeZone(outputZone);
      String result = formatter.format(calendar.getTime());
      if (outputTimeZone == TIMEZONE_HOST_SERVER_WITH_GMT_OFFSET || outputTimeZone == TIMEZONE_CUSTOM_WITH_GMT_OFFSET) {
         // The offset is taken at the result's moment, so daylight saving in effect then is
         // reflected.
         result += " " + getGmtOffset(outputZone, calendar.getTime());
      }
      return result;
   }

   private static TimeZone getTimeZone(int code, String customTimeZone) {
      switch (code) {
         case TIMEZONE_HOST_SERVER:
         case TIMEZONE_HOST_SERVER_WITH_GMT_OFFSET:
            return TimeZone.getDefault();
         case TIMEZONE_GMT:
            return TimeZone.getTimeZone("GMT");
         case TIMEZONE_CUSTOM:
         case TIMEZONE_CUSTOM_WITH_GMT_OFFSET:
            // An unknown id gives GMT without an error. A null custom zone throws
            // NullPointerException.
            return TimeZone.getTimeZone(customTimeZone.trim());
         default:
            // Codes 3 and 4 are accepted for the input too and read like 0 and 2.
            throw new FetchRuntimeException("Unknown time zone code: " + code);
      }
   }

   /** Returns the zone's offset at that moment as "GMT+hh:mm" or "GMT-hh:mm". */
   private static String getGmtOffset(TimeZone zone, Date date) {
      // The offset comes in milliseconds: -18000000 / 60000 = -300 minutes, giving "GMT-05:00",
      // and 19800000 gives 330, "GMT+05:30". Zero gives "GMT+00:00".
      int minutes = zone.getOffset(date.getTime()) / 60000;
      char sign = (minutes < 0) ? '-' : '+';
      minutes = Math.abs(minutes);
      return "GMT" + sign + pad(minutes / 60) + ":" + pad(minutes % 60);
   }

   private static String pad(int value) {
      // This pads to two digits, which covers offset hours and minutes.
      return (value < 10) ? "0" + value : String.valueOf(value);
   }
}
