/*
 * Keeps ints in an array plus a count, m_size, of the slots in use; only slots below m_size hold
 * values. The array doubles when full, and get, set and min check indexes against m_size. The
 * inner Iterator reads the list's fields directly, so it sees values added while it walks.
 */
package com.eldatra.common.util.misc;

/**
 * A growable list of primitive ints.
 */
public class IntList {

   /**
    * Ten slots at first; the eleventh add grows the array to 20, the twenty-first to 40.
    */
   private int[] m_values = new int[10];
   private int m_size = 0;

   /**
    * Walks the values of an IntList in order.
    */
   public class Iterator {

      private int m_index = 0;

      public boolean hasNext() {
         return m_index < m_size;
      }

      public int next() {
         if (m_index >= m_size) {
            throw new java.util.NoSuchElementException();
         }
         return m_values[m_index++];
      }
   }

   public void add(int value) {
      if (m_size == m_values.length) {
         int[] values = new int[m_values.length * 2];
         System.arraycopy(m_values, 0, values, 0, m_size);
         m_values = values;
      }
      m_values[m_size++] = value;
   }

   public int get(int index) {
      checkIndex(index);
      return m_values[index];
   }

   public void set(int index, int value) {
      checkIndex(index);
      m_values[index] = value;
   }

   public int size() {
      return m_size;
   }

   public boolean isEmpty() {
      return m_size == 0;
   }

   public boolean contains(int value) {
      for (int i = 0; i < m_size; i++) {
         if (m_values[i] == value) {
            return true;
         }
      }
      return false;
   }

   /** Returns the smallest value; the list must not be empty. */
   public int min() {
      // On an empty list this throws IndexOutOfBoundsException ("Index: 0, size: 0") instead of
      // returning a value.
      checkIndex(0);
      int min = m_values[0];
      for (int i = 1; i < m_size; i++) {
         min = Math.min(min, m_values[i]);
      }
      return min;
   }

   public Iterator iterator() {
      return new Iterator();
   }

   /** The values in order, as "[1, 5, 9]" (Tester prints the breaks and sizes this way). */
   public String toString() {
      StringBuffer sb = new StringBuffer("[");
      for (int i = 0; i < m_size; i++) {
         sb.append(i == 0 ? "" : ", ").append(m_values[i]);
      }
      return sb.append("]").toString();
   }

   private void checkIndex(int index) {
      // Slots between m_size and the array length hold no values, so they count as out of range.
      if (index < 0 || index >= m_size) {
         throw new IndexOutOfBoundsException("Index: " + index + ", size: " + m_size);
      }
   }
}
