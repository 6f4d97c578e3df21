package com.eldatra.other.dom;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.CachedXPathAPI;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Static helpers for DOM documents: building, parsing, reading, changing, XPath queries (Xalan),
 * tree relationships and printing.
 * <p>
 * Relationship codes (isRelationship, getRelatedNodes, getXPathStringForRelationship): node A
 * stands in relationship r to node B when A lies on the XPath axis r of B:
 * 0 self, 1 child, 2 parent, 3 ancestor-or-self, 4 descendant-or-self, 5 following-sibling,
 * 6 preceding-sibling, 7 attribute.
 */
public class Nodes {

   /**
    * The index is the relationship code. This order must match the class comment and the case
    * numbers in isRelationship.
    */
   private static final String[] s_relationshipAxes = {
      "self", "child", "parent", "ancestor-or-self", "descendant-or-self",
      "following-sibling", "preceding-sibling", "attribute"
   };

   /**
    * The factory keeps its default of not being namespace aware. Names are compared by
    * getNodeName, so a prefixed element matches only with its prefix, e.g. "dc:title".
    */
   private static final DocumentBuilderFactory s_builderFactory = DocumentBuilderFactory.newInstance();
   static {
      // External DTDs are never fetched, so documents that name an http DTD parse offline.
      try {
         s_builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException e) {
         // Thrown during class initialization, so a parser without this feature leaves the whole
         // class unusable.
         throw new FetchRuntimeException(e);
      }
   }

   private Nodes() {
   }

   //////////////
   // CREATING
   //////////////

   /** Returns a new empty document. */
   public static Document newDocument() {
      return newDocumentBuilder().newDocument();
   }

   /** Parses an XML string; whitespace text nodes are kept. */
   public static Document parse(String xml) {
      return parse(xml, false);
   }

   /**
    * Parses an XML string. With shouldRemoveWhitespaceTextNodes, text nodes holding only
    * whitespace (the indentation between elements) are removed from the result.
    */
   public static Document parse(String xml, boolean shouldRemoveWhitespaceTextNodes) {
      Document document;
      try {
         // Parser, I/O and malformed-XML failures all arrive as one FetchRuntimeException.
         document = newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      } catch (Exception e) {
         throw new FetchRuntimeException(e);
      }
      if (shouldRemoveWhitespaceTextNodes) {
         removeWhitespaceTextNodes(document);
      }
      return document;
   }

   /** Parses an XML file; whitespace text nodes are kept. */
   public static Document parse(File file) {
      try {
         return newDocumentBuilder().parse(file);
      } catch (Exception e) {
         throw new FetchRuntimeException(e);
      }
   }

   /** Returns a deep copy of the document. */
   public static Document clone(Document document) {
      return (Document)document.cloneNode(true);
   }

   /** Returns a new element with the given name. */
   public static Element newElement(Document document, String name) {
      return document.createElement(name);
   }

   /** Returns a new element holding the text, or no text when the text is null. */
   public static Element newElement(Document document, String name, String text) {
      Element element = document.createElement(name);
      if (text != null) {
         element.appendChild(document.createTextNode(text));
      }
      return element;
   }

   /** Returns a new element with the given attributes (names and values pair by index). */
   public static Element newElement(Document document, String name, String[] attributeNames, String[] attributeValues) {
      Element element = document.createElement(name);
      // attributeValues must have at least as many entries as attributeNames, or this throws an
      // ArrayIndexOutOfBoundsException. Extra values are ignored, and a repeated name keeps its
      // last value.
      for (int i = 0; i < attributeNames.length; i++) {
         element.setAttribute(attributeNames[i], attributeValues[i]);
      }
      return element;
   }

   /** Returns a new element holding one child element per value, the child's text being the value. */
   public static Element newElement(Document document, String name, String childName, List values) {
      Element element = document.createElement(name);
      Iterator i = values.iterator();
      while (i.hasNext()) {
         Object value = i.next();
         // A null entry gives an empty child element, not the text "null".
         element.appendChild(newElement(document, childName, value == null ? null : value.toString()));
      }
      return element;
   }

   //////////////
   // READING
   //////////////

