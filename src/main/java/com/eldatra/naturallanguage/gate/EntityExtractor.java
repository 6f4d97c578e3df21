package com.eldatra.naturallanguage.gate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tags the dates, times, ranges and recurrences of a text with rules (regular expressions) and
 * returns the text with each one found wrapped in its sti* element, the parts nested inside, e.g.
 * <code>on &lt;stiDate rule="DateMonthDay"&gt;&lt;stiMonth&gt;Sep&lt;/stiMonth&gt;
 * &lt;stiMonthDay&gt;21&lt;/stiMonthDay&gt;&lt;/stiDate&gt; at &lt;stiTime&gt;7pm&lt;/stiTime&gt;</code>.
 * Numeric dates keep their text (rules DateNumSlash, DateNumDash1, DateNumDot); conjunct dates
 * ("Sep 21 and 23") are ranges with the rules DateNameSpan3 (one month) and DateNameSpan5.
 */
public class EntityExtractor {

   /**
    * The lookahead keeps a month from matching the start of a longer word, e.g. "may" in "maybe"
    * or "mar" in "mark".
    */
   private static final String MONTH = "(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?"
         + "|july?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\.?(?![a-z])";
   private static final String WEEKDAY = "(?:(?:sun|mon|tues|wednes|thurs|fri|satur)days?|sun|mon|tue|wed|thu|fri|sat)\\b";
   /**
    * The lookahead keeps the hour of "7:30", or part of a longer number, from reading as a day.
    */
   private static final String DAY = "\\d{1,2}(?:st|nd|rd|th)?(?![\\d:])\\b";
   private static final String YEAR = "\\d{4}\\b";
   private static final String YEAR_END = "(?:,?\\s+" + YEAR + ")?";
   private static final String NAMED_DATE = "\\b(?:" + WEEKDAY + ",?\\s+)?" + MONTH + "\\s+" + DAY + YEAR_END;
   private static final String TIME = "\\b\\d{1,2}(?::\\d{2})?[ap]m(?![a-z])|\\b\\d{1,2}:\\d{2}\\b|\\bnoon\\b|\\bmidnight\\b";
   private static final String TO = "\\s*(?:-|\u2013|to|through|thru|until|till)\\s*";

   /** The parts of a named date. */
   private static final Rule[] s_dateParts = {
      new Rule("stiYear", null, "\\b" + YEAR, null),
      new Rule("stiMonthDay", null, "\\b" + DAY, null),
      new Rule("stiMonth", null, "\\b" + MONTH, null),
      new Rule("stiWeekDay", null, "\\b" + WEEKDAY, null) };

   /** The parts of a recurrence: weekday, ordinal ("3rd"), frequency ("other"). */
   private static final Rule[] s_recurrenceParts = {
      new Rule("stiWeekDay", null, "\\b" + WEEKDAY, null),
      new Rule("stiOrdinal", null, "\\b\\d(?:st|nd|rd|th)\\b", null),
      new Rule("stiFreq", null, "\\bother\\b", null) };

   /** The dates of a date range; a date may be a lone day ("23, 2008"). */
   private static final Rule[] s_rangeParts = {
      new Rule("stiDate", "DateNumSlash", numericDate("/"), null),
      new Rule("stiDate", "DateNumDash1", numericDate("-"), null),
      new Rule("stiDate", "DateNumDot", numericDate("\\."), null),
      new Rule("stiDate", "DateMonthDay", NAMED_DATE, s_dateParts),
      new Rule("stiDate", "DateDay", "\\b" + DAY + YEAR_END, s_dateParts) };

   /** The times of a time range; the first may have no am/pm ("8 to 10pm"). */
   private static final Rule[] s_timeParts = {
      new Rule("stiTime", null, TIME + "|\\b\\d{1,2}\\b", null) };

   /**
    * The order decides only between matches of equal start and end; otherwise the earlier, then
    * the longer match wins, so ranges beat the single dates inside them. All patterns are
    * case-insensitive except the stiTimePhase one, which (?-i) limits to lower case.
    */
   private static final Rule[] s_rules = {
      new Rule("stiDateRange", "DateNameRange",
            NAMED_DATE + TO + "(?:" + MONTH + "\\s+)?" + DAY + YEAR_END, s_rangeParts),
      new Rule("stiDateRange", "DateNameSpan3",
            NAMED_DATE + "\\s*(?:and|&)\\s*" + DAY + YEAR_END, s_rangeParts),
      new Rule("stiDateRange", "DateNameSpan5",
            NAMED_DATE + "\\s*(?:and|&)\\s*" + MONTH + "\\s+" + DAY + YEAR_END, s_rangeParts),
      new Rule("stiDateRange", "DateNumRange",
            "(?:" + numericDate("[/.-]") + ")" + TO + "(?:" + numericDate("[/.-]") + ")", s_rangeParts),
      new Rule("stiDate", "DateNumSlash", numericDate("/"), null),
      new Rule("stiDate", "DateNumDash1", numericDate("-"), null),
      new Rule("stiDate", "DateNumDot", numericDate("\\."), null),
      new Rule("stiDate", "DateMonthDay", NAMED_DATE, s_dateParts),
      new Rule("stiDate", "DateDayMonth",
            "\\b(?:" + WEEKDAY + ",?\\s+)?" + DAY + "\\s+(?:of\\s+)?" + MONTH + YEAR_END, s_dateParts),
      new Rule("stiDate", "DateMonthYear", "\\b" + MONTH + ",?\\s+" + YEAR, s_dateParts),
      new Rule("stiTimeRange", null, "(?:" + TIME + "|\\b\\d{1,2})" + TO + "(?:" + TIME + ")", s_timeParts),
      new Rule("stiTime", null, TIME, null),
      new Rule("stiTimePhase", null, "(?-i)\\b(?:all day|mornings?|afternoons?|evenings?|nights?)\\b", null),
      new Rule("stiWeekDayRange", null, "\\b" + WEEKDAY + TO + WEEKDAY, s_dateParts),
      new Rule("stiWeekRec", null, "\\bevery\\s+(?:other\\s+)?" + WEEKDAY, s_recurrenceParts),
      new Rule("stiMonthRec", null,
            "\\b\\d(?:st|nd|rd|th)\\s+" + WEEKDAY + "\\s+of\\s+(?:every|each|the)\\s+month\\b", s_recurrenceParts),
      new Rule("stiWeekDay", null, "\\b" + WEEKDAY, null) };

