package com.eldatra.wrap.test;

import com.eldatra.common.util.javax.Files;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JList;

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

   private static final String WRAPPER_XML =
      "<WRAPPER><Version>2.0</Version><Build>33</Build><HEADER><TokenizerId>Stalker</TokenizerId></HEADER></WRAPPER>";

   private File m_agentFolder;

   protected void setUp() throws Exception {
      m_agentFolder = File.createTempFile("testframe", "");
      m_agentFolder.delete();
      write(new File(m_agentFolder, "agent.xml"), AGENT_XML);
      write(new File(m_agentFolder, "wrappers/w1/wrapper.xml"), WRAPPER_XML);
   }

   protected void tearDown() {
      Files.deleteFiles(m_agentFolder.getPath(), true, true);
      m_agentFolder.delete();
   }

   /** Opens without an error dialog, lists the agent's wrapper, and is sized to its filled panels. */
   public void testOpensOnAgentWithItsWrappers() throws Exception {
      final Properties properties = new Properties();
      properties.setProperty(TestFrame.AGENT_FILE_NAMES, m_agentFolder.getPath());
      final TestFrame[] frame = new TestFrame[1];
      // An error is shown in a modal dialog, which would block the constructor.
      Thread opener = new Thread() {
         public void run() {
            frame[0] = new TestFrame(properties);
         }
      };
      opener.start();
      opener.join(20000);
      if (frame[0] == null) {
         Window[] windows = Window.getWindows();
         for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof Dialog) {
               windows[i].dispose();
            }
         }
         fail("the frame did not open (error dialog)");
      }
      try {
         JList wrappers = findList(frame[0].getContentPane());
         assertEquals(1, wrappers.getModel().getSize());
         assertEquals("headlines", wrappers.getModel().getElementAt(0));
         assertEquals(frame[0].getPreferredSize(), frame[0].getSize());
      }
      finally {
         // The frame ends the program when it is closed.
         WindowListener[] listeners = frame[0].getWindowListeners();
         for (int i = 0; i < listeners.length; i++) {
            frame[0].removeWindowListener(listeners[i]);
         }
         frame[0].dispose();
      }
   }

   private static void write(File file, String text) throws IOException {
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }

   private static JList findList(Container container) {
      Component[] children = container.getComponents();
      for (int i = 0; i < children.length; i++) {
         if (children[i] instanceof JList) {
            return (JList)children[i];
         }
         if (children[i] instanceof Container) {
            JList list = findList((Container)children[i]);
            if (list != null) {
               return list;
            }
         }
      }
      return null;
   }
}
