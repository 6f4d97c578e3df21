package com.eldatra.common.persistence2;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.data.mvc.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A Model that is kept by the persistence: it has an owner and a relative key (its absolute key
 * is the owner's absolute key plus the relative key), it is saved with saveOrUpdate and loaded
 * with Persistence.load. Properties may hold references (keys) to other objects that are loaded
 * on first use.
 * <p>
 * New objects are built with the () or (owner) constructor, which run initialize() and then
 * initializeNew(). The persistence builds loaded objects with the (short, short) constructor,
 * which runs initialize() only; it then sets the stored properties and runs initializeLoad() and
 * postLoad(FileInfo).
 */
public class PersistentObject extends Model implements Comparable<PersistentObject>
{
   /** The owning object, or null. */
   private PersistentObject m_owner;

   /** The key below the owner, or null. */
   private Key m_relativeKey;

   /** The references not yet loaded. */
   private final PersistentState m_persistentState = new PersistentState();

   /**
    * Builds a new object.
    */
   public PersistentObject()
   {
      super(false);
      initialize();
      initializeNew();
   }

   /**
    * Builds an object for the persistence to load; the arguments are not used.
    */
   public PersistentObject(short classId, short objectId)
   {
      super(false);
      // initializeNew is not run here; the persistence runs initializeLoad after the stored
      // properties are set.
      initialize();
   }

   /**
    * Builds a new object owned by the given one.
    */
   public PersistentObject(PersistentObject owner)
   {
      super(false);
      // The owner is assigned directly, not through setOwner, and before the hooks run, so
      // initialize and initializeNew already see it and can compute the absolute key.
      m_owner = owner;
      initialize();
      initializeNew();
   }

   // =====================================================================
   //                         Hooks
   // =====================================================================

   /**
    * Hook run only for new objects, after initialize().
    */
   public void initializeNew()
   {
   }

   /**
    * Hook run only for loaded objects, after their stored properties are set.
    */
   public void initializeLoad()
   {
   }

   /**
    * Hook run last when an object is loaded, with the entry of its file or folder (null for an
    * object that has none).
    */
   public void postLoad(FileInfo fileInfo)
   {
   }

   // =====================================================================
   //                         Owner and keys
   // =====================================================================

   public PersistentObject getOwner()
   {
      return m_owner;
   }

   public boolean setOwner(PersistentObject owner)
   {
      // This goes through the Model property "owner" rather than writing m_owner.
      return setPropertyValue("owner", owner);
   }

   public boolean hasOwner()
   {
      return m_owner != null;
   }

   public Key getRelativeKey()
   {
      return m_relativeKey;
   }

   public boolean setRelativeKey(Key relativeKey)
   {
      return setPropertyValue("relativeKey", relativeKey);
   }

   /**
    * Returns the owner's absolute key plus the relative key (the relative key if there is no
    * owner), or null if there is no relative key.
    */
   public Key getAbsoluteKey()
   {
      // Without a relative key there is no absolute key, even if the owner has one. Such an object
      // then uses identity for equals and hashCode and sorts first.
      if (m_relativeKey == null)
      {
         return null;
      }
      // This is recursive and rebuilt on every call. An owner without a relative key yields null
      // here, the same as having no owner.
      return Key.newInstance((m_owner != null) ? m_owner.getAbsoluteKey() : null, m_relativeKey);
   }

   /**
    * Returns the relative key as text.
    */
   public String toDisplayString()
   {
      return (m_relativeKey != null) ? m_relativeKey.toStringRelativeOnly() : "";
   }

   // =====================================================================
   //                         References
   // =====================================================================

   /**
    * Returns the property value, first loading the object(s) a registered reference names.
    */
   public Object getPropertyValue(String propertyName)
   {
      // A registered reference is loaded once. The loaded object or objects replace it in the
      // stored value, without telling listeners.
      Object reference = m_persistentState.getReference(propertyName);
      if (reference != null)
      {
         writePropertyValue(propertyName, resolveReference(reference));
         // The reference is dropped only if it is still the same instance. A reference registered
         // meanwhile stays pending and is loaded on the next read.
         m_persistentState.removeReference(propertyName, reference);
      }
      return super.getPropertyValue(propertyName);
   }

   /**
    * Registers the key of the object the property refers to; it is loaded on first use. A key
    * with neither mount point nor owner is relative to this object.
    */
   public void putPersistenceObjectReferenceMap(String propertyName, Key key)
   {
      // This replaces any reference still pending for the property.
      m_persistentState.putReference(propertyName, key);
   }

   /**
    * Registers the keys of the objects a list property refers to; they are loaded on first use,
    * those that do not exist are left out.
    */
   public void putPersistenceObjectReferenceMap(String propertyName, List keys)
   {
      // The list is copied, so later changes to the caller's list do not change the reference. It
      // must hold only Keys, or resolveReference fails with ClassCastException.
      m_persistentState.putReference(propertyName, new ArrayList(keys));
   }

   /**
    * Returns false while the property holds a reference that is not loaded yet.
    */
   public boolean propertyIsInstantiated(String propertyName)
   {
      return m_persistentState.propertyIsInstantiated(propertyName);
   }

   public PersistentState getPersistentState()
   {
      return m_persistentState;
   }

   private Object resolveReference(Object reference)
   {
      // A reference is either one Key or a List of Keys.
      if (reference instanceof Key)
      {
         return loadReference((Key) reference);
      }
      List objects = new ArrayList();
      for (Iterator i = ((List) reference).iterator(); i.hasNext();)
      {
         PersistentObject object = loadReference((Key) i.next());
         // Keys that load to null are dropped, so the resulting list can be shorter than the key
         // list.
         if (object != null)
         {
            objects.add(object);
         }
      }
      return objects;
   }

   private PersistentObject loadReference(Key key)
   {
      // A key with neither owner key nor mount point is resolved under this object, which becomes
      // its owner if it is loaded now. Any other key is taken as absolute.
      if (key.getOwnerKey() == null && key.getMountPointName() == null)
      {
         return Persistence.load(this, key);
      }
      return Persistence.load(key);
   }

   /**
    * Reads the stored value of a property, without loading references or telling listeners.
    */
   Object readStoredValue(String propertyName)
   {
      // restoreReferencesTo uses this raw read so that checking a property does not load its
      // reference.
      return readPropertyValue(propertyName);
   }

   /**
    * Writes the stored value of a property, without telling listeners.
    */
   void writeStoredValue(String propertyName, Object value)
   {
      writePropertyValue(propertyName, value);
   }

   // =====================================================================
   //                         Persistence
   // =====================================================================

   /**
    * Returns the persistence manager that keeps this object.
    */
   public FileSystemPersistenceManager getFactory()
   {
      return FileSystemPersistenceManager.getCurrent();
   }

   /**
    * Writes this object (and the parts stored in files of their own) under its absolute key.
    */
   public void saveOrUpdate()
   {
      getFactory().saveObject(this);
   }

   /**
    * Removes this object's file or folder and unloads it.
    */
   public void delete()
   {
      getFactory().deleteObject(this);
   }

   // =====================================================================
   //                         Identity
   // =====================================================================

   /**
    * Objects with an absolute key are equal when their keys are; others only to themselves.
    */
   public boolean equals(Object other)
   {
      if (this == other)
      {
         return true;
      }
      if (!(other instanceof PersistentObject))
      {
         return false;
      }
      Key key = getAbsoluteKey();
      // Two distinct objects without an absolute key are never equal. hashCode falls back to
      // identity in the same case, which keeps the two consistent.
      return key != null && key.equals(((PersistentObject) other).getAbsoluteKey());
   }

   public int hashCode()
   {
      // The hash follows the absolute key. Changing the relative key or owner of an object held in
      // a HashSet or used as a HashMap key leaves it under the old hash.
      Key key = getAbsoluteKey();
      return (key != null) ? key.hashCode() : System.identityHashCode(this);
   }

   /**
    * Orders by the path of the absolute key; objects without key come first.
    */
   public int compareTo(PersistentObject other)
   {
      // Keyless objects sort as "". They come before all others and compare as 0 with each other,
      // while equals keeps them distinct.
      return sortText(this).compareTo(sortText(other));
   }

   private static String sortText(PersistentObject object)
   {
      Key key = object.getAbsoluteKey();
      return (key != null) ? key.toPathLikeString() : "";
   }

   // =====================================================================
   //                         Persistent state
   // =====================================================================

   /**
    * The persistence bookkeeping of an object: the references (a Key or a List of Keys, by
    * property name) that are not loaded yet.
    */
   public static class PersistentState
   {
      private final Map m_references = new HashMap();

      /** The references already loaded, by property name, for putting back on unload. */
      private final Map m_loadedReferences = new HashMap();

      /**
       * Returns false while the property holds a reference that is not loaded yet.
       */
      public synchronized boolean propertyIsInstantiated(String propertyName)
      {
         // A property that was never registered counts as instantiated.
         return !m_references.containsKey(propertyName);
      }

      synchronized Object getReference(String propertyName)
      {
         return m_references.get(propertyName);
      }

      synchronized void putReference(String propertyName, Object reference)
      {
         m_references.put(propertyName, reference);
      }

      /**
       * Removes the reference if it is still the one given (it was loaded).
       */
      synchronized void removeReference(String propertyName, Object reference)
      {
         // The check is by identity (==), so only the reference instance that was just loaded is
         // moved.
         if (m_references.get(propertyName) == reference)
         {
            m_references.remove(propertyName);
            // The reference is kept so that restoreReferencesTo can put it back if the loaded
            // object is unloaded.
            m_loadedReferences.put(propertyName, reference);
         }
      }

      /**
       * Puts back the loaded reference of each property of the holder that holds the object,
       * which is unloaded, so the property loads it anew on next use.
       */
      synchronized void restoreReferencesTo(PersistentObject holder, PersistentObject object)
      {
         for (Iterator i = m_loadedReferences.entrySet().iterator(); i.hasNext();)
         {
            Map.Entry entry = (Map.Entry) i.next();
            String propertyName = (String) entry.getKey();
            // A property is reset only if no reference is pending and it still holds this
            // instance. A list property holds a List, never the object itself, so its reference is
            // not put back.
            if (!m_references.containsKey(propertyName) && holder.readStoredValue(propertyName) == object)
            {
               m_references.put(propertyName, entry.getValue());
               // The entry moves back to pending, so a second unload of the same object finds
               // nothing to restore.
               i.remove();
            }
         }
      }
   }
}
