package com.eldatra.common.util.javax;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for maps.
 */
public class Maps {

   private Maps() {
   }

   /**
    * Returns the value of the key that equals the given one ignoring case: the exact key first,
    * then the first such key in the map's order.
    */
   public static Object getIgnoreCase(Map map, String key) {
      Object value = map.get(key);
      // The exact key wins. A null key stops here, because equalsIgnoreCase is called on the key
      // below.
      if (value != null || key == null) {
         return value;
      }
      for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry)i.next();
         // Keys that are not Strings are skipped; among several matching keys, the map's iteration
         // order decides.
         if (entry.getKey() instanceof String && key.equalsIgnoreCase((String)entry.getKey())) {
            return entry.getValue();
         }
      }
      return null;
   }

   /**
    * Writes the map as an element named nodeName, each entry as
    * &lt;Entry&gt;&lt;Key&gt;k&lt;/Key&gt;&lt;Value&gt;v&lt;/Value&gt;&lt;/Entry&gt;; keys and values are written
    * as text. Its caller sets the option MapKeysShouldBeElementNames to false, the only form there is.
    */
   public static Node toXmlNode(LinkedHashMap map, String nodeName, Document xmlDoc, XmlOptions options) {
      Element mapElement = xmlDoc.createElement(nodeName);
      for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry)i.next();
         Element entryElement = xmlDoc.createElement("Entry");
         // String.valueOf writes a null key as the text "null", while a null value below becomes
         // an empty string.
         entryElement.appendChild(Nodes.newElement(xmlDoc, "Key", String.valueOf(entry.getKey())));
         entryElement.appendChild(Nodes.newElement(xmlDoc, "Value", (entry.getValue() == null) ? "" : entry.getValue().toString()));
         mapElement.appendChild(entryElement);
      }
      return mapElement;
   }

   /**
    * Reads a map written by toXmlNode, keeping the order of the entries. Values are Strings. A
    * null node gives an empty map.
    */
   public static LinkedHashMap fromXmlNode(Node mapNode, CachedXPathAPI cachedXPathAPI) {
      LinkedHashMap map = new LinkedHashMap();
      if (mapNode == null) {
         return map;
      }
      try {
         // The XPath "Entry" selects only the direct child elements of mapNode.
         NodeList entries = cachedXPathAPI.selectNodeList(mapNode, "Entry");
         for (int i = 0; i < entries.getLength(); i++) {
            Node keyNode = cachedXPathAPI.selectSingleNode(entries.item(i), "Key");
            Node valueNode = cachedXPathAPI.selectSingleNode(entries.item(i), "Value");
            // A missing Key or Value reads as "". A repeated key keeps its first position and
            // takes the last value.
            map.put((keyNode == null) ? "" : textOf(keyNode), (valueNode == null) ? "" : textOf(valueNode));
         }
      }
      catch (TransformerException e) {
         throw new FetchRuntimeException(e);
      }
      return map;
   }

   private static String textOf(Node node) {
      String text = node.getTextContent();
      return (text == null) ? "" : text;
   }
}
