package com.eldatra.common.util.javax;

import java.math.BigDecimal;

/**
 * Static helpers for numbers held as text.
 */
public class Numbers {

   private Numbers() {
   }

   /** Tells whether the text is a decimal number such as "12", "-3.5" or "1e3" (no blanks). */
   public static boolean isNumber(String text) {
      return getNumber(text) != null;
   }

   /** Parses the text as a double; throws NumberFormatException if it is not a number. */
   public static double getDouble(String text) {
      return Double.parseDouble(text);
   }

   /** Returns the number in the text (a Long if it is whole, else a Double), or null if it is not a number. */
   public static Number getNumber(String text) {
      if (text == null) {
         return null;
      }
      BigDecimal number;
      try {
         // Unlike Double.parseDouble, BigDecimal rejects surrounding blanks, "NaN" and "Infinity".
         number = new BigDecimal(text);
      }
      catch (NumberFormatException e) {
         return null;
      }
      // A number is whole only when its scale is not positive: "12" and "1e3" give a Long, but
      // "12.0" has scale 1 and gives a Double. Magnitudes beyond Long.MAX_VALUE also give a
      // Double.
      if (number.scale() <= 0 && number.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
         return new Long(number.longValue());
      }
      return new Double(number.doubleValue());
   }

   public static Integer newInteger(int value) {
      return Integer.valueOf(value);
   }

   /** Returns a fraction as a whole percentage, e.g. 0.853 gives "85%". */
   public static String toPercentString(float fraction) {
      // Math.round rounds half up, so 0.125 gives "13%".
      return Math.round(fraction * 100) + "%";
   }
}
