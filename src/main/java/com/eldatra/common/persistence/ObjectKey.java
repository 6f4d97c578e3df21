package com.eldatra.common.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * The key of a persistent object: a value for each key property name of its class. Two keys with
 * the same properties are equal.
 */
public class ObjectKey {

   private final Map m_properties = new HashMap();

   public ObjectKey() {
   }

   public String getProperty(String name) {
      return (String)m_properties.get(name);
   }

   public void setProperty(String name, String value) {
      m_properties.put(name, value);
   }

   public boolean equals(Object object) {
      // Keys are equal when they hold the same names with equal values, whatever the order of
      // setProperty.
      return (object instanceof ObjectKey) && m_properties.equals(((ObjectKey)object).m_properties);
   }

   public int hashCode() {
      // This hash follows the properties. Changing a key after it is used in a map, such as the
      // factory's object cache, loses that map entry.
      return m_properties.hashCode();
   }

   public String toString() {
      return m_properties.toString();
   }
}
