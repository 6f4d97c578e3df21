package com.eldatra.synonymgroupmatcher.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object of a DataObjectsSet: named attribute values.
 */
public class DataObject {

   private final Map m_attributes = new LinkedHashMap();

   /** Returns the attribute's value, or null if the object has no such attribute. */
   public String getAttributeValue(String name) {
      return (String)m_attributes.get(name);
   }

   public void setAttributeValue(String name, String value) {
      // A name set again keeps its first position; only the value changes.
      m_attributes.put(name, value);
   }

   /** Returns a new object holding the same attribute values. */
   public DataObject copy() {
      DataObject copy = new DataObject();
      // A new map: setting attributes on the copy leaves the original alone.
      copy.m_attributes.putAll(m_attributes);
      return copy;
   }
}
