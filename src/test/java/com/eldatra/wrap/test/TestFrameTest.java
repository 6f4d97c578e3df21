/*
 * Opens TestFrame on agent folders written to a temporary directory and drives its buttons,
 * checking the wrapper list and the output tabs. Each GUI step runs on a thread of its own through
 * run. If the step is still running after 20 seconds, run disposes open dialogs and fails the
 * test. The second test writes a classifier agent and points its entry URL at a page on
 * LocalHttpServer. It then swaps in a wrapper rule that takes the h1 text and builds signatures
 * through the repository before opening the frame. Frames are closed with their window listeners
 * removed first.
 */
package com.eldatra.wrap.test;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.repository.gui.RepositoryExporterViewTest;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.classify.ClassifierSignatureBuilder;
import com.eldatra.wrap.classify.ClassifierSignatureBuilderTest;
import com.eldatra.wrap.document.request.LocalHttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import junit.framework.TestCase;

/**
 * The tester window opened on an agent folder named in its properties. A GUI test (run under
 * xvfb-run).
 */
public class TestFrameTest extends TestCase {

   // Build 33: text values are not Base64. No whitespace between elements.
   private static final String AGENT_XML =
      "<AGENT><Version>2.0</Version><Build>33</Build><HEADER><LiveAccess>no</LiveAccess></HEADER>"
      + "<WRAPPERS><WRAPPER attr=\"0\" folderid=\"w1\"><Name>headlines</Name></WRAPPER></WRAPPERS></AGENT>";

   /**
    * Only a header with the tokenizer id; enough for the frame to load the wrapper.
    */
   private static final String WRAPPER_XML =
      "<WRAPPER><Version>2.0</Version><Build>33</Build><HEADER><TokenizerId>Stalker</TokenizerId></HEADER></WRAPPER>";

   private File m_agentFolder;

   protected void setUp() throws Exception {
      // The unique temp name is freed so the folder can be made under it by write.
      m_agentFolder = File.createTempFile("testframe", "");
      m_agentFolder.delete();
      write(new File(m_agentFolder, "agent.xml"), AGENT_XML);
      write(new File(m_agentFolder, "wrappers/w1/wrapper.xml"), WRAPPER_XML);
   }

   protected void tearDown() {
      // Removes the folder's contents first, then the folder itself.
      Files.deleteFiles(m_agentFolder.getPath(), true, true);
      m_agentFolder.delete();
   }

   /** Opens without an error dialog, lists the agent's wrapper, and is sized to its filled panels. */
   public void testOpensOnAgentWithItsWrappers() throws Exception {
      TestFrame frame = open(m_agentFolder);
      try {
         JList wrappers = (JList)RepositoryExporterViewTest.find(frame.getContentPane(), JList.class, null);
         assertEquals(1, wrappers.getModel().getSize());
         assertEquals("headlines", wrappers.getModel().getElementAt(0));
         // The frame must be packed, its size equal to its preferred size.
         assertEquals(frame.getPreferredSize(), frame.getSize());
      }
      finally {
         close(frame);
      }
   }

   /**
    * On an agent whose entry connector leads to a page served on 127.0.0.1, Classify shows the
    * wrapper the classifier picks, and Extract a tree per wrapper, the selected one only.
    */
   public void testClassifyAndExtractShowTheirResultsInTabs() throws Throwable {
      LocalHttpServer server = new LocalHttpServer();
      server.putPage("/shop", ClassifierSignatureBuilderTest.listingPage(21));
      // Written under demo/shop in the repository folder, which is the id the signatures are built
      // for.
      File agentFolder = new File(m_agentFolder, "demo/shop");
      ClassifierSignatureBuilderTest.writeAgent(agentFolder, 7);
      // The entry connector's URL gains the server's port.
      replace(new File(agentFolder, "agent.xml"), "http://127.0.0.1/shop", server.url("/shop"));
      // The rule is XML-escaped because it is written into wrapper.xml.
      replace(new File(agentFolder, "wrappers/w1/wrapper.xml"), "Skip to '&lt;h1&gt;'",
            "begin { forward(&lt;h1&gt;) } end { forward(&lt;/h1&gt;) jump(-1) }");
      AgentRepositoryLocal repository = (AgentRepositoryLocal)ObjectFactory.getFactory(AgentRepositoryLocal.class)
            .retrieveObject(m_agentFolder.getPath());
      // Reloads the hierarchy so the repository sees the agent just written to disk.
      repository.refreshHierarchy();
      // An empty process serves only as the progress notifier the builder needs.
      ClassifierSignatureBuilder.buildAndWriteSignatures(repository, HierarchicalId.newInstance("demo/shop"), new ProgressNotifier.Process() {
         public void run() {
         }
      });
      TestFrame frame = open(agentFolder);
      try {
         JTabbedPane output = (JTabbedPane)RepositoryExporterViewTest.find(frame.getContentPane(), JTabbedPane.class, null);
         click(RepositoryExporterViewTest.find(frame.getContentPane(), JButton.class, "Classify"));
         assertEquals(1, output.getTabCount());
         // Classify shows one tab whose text is the wrapper the classifier picked.
         assertEquals("listing", text(output, 0));

         ((JList)RepositoryExporterViewTest.find(frame.getContentPane(), JList.class, null)).setSelectedValue("listing", false);
         click(RepositoryExporterViewTest.find(frame.getContentPane(), JButton.class, "Extract"));
         assertEquals(1, output.getTabCount());
         assertEquals("listing", output.getTitleAt(0));
         // The extracted tree for the selected wrapper must end with the title leaf.
         assertTrue(text(output, 0), text(output, 0).endsWith("title (data)   Results"));
      }
      finally {
         close(frame);
         server.stop();
      }
   }

   private static TestFrame open(File agentFolder) throws InterruptedException {
      final Properties properties = new Properties();
      properties.setProperty(TestFrame.AGENT_FILE_NAMES, agentFolder.getPath());
      // An array so the Runnable, on its own thread, can hand the frame back.
      final TestFrame[] frame = new TestFrame[1];
      run(new Runnable() {
         public void run() {
            frame[0] = new TestFrame(properties);
         }
      });
      return frame[0];
   }

   private static void click(final Component button) throws InterruptedException {
      run(new Runnable() {
         public void run() {
            ((JButton)button).doClick();
         }
      });
   }

   /** Runs the step in a thread of its own: an error is shown in a modal dialog, which would block it. */
   private static void run(Runnable step) throws InterruptedException {
      Thread thread = new Thread(step);
      thread.start();
      // Waits at most 20 seconds; a step still alive then is taken to be blocked by a modal
      // dialog.
      thread.join(20000);
      if (thread.isAlive()) {
         Window[] windows = Window.getWindows();
         for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof Dialog) {
               windows[i].dispose();
            }
         }
         fail("an error dialog was shown");
      }
   }

   private static void close(TestFrame frame) {
      // The frame ends the program when it is closed.
      WindowListener[] listeners = frame.getWindowListeners();
      for (int i = 0; i < listeners.length; i++) {
         frame.removeWindowListener(listeners[i]);
      }
      frame.dispose();
   }

   private static void replace(File file, String text, String replacement) throws IOException {
      // Replaces every occurrence of the literal text, not a pattern.
      Files.replaceContents(file, Files.contentsAsString(file).replace(text, replacement));
   }

   private static String text(JTabbedPane output, int index) {
      return ((JTextArea)RepositoryExporterViewTest.find((Container)output.getComponentAt(index), JTextArea.class, null)).getText();
   }

   private static void write(File file, String text) throws IOException {
      // Creates missing parent folders, which for the first file also creates the agent folder
      // itself.
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