   /**
    * One shared instance; each markUp call makes its own matchers, so calls share no matcher
    * state.
    */
   private static EntityExtractor s_instance = new EntityExtractor();

   private EntityExtractor() {
   }

   public static EntityExtractor getInstance() {
      return s_instance;
   }

   /**
    * Returns the text, XML-escaped, with the entities of the given types (space-separated sti*
    * names) tagged; types not named are left as text. The text is plain (its caller passes false
    * for markupAware, the only value there is).
    */
   public String execute(String text, String annotationTypes, boolean markupAware) {
      // A type not named is skipped in the parts too: a date tagged without stiMonth keeps its
      // month as text. An empty string names no type, so the text is only escaped.
      Set types = new HashSet(Arrays.asList(annotationTypes.trim().split("\\s+")));
      return markUp(text, s_rules, types);
   }

   /**
    * Tags the text by the rules: left to right, the match that starts first wins, the longer one
    * of two starting together, then the rule listed first.
    */
   private static String markUp(String text, Rule[] rules, Set types) {
      StringBuffer xml = new StringBuffer();
      Matcher[] matchers = new Matcher[rules.length];
      for (int i = 0; i < rules.length; i++) {
         matchers[i] = rules[i].m_pattern.matcher(text);
      }
      int position = 0;
      while (true) {
         int best = -1;
         int bestStart = 0;
         int bestEnd = 0;
         for (int i = 0; i < rules.length; i++) {
            // find(position) searches from the end of the last tag; empty matches are skipped
            // because they would never move position on.
            if (types.contains(rules[i].m_name) && matchers[i].find(position) && matchers[i].end() > matchers[i].start()) {
               int start = matchers[i].start();
               int end = matchers[i].end();
               // The earliest start wins, then the longer match; on a full tie the lower index
               // stays.
               if (best == -1 || start < bestStart || (start == bestStart && end > bestEnd)) {
                  best = i;
                  bestStart = start;
                  bestEnd = end;
               }
            }
         }
         if (best == -1) {
            break;
         }
         Rule rule = rules[best];
         String matched = text.substring(bestStart, bestEnd);
         // Text between tags is escaped; the tags themselves are written raw.
         xml.append(escape(text.substring(position, bestStart)));
         xml.append('<').append(rule.m_name);
         if (rule.m_rule != null) {
            xml.append(" rule=\"").append(rule.m_rule).append('"');
         }
         xml.append('>');
         // Parts are tagged only inside the matched text, with the same type filter.
         xml.append((rule.m_parts == null) ? escape(matched) : markUp(matched, rule.m_parts, types));
         xml.append("</").append(rule.m_name).append('>');
         position = bestEnd;
      }
      xml.append(escape(text.substring(position)));
      return xml.toString();
   }

   /** A numeric date with the given connector, day and month first or year first. */
   private static String numericDate(String connector) {
      // Day and month first with a 2- or 4-digit year, or year first; the lookahead stops a date
      // being cut out of a longer run such as 10/12/2008/3.
      return "\\b(?:\\d{1,2}" + connector + "\\d{1,2}" + connector + "(?:\\d{4}|\\d{2})|\\d{4}"
            + connector + "\\d{1,2}" + connector + "\\d{1,2})(?![\\d/.-]\\d)\\b";
   }

   private static String escape(String text) {
      // The "&" goes first so the ampersands of &lt; and &gt; are not escaped again.
      return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
   }

   /** One tagging rule: element name, rule attribute (or null), pattern, rules for its parts. */
   private static class Rule {

      final String m_name;
      final String m_rule;
      final Pattern m_pattern;
      final Rule[] m_parts;

      Rule(String name, String rule, String regex, Rule[] parts) {
         m_name = name;
         m_rule = rule;
         // Every rule is case-insensitive unless its pattern turns that off.
         m_pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
         m_parts = parts;
      }
   }
}
