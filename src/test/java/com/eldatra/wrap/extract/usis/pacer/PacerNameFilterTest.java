package com.eldatra.wrap.extract.usis.pacer;

import junit.framework.TestCase;

/**
 * Party texts checked against a searched name.
 */
public class PacerNameFilterTest extends TestCase {

   /** A middle name too long to judge is not held against the text, as a long text is not. */
   public void testLongMiddleNameKeepsText() {
      // false from filter means the text is kept.
      assertFalse(new PacerNameFilter().filter("John", "Anne Marie Louise Claire", "Smith", "Smith, John A"));
   }
}
