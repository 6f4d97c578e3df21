/*
 * Each test writes bytes into an XmlTreePaneOutputStream and then polls up to 100 times at 50 ms,
 * about five seconds, because parsing runs on another thread and is not finished when write or
 * close returns. The first test checks that a document split across writes is reassembled, and
 * that a broken one falls back to plain text plus the parser's message. The second checks that
 * bytes written after a parse error still reach the display. The third reads the tree's rendered
 * rows on the event thread.
 */
package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.TransformedDocument;

import java.awt.Component;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * XML written to the stream is parsed on another thread (through a pipe) into the pane's tree;
 * XML that does not parse is shown as the raw text followed by the error.
 */
public class XmlTreePaneOutputStreamTest extends TestCase {

   public void testStreamedXmlBuildsTheTreeOrShowsTheTextAndError() throws Exception {
      XmlTreePaneOutputStream stream = new XmlTreePaneOutputStream(new XmlTreePane());
      // The document is cut mid-stream, so the parser must treat both writes as one input.
      stream.write("<Root><Row a=\"1\">x</Row>".getBytes("UTF-8"));
      stream.write("<Row>y</Row></Root>".getBytes("UTF-8"));
      stream.close();
      String expected = "<Root><Row a=\"1\">x</Row><Row>y</Row></Root>";
      // The loop stops as soon as the tree matches. The assertion after it then reports the last
      // state if it never did.
      for (int i = 0; i < 100 && !expected.equals(Nodes.toStringWithoutFormatting(stream.getXmlDocument())); i++) {
         Thread.sleep(50);
      }
      assertEquals(expected, Nodes.toStringWithoutFormatting(stream.getXmlDocument()));

      stream = new XmlTreePaneOutputStream(new XmlTreePane());
      // </Bad> closes Row with the wrong tag, which makes the document not well-formed.
      stream.write("<Root><Row></Bad>".getBytes("UTF-8"));
      stream.close();
      // FORMAT_PLAIN_TEXT is the sign that the pane has switched to the text-and-error fallback.
      for (int i = 0; i < 100 && stream.getTransformedDocument().getFormat() != TransformedDocument.FORMAT_PLAIN_TEXT; i++) {
         Thread.sleep(50);
      }
      TransformedDocument shown = stream.getTransformedDocument();
      String text = shown.getStyledDocument().getText(0, shown.getStyledDocument().getLength());
      assertTrue(text, text.startsWith("<Root><Row></Bad>"));
      // This text is part of the XML parser's own message, so the check depends on that wording.
      assertTrue(text, text.indexOf("must be terminated by the matching end-tag") > 0);
   }

   public void testTextWrittenAfterAParseErrorIsStillShown() throws Exception {
      XmlTreePaneOutputStream stream = new XmlTreePaneOutputStream(new XmlTreePane());
      stream.write("<Root><Row></Bad>".getBytes("UTF-8"));
      // Waiting for the fallback makes the large write below happen after the parser has already
      // failed.
      for (int i = 0; i < 100 && stream.getTransformedDocument().getFormat() != TransformedDocument.FORMAT_PLAIN_TEXT; i++) {
         Thread.sleep(50);
      }
      // More than the pipe holds, so it goes through only if the pipe is still read.
      byte[] rest = new byte[100000];
      Arrays.fill(rest, (byte)'x');
      stream.write(rest);
      stream.close();
      // The text is read right after close without polling, so the appended bytes must already be
      // shown by then.
      TransformedDocument shown = stream.getTransformedDocument();
      String text = shown.getStyledDocument().getText(0, shown.getStyledDocument().getLength());
      // The later bytes must end the shown text, after the raw XML and the error.
      assertTrue(text.endsWith(new String(rest, "UTF-8")));
   }

   public void testElementShownBeforeItsChildrenArriveGetsItsOpenTag() throws Exception {
      XmlTreePane pane = new XmlTreePane();
      XmlTreePaneOutputStream stream = new XmlTreePaneOutputStream(pane);
      // The second Book is in the tree, and drawn, while its Title is still being parsed.
      stream.write("<Catalog><Book id=\"1\"><Title>A</Title></Book><Book id=\"2\"><Title>".getBytes("UTF-8"));
      // Polls until the second Book's open tag is drawn, before the rest of the document is sent.
      for (int i = 0; i < 100 && renderedRows(pane).indexOf("<Book id=\"2\"") < 0; i++) {
         Thread.sleep(50);
      }
      // Sending Title only now means the already-drawn Book row must be redrawn once its children
      // exist.
      stream.write("B</Title></Book></Catalog>".getBytes("UTF-8"));
      stream.close();
      String xml = "<Catalog><Book id=\"1\"><Title>A</Title></Book><Book id=\"2\"><Title>B</Title></Book></Catalog>";
      for (int i = 0; i < 100 && !xml.equals(renderedRows(pane)); i++) {
         Thread.sleep(50);
      }
      assertEquals(xml, renderedRows(pane));
   }

   /** Returns the text the tree's renderer draws for all rows, one after the other. */
   private static String renderedRows(final XmlTreePane pane) throws Exception {
      // invokeAndWait blocks until the Runnable has run on the event thread, so the buffer is
      // complete when it returns.
      final StringBuffer rows = new StringBuffer();
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // Takes the pane's first component to be its JTree.
            JTree tree = (JTree)pane.getComponent(0);
            Enumeration nodes = ((XmlTreePaneNode)tree.getModel().getRoot()).preorderEnumeration();
            while (nodes.hasMoreElements()) {
               // Each node is rendered as not selected, expanded, not a leaf, row 0 and without
               // focus. The component is cast to JTextPane, and its text is appended in preorder.
               Component row = tree.getCellRenderer().getTreeCellRendererComponent(tree, nodes.nextElement(), false, true,
                  false, 0, false);
               rows.append(((JTextPane)row).getText());
            }
         }
      });
      return rows.toString();
   }
}
