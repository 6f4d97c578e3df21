package com.eldatra.other.dom;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes DOM nodes as XML text (through the JAXP identity transformer, Xalan on our class path).
 * An instance prints one node after another to the same stream.
 */
public class NodePrinter {

   /**
    * One factory is shared, but each write asks it for a new Transformer, so output properties set
    * for one call never carry over to the next.
    */
   private static final TransformerFactory s_transformerFactory = TransformerFactory.newInstance();

   private PrintStream m_out;
   private String m_encoding;
   private boolean m_shouldOmitXmlDeclaration;
   private boolean m_shouldIndent;

   private NodePrinter(PrintStream out, String encoding, boolean shouldOmitXmlDeclaration, boolean shouldIndent) {
      m_out = out;
      m_encoding = encoding;
      m_shouldOmitXmlDeclaration = shouldOmitXmlDeclaration;
      m_shouldIndent = shouldIndent;
   }

   /** Returns a printer that writes nodes to out in the given encoding. */
   public static NodePrinter getInstance(PrintStream out, String encoding, boolean shouldOmitXmlDeclaration, boolean shouldIndent) {
      return new NodePrinter(out, encoding, shouldOmitXmlDeclaration, shouldIndent);
   }

   /** Writes the node to this printer's stream; the stream stays open. */
   public void print(Node node) {
      print(m_out, node, m_encoding, m_shouldOmitXmlDeclaration, m_shouldIndent);
      // The stream is not closed here, so it is flushed instead; otherwise the node could sit in
      // the PrintStream's buffer after print returns.
      m_out.flush();
   }

   /** Writes the node to out in the given encoding; the stream stays open. */
   public static void print(OutputStream out, Node node, String encoding, boolean shouldOmitXmlDeclaration, boolean shouldIndent) {
      write(node, new StreamResult(out), encoding, shouldOmitXmlDeclaration, shouldIndent);
   }

   /** Returns the node as XML without declaration and without added whitespace. */
   public static String toString(Node node) {
      StringWriter writer = new StringWriter();
      // Writing to a Writer yields characters. With the declaration omitted, "UTF-8" only affects
      // which characters the serializer escapes.
      write(node, new StreamResult(writer), "UTF-8", true, false);
      return writer.toString();
   }

   /** Serializes the node into result. */
   static void write(Node node, Result result, String encoding, boolean shouldOmitXmlDeclaration, boolean shouldIndent) {
      try {
         Transformer transformer = s_transformerFactory.newTransformer();
         transformer.setOutputProperty(OutputKeys.METHOD, "xml");
         transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, shouldOmitXmlDeclaration ? "yes" : "no");
         transformer.setOutputProperty(OutputKeys.INDENT, shouldIndent ? "yes" : "no");
         if (shouldIndent) {
            // Xalan's own indent width. INDENT alone gives line breaks, and Xalan's default width
            // of 0 would put no spaces before nested elements.
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
         }
         transformer.transform(new DOMSource(node), result);
      } catch (TransformerException e) {
         // The checked TransformerException is wrapped, so callers of print and toString need no
         // throws clause.
         throw new FetchRuntimeException(e);
      }
   }
}
