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

   /** Option of toXmlNode: write each key as an element name (true) or as a Key element (false, the default). */
   private static final String OPTION_KEYS_AS_ELEMENT_NAMES = "MapKeysShouldBeElementNames";

   private Maps() {
   }

   /**
    * Returns the value of the key that equals the given one ignoring case: the exact key first,
    * then the first such key in the map's order.
    */
   public static Object getIgnoreCase(Map map, String key) {
      Object value = map.get(key);
      if (value != null || key == null) {
         return value;
      }
      for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry)i.next();
         if (entry.getKey() instanceof String && key.equalsIgnoreCase((String)entry.getKey())) {
            return entry.getValue();
         }
      }
      return null;
   }

   /**
    * Writes the map as an element named nodeName. By default each entry is
    * &lt;Entry&gt;&lt;Key&gt;k&lt;/Key&gt;&lt;Value&gt;v&lt;/Value&gt;&lt;/Entry&gt;; with the option
    * MapKeysShouldBeElementNames each entry is &lt;k&gt;v&lt;/k&gt;. Keys and values are written as text.
    */
   public static Node toXmlNode(LinkedHashMap map, String nodeName, Document xmlDoc, XmlOptions options) {
      boolean keysAsElementNames = options != null && options.contains(OPTION_KEYS_AS_ELEMENT_NAMES)
            && options.getBoolean(OPTION_KEYS_AS_ELEMENT_NAMES);
      Element mapElement = xmlDoc.createElement(nodeName);
      for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry)i.next();
         String key = String.valueOf(entry.getKey());
         String value = (entry.getValue() == null) ? "" : entry.getValue().toString();
         if (keysAsElementNames) {
            mapElement.appendChild(Nodes.newElement(xmlDoc, key, value));
         }
         else {
            Element entryElement = xmlDoc.createElement("Entry");
            entryElement.appendChild(Nodes.newElement(xmlDoc, "Key", key));
            entryElement.appendChild(Nodes.newElement(xmlDoc, "Value", value));
            mapElement.appendChild(entryElement);
         }
      }
      return mapElement;
   }

   /**
    * Reads a map written by toXmlNode, in either form, keeping the order of the entries. Values
    * are Strings. A null node gives an empty map.
    */
   public static LinkedHashMap fromXmlNode(Node mapNode, CachedXPathAPI cachedXPathAPI) {
      LinkedHashMap map = new LinkedHashMap();
      if (mapNode == null) {
         return map;
      }
      try {
         NodeList entries = cachedXPathAPI.selectNodeList(mapNode, "*");
         for (int i = 0; i < entries.getLength(); i++) {
            Node entry = entries.item(i);
            Node keyNode = cachedXPathAPI.selectSingleNode(entry, "Key");
            if (entry.getNodeName().equals("Entry") && keyNode != null) {
               Node valueNode = cachedXPathAPI.selectSingleNode(entry, "Value");
               map.put(textOf(keyNode), (valueNode == null) ? "" : textOf(valueNode));
            }
            else {
               map.put(entry.getNodeName(), textOf(entry));
            }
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
