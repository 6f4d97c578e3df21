package com.eldatra.common.data.mvc;

import java.util.Arrays;

/**
 * The immutable key of a persistent object: its class and the parts of its relative key, rooted
 * either at a mount point (such as "$Data") or under the absolute key of its owner. A key with
 * neither is relative. Two keys are equal when class, root and parts are equal.
 */
public class Key
{
   /** The class of the object the key names. */
   private final Class m_objectClass;

   /** The name of the mount point the key is rooted at, or null. */
   private final String m_mountPointName;

   /** The absolute key of the owner, or null. */
   private final Key m_ownerKey;

   /** The parts of the relative key. */
   private final KeyPart[] m_relativeKeyParts;

   /**
    * Nothing here checks that only one of mount point and owner is set; the factory methods decide
    * that.
    */
   private Key(Class objectClass, String mountPointName, Key ownerKey, KeyPart[] relativeKeyParts)
   {
      m_objectClass = objectClass;
      m_mountPointName = mountPointName;
      m_ownerKey = ownerKey;
      m_relativeKeyParts = relativeKeyParts;
   }

   /**
    * Returns the relative key of the given class and id, for example (Feed.class,
    * "feeds/newspaperwikifeed").
    */
   public static Key newInstance(Class objectClass, String relativeId)
   {
      // The whole relative id becomes a single part; "feeds/newspaperwikifeed" is not split at
      // "/".
      return new Key(objectClass, null, null, new KeyPart[] { new KeyPart(relativeId) });
   }

   /**
    * Returns the relative key of the given class with the given parts, taken from another key.
    */
   public static Key newInstance(Class objectClass, KeyPart[] relativeKeyParts)
   {
      // Cloned so later changes to the caller's array cannot alter this key.
      return new Key(objectClass, null, null, relativeKeyParts.clone());
   }

   /**
    * Returns the absolute key of the given class and id, rooted at the named mount point (then
    * the owner key is null) or under the absolute key of the owner.
    */
   public static Key newInstance(Class objectClass, String mountPointName, Key ownerKey, String relativeId)
   {
      return new Key(objectClass, mountPointName, ownerKey, new KeyPart[] { new KeyPart(relativeId) });
   }

   /**
    * Returns the absolute key of the relative key under the owner's absolute key; the relative key
    * itself if there is no owner key.
    */
   public static Key newInstance(Key ownerAbsoluteKey, Key relativeKey)
   {
      if (ownerAbsoluteKey == null)
      {
         return relativeKey;
      }
      // The parts array is shared, which holds because Key never writes to its arrays and hands
      // out only copies. The mount point comes through the owner.
      return new Key(relativeKey.m_objectClass, null, ownerAbsoluteKey, relativeKey.m_relativeKeyParts);
   }

   /**
    * Returns the class of the object this key names.
    */
   public Class getObjectClass()
   {
      return m_objectClass;
   }

   /**
    * Returns the absolute key of the owner, or null.
    */
   public Key getOwnerKey()
   {
      return m_ownerKey;
   }

   /**
    * Returns the part of this key below its owner: a key without owner is its own relative key.
    */
   public Key getRelativeKey()
   {
      if (m_ownerKey == null)
      {
         return this;
      }
      // Drops the owner, so the result equals the relative key the absolute one was built from.
      return new Key(m_objectClass, null, null, m_relativeKeyParts);
   }

   /**
    * Returns the parts of the relative key.
    */
   public KeyPart[] getRelativeKeyParts()
   {
      // A copy, so callers cannot change the key's parts.
      return m_relativeKeyParts.clone();
   }

   /**
    * Returns the name of the mount point at the root of this key (through its owners), or null.
    */
   public String getMountPointName()
   {
      if (m_ownerKey != null)
      {
         // The owner chain wins; a mount point name stored beside an owner key is never returned.
         return m_ownerKey.getMountPointName();
      }
      return m_mountPointName;
   }

   /**
    * Returns the texts of the relative key parts.
    */
   public String[] toTextArray()
   {
      String[] texts = new String[m_relativeKeyParts.length];
      for (int i = 0; i < texts.length; i++)
      {
         texts[i] = m_relativeKeyParts[i].getText();
      }
      return texts;
   }

   /**
    * Returns the relative key parts joined by "/", for example "user1/newspaperwiki".
    */
   public String toStringRelativeOnly()
   {
      return join(toTextArray());
   }

   /**
    * Returns the whole key as a path: the mount point name, the relative parts of the owners and
    * this key's own, joined by "/" (empty parts left out), for example
    * "$Data/agents/sampleuser/feeds/newspaperwikifeed".
    */
   public String toPathLikeString()
   {
      // For example, owner "$Data/agents/sampleuser" and part "feeds/newspaperwikifeed" give
      // "$Data/agents/sampleuser/feeds/newspaperwikifeed". A relative key has a null root, which
      // join skips.
      String root = (m_ownerKey != null) ? m_ownerKey.toPathLikeString() : m_mountPointName;
      String[] texts = toTextArray();
      String[] pieces = new String[texts.length + 1];
      pieces[0] = root;
      System.arraycopy(texts, 0, pieces, 1, texts.length);
      return join(pieces);
   }

   /**
    * Returns the key as shown to users: its path.
    */
   public String toDisplayString()
   {
      return toPathLikeString();
   }

   public String toString()
   {
      String className = m_objectClass.getName();
      // Simple class name first: a key of class com.x.Feed prints as "Feed:" followed by its path.
      return className.substring(className.lastIndexOf('.') + 1) + ":" + toPathLikeString();
   }

   public boolean equals(Object other)
   {
      if (!(other instanceof Key))
      {
         return false;
      }
      Key key = (Key) other;
      // Classes are compared by identity, and owners by recursive equals down the owner chain.
      return m_objectClass == key.m_objectClass
         && equal(m_mountPointName, key.m_mountPointName)
         && equal(m_ownerKey, key.m_ownerKey)
         && Arrays.equals(m_relativeKeyParts, key.m_relativeKeyParts);
   }

   public int hashCode()
   {
      // The mount point name is left out of the hash; equal keys still hash alike, and keys
      // differing only in mount point share a hash.
      int hash = m_objectClass.hashCode() * 31 + Arrays.hashCode(m_relativeKeyParts);
      return (m_ownerKey != null) ? hash * 31 + m_ownerKey.hashCode() : hash;
   }

   private static boolean equal(Object a, Object b)
   {
      return (a == null) ? (b == null) : a.equals(b);
   }

   /**
    * Joins the non-empty pieces with "/".
    */
   private static String join(String[] pieces)
   {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < pieces.length; i++)
      {
         // Null and empty pieces are skipped, so they never cause a leading, trailing or double
         // "/".
         if (pieces[i] != null && pieces[i].length() > 0)
         {
            if (buffer.length() > 0)
            {
               buffer.append('/');
            }
            buffer.append(pieces[i]);
         }
      }
      return buffer.toString();
   }
}
