package com.eldatra.common.persistence;

/**
 * The base of every object that an {@link ObjectFactory} builds and saves.
 */
public class PersistentObject {

   /** Raw persistent data that the object's factory keeps for it (see ObjectFactory). */
   transient Object m_persistentDataCache;

   /**
    * The data cache stays null until the object's factory sets it.
    */
   public PersistentObject() {
   }
}
