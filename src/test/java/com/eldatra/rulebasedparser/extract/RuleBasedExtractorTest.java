package com.eldatra.rulebasedparser.extract;

import com.eldatra.common.parsers.rulebased.Language;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.operation.CustomDateNormalizer2Operation;

import junit.framework.TestCase;

import org.w3c.dom.Node;

/**
 * Dates found in free text, read back the way CustomDateNormalizer2Operation reads them.
 */
public class RuleBasedExtractorTest extends TestCase {

   public void testDateAndTimeAreReadByNormalizer() throws Exception {
      String xml = RuleBasedExtractor.extractDate(
         "Posted Monday, March 5, 2020 at 10:30 p.m. EST by the desk", Language.ENGLISH_US);
      Node stamp = Nodes.getNode(Nodes.parse("<r>" + xml + "</r>"), "//rbpTimeStamp");
      CustomDateNormalizer2Operation.CustomDate date =
         CustomDateNormalizer2Operation.processDateNode(stamp, Language.ENGLISH_US);
      assertEquals("3/5/2020", date.toString());
      assertTrue(xml, xml.indexOf("<rbpTime><rbpClockTime><rbpHour>10</rbpHour><rbpMin>30</rbpMin>"
         + "</rbpClockTime><rbpAmPm>p.m.</rbpAmPm><rbpZone>EST</rbpZone></rbpTime>") >= 0);
   }

   public void testNumericDateOrderFollowsLanguage() {
      String us = RuleBasedExtractor.extractDate("due 4/7/21, 5 apples", Language.ENGLISH_US);
      assertEquals("<rbpTimeStamp><rbpDate><rbpDay>7</rbpDay><rbpMonth>4</rbpMonth>"
         + "<rbpYear>21</rbpYear></rbpDate></rbpTimeStamp>", us);
      String uk = RuleBasedExtractor.extractDate("due 4/7/21", Language.ENGLISH_UK);
      assertTrue(uk, uk.indexOf("<rbpDay>4</rbpDay><rbpMonth>7</rbpMonth>") >= 0);
   }
}
