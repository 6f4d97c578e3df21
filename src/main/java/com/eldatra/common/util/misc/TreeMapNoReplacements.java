package com.eldatra.common.util.misc;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map sorted by key that refuses to replace the value of a key it holds.
 */
public class TreeMapNoReplacements {

   private final TreeMap m_map = new TreeMap();

   /** Puts the object under its own key. */
   public void put(KeyedObject keyedObject) throws ReplacementAttemptedException {
      put(keyedObject.getKey(), keyedObject);
   }

   public void put(Object key, Object value) throws ReplacementAttemptedException {
      putNew(key, value, "map");
   }

   /** Puts the value; collectionName names the collection in the message when the key is already present. */
   public void put(String key, Object value, String collectionName) throws ReplacementAttemptedException {
      putNew(key, value, collectionName);
   }

   private void putNew(Object key, Object value, String collectionName) {
      // Checked before put because TreeMap.put would silently replace the value. Keys use natural
      // order, so a null key throws NullPointerException.
      if (m_map.containsKey(key)) {
         throw new ReplacementAttemptedException("Duplicate key '" + key + "' in " + collectionName);
      }
      m_map.put(key, value);
   }

   public Object get(Object key) {
      return m_map.get(key);
   }

   /** Returns the value at the given position in key order. */
   public Object getElementAt(int index) {
      // Walks index values, so the cost grows with index. An index past the end throws
      // NoSuchElementException; a negative one gives the first value.
      Iterator iterator = m_map.values().iterator();
      for (int i = 0; i < index; i++) {
         iterator.next();
      }
      return iterator.next();
   }

   /** Iterates over the values in key order. */
   public Iterator iterator() {
      // remove() on this iterator removes the entry from the map.
      return m_map.values().iterator();
   }

   public int size() {
      return m_map.size();
   }

   /**
    * Removing a key lets a later put use it again.
    */
   public Object remove(Object key) {
      return m_map.remove(key);
   }

   /** Returns "key=value" lines in key order. */
   public String toDisplayString() {
      StringBuffer buffer = new StringBuffer();
      for (Iterator i = m_map.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry)i.next();
         buffer.append(entry.getKey()).append('=').append(entry.getValue()).append(Fetch.LINE_SEPARATOR);
      }
      return buffer.toString();
   }
}
