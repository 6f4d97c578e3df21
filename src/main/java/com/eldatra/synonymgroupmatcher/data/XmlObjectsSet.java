package com.eldatra.synonymgroupmatcher.data;

import com.eldatra.other.dom.Nodes;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The objects of an XML document: one object for each node the XPath selects, its attributes
 * being the node's child elements (name and trimmed text).
 */
public class XmlObjectsSet extends DataObjectsSet {

   public XmlObjectsSet(Document document, String objectXPath) {
      NodeList objectNodes = Nodes.getNodeList(document, objectXPath, new CachedXPathAPI());
      for (int i = 0; i < objectNodes.getLength(); i++) {
         DataObject object = new DataObject();
         for (Node child = objectNodes.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct child elements become attributes; XML attributes and loose text of the
            // node are ignored.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
               // The text of all descendants is taken; a repeated child name keeps the last value.
               object.setAttributeValue(child.getNodeName(), child.getTextContent().trim());
            }
         }
         add(object);
      }
   }
}
