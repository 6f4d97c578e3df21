package com.eldatra.other.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An object that can write itself as a DOM node.
 */
public interface Xmlizable {

   /**
    * Returns this object as a node of xmlDoc (not yet appended anywhere). A null node name means the
    * implementor's default name; null options mean the implementor's defaults.
    */
   Node toXmlNode(String nodeNameOrNull, Document xmlDoc, XmlOptions optionsOrNull);
}
