/*
 * Exercises SignatureFrame through its menus, and drives the n-gram builder panel and the document
 * n-gram analyzer directly. Each test writes agents under a temporary root that setUp names and
 * tearDown removes. The frame tests click File > Open on the event thread, poll the open windows
 * for the file chooser, approve a folder, and then wait for the event queue to drain. Only after
 * that do they check the tree root and the header label. find walks the component tree
 * depth-first, so get(0) is always the first match in that order.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.classify.ClassifierSignatureBuilderTest;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.document.main.Document;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import junit.framework.TestCase;

/**
 * SignatureFrame and its n-gram builder panel (GUI tests, need a display).
 */
public class SignatureFrameTest extends TestCase {

   private File m_root;

   protected void setUp() throws Exception {
      // createTempFile reserves a unique name, and deleting the file frees that name, so
      // writeAgent can create a folder tree under it.
      m_root = File.createTempFile("signatureframe", "");
      m_root.delete();
   }

   protected void tearDown() {
      // Removes what the tests wrote under the root; the delete after it then removes the root
      // folder itself.
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   /** File > Open shows the tree and the label of the agent just opened. */
   public void testOpenShowsOpenedAgent() throws Exception {
      ClassifierSignatureBuilderTest.writeAgent(new File(m_root, "demo/shop"), 6);
      final File store = new File(m_root, "demo/store");
      ClassifierSignatureBuilderTest.writeAgent(store, 6);
      Agent shop = (Agent)ObjectFactory.getFactory(Agent.class)
            .retrieveObject(new File(m_root, "demo/shop").getCanonicalPath());
      // The frame starts on shop, so the assertNotSame below shows that opening store replaced the
      // agent.
      SignatureFrame frame = new SignatureFrame(shop, SignatureFrame.BUILDER_MODE);
      try {
         frame.setSize(800, 600);
         frame.setVisible(true);
         openThroughMenu(frame, store);

         assertNotSame(shop, frame.getAgent());
         JTree tree = (JTree)find(frame.getContentPane(), JTree.class, new ArrayList()).get(0);
         assertSame(frame.getAgent(), ((DefaultMutableTreeNode)tree.getModel().getRoot()).getUserObject());
         // A positive width shows the content pane was laid out again after the agent was swapped.
         assertTrue(frame.getContentPane().getWidth() > 0);
         JLabel label = (JLabel)find(frame.getContentPane(), JLabel.class, new ArrayList()).get(0);
         assertEquals("Build Signatures: " + frame.getAgent().toDisplayString(), label.getText());
      }
      finally {
         frame.dispose();
      }
   }

   /** File > Open, choosing the given agent folder, and waits until the frame shows it. */
   private void openThroughMenu(SignatureFrame frame, final File agentFolder) throws Exception {
      final JMenuItem open = frame.getJMenuBar().getMenu(0).getItem(0);
      // invokeLater rather than invokeAndWait: the chooser that doClick opens is a modal dialog,
      // so a blocking call would wait on the test thread until the chooser closed, and the test
      // could never reach it.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            open.doClick();
         }
      });
      final JFileChooser chooser = (JFileChooser)waitForChooser();
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            chooser.setSelectedFile(agentFolder);
            chooser.approveSelection();
         }
      });
      // The empty task returns only after every event queued before it has run. That includes the
      // earlier click event, which finishes its open work once approveSelection closes the dialog.
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
         }
      });
   }

   /** A mode chosen before any agent is opened is kept, and the opened agent is shown in it. */
   public void testModeChosenBeforeOpenIsKept() throws Exception {
      final File shop = new File(m_root, "demo/shop");
      ClassifierSignatureBuilderTest.writeAgent(shop, 6);
      // Built on the repository root rather than an agent, so no agent is shown yet when the mode
      // is changed.
      final SignatureFrame frame = new SignatureFrame(m_root, SignatureFrame.BUILDER_MODE);
      try {
         frame.setSize(800, 600);
         frame.setVisible(true);
         SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
               // Item 3 of the first menu switches the frame to viewer mode, as the next assertion
               // checks.
               frame.getJMenuBar().getMenu(0).getItem(3).doClick();
            }
         });
         assertEquals(SignatureFrame.VIEWER_MODE, frame.getMode());

         openThroughMenu(frame, shop);

         JLabel label = (JLabel)find(frame.getContentPane(), JLabel.class, new ArrayList()).get(0);
         assertEquals("View Signatures: " + frame.getAgent().toDisplayString(), label.getText());
      }
      finally {
         frame.dispose();
      }
   }

   /** Seven samples: six panels over the snapshots 1-2, 3, 4, 5, 6 and 7. */
   public void testSevenDocumentsSplitOverSixPanels() {
      NGramBuilderPanel panel = new NGramBuilderPanel(new NGramBuilderModel());
      List documents = new ArrayList();
      List ids = new ArrayList();
      for (int i = 1; i <= 7; i++) {
         documents.add(new Document(ClassifierSignatureBuilderTest.listingPage(i), null, null));
         ids.add("listing.page" + i + ".html");
      }

      panel.addDocuments(documents, ids);

      List ranges = new ArrayList();
      // Each label in the appearances panel starts with its snapshot range before a colon. Seven
      // samples over six panels put two samples, 1-2, in the first panel.
      List labels = find((Container)panel.getAppearancesPanel(), JLabel.class, new ArrayList());
      for (int i = 0; i < labels.size(); i++) {
         String text = ((JLabel)labels.get(i)).getText();
         ranges.add(text.substring(0, text.indexOf(':')));
      }
      assertEquals(Arrays.asList(new String[] {"1-2", "3", "4", "5", "6", "7"}), ranges);
   }

   /** The viewer's Count of a signature's trigram that a page holds three times is 3. */
   public void testTrigramOnPageThreeTimesCountedThree() {
      DocumentNGramAnalyzer analyzer = new DocumentNGramAnalyzer();
      // The text is one three-word run repeated three times, so the trigram taken at token index 0
      // recurs at each repeat.
      analyzer.setDocument(new Document("red green blue red green blue red green blue", null, null));
      NGram trigram = NGram.newInstance(analyzer.getDocumentTokenList(), 0);
      NGramSignature signature = new NGramSignature();
      signature.getNGrams().add(trigram);
      analyzer.setNGramSignatures(new NGramSignature[] {signature});

      analyzer.analyze();

      // Index 0 selects the frequency map of the first, and only, signature given to the analyzer.
      assertEquals(new Integer(3), analyzer.getNGramToFrequencyMap(0).get(trigram));
   }

   private static Component waitForChooser() throws InterruptedException {
      // Polls up to 100 times, 100 ms apart, which is about ten seconds, for a showing dialog that
      // holds a file chooser. If none appears, it throws AssertionError so the test fails.
      for (int t = 0; t < 100; t++) {
         Window[] windows = Window.getWindows();
         for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof JDialog && windows[i].isShowing()) {
               List choosers = find(windows[i], JFileChooser.class, new ArrayList());
               if (!choosers.isEmpty()) {
                  return (Component)choosers.get(0);
               }
            }
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no file chooser");
   }

   /** Every component of the type under the container, and the container itself. */
   static List find(Container container, Class type, List found) {
      // The container is checked before its children, which gives the pre-order that callers rely
      // on when they take get(0).
      if (type.isInstance(container)) {
         found.add(container);
      }
      Component[] components = container.getComponents();
      for (int i = 0; i < components.length; i++) {
         if (components[i] instanceof Container) {
            find((Container)components[i], type, found);
         }
      }
      return found;
   }
}
