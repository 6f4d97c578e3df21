package com.eldatra.synonymgroupmatcher.data;

import com.eldatra.other.dom.Nodes;

import java.io.File;

/**
 * Loads the objects of an XML file into memory.
 */
public class InMemoryObjectsSetFactory {

   private InMemoryObjectsSetFactory() {
   }

   /**
    * Returns the objects the XPath selects in the file (see XmlObjectsSet); each has the
    * transfer attributes (comma list), "" where its XML has none, so that they can be copied.
    */
   public static DataObjectsSet create(File file, String objectXPath, String transferAttributeNames) {
      DataObjectsSet objects = new XmlObjectsSet(Nodes.parse(file), objectXPath);
      String[] names = transferAttributeNames.split(",");
      for (int i = 0; i < objects.size(); i++) {
         for (int j = 0; j < names.length; j++) {
            String name = names[j].trim();
            // Blank names, as in "a,,b", are skipped, and values the XML already has are kept.
            if (name.length() > 0 && objects.get(i).getAttributeValue(name) == null) {
               // With "" in place, Matcher copies "" rather than null for a missing attribute.
               objects.get(i).setAttributeValue(name, "");
            }
         }
      }
      return objects;
   }
}
