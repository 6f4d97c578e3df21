package com.eldatra.common.util.misc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static fixes for Windows-1252 characters in text that was read as ISO-8859-1: the code points
 * 0x80-0x9F, which are control characters in Unicode but printable characters (curly quotes,
 * dashes, the euro sign, ...) in Windows-1252. They are fixed as raw characters, as decimal
 * references (&amp;#150;) and as hexadecimal references (&amp;#x96;).
 */
public class Windows1252 {

   /** The Unicode character of each Windows-1252 code 0x80-0x9F; 0 where the code is undefined. */
   private static final char[] s_unicode = {
      '\u20AC', 0, '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
      '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', 0, '\u017D', 0,
      0, '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
      '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', 0, '\u017E', '\u0178'
   };

   /**
    * Matches 128 to 159: "12[89]" covers 128-129, "1[3-5][0-9]" 130-159. Leading zeros are
    * allowed, as in "&#0150;".
    */
   private static final Pattern DEC_NUM = Pattern.compile("&#0*(12[89]|1[3-5][0-9]);");
   /**
    * Matches x80 to x9F with digits in either case, also with leading zeros.
    */
   private static final Pattern HEX_NUM = Pattern.compile("&#[xX]0*([89][0-9a-fA-F]);");

   private Windows1252() {
   }

   /** Replaces each character 0x80-0x9F by its Unicode equivalent; undefined codes stay. */
   public static String replaceWindows1252WithUnicode(String text) {
      // The output is never longer than the input.
      StringBuffer buffer = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // c - 0x80 is 0 to 31 for these codes; an undefined code finds 0 in the table, and the
         // character is kept.
         char unicode = isWindows1252(c) ? s_unicode[c - 0x80] : 0;
         buffer.append((unicode != 0) ? unicode : c);
      }
      return buffer.toString();
   }

   /** Removes each character 0x80-0x9F. */
   public static String removeWindows1252(String text) {
      StringBuffer buffer = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++) {
         // Undefined codes such as 0x81 are removed too.
         if (!isWindows1252(text.charAt(i))) {
            buffer.append(text.charAt(i));
         }
      }
      return buffer.toString();
   }

   /** Replaces "&amp;#128;" to "&amp;#159;" by the decimal reference of the Unicode equivalent. */
   public static String replaceWindows1252DecNumWithUnicodeDecNum(String text) {
      return replaceReferences(text, DEC_NUM, 10);
   }

   public static String removeWindows1252DecNum(String text) {
      return DEC_NUM.matcher(text).replaceAll("");
   }

   /** Replaces "&amp;#x80;" to "&amp;#x9F;" by the hexadecimal reference of the Unicode equivalent. */
   public static String replaceWindows1252HexNumWithUnicodeHexNum(String text) {
      return replaceReferences(text, HEX_NUM, 16);
   }

   public static String removeWindows1252HexNum(String text) {
      return HEX_NUM.matcher(text).replaceAll("");
   }

   private static boolean isWindows1252(char c) {
      return c >= 0x80 && c <= 0x9F;
   }

   private static String replaceReferences(String text, Pattern pattern, int radix) {
      Matcher matcher = pattern.matcher(text);
      StringBuffer buffer = new StringBuffer();
      while (matcher.find()) {
         // The patterns only match 128 to 159, so the index is 0 to 31.
         char unicode = s_unicode[Integer.parseInt(matcher.group(1), radix) - 0x80];
         String replacement = matcher.group();
         // For an undefined code the reference stays as it was.
         if (unicode != 0) {
            // E.g. "&#150;" becomes "&#8211;", and "&#x96;" becomes "&#x2013;".
            replacement = (radix == 10) ? "&#" + (int)unicode + ";"
                                        : "&#x" + Integer.toHexString(unicode).toUpperCase() + ";";
         }
         // quoteReplacement keeps "$" and "\" in the text literal instead of reading them as group
         // references.
         matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
      }
      matcher.appendTail(buffer);
      return buffer.toString();
   }
}
