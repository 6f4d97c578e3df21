package com.eldatra.rulebasedparser.extract;

import com.eldatra.common.parsers.rulebased.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds dates and times in free text with a set of rules (regular expressions) and writes each one
 * found as an <code>rbpTimeStamp</code> element: <code>rbpDate</code> with <code>rbpDay</code>,
 * <code>rbpMonth</code> (name as written, or number) and <code>rbpYear</code>, and
 * <code>rbpTime</code> with <code>rbpClockTime</code> (<code>rbpHour</code>, <code>rbpMin</code>,
 * <code>rbpSec</code>), <code>rbpAmPm</code> and <code>rbpOffset</code> or <code>rbpZone</code>.
 */
public class RuleBasedExtractor {

   /**
    * Accepts full names and abbreviations, each with an optional dot, such as "Sept." or "Jan.".
    */
   private static final String MONTH = "(?<month>jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may"
         + "|june?|july?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\.?";
   private static final String DAY = "(?<day>\\d{1,2})(?:st|nd|rd|th)?";
   private static final String YEAR = "(?<year>\\d{4})";
   /**
    * The lookahead keeps "5 amps" from being read as 5 a.m.
    */
   private static final String AMPM = "[ap]\\.?\\s?m\\.?(?![a-z])";

   /** Date rules, most specific first; a later rule only takes text no earlier rule took. */
   private static final String[] s_dateRules = {
      "\\b" + MONTH + "\\s+" + DAY + "(?:,?\\s+" + YEAR + ")?\\b",
      "\\b" + DAY + "\\s+(?:of\\s+)?" + MONTH + "(?:,?\\s+" + YEAR + ")?\\b",
      "\\b" + YEAR + "-(?<month>\\d{1,2})-(?<day>\\d{1,2})(?!\\d)",
      "\\b" + MONTH + ",?\\s+" + YEAR + "\\b" };

   /** Numeric dates, month first (US English). */
   private static final String s_monthFirstRule =
         "\\b(?<month>\\d{1,2})([/.-])(?<day>\\d{1,2})\\2(?<year>\\d{4}|\\d{2})\\b";

   /**
    * (?<=\dT) lets the hour follow the T of an ISO date-time, where no word boundary lies. A bare
    * hour needs am or pm. A +hhmm offset needs white space before it, so "10:00-12:00" stays two
    * times; zones match case-sensitively, so "at" is never a zone.
    */
   private static final Pattern s_timeRule = Pattern.compile("(?:\\b|(?<=\\dT))(?<hour>\\d{1,2})"
         + "(?::(?<min>[0-5]\\d)(?::(?<sec>[0-5]\\d))?(?:\\s*(?<ampm>" + AMPM + "))?|\\s*(?<ampm2>" + AMPM + "))"
         + "(?:\\s*(?<offset>(?:GMT|UTC)[+-]\\d{1,2}(?::?\\d{2})?|(?<=\\s)[+-]\\d{2}:?\\d{2})(?!\\d)"
         + "|\\s+(?-i:(?<zone>[A-Z]{1,4}T|UTC))\\b)?",
         Pattern.CASE_INSENSITIVE);

   /** What may stand between a date and a time of the same time stamp. */
   private static final Pattern s_joiner = Pattern.compile("[\\s,]*(?:(?:at|on|@|T)[\\s,]*)?",
         Pattern.CASE_INSENSITIVE);

