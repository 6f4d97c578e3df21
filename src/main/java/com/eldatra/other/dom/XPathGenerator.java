package com.eldatra.other.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Writes the XPath of a node: absolute from the document, or relative to a context node.
 */
public class XPathGenerator {

   /** Returns the absolute XPath of the node, e.g. "/Root/Row/@id". */
   public String generateXPath(Node node, XPathGeneratorStrategy strategy) {
      // For a node outside any document the path starts at its topmost ancestor, not at a
      // document.
      List path = getPathFromTop(node);
      StringBuffer xpath = new StringBuffer();
      // The document node itself has no step of its own.
      int start = (((Node)path.get(0)).getNodeType() == Node.DOCUMENT_NODE) ? 1 : 0;
      for (int i = start; i < path.size(); i++) {
         xpath.append('/').append(getStep((Node)path.get(i)));
      }
      // Only a document node gives no steps.
      return (xpath.length() == 0) ? "/" : xpath.toString();
   }

   /**
    * Returns the XPath of the node relative to the context node it is closest to, going up with
    * ".." where needed (e.g. "Name", "../Prices/Price", or "." for the context node itself); null
    * when no context node shares an element ancestor with the node.
    */
   public String generateRelativeXPath(Node node, List contextNodes, XPathGeneratorStrategy strategy) {
      List path = getPathFromTop(node);
      List bestSteps = null;
      Iterator i = contextNodes.iterator();
      while (i.hasNext()) {
         List contextPath = getPathFromTop((Node)i.next());
         int common = 0;
         // Nodes are compared by identity; common includes the shared document node.
         while (common < path.size() && common < contextPath.size() && path.get(common) == contextPath.get(common)) {
            common++;
         }
         // Sharing only the document node is not enough, so a context under another root element
         // is skipped.
         if (common == 0 || ((Node)path.get(common - 1)).getNodeType() == Node.DOCUMENT_NODE) {
            continue;
         }
         List steps = new ArrayList();
         // One ".." per context level below the shared ancestor: node /Root/Row/Prices/Price with
         // context /Root/Row/Name gives "../Prices/Price".
         for (int j = common; j < contextPath.size(); j++) {
            steps.add("..");
         }
         for (int j = common; j < path.size(); j++) {
            steps.add(getStep((Node)path.get(j)));
         }
         // Fewest steps wins; on a tie the context listed first is kept.
         if (bestSteps == null || steps.size() < bestSteps.size()) {
            bestSteps = steps;
         }
      }
      if (bestSteps == null) {
         return null;
      }
      if (bestSteps.isEmpty()) {
         // The node is a context node itself.
         return ".";
      }
      StringBuffer xpath = new StringBuffer();
      for (int j = 0; j < bestSteps.size(); j++) {
         if (j > 0) {
            xpath.append('/');
         }
         xpath.append(bestSteps.get(j));
      }
      return xpath.toString();
   }

   /** Returns the node and its ancestors, the topmost first (an attribute's parent is its element). */
   private List getPathFromTop(Node node) {
      LinkedList path = new LinkedList();
      Node current = node;
      while (current != null) {
         path.addFirst(current);
         // DOM gives an attribute no parent node, so its owner element is taken to keep going up.
         if (current.getNodeType() == Node.ATTRIBUTE_NODE) {
            current = ((Attr)current).getOwnerElement();
         } else {
            current = current.getParentNode();
         }
      }
      return path;
   }

   private String getStep(Node node) {
      if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
         return "@" + node.getNodeName();
      }
      return getNodeTest(node);
   }

   private String getNodeTest(Node node) {
      switch (node.getNodeType()) {
         case Node.ELEMENT_NODE :
            return node.getNodeName();
         case Node.TEXT_NODE :
         case Node.CDATA_SECTION_NODE :
            return "text()";
         case Node.COMMENT_NODE :
            return "comment()";
         case Node.PROCESSING_INSTRUCTION_NODE :
            return "processing-instruction()";
         default :
            return "node()";
      }
   }
}
