package com.eldatra.rulebasedparser.extract;

import com.eldatra.common.parsers.rulebased.Language;

import junit.framework.TestCase;

/**
 * Numeric dates found in free text (dates in words go through TextOperationsTransformationTest).
 */
public class RuleBasedExtractorTest extends TestCase {

   public void testNumericDateIsMonthFirst() {
      // In "4/7/21" under US English the first number is the month: month 4, day 7, and the year
      // kept as 21.
      String us = RuleBasedExtractor.extractDate("due 4/7/21, 5 apples", Language.ENGLISH_US);
      assertEquals("<rbpTimeStamp><rbpDate><rbpDay>7</rbpDay><rbpMonth>4</rbpMonth>"
         + "<rbpYear>21</rbpYear></rbpDate></rbpTimeStamp>", us);
   }
}
