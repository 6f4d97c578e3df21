package com.eldatra.common.util.misc;

/**
 * An object that knows the key it is stored under, e.g. in a TreeMapNoReplacements.
 */
public interface KeyedObject {

   /**
    * TreeMapNoReplacements stores the object under this key, so the key must compare with the
    * others.
    */
   Object getKey();
}
