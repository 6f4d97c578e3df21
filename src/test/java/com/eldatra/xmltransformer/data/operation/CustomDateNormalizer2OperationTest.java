package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.parsers.rulebased.Language;
import com.eldatra.other.dom.Nodes;
import com.eldatra.rulebasedparser.extract.RuleBasedExtractor;

import junit.framework.TestCase;

/**
 * CUSTOM_DATE_NORMALIZER_2 reads the rbp* dates of the rule-based extractor; a month given by
 * name, whole or abbreviated, becomes its Calendar month code.
 */
public class CustomDateNormalizer2OperationTest extends TestCase {

   public void testMonthNamesOfTheExtractorBecomeMonthCodes() {
      // The extractor's output, as tagged XML, is the normalizer's input.
      String tagged = RuleBasedExtractor.extractDate("Meeting on Sept. 5, 2023", Language.ENGLISH_US);

      CustomDateNormalizer2Operation.CustomDate date = CustomDateNormalizer2Operation.processDateNode(
         Nodes.parse(tagged).getDocumentElement(), Language.valueOf("ENGLISH_US"));

      // Calendar months count from zero, so September is 8, while toString prints the month plus
      // one as M/D/YYYY.
      assertEquals(8, date.getMonth());
      assertEquals("9/5/2023", date.toString());

      // The tags are written by hand in the extractor's rbp form, with a month name that matches
      // none.
      tagged = "<rbpTimeStamp><rbpDate><rbpMonth>Smarch</rbpMonth></rbpDate></rbpTimeStamp>";
      date = CustomDateNormalizer2Operation.processDateNode(Nodes.parse(tagged).getDocumentElement(), Language.ENGLISH_US);
      // An unknown name leaves the month unset, so no Date is written.
      assertEquals(-1, date.getMonth());
   }
}
