package com.eldatra.common.persistence2;

import com.eldatra.common.data.mvc.Key;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads persistent objects by absolute key and keeps the loaded (and saved) ones in a cache, so
 * a key gives the same object until it is unloaded. The files are read by the
 * FileSystemPersistenceManager.
 */
public class Persistence
{
   /** The loaded objects by absolute key. */
   private static final Map s_cache = new HashMap();

   private Persistence()
   {
   }

   /**
    * Returns the object of the absolute key, from the cache or loaded; null if it does not exist.
    * A key with neither mount point nor owner names a path as is, or an object with no file (such
    * as a DuplicateStrategy), which its class builds.
    */
   public static synchronized PersistentObject load(Key absoluteKey)
   {
      // A cached object stays the answer for its key until unload removes it, so the file is not
      // read again.
      PersistentObject object = (PersistentObject) s_cache.get(absoluteKey);
      if (object == null)
      {
         // No owner is passed here, unlike load(owner, relativeKey), where a cache miss hands the
         // owner to loadObject.
         object = FileSystemPersistenceManager.getCurrent().loadObject(absoluteKey, null);
      }
      return object;
   }

   /**
    * Returns the object of the relative key under the owner's absolute key.
    */
   public static PersistentObject load(Key ownerKey, Key relativeKey)
   {
      return load(Key.newInstance(ownerKey, relativeKey));
   }

   /**
    * Returns the object of the relative key under the owner, which becomes its owner if it is
    * loaded now.
    */
   public static synchronized PersistentObject load(PersistentObject owner, Key relativeKey)
   {
      // The absolute key is built here rather than through load(Key) so that the owner can reach
      // loadObject on a cache miss.
      Key absoluteKey = Key.newInstance(owner.getAbsoluteKey(), relativeKey);
      PersistentObject object = (PersistentObject) s_cache.get(absoluteKey);
      if (object == null)
      {
         object = FileSystemPersistenceManager.getCurrent().loadObject(absoluteKey, owner);
      }
      return object;
   }

   /**
    * This is synchronized like load and unload, so the answer matches the cache between those
    * calls.
    */
   public static synchronized boolean isInCache(Key absoluteKey)
   {
      return s_cache.containsKey(absoluteKey);
   }

   /**
    * Removes the object of the key from the cache, and if asked the cached file entries of its
    * path. An owner that holds the object in a loaded reference loads it anew on next use.
    */
   public static synchronized void unload(Key absoluteKey, boolean clearFileInfoCache)
   {
      // The object leaves the cache before the owner's references are reset, so the owner's next
      // read loads a fresh instance instead of keeping this one.
      PersistentObject object = (PersistentObject) s_cache.remove(absoluteKey);
      if (object != null && object.getOwner() != null)
      {
         // Only the owner's properties that still hold this very instance get their reference
         // back; other holders keep it.
         object.getOwner().getPersistentState().restoreReferencesTo(object.getOwner(), object);
      }
      if (clearFileInfoCache)
      {
         // The path-like form of the key also clears the entries below that path.
         clearFileInfoCache(absoluteKey.toPathLikeString());
      }
   }

   public static void unload(PersistentObject object, boolean clearFileInfoCache)
   {
      unload(object.getAbsoluteKey(), clearFileInfoCache);
   }

   /**
    * Unloads each Key or PersistentObject of the list; null elements name nothing.
    */
   public static void unload(List keysOrObjects, boolean clearFileInfoCache)
   {
      // Elements that are neither a Key nor a PersistentObject (nor null) fail with
      // ClassCastException at the cast below.
      for (Iterator i = keysOrObjects.iterator(); i.hasNext();)
      {
         Object element = i.next();
         if (element instanceof Key)
         {
            unload((Key) element, clearFileInfoCache);
         }
         else if (element != null)
         {
            unload((PersistentObject) element, clearFileInfoCache);
         }
      }
   }

   public static void clearFileInfoCache()
   {
      FileSystemPersistenceManager.getCurrent().clearFileInfoCache();
   }

   /**
    * Forgets the cached file entries of the path (a Key's toPathLikeString) and below it.
    */
   public static void clearFileInfoCache(String pathLikeKey)
   {
      FileSystemPersistenceManager.getCurrent().clearFileInfoCache(pathLikeKey);
   }

   /**
    * Puts an object into the cache under its absolute key.
    */
   static synchronized void cache(Key absoluteKey, PersistentObject object)
   {
      s_cache.put(absoluteKey, object);
   }
}
