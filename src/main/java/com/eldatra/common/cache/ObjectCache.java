package com.eldatra.common.cache;

import com.eldatra.common.persistence.ObjectKey;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds objects by the key their KeyMapper gives. With soft references the garbage collector may
 * drop cached objects when memory runs short; otherwise they are held until replaced.
 */
public class ObjectCache {

   private final KeyMapper m_keyMapper;
   private final boolean m_useSoftReferences;
   private final Map m_objects = new HashMap();

   public ObjectCache(KeyMapper keyMapper, boolean useSoftReferences) {
      m_keyMapper = keyMapper;
      m_useSoftReferences = useSoftReferences;
   }

   /** Caches the object under its key, replacing an object cached under the same key. */
   public void put(Object object) {
      // The key is swapped for a non-referencing one so the map key does not hold the object
      // strongly, which would keep a soft reference from ever being cleared.
      ObjectKey key = m_keyMapper.getNonReferencedKey(m_keyMapper.getObjectKey(object));
      // Values are either a SoftReference or the object itself, depending on m_useSoftReferences;
      // whoever reads the map must unwrap accordingly.
      m_objects.put(key, m_useSoftReferences ? new SoftReference(object) : object);
   }
}
