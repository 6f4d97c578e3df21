package com.eldatra.common.cache;

import com.eldatra.common.persistence.ObjectKey;

/**
 * Tells an ObjectCache the key of each object, and how to get an object back by its key.
 */
public interface KeyMapper {

   /** Returns the object of the class with that key (loaded when the cache no longer holds it). */
   Object getObject(Class aClass, ObjectKey objectKey);

   /**
    * The key an ObjectCache stores the object under; objects with equal keys replace each other
    * there.
    */
   ObjectKey getObjectKey(Object object);

   /** Returns a key equal to the given one that does not refer to the cached object, so the cache may drop it. */
   ObjectKey getNonReferencedKey(ObjectKey key);
}
