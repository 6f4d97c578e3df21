package com.eldatra.common.util.misc;

/**
 * A range of ints from start to end, both included.
 */
public class IntRange {

   public int start;
   public int end;

   public IntRange(int start, int end) {
      this.start = start;
      this.end = end;
   }

   /**
    * Both ends are included: new IntRange(3, 5) contains 3, 4 and 5; with start > end it contains
    * nothing.
    */
   public boolean contains(int value) {
      return value >= start && value <= end;
   }

   /** As "start-end". */
   public String toString() {
      return start + "-" + end;
   }
}
