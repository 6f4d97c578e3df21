/*
 * Switches ExtractionAlgorithm's visual extraction on and off through its static setter, and runs
 * a small extraction on its own daemon thread, so a halted extraction shows up as a timed-out join
 * rather than a hung test. The first test turns the setting on and straight off again, then
 * expects the extraction to finish with its value. The second finds the visible
 * ExtractionAlgorithmFrame, records which thread fires each change to its rule list, and presses
 * Resume on the event thread. The setting is static state that both tests share, so the second
 * test turns it off in a finally block.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.repository.gui.RepositoryExporterViewTest;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import junit.framework.TestCase;

/**
 * The step debugger frame of ExtractionAlgorithm switched on and off again. A GUI test (run under
 * xvfb-run).
 */
public class VisualExtractionTest extends TestCase {

   public void testExtractionRunsOnceTracingIsOff() throws Exception {
      ExtractionAlgorithm.setVisualExtraction(true);
      ExtractionAlgorithm.setVisualExtraction(false);
      // A one-element array lets the anonymous thread hand back its result, because an inner class
      // can only read final locals.
      final String[] value = new String[1];
      Thread extraction = new Thread() {
         public void run() {
            try {
               value[0] = ExtractionAlgorithmSlipsTest.extract("begin { forward(<b>) } end { forward(</b>) jump(-1) }",
                  "<p><b>Boston</b></p>");
            }
            catch (Exception e) {
               // The exception text goes into value, so the assertEquals below reports it instead
               // of a bare null.
               value[0] = e.toString();
            }
         }
      };
      // As a daemon, a thread still blocked after the join's timeout cannot keep the JVM from
      // exiting.
      extraction.setDaemon(true);
      extraction.start();
      // Waits at most ten seconds, and isAlive afterwards tells a finished extraction from a
      // halted one.
      extraction.join(10000);
      assertFalse("extraction halted by the disposed frame", extraction.isAlive());
      assertEquals("Boston", value[0]);
   }

   /** The frame's rule list changes on the event thread while the extraction runs on its own. */
   public void testRuleListChangesOnTheEventThread() throws Exception {
      ExtractionAlgorithm.setVisualExtraction(true);
      try {
         // The last visible ExtractionAlgorithmFrame found is kept, and frame stays null if none
         // is open.
         ExtractionAlgorithmFrame frame = null;
         Frame[] frames = Frame.getFrames();
         for (int i = 0; i < frames.length; i++) {
            if (frames[i] instanceof ExtractionAlgorithmFrame && frames[i].isVisible()) {
               frame = (ExtractionAlgorithmFrame) frames[i];
            }
         }
         JList list = (JList) RepositoryExporterViewTest.find(frame, JList.class, null);
         // Synchronized because the listener may be called from whatever thread changes the model,
         // while the test thread reads the list afterwards.
         final List threads = Collections.synchronizedList(new ArrayList());
         list.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
               threads.add(SwingUtilities.isEventDispatchThread() ? "event thread" : Thread.currentThread().getName());
            }
            public void intervalRemoved(ListDataEvent e) {
               intervalAdded(e);
            }
            public void contentsChanged(ListDataEvent e) {
               intervalAdded(e);
            }
         });
         Thread extraction = new Thread("extraction") {
            public void run() {
               try {
                  ExtractionAlgorithmSlipsTest.extract("begin { forward(<b>) } end { forward(</b>) jump(-1) }",
                     "<p><b>Boston</b></p>");
               }
               catch (Exception e) {
               }
            }
         };
         extraction.setDaemon(true);
         extraction.start();
         // The frame pauses each extraction at its start, until Resume is pressed.
         for (int i = 0; i < 100 && list.getModel().getSize() == 0; i++) {
            // Polls up to 100 times at 50 ms, about five seconds in all, until the list has
            // entries.
            Thread.sleep(50);
         }
         final AbstractButton resume = (AbstractButton) RepositoryExporterViewTest.find(frame, AbstractButton.class, "Resume");
         // invokeAndWait clicks Resume on the event thread and returns only after the click's
         // handlers have run.
         SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
               resume.doClick();
            }
         });
         extraction.join(10000);

         assertFalse("extraction still halted", extraction.isAlive());
         assertFalse(threads.isEmpty());
         // Comparing the recorded names as a set shows that every event, however many there were,
         // came from the event thread.
         assertEquals(Collections.singleton("event thread"), new HashSet(threads));
      }
      finally {
         // Turned off so that later tests run with visual extraction off.
         ExtractionAlgorithm.setVisualExtraction(false);
      }
   }
}
