/*
 * Runs Extractor.main and ExtractorSampleClient.main on rule and page resources found beside this
 * class, capturing what they print to System.out and checking it. The capture restores the
 * previous System.out in finally, so a failing main does not leave output redirected.
 */
package com.eldatra.wrap.extract.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * Runs the command-line extractors on the small pages and rule files beside this class.
 */
public class ExtractorTest extends TestCase {

   public void testRuleTestPrintsExtractedValue() throws Exception {
      String out = run(new Runnable() {
         public void run() {
            call(new String[] {"-ruletest", path("city-rule.txt"), path("weather.html")}, false);
         }
      });
      assertTrue(out, out.indexOf("Boston") >= 0);
      // The rule must yield the value alone, without the label text or the tag around it.
      assertTrue(out, out.indexOf("City") < 0 && out.indexOf("<b>") < 0);
   }

   public void testSampleClientPrintsCityAndForecast() throws Exception {
      String out = run(new Runnable() {
         public void run() {
            call(new String[] {path("rules.txt"), path("weather.html")}, true);
         }
      });
      assertTrue(out, out.indexOf(" City: Boston") >= 0);
      assertTrue(out, out.indexOf("Day: Monday") >= 0 && out.indexOf("High: 45") >= 0);
      assertTrue(out, out.indexOf("Day: Tuesday") >= 0 && out.indexOf("High: 50") >= 0);
      // Splitting gives one more piece than there are ROW occurrences, so this counts exactly two
      // rows, one per forecast day.
      assertEquals(out, 2, out.split("ROW").length - 1);
   }

   /** Needs XmlPlugIn registered through the Fetch property extractor.plugin.classnames. */
   public void testGenericXPathRuleExtractsFromXml() throws Exception {
      String out = run(new Runnable() {
         public void run() {
            call(new String[] {"-ruletest", path("xpath-rule.txt"), path("news.xml")}, false);
         }
      });
      assertTrue(out, out.indexOf("First news") >= 0);
   }

   private static String path(String name) {
      // Turns the resource URL into a file path for the mains, which take paths; this needs the
      // resources to be plain files rather than inside an archive.
      return ExtractorTest.class.getResource(name).getFile();
   }

   private static void call(String[] args, boolean sampleClient) {
      try {
         if (sampleClient) {
            ExtractorSampleClient.main(args);
         }
         else {
            Extractor.main(args);
         }
      }
      catch (Exception e) {
         // Wrapped because Runnable.run cannot throw checked exceptions.
         throw new RuntimeException(e);
      }
   }

   private static String run(Runnable r) {
      PrintStream old = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Both this stream and toString below use the platform default charset, so the captured text
      // decodes as printed.
      System.setOut(new PrintStream(bytes, true));
      try {
         r.run();
      }
      finally {
         System.setOut(old);
      }
      return bytes.toString();
   }
}
