package com.eldatra.other.kabutz;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A cache map whose values are held through soft references, after Heinz Kabutz's SoftHashMap:
 * the garbage collector may reclaim a value when memory runs low, and get then returns null, as for
 * a key never put. Entries of reclaimed values are dropped on the next put.
 */
public class SoftHashMap {

   private HashMap m_map = new HashMap();
   private ReferenceQueue m_queue = new ReferenceQueue();

   /** Returns the value put under the key, or null if there is none or it has been reclaimed. */
   public Object get(Object key) {
      SoftValue reference = (SoftValue)m_map.get(key);
      if (reference == null) {
         return null;
      }
      Object value = reference.get();
      if (value == null) {
         // The entry goes now; its queued reference is then no longer in the map, and
         // removeReclaimedEntries skips it.
         m_map.remove(key);
      }
      return value;
   }

   /** Puts the value under the key and returns the previous value, if still there. */
   public Object put(Object key, Object value) {
      removeReclaimedEntries();
      SoftValue previous = (SoftValue)m_map.put(key, new SoftValue(key, value, m_queue));
      // Null also when the previous value was already reclaimed.
      return (previous == null) ? null : previous.get();
   }

   private void removeReclaimedEntries() {
      SoftValue reference;
      while ((reference = (SoftValue)m_queue.poll()) != null) {
         // A later put may have replaced the reclaimed reference; only a stale one is removed.
         if (m_map.get(reference.m_key) == reference) {
            m_map.remove(reference.m_key);
         }
      }
   }

   private static class SoftValue extends SoftReference {
      /**
       * Kept so that a reference taken from the queue can find its entry in the map; the key
       * itself is held strongly.
       */
      private final Object m_key;

      SoftValue(Object key, Object value, ReferenceQueue queue) {
         super(value, queue);
         m_key = key;
      }
   }
}
