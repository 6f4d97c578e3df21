package com.eldatra.common.util.javax;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers for collections (not to be confused with java.util.Collections).
 */
public class Collections {

   private Collections() {
   }

   /** Returns the elements joined by ",", e.g. "a,b,c". */
   public static String asCommaDelimitedString(Collection collection) {
      // An empty collection gives "". Null elements appear as "null".
      return join(collection, ",");
   }

   public static String asDelimitedString(List list, String delimiter) {
      return join(list, delimiter);
   }

   /** Returns the elements concatenated with no delimiter. */
   public static String toString(List list) {
      return join(list, "");
   }

   private static String join(Collection collection, String delimiter) {
      StringBuffer buffer = new StringBuffer();
      for (Iterator i = collection.iterator(); i.hasNext();) {
         buffer.append(i.next());
         // The delimiter goes only between elements, with none at the end.
         if (i.hasNext()) {
            buffer.append(delimiter);
         }
      }
      return buffer.toString();
   }

   /** Splits the text at each delimiter, trimming the pieces; null or "" gives an empty list. */
   public static List fromDelimitedString(String text, String delimiter) {
      List list = new ArrayList();
      if (text == null || text.length() == 0) {
         return list;
      }
      int start = 0;
      int end;
      // The delimiter must not be empty; with "" the search never advances. Empty pieces are kept:
      // "a,,b" gives [a, "", b], and "a," gives [a, ""].
      while ((end = text.indexOf(delimiter, start)) != -1) {
         list.add(text.substring(start, end).trim());
         start = end + delimiter.length();
      }
      list.add(text.substring(start).trim());
      return list;
   }

   /** Returns how many elements of the first set are also in the second. */
   public static int getIntersectionSize(Set set1, Set set2) {
      // Iterating the smaller set and probing the larger gives the same count with fewer lookups;
      // sizes 3 and 1000 take 3. Both sets must use the same equality.
      if (set1.size() > set2.size()) {
         Set swap = set1;
         set1 = set2;
         set2 = swap;
      }
      int count = 0;
      for (Iterator i = set1.iterator(); i.hasNext();) {
         if (set2.contains(i.next())) {
            count++;
         }
      }
      return count;
   }

   /**
    * Given a list of lists, returns every list that takes one element of each, in order: the
    * cross product. [[a, b], [c]] gives [[a, c], [b, c]].
    */
   public static List crossProduct(List lists) {
      List result = new ArrayList();
      // The result starts with one empty row. An empty list of lists gives [[]], and any empty
      // choice list makes the result empty.
      result.add(new ArrayList());
      for (Iterator i = lists.iterator(); i.hasNext();) {
         List choices = (List)i.next();
         List extended = new ArrayList();
         // The last list varies fastest: [[a, b], [c, d]] gives [a, c], [a, d], [b, c], [b, d].
         // The row count is the product of the sizes, so 2, 3 and 4 choices give 24 rows.
         for (Iterator r = result.iterator(); r.hasNext();) {
            List row = (List)r.next();
            for (Iterator c = choices.iterator(); c.hasNext();) {
               // Each row is copied, so rows with a common prefix never share a list.
               List newRow = new ArrayList(row);
               newRow.add(c.next());
               extended.add(newRow);
            }
         }
         result = extended;
      }
      return result;
   }

   /** Returns the index of the element that is the object itself (==), or -1. */
   public static int identityIndexOf(List list, Object object) {
      for (int i = 0; i < list.size(); i++) {
         // The match is by ==, so an equal but distinct object gives -1.
         if (list.get(i) == object) {
            return i;
         }
      }
      return -1;
   }
}
