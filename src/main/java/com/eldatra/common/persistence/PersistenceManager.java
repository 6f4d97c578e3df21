package com.eldatra.common.persistence;

/**
 * Entry point for retrieving persistent objects by class and key, through the class's
 * {@link ObjectFactory}.
 */
public class PersistenceManager {

   private static final PersistenceManager s_current = new PersistenceManager();

   private PersistenceManager() {
   }

   public static PersistenceManager getCurrent() {
      return s_current;
   }

   /**
    * Returns the object of that class with that key value (e.g. a folder path), or null.
    */
   public Object retrieveObject(Class describedClass, String keyValue) {
      // The class's key must have exactly one property, or newKey throws. The result is null when
      // the factory finds no data.
      return ObjectFactory.getFactory(describedClass).retrieveObject(keyValue);
   }
}
