package com.eldatra.wrap.extract.core;

import junit.framework.TestCase;

/**
 * The step debugger frame of ExtractionAlgorithm switched on and off again. A GUI test (run under
 * xvfb-run).
 */
public class VisualExtractionTest extends TestCase {

   public void testExtractionRunsOnceTracingIsOff() throws Exception {
      // The step frame is switched on and off again. The extraction that follows must not wait on
      // it.
      ExtractionAlgorithm.setVisualExtraction(true);
      ExtractionAlgorithm.setVisualExtraction(false);
      final String[] value = new String[1];
      Thread extraction = new Thread() {
         public void run() {
            try {
               value[0] = ExtractionAlgorithmSlipsTest.extract("begin { forward(<b>) } end { forward(</b>) jump(-1) }",
                  "<p><b>Boston</b></p>");
            }
            catch (Exception e) {
               value[0] = e.toString();
            }
         }
      };
      // A daemon thread with a 10-second join: a halted extraction neither hangs the test nor
      // keeps the JVM alive.
      extraction.setDaemon(true);
      extraction.start();
      extraction.join(10000);
      assertFalse("extraction halted by the disposed frame", extraction.isAlive());
      assertEquals("Boston", value[0]);
   }
}
