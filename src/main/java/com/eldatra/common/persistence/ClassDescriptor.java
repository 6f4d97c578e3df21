package com.eldatra.common.persistence;

/**
 * Describes a persistent class to its {@link ObjectFactory}: the class, the names of the
 * properties that make up its key, and where and how it is stored.
 */
public class ClassDescriptor {

   private Class m_describedClass;
   private String[] m_keyPropertyNames;
   /**
    * Until the setters run, persistent is false and location and format are 0.
    */
   private boolean m_persistent;
   private int m_persistentLocation;
   private int m_persistentFormat;

   public ClassDescriptor() {
   }

   public Class getDescribedClass() {
      return m_describedClass;
   }

   public void setDescribedClass(Class describedClass) {
      m_describedClass = describedClass;
   }

   /**
    * Returns the key property names, or null when objects of the class have no key of their own.
    */
   public String[] getKeyPropertyNames() {
      return m_keyPropertyNames;
   }

   public void setKeyPropertyNames(String[] keyPropertyNames) {
      // The array is kept as given. Its order is the order in which ObjectFactory.newKey expects
      // the key values.
      m_keyPropertyNames = keyPropertyNames;
   }

   public void setPersistent(boolean persistent) {
      m_persistent = persistent;
   }

   /**
    * @param persistentLocation  where objects are stored (101: files of an agent repository)
    */
   public void setPersistentLocation(int persistentLocation) {
      m_persistentLocation = persistentLocation;
   }

   /**
    * @param persistentFormat  how objects are stored (201: XML)
    */
   public void setPersistentFormat(int persistentFormat) {
      m_persistentFormat = persistentFormat;
   }
}
