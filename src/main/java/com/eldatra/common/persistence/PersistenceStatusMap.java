package com.eldatra.common.persistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks which owned objects were inserted, updated or deleted since the owner was last saved, so
 * that the save writes or deletes only those.
 */
public class PersistenceStatusMap {

   private static final String UNCHANGED = "UNCHANGED";
   private static final String INSERTED = "INSERTED";
   private static final String UPDATED = "UPDATED";
   private static final String DELETED = "DELETED";

   /** Object to status, in the order the objects were first marked. */
   private final Map m_statuses = new LinkedHashMap();

   public PersistenceStatusMap() {
   }

   /**
    * Marks a new object. An object deleted since the last save is stored already, so it becomes
    * updated.
    */
   public void setStatusInserted(Object object) {
      // If an object is deleted and then inserted again before the save, it becomes UPDATED,
      // because its stored copy still exists. Re-marking keeps its first position in the order.
      m_statuses.put(object, DELETED.equals(m_statuses.get(object)) ? UPDATED : INSERTED);
   }

   /**
    * Marks a changed object. An inserted object stays inserted.
    */
   public void setStatusUpdated(Object object) {
      // A deleted object marked as changed becomes UPDATED, not DELETED.
      if (!INSERTED.equals(m_statuses.get(object))) {
         m_statuses.put(object, UPDATED);
      }
   }

   /**
    * Marks a removed object. An object inserted since the last save was never stored, so it is
    * forgotten.
    */
   public void setStatusDeleted(Object object) {
      if (INSERTED.equals(m_statuses.get(object))) {
         // The removal also drops the object's position. A later mark places it last.
         m_statuses.remove(object);
      }
      else {
         m_statuses.put(object, DELETED);
      }
   }

   /**
    * Returns UNCHANGED, INSERTED, UPDATED or DELETED.
    */
   public String getStatus(Object object) {
      String status = (String)m_statuses.get(object);
      return status == null ? UNCHANGED : status;
   }

   /**
    * Returns the marked objects in the order they were first marked.
    */
   public Collection getObjectsSortedByInsertionOrder() {
      // The result is a copy, so marking objects while iterating over it is allowed.
      return new ArrayList(m_statuses.keySet());
   }

   /**
    * Forgets every status, as after a save.
    */
   public void clear() {
      m_statuses.clear();
   }
}
