package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.TransformedDocument;

import junit.framework.TestCase;

/**
 * XML written to the stream is parsed on another thread (through a pipe) into the pane's tree;
 * XML that does not parse is shown as the raw text followed by the error.
 */
public class XmlTreePaneOutputStreamTest extends TestCase {

   public void testStreamedXmlBuildsTheTreeOrShowsTheTextAndError() throws Exception {
      XmlTreePaneOutputStream stream = new XmlTreePaneOutputStream(new XmlTreePane());
      stream.write("<Root><Row a=\"1\">x</Row>".getBytes("UTF-8"));
      stream.write("<Row>y</Row></Root>".getBytes("UTF-8"));
      stream.close();
      String expected = "<Root><Row a=\"1\">x</Row><Row>y</Row></Root>";
      for (int i = 0; i < 100 && !expected.equals(Nodes.toStringWithoutFormatting(stream.getXmlDocument())); i++) {
         Thread.sleep(50);
      }
      assertEquals(expected, Nodes.toStringWithoutFormatting(stream.getXmlDocument()));

      stream = new XmlTreePaneOutputStream(new XmlTreePane());
      stream.write("<Root><Row></Bad>".getBytes("UTF-8"));
      stream.close();
      for (int i = 0; i < 100 && stream.getTransformedDocument().getFormat() != TransformedDocument.FORMAT_PLAIN_TEXT; i++) {
         Thread.sleep(50);
      }
      TransformedDocument shown = stream.getTransformedDocument();
      String text = shown.getStyledDocument().getText(0, shown.getStyledDocument().getLength());
      assertTrue(text, text.startsWith("<Root><Row></Bad>"));
      assertTrue(text, text.indexOf("must be terminated by the matching end-tag") > 0);
   }
}