   /** Returns the first child element with the given name, or null if there is none. */
   public static Node getChildNode(Node node, String name) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
            return child;
         }
      }
      return null;
   }

   /** Returns the value of the node's first child, or null if it has no child. */
   public static String getFirstChildValue(Node node) {
      Node child = node.getFirstChild();
      // For an element or comment first child, getNodeValue returns null or the comment text, not
      // the element's text.
      return (child == null) ? null : child.getNodeValue();
   }

   /** Returns the value of the node's first child text node, or null if it has none. */
   public static String getChildTextNodeValue(Node node) {
      Text text = getFirstChildTextNode(node);
      // Only the first text or CDATA child is read. Text split by a comment or by a CDATA section
      // returns only its first part.
      return (text == null) ? null : text.getData();
   }

   /** Returns the text of the named child element; "" when that child or its text is missing. */
   public static String getGrandchildTextNodeValue(Node node, String childName) {
      Node child = getChildNode(node, childName);
      String value = (child == null) ? null : getChildTextNodeValue(child);
      // "" stands for both a missing child and a child without text; callers cannot tell the two
      // apart.
      return (value == null) ? "" : value;
   }

   /** Returns the texts ("" when empty) of all child elements with the given name, in order. */
   public static List getGrandchildTextValues(Node node, String childName) {
      List values = new ArrayList();
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(childName)) {
            String value = getChildTextNodeValue(child);
            values.add(value == null ? "" : value);
         }
      }
      return values;
   }

   /** Returns the child elements of the node, in document order. */
   public static List getChildElementsAsList(Node node) {
      List elements = new ArrayList();
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            elements.add(child);
         }
      }
      return elements;
   }

   /**
    * Returns the first element, in document order, at or below the node that has the attribute,
    * or null if none has it.
    */
   public static Node getChildNodeHavingAttribute(Node node, String attributeName) {
      // Pre-order, depth first: the node itself is tested before its children, so it can be the
      // result. Only elements have attributes.
      if (node.getNodeType() == Node.ELEMENT_NODE && ((Element)node).hasAttribute(attributeName)) {
         return node;
      }
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         Node found = getChildNodeHavingAttribute(child, attributeName);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   /** Returns the first node the XPath selects from the context node, or null. */
   public static Node getNode(Node contextNode, String xpath) {
      try {
         // Builds a new XPath context on every call. For many queries over one document, use the
         // CachedXPathAPI overload.
         return XPathAPI.selectSingleNode(contextNode, xpath);
      } catch (TransformerException e) {
         throw new FetchRuntimeException(e);
      }
   }

   /** Returns the first node the XPath selects from the context node, or null. */
   public static Node getNode(Node contextNode, String xpath, CachedXPathAPI xpathAPI) {
      try {
         return xpathAPI.selectSingleNode(contextNode, xpath);
      } catch (TransformerException e) {
         throw new FetchRuntimeException(e);
      }
   }

   /** Returns the nodes the XPath selects from the context node. */
   public static NodeList getNodeList(Node contextNode, String xpath, CachedXPathAPI xpathAPI) {
      try {
         return xpathAPI.selectNodeList(contextNode, xpath);
      } catch (TransformerException e) {
         throw new FetchRuntimeException(e);
      }
   }

   //////////////
   // CHECKING AND DESCRIBING
   //////////////

   /** Returns the node when it is named expectedName; otherwise throws a FetchRuntimeException. */
   public static Node validateName(Node node, String expectedName) {
      // Checked first because getNameAndType would fail on a null node.
      if (node == null) {
         throw new FetchRuntimeException("Expected node '" + expectedName + "' but found none");
      }
      if (!node.getNodeName().equals(expectedName)) {
         throw new FetchRuntimeException("Expected node '" + expectedName + "' but found '" + getNameAndType(node) + "'");
      }
      return node;
   }

   /** True for an element that has no child element. */
   public static boolean isLeafXmlElement(Node node) {
      // Elements holding only text count as leaves. Non-elements are neither leaves nor branches.
      return node.getNodeType() == Node.ELEMENT_NODE && getFirstChildElement(node) == null;
   }

   /** True for an element that has at least one child element. */
   public static boolean isBranchXmlElement(Node node) {
      return node.getNodeType() == Node.ELEMENT_NODE && getFirstChildElement(node) != null;
   }

   /** Returns the node's type as a word, e.g. "Element" or "Attribute". */
   public static String getNodeTypeAsString(Node node) {
      switch (node.getNodeType()) {
         case Node.ELEMENT_NODE :
            return "Element";
         case Node.ATTRIBUTE_NODE :
            return "Attribute";
         case Node.TEXT_NODE :
            return "Text";
         case Node.CDATA_SECTION_NODE :
            return "CDATASection";
         case Node.ENTITY_REFERENCE_NODE :
            return "EntityReference";
         case Node.ENTITY_NODE :
            return "Entity";
         case Node.PROCESSING_INSTRUCTION_NODE :
            return "ProcessingInstruction";
         case Node.COMMENT_NODE :
            return "Comment";
         case Node.DOCUMENT_NODE :
            return "Document";
         case Node.DOCUMENT_TYPE_NODE :
            return "DocumentType";
         case Node.DOCUMENT_FRAGMENT_NODE :
            return "DocumentFragment";
         case Node.NOTATION_NODE :
            return "Notation";
         default :
            // For type codes outside the DOM constants above.
            return "Unknown(" + node.getNodeType() + ")";
      }
   }

   /** Returns "name (Type)", for messages. */
   public static String getNameAndType(Node node) {
      return node.getNodeName() + " (" + getNodeTypeAsString(node) + ")";
   }

   //////////////
   // MODIFYING
   //////////////

   /**
    * Sets the value of the node's first child text node, adding one if there is none; a null
    * value removes that text node.
    */
   public static void setChildTextNodeValue(Node node, String value) {
      // Only the first text or CDATA child changes; any later text children stay as they are.
      Text text = getFirstChildTextNode(node);
      if (text == null) {
         if (value != null) {
            // The node must belong to a document; a Document node has no owner document here.
            node.appendChild(node.getOwnerDocument().createTextNode(value));
         }
      } else if (value == null) {
         node.removeChild(text);
      } else {
         text.setData(value);
      }
   }

   /** Removes every child of the node. */
   public static void removeAllChildren(Node node) {
      // The first child is read again after each removal, because removing it makes the next one
      // first.
      while (node.getFirstChild() != null) {
         node.removeChild(node.getFirstChild());
      }
   }

   /** Removes the text nodes directly under the node. */
   public static void deleteAllChildTextNodes(Node node) {
      Node child = node.getFirstChild();
      while (child != null) {
         // next is taken before removal, since a removed node has no siblings.
         Node next = child.getNextSibling();
         // CDATA sections are kept, unlike in getFirstChildTextNode, which counts them as text.
         if (child.getNodeType() == Node.TEXT_NODE) {
            node.removeChild(child);
         }
         child = next;
      }
   }

   /** Removes, throughout the tree under the node, every text node holding only whitespace. */
   public static void removeWhitespaceTextNodes(Node node) {
      Node child = node.getFirstChild();
      while (child != null) {
         Node next = child.getNextSibling();
         if (child.getNodeType() == Node.TEXT_NODE) {
            // Whitespace means characters up to U+0020, as String.trim removes them. CDATA
            // sections and attribute values are left alone.
            if (child.getNodeValue().trim().length() == 0) {
               node.removeChild(child);
            }
         } else {
            removeWhitespaceTextNodes(child);
         }
         child = next;
      }
   }

   /**
    * Appends the children of source to destination: deep copies of them when shouldCopy (source
    * is left unchanged), otherwise the children themselves, which leave source.
    */
   public static void appendChildren(Node destination, Node source, boolean shouldCopy) {
      // Copies are imported, so source may belong to another document. Moved children must already
      // belong to destination's document.
      Document document = destination.getOwnerDocument();
      Node child = source.getFirstChild();
      while (child != null) {
         // next is taken first, because appending moves child out of source and clears its
         // siblings.
         Node next = child.getNextSibling();
         if (shouldCopy) {
            destination.appendChild(document.importNode(child, true));
         } else {
            destination.appendChild(child);
         }
         child = next;
      }
   }

   /** Inserts child before the first child of parent. */
   public static void appendNodeAsFirstChild(Node parent, Node child) {
      // For a parent without children, insertBefore with null simply appends.
      parent.insertBefore(child, parent.getFirstChild());
   }

   /** Inserts newNode just before node, under the same parent, and returns newNode. */
   public static Node insertAsPriorSibling(Node node, Node newNode) {
      // node must have a parent, or this fails with a NullPointerException.
      return node.getParentNode().insertBefore(newNode, node);
   }

   //////////////
   // TREE RELATIONSHIPS
   //////////////

   /** Returns the number of parent steps from descendant up to ancestor (0 when they are the same). */
   public static int getLevelsBetween(Node ancestor, Node descendant) {
      int levels = 0;
      for (Node node = descendant; node != null; node = node.getParentNode()) {
         // Compared by identity. E.g. a grandchild of ancestor gives 2.
         if (node == ancestor) {
            return levels;
         }
         levels++;
      }
      // Also thrown when ancestor lies below descendant or in another tree.
      throw new FetchRuntimeException("'" + getNameAndType(ancestor) + "' is not an ancestor of '" + getNameAndType(descendant) + "'");
   }

   /** Returns the closest node that is an ancestor-or-self of both nodes, or null if none is. */
   public static Node getClosestCommonAncestor(Node node1, Node node2) {
      Set ancestors = new HashSet();
      // node1's whole chain is collected first, so the first hit while walking up from node2 is
      // the closest. An attribute has no parent node, so its chain is the attribute alone.
      for (Node node = node1; node != null; node = node.getParentNode()) {
         ancestors.add(node);
      }
      for (Node node = node2; node != null; node = node.getParentNode()) {
         if (ancestors.contains(node)) {
            return node;
         }
      }
      return null;
   }

   /** True when node stands in the relationship (see the class comment) to otherNode. */
   public static boolean isRelationship(Node node, Node otherNode, int relationship) {
      switch (relationship) {
         case 0 :
            return node == otherNode;
         case 1 :
            return node.getParentNode() == otherNode;
         case 2 :
            return otherNode.getParentNode() == node;
         case 3 :
            return isAncestorOrSelf(node, otherNode);
         case 4 :
            return isAncestorOrSelf(otherNode, node);
         case 5 :
            // Walks forward from otherNode only, so the cost grows with the number of siblings
            // after it.
            for (Node sibling = otherNode.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
               if (sibling == node) {
                  return true;
               }
            }
            return false;
         case 6 :
            for (Node sibling = otherNode.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
               if (sibling == node) {
                  return true;
               }
            }
            return false;
         case 7 :
            // Attributes are not children, so their tie to an element is checked through the owner
            // element.
            return node.getNodeType() == Node.ATTRIBUTE_NODE && ((Attr)node).getOwnerElement() == otherNode;
         default :
            throw new FetchRuntimeException("Unknown relationship: " + relationship);
      }
   }

   /** Returns those candidates (in their order) to which node stands in the relationship. */
   public static List getRelatedNodes(Node node, List candidates, int relationship) {
      List related = new ArrayList();
      Iterator i = candidates.iterator();
      while (i.hasNext()) {
         Node candidate = (Node)i.next();
         if (isRelationship(node, candidate, relationship)) {
            related.add(candidate);
         }
      }
      return related;
   }

   /**
    * Returns an XPath that selects, from a context node, the elements that stand in the
    * relationship to it, e.g. "./following-sibling::*" for 5.
    */
   public static String getXPathStringForRelationship(int relationship) {
      if (relationship < 0 || relationship >= s_relationshipAxes.length) {
         throw new FetchRuntimeException("Unknown relationship: " + relationship);
      }
      // "*" matches elements on every axis except attribute, where it matches attributes. So 7
      // selects attributes, and 0 selects the context node only when it is an element. E.g. 3
      // gives "./ancestor-or-self::*".
      return "./" + s_relationshipAxes[relationship] + "::*";
   }

   //////////////
   // OUTPUT
   //////////////

   /** Returns the node as indented XML, without XML declaration. */
   public static String toString(Node node) {
      // Indents, unlike NodePrinter.toString, which adds no whitespace.
      return toString(node, true, true);
   }

   /** Returns the node as XML, with or without XML declaration, indented or not. */
   public static String toString(Node node, boolean shouldOmitXmlDeclaration, boolean shouldIndent) {
      StringWriter writer = new StringWriter();
      NodePrinter.write(node, new StreamResult(writer), "UTF-8", shouldOmitXmlDeclaration, shouldIndent);
      return writer.toString();
   }

   /** Returns the node as XML exactly as it is (no added whitespace), without XML declaration. */
   public static String toStringWithoutFormatting(Node node) {
      return toString(node, true, false);
   }

   /** Returns the attributes (Attr nodes) of the map sorted by name. */
   public static List sortNamedNodeMap(NamedNodeMap map) {
      List nodes = new ArrayList();
      for (int i = 0; i < map.getLength(); i++) {
         nodes.add(map.item(i));
      }
      Collections.sort(nodes, new Comparator() {
         public int compare(Object o1, Object o2) {
            // Compares UTF-16 code units, so upper case sorts first: "Z" comes before "a".
            return ((Node)o1).getNodeName().compareTo(((Node)o2).getNodeName());
         }
      });
      return nodes;
   }

   //////////////
   // PRIVATE
   //////////////

   private static DocumentBuilder newDocumentBuilder() {
      try {
         // Each call gets its own builder, so no builder is shared between calls.
         return s_builderFactory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
         throw new FetchRuntimeException(e);
      }
   }

   private static Text getFirstChildTextNode(Node node) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         // CDATA sections count as text here; CDATASection is a subtype of Text.
         if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
            return (Text)child;
         }
      }
      return null;
   }

   private static Node getFirstChildElement(Node node) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            return child;
         }
      }
      return null;
   }

   private static boolean isAncestorOrSelf(Node ancestor, Node node) {
      // The node itself counts as its own ancestor.
      for (Node current = node; current != null; current = current.getParentNode()) {
         if (current == ancestor) {
            return true;
         }
      }
      return false;
   }
}
