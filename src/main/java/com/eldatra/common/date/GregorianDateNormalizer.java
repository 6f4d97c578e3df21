package com.eldatra.common.date;

import com.eldatra.common.parsers.rulebased.Language;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Turns the parts of Gregorian dates written in words into their Calendar codes.
 */
public class GregorianDateNormalizer {

   /**
    * Returns the Calendar.MONTH code (0 for January) of a month name, ignoring case and a
    * trailing ".", or -1 if the text names no month. With allowAbbreviations, any start of a name
    * of at least three letters counts ("Sep", "Sept"). Names are English: ENGLISH_US is the one
    * language there is.
    */
   public int getMonthCode(String monthText, Language language, boolean allowAbbreviations) {
      // Locale.ENGLISH keeps lower-casing independent of the default locale. "Sept." becomes
      // "sept", which matches September (8).
      String text = monthText.trim().toLowerCase(Locale.ENGLISH);
      if (text.endsWith(".")) {
         text = text.substring(0, text.length() - 1);
      }
      String[] months = new DateFormatSymbols(Locale.US).getMonths();
      // getMonths has a 13th, empty entry; stopping at 12 keeps "" from matching it.
      for (int month = 0; month < 12; month++) {
         String name = months[month].toLowerCase(Locale.ENGLISH);
         // Three letters tell all English months apart, so at most one name matches; "ju" gives -1
         // and "jun" gives 5.
         if (name.equals(text) || (allowAbbreviations && text.length() >= 3 && name.startsWith(text))) {
            return month;
         }
      }
      return -1;
   }
}
