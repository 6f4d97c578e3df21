package com.eldatra.common.persistence;

import com.eldatra.common.error.FetchRuntimeException;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds, retrieves and saves the objects of one persistent class. Each class X has one factory,
 * the class XFactory in the same package, found by {@link #getFactory(Class)}.
 * <p>
 * Subclasses describe their class in {@link #buildDescriptor()} and override the hooks they
 * support: {@link #buildObjectCustom(Object)} builds an object from its persistent data (usually a
 * Map holding DOM nodes and context objects), {@link #buildPersistentDataCustom(PersistentObject)}
 * is the inverse, and {@link #retrievePersistentDataCustom(ObjectKey)} loads the data of a key.
 */
public abstract class ObjectFactory {

   /** Described class to its factory. */
   private static final Map s_factories = new HashMap();

   /**
    * The descriptor is built once, on the first call to getDescriptor.
    */
   private ClassDescriptor m_descriptor;
   /** ObjectKey to a weak reference to the object retrieved with it: one object per key. */
   private final Map m_objects = new HashMap();

   /**
    * Returns the factory of a persistent class: the one instance of the class named like it plus
    * "Factory", in its package.
    */
   public static synchronized ObjectFactory getFactory(Class describedClass) {
      ObjectFactory factory = (ObjectFactory)s_factories.get(describedClass);
      if (factory == null) {
         // For example, com.x.Feed gives com.x.FeedFactory.
         String factoryClassName = describedClass.getName() + "Factory";
         try {
            // The factory is loaded by the described class's loader and built through its
            // constructor without parameters. A missing class or constructor, or a class that is
            // not an ObjectFactory, is wrapped below.
            factory = (ObjectFactory)Class.forName(factoryClassName, true, describedClass.getClassLoader()).getDeclaredConstructor().newInstance();
         }
         catch (Exception e) {
            throw new FetchRuntimeException("No object factory " + factoryClassName, e);
         }
         // A factory is cached only after it is built, so a failed lookup is tried again on the
         // next call.
         s_factories.put(describedClass, factory);
      }
      return factory;
   }

   /**
    * Describes the class that this factory builds.
    */
   public abstract ClassDescriptor buildDescriptor();

   public synchronized ClassDescriptor getDescriptor() {
      if (m_descriptor == null) {
         // This runs under the factory's lock, so buildDescriptor is called at most once per
         // factory.
         m_descriptor = buildDescriptor();
      }
      return m_descriptor;
   }

   /**
    * Makes a key from values of the key properties that the descriptor names, in that order.
    */
   public ObjectKey newKey(String[] keyValues) {
      String[] names = getDescriptor().getKeyPropertyNames();
      // A class without key names, or a mismatch in the number of values, throws. A null keyValues
      // throws NullPointerException.
      if (names == null || names.length != keyValues.length) {
         throw new FetchRuntimeException(getDescriptor().getDescribedClass().getName() + " has no key of " + keyValues.length + " value(s)");
      }
      ObjectKey key = new ObjectKey();
      for (int i = 0; i < names.length; i++) {
         // If a name repeats, the later value wins.
         key.setProperty(names[i], keyValues[i]);
      }
      return key;
   }

   /**
    * Retrieves the object whose single key property has this value, e.g. a folder path.
    */
   public PersistentObject retrieveObject(String keyValue) {
      return retrieveObject(newKey(new String[] { keyValue }));
   }

   /**
    * Returns the object of the key: the one already retrieved with an equal key while it is in
    * use, or else one built from the data that retrievePersistentDataCustom loads. Null if that
    * finds no data.
    */
   public synchronized PersistentObject retrieveObject(ObjectKey key) {
      // The reference is weak, so the object leaves the cache once nothing else holds it. The next
      // call then loads it again. Because the method holds the factory lock, two threads never
      // build two objects for one key.
      Reference reference = (Reference)m_objects.get(key);
      PersistentObject object = (reference == null) ? null : (PersistentObject)reference.get();
      if (object == null) {
         Object data = retrievePersistentDataCustom(key);
         // No data means nothing is cached, so a later call looks again.
         if (data == null) {
            return null;
         }
         object = buildObject(data);
         // This replaces any entry whose referent was collected.
         m_objects.put(key, new WeakReference(object));
      }
      return object;
   }

   /**
    * Builds an object from data held in memory (no key), e.g. a Map of context objects and DOM
    * nodes.
    */
   public PersistentObject buildObject(Object data) {
      // Objects built here are not put in the key cache.
      return buildObjectCustom(data);
   }

   /**
    * Returns the raw persistent data kept for the object, or null.
    */
   protected Object getPersistentDataCache(PersistentObject object) {
      return object.m_persistentDataCache;
   }

   /**
    * Keeps raw persistent data with the object (e.g. DOM nodes to build its parts from later);
    * null drops it.
    */
   protected void setPersistentDataCache(PersistentObject object, Object data) {
      object.m_persistentDataCache = data;
   }

   /**
    * Hook: loads the persistent data of a key, for buildObjectCustom; null if there is none.
    */
   public Object retrievePersistentDataCustom(ObjectKey key) {
      throw notSupported("retrieve objects by key");
   }

   /**
    * Hook: builds an object from its persistent data.
    */
   public PersistentObject buildObjectCustom(Object data) {
      throw notSupported("build objects");
   }

   /**
    * Hook: the persistent data of an object, the inverse of buildObjectCustom (usually a DOM
    * Document).
    */
   public Object buildPersistentDataCustom(PersistentObject object) {
      throw notSupported("build persistent data");
   }

   private FetchRuntimeException notSupported(String what) {
      // getClass names the concrete factory, not ObjectFactory.
      return new FetchRuntimeException(getClass().getName() + " does not " + what);
   }
}
