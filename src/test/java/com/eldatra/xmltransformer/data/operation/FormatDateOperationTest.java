/*
 * newOperation builds a FORMATDATE operation on //When that reads MM/dd/yyyy HH:mm in GMT and
 * writes yyyy-MM-dd HH:mm in America/New_York. The output zone is chosen through the custom-zone
 * setting. The first test adds a one-day shift with truncation to a year-end date; the second
 * feeds an impossible date and checks the error's message and cause.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.error.InvalidDateFormatException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import junit.framework.TestCase;

/**
 * FORMATDATE reads a date in one format and time zone, shifts and truncates it, and writes it in
 * another format and time zone.
 */
public class FormatDateOperationTest extends TestCase {

   private FormatDateOperation newOperation() {
      FormatDateOperation operation = new FormatDateOperation();
      operation.setType(OperationType.getOperationType(OperationType.ID_FORMATDATE));
      operation.setNodeRetriever(new XPathNodeRetriever("//When"));
      operation.setInputFormat("MM/dd/yyyy HH:mm");
      operation.setInputTimeZone(FormatDateOperation.TIMEZONE_GMT);
      operation.setOutputFormat("yyyy-MM-dd HH:mm");
      // This zone choice makes the output zone come from setOutputCustomTimeZone. The expected
      // text then ends with the zone's offset, GMT-05:00 in winter.
      operation.setOutputTimeZone(FormatDateOperation.TIMEZONE_CUSTOM_WITH_GMT_OFFSET);
      operation.setOutputCustomTimeZone("America/New_York");
      return operation;
   }

   public void testDateIsShiftedTruncatedAndWrittenInTheOutputZone() throws Exception {
      FormatDateOperation operation = newOperation();
      operation.setAddSubtractValue("1");
      // The unit is looked up from its name, and the amount above is given as the string "1".
      operation.setAddSubtractTimeUnit(FormatDateOperation.getAddSubtractTimeUnitFromString("Day"));
      operation.setTruncateDateAfterAddSubtract(true);

      TransformedDocument after = operation.apply(
         new TransformedDocument(Nodes.parse("<Root><When>12/31/2023 22:30</When></Root>")), null, null);

      // 22:30 GMT is 17:30 in New York on Dec 31; one day later, cut to the day, is midnight there.
      assertEquals("2024-01-01 00:00 GMT-05:00",
         after.getXmlDocument().getElementsByTagName("When").item(0).getTextContent());
      // The unit's toString gives back the name it was looked up by.
      assertEquals("Day", operation.getAddSubtractTimeUnit().toString());
   }

   public void testDateNotInTheInputFormatIsReportedWithItsText() throws Exception {
      FormatDateOperation operation = newOperation();
      try {
         // Month 13 and day 40 must be rejected, not rolled over into a later valid date.
         operation.apply(new TransformedDocument(Nodes.parse("<Root><When>13/40/2023 10:00</When></Root>")), null, null);
         fail("an impossible date was accepted");
      }
      catch (FetchRuntimeException e) {
         // The message quotes the rejected text verbatim, and the cause is kept as the wrapped
         // throwable.
         assertEquals("FormatDateError '13/40/2023 10:00'", e.getMessage());
         assertTrue(e.getWrappedThrowable() instanceof InvalidDateFormatException);
      }
   }
}
