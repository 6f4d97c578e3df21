package com.eldatra.wrap.classify.tool;

import com.eldatra.common.util.javax.Files;
import com.eldatra.wrap.classify.ClassifierSignatureBuilderTest;

import java.awt.Container;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ptolemy.plot.Plot;

import junit.framework.TestCase;

/**
 * NGramTestFrame's plots, generated and reloaded from plotml.xml in the working folder (GUI test,
 * needs a display). A plotml.xml already there is set aside for the test.
 */
public class NGramTestFrameTest extends TestCase {

   private File m_root;
   private File m_plotML = new File(NGramTestFrame.PLOTML_FILENAME);
   private File m_savedPlotML;

   protected void setUp() throws Exception {
      m_root = File.createTempFile("ngramtestframe", "");
      m_root.delete();
      if (m_plotML.exists()) {
         m_savedPlotML = File.createTempFile("plotml", ".xml", new File("."));
         m_savedPlotML.delete();
         assertTrue(m_plotML.renameTo(m_savedPlotML));
      }
   }

   protected void tearDown() {
      m_plotML.delete();
      if (m_savedPlotML != null) {
         m_savedPlotML.renameTo(m_plotML);
      }
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   /**
    * Generate Plots shows the signature plot without the list being chosen again, with the
    * smallest-to-largest curve (data set 0) it was generated with, and adds it on the event thread.
    */
   public void testGeneratedPlotKeepsSmallestToLargestCurve() throws Exception {
      ClassifierSignatureBuilderTest.writeAgent(new File(m_root, "shop"), 6);
      NGramTestFrame frame = new NGramTestFrame(m_root);
      try {
         // As main does after showing the frame.
         Method refresh = NGramTestFrame.class.getDeclaredMethod("refreshSampleTree", new Class[0]);
         refresh.setAccessible(true);
         refresh.invoke(frame, new Object[0]);
         JTree tree = (JTree)SignatureFrameTest.find(frame.getContentPane(), JTree.class, new ArrayList()).get(0);
         DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
         DefaultMutableTreeNode category = (DefaultMutableTreeNode)root.getChildAt(2);
         assertEquals(NGramTestFrame.CLASSIFIED_SINGLE_WRAPPER, category.getUserObject());
         tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode)category.getChildAt(0)).getPath()));

         // The plots are generated on a worker thread, which has them shown in the plot box on the
         // event thread when done, with the list still chosen as it was.
         Method getPlotBox = NGramTestFrame.class.getDeclaredMethod("getPlotBox", new Class[0]);
         getPlotBox.setAccessible(true);
         final List threadsAdding = new ArrayList();
         ((Container)getPlotBox.invoke(frame, new Object[0])).addContainerListener(new ContainerAdapter() {
            public void componentAdded(ContainerEvent e) {
               threadsAdding.add(SwingUtilities.isEventDispatchThread() ? "event thread" : Thread.currentThread().getName());
            }
         });
         frame.getAction(NGramTestFrame.GENERATE_PLOTS).actionPerformed(null);
         List plots = SignatureFrameTest.find(frame.getContentPane(), Plot.class, new ArrayList());
         for (int t = 0; t < 300 && plots.isEmpty(); t++) {
            Thread.sleep(100);
            plots = SignatureFrameTest.find(frame.getContentPane(), Plot.class, new ArrayList());
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         ((Plot)plots.get(0)).write(out);
         NodeList dataSets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
               .parse(new ByteArrayInputStream(out.toByteArray())).getElementsByTagName("dataset");
         Element smallestToLargest = (Element)dataSets.item(0);
         assertEquals("Smallest To Largest", smallestToLargest.getAttribute("name"));
         assertTrue(smallestToLargest.getChildNodes().getLength() > 0);
         assertEquals("[event thread]", threadsAdding.toString());
      }
      finally {
         frame.dispose();
      }
   }
}