   /**
    * Returns the rbp* XML of every date or time found in the text, in text order; the empty
    * string when none is found. The rules are those of ENGLISH_US, the one language there is.
    */
   public static String extractDate(String text, Language language) {
      // Order matters: each rule only adds spans free of earlier ones, so numeric month-first
      // dates and then times only take text the named and ISO date rules left.
      List spans = new ArrayList();
      for (int i = 0; i < s_dateRules.length; i++) {
         findDates(text, s_dateRules[i], spans);
      }
      findDates(text, s_monthFirstRule, spans);
      findTimes(text, spans);
      // Spans were added rule by rule; this puts them in text order.
      Collections.sort(spans, new Comparator() {
         public int compare(Object a, Object b) {
            return ((Span) a).m_start - ((Span) b).m_start;
         }
      });

      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < spans.size(); i++) {
         Span span = (Span) spans.get(i);
         sb.append("<rbpTimeStamp>");
         Span next = (i + 1 < spans.size()) ? (Span) spans.get(i + 1) : null;
         // Spans never overlap, so the substring is valid; the joiner also matches nothing at all,
         // as before the T of a date-time.
         if (next != null && next.m_isDate != span.m_isDate
               && s_joiner.matcher(text.substring(span.m_end, next.m_start)).matches()) {
            // a date next to a time, in either order, is one time stamp; the date goes first
            sb.append(span.m_isDate ? span.m_xml : next.m_xml);
            sb.append(span.m_isDate ? next.m_xml : span.m_xml);
            i++;
         }
         else {
            sb.append(span.m_xml);
         }
         sb.append("</rbpTimeStamp>");
      }
      return sb.toString();
   }

   private static void findDates(String text, String rule, List spans) {
      Matcher m = Pattern.compile(rule, Pattern.CASE_INSENSITIVE).matcher(text);
      while (m.find()) {
         // The month-and-year rule has no day group, and asking the Matcher for a missing group
         // throws.
         String day = group(m, rule, "day");
         String month = m.group("month");
         // Days must be 1 to 31; month names pass unchecked, numeric months must be 1 to 12.
         if ((day != null && !inRange(day, 1, 31))
               || (Character.isDigit(month.charAt(0)) && !inRange(month, 1, 12))) {
            continue;
         }
         StringBuffer xml = new StringBuffer("<rbpDate>");
         append(xml, "rbpDay", day);
         append(xml, "rbpMonth", month);
         append(xml, "rbpYear", m.group("year"));
         addIfFree(spans, new Span(m.start(), m.end(), true, xml.append("</rbpDate>").toString()));
      }
   }

   private static void findTimes(String text, List spans) {
      Matcher m = s_timeRule.matcher(text);
      while (m.find()) {
         String min = m.group("min");
         // Without minutes the time carries am or pm, so its hour is 0 to 12; with minutes, 0 to
         // 23.
         if (!inRange(m.group("hour"), 0, (min == null) ? 12 : 23)) {
            continue;
         }
         StringBuffer xml = new StringBuffer("<rbpTime><rbpClockTime>");
         append(xml, "rbpHour", m.group("hour"));
         append(xml, "rbpMin", min);
         append(xml, "rbpSec", m.group("sec"));
         xml.append("</rbpClockTime>");
         append(xml, "rbpAmPm", (m.group("ampm") != null) ? m.group("ampm") : m.group("ampm2"));
         append(xml, "rbpOffset", m.group("offset"));
         append(xml, "rbpZone", m.group("zone"));
         addIfFree(spans, new Span(m.start(), m.end(), false, xml.append("</rbpTime>").toString()));
      }
   }

   /** Adds the span unless it overlaps one taken by an earlier rule. */
   private static void addIfFree(List spans, Span span) {
      for (Iterator it = spans.iterator(); it.hasNext();) {
         Span taken = (Span) it.next();
         // Spans that only touch, one ending where the other starts, do not overlap.
         if (span.m_start < taken.m_end && taken.m_start < span.m_end) {
            return;
         }
      }
      spans.add(span);
   }

   /** Returns the named group, or null if the rule has no such group or it matched nothing. */
   private static String group(Matcher m, String rule, String name) {
      return (rule.indexOf("(?<" + name + ">") >= 0) ? m.group(name) : null;
   }

   private static boolean inRange(String number, int min, int max) {
      int n = Integer.parseInt(number);
      return n >= min && n <= max;
   }

   private static void append(StringBuffer xml, String tag, String value) {
      if (value != null) {
         xml.append('<').append(tag).append('>').append(value).append("</").append(tag).append('>');
      }
   }

   /** A date or a time found in the text, with its XML. */
   private static class Span {
      private int m_start;
      private int m_end;
      private boolean m_isDate;
      private String m_xml;

      Span(int start, int end, boolean isDate, String xml) {
         m_start = start;
         m_end = end;
         m_isDate = isDate;
         m_xml = xml;
      }
   }
}
