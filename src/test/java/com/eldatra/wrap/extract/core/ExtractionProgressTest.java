/*
 * Runs a one-leaf extraction rule on a temporary HTML file inside a ProgressNotifier process with
 * its progress dialog, once to completion and once with Cancel pressed while the process is held
 * on a latch. The helpers poll Window.getWindows for the dialog and take a button reading Close as
 * the sign the process has ended. They search the component tree for that button, the progress bar
 * and the text area. In the cancelled run the process waits on the latch before extracting, so
 * cancel is already requested when extractIdtFromRoot checks it. The resulting
 * ProgressCancelledException is recorded in the process and rethrown.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.util.javax.Files;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.extract.ExtractedNode;
import com.eldatra.wrap.extract.ExtractionContext;
import com.eldatra.wrap.extract.parser.ExtractionParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * A rule extraction run as a ProgressNotifier process, as the feed editor runs its long jobs: the
 * extraction counts its progress and stops at its next check once Cancel is pressed in the
 * progress dialog. A GUI test (run under xvfb-run).
 */
public class ExtractionProgressTest extends TestCase
{
   private File m_page;

   protected void setUp() throws IOException
   {
      m_page = File.createTempFile("progress", ".html");
      // The value the rule must find is Boston, between "City: <b>" and "</b>".
      Files.replaceContents(m_page, "<html><body><p>City: <b>Boston</b></p></body></html>".getBytes("UTF-8"));
   }

   protected void tearDown() throws Exception
   {
      m_page.delete();
      // Disposes every window on the event thread, so a dialog left open by a failed assertion
      // does not stay behind after the test.
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
            {
               windows[i].dispose();
            }
         }
      });
   }

   public void testExtractionReportsProgressAndCanBeCancelled() throws Exception
   {
      // A run to the end: the result and the counted progress show in the dialog.
      new ProgressNotifier(new ExtractionProcess(null), true, null).start();
      // This run has no latch and extracts at once; waiting for Close ensures its result is in the
      // text area before it is read.
      JDialog dialog = waitUntilClosable();
      assertTrue(text(dialog), text(dialog).indexOf("Boston") >= 0);
      // A bar value above zero shows the extraction reported progress through the process it was
      // given.
      assertTrue(((JProgressBar) find(dialog, JProgressBar.class, null)).getValue() > 0);
      dialogDispose(dialog);

      // Cancel pressed while the job runs: the extraction stops with ProgressCancelledException.
      CountDownLatch cancelPressed = new CountDownLatch(1);
      ExtractionProcess process = new ExtractionProcess(cancelPressed);
      new ProgressNotifier(process, true, null).start();
      dialog = findDialog();
      // Cancel is clicked while the process is still blocked on the latch, and only then is the
      // latch released, so the extraction starts with cancel already requested.
      click((JButton) find(dialog, JButton.class, "Cancel"));
      cancelPressed.countDown();
      dialog = waitUntilClosable();
      assertTrue(process.m_cancelled);
      assertTrue(text(dialog), text(dialog).indexOf("Cancelled") >= 0);
      assertTrue(text(dialog), text(dialog).indexOf("Boston") < 0);
   }

   /** Extracts the city with a rule, as Extractor -ruletest does, after an optional wait. */
   private class ExtractionProcess extends ProgressNotifier.Process
   {
      /**
       * Null in the first run, meaning the process extracts without waiting.
       */
      private CountDownLatch m_wait;
      /**
       * Volatile because the process thread sets it and the test thread reads it.
       */
      private volatile boolean m_cancelled;

      ExtractionProcess(CountDownLatch wait)
      {
         m_wait = wait;
      }

      public void run() throws ProgressCancelledException
      {
         try
         {
            addMessage("Extracting...");
            if (m_wait != null)
            {
               // Waits at most 10 seconds; the result of await is ignored and the extraction goes
               // ahead either way.
               m_wait.await(10, TimeUnit.SECONDS);
            }
            LeafEctNode node = new LeafEctNode();
            TokenizationContext ctx = TokenizationContext.newInstance("Stalker", "Stalker");
            node.setItemExtraction(ExtractionParser.createRule(
               "begin { forward(City:<b>) }\nend { forward(</b>) jump(-1) }", ctx));
            Document document = Document.loadFromFile(m_page.getPath(), false);
            String contents = document.getContent();
            // Passing this process as the last argument lets the algorithm report progress to it
            // and stop when it has been cancelled.
            ExtractedNode extracted = ExtractionAlgorithm.extractIdtFromRoot(new ExtractionContext(document),
               node, new Range(ctx.tokenize(contents)), contents, this);
            addResult(extracted.toString());
         }
         catch (ProgressCancelledException e)
         {
            // Rethrown so ProgressNotifier sees the cancel and shows it in the dialog; any other
            // exception becomes the shown result instead.
            m_cancelled = true;
            throw e;
         }
         catch (Exception e)
         {
            addResult(e);
         }
      }
   }

   private static JDialog findDialog() throws InterruptedException
   {
      // Up to 100 polls of 100 ms, about 10 seconds, returning the first visible JDialog found.
      for (int i = 0; i < 100; i++)
      {
         Window[] windows = Window.getWindows();
         for (int j = 0; j < windows.length; j++)
         {
            if (windows[j] instanceof JDialog && windows[j].isVisible())
            {
               return (JDialog) windows[j];
            }
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no progress dialog");
   }

   /** Waits until the process has ended (the dialog's button reads Close). */
   private static JDialog waitUntilClosable() throws Exception
   {
      JDialog dialog = findDialog();
      // Up to about 10 more seconds for the button to change to Close.
      for (int i = 0; i < 100 && find(dialog, JButton.class, "Close") == null; i++)
      {
         Thread.sleep(100);
      }
      // An empty task run with invokeAndWait executes only after the events already queued, so any
      // dialog updates queued before it are applied before the assertions read the dialog.
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
         }
      });
      assertNotNull(find(dialog, JButton.class, "Close"));
      return dialog;
   }

   private static void dialogDispose(final JDialog dialog) throws Exception
   {
      click((JButton) find(dialog, JButton.class, "Close"));
      // Clicking Close must hide the dialog.
      assertFalse(dialog.isVisible());
   }

   private static void click(final JButton button) throws Exception
   {
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            button.doClick();
         }
      });
   }

   private static String text(JDialog dialog)
   {
      return ((JTextArea) find(dialog, JTextArea.class, null)).getText();
   }

   /**
    * Depth-first search returning the first match; a non-null buttonText casts the match to
    * JButton, so it is only given together with JButton.class.
    */
   private static Component find(Container container, Class cls, String buttonText)
   {
      Component[] children = container.getComponents();
      for (int i = 0; i < children.length; i++)
      {
         if (cls.isInstance(children[i])
            && (buttonText == null || buttonText.equals(((JButton) children[i]).getText())))
         {
            return children[i];
         }
         if (children[i] instanceof Container)
         {
            Component found = find((Container) children[i], cls, buttonText);
            if (found != null)
            {
               return found;
            }
         }
      }
      return null;
   }
}
