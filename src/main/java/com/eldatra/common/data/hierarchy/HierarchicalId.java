package com.eldatra.common.data.hierarchy;

import com.eldatra.common.error.FetchRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The id of a node in a hierarchy: a path of parts such as "agents/sampleuser/plans". The root
 * has no parts. Text ids may separate parts with "/" or "\"; empty parts are ignored. Ids are
 * immutable and compare part by part.
 */
public class HierarchicalId implements Comparable<HierarchicalId> {

   private static final String SEPARATOR = "/";

   private final List<String> m_parts;

   private HierarchicalId(List<String> parts) {
      // Every caller passes a fresh list that no one else holds, so the unmodifiable view keeps
      // ids immutable.
      m_parts = Collections.unmodifiableList(parts);
   }

   /** Returns the root id. */
   public static HierarchicalId newInstance() {
      return new HierarchicalId(new ArrayList<String>());
   }

   /** Returns the id of a path such as "a/b"; null or "" give the root. */
   public static HierarchicalId newInstance(String path) {
      List<String> parts = new ArrayList<String>();
      addParts(parts, path);
      return new HierarchicalId(parts);
   }

   /** Returns the id of a child (or, if childName holds separators, a descendant) of the parent. */
   public static HierarchicalId newInstance(HierarchicalId parent, String childName) {
      List<String> parts = new ArrayList<String>(parent.m_parts);
      addParts(parts, childName);
      return new HierarchicalId(parts);
   }

   private static void addParts(List<String> parts, String path) {
      if (path != null) {
         // The regex matches "/" or "\". "/a//b\c/" splits into "", "a", "", "b", "c"; the empty
         // pieces are dropped below, giving a/b/c.
         String[] pieces = path.split("[/\\\\]");
         for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].length() > 0) {
               parts.add(pieces[i]);
            }
         }
      }
   }

   /** Returns the id without its last part, or null for the root. */
   public HierarchicalId getParentHierarchicalId() {
      if (m_parts.isEmpty()) {
         return null;
      }
      // For example, the parent of "a/b/c" is "a/b".
      return new HierarchicalId(new ArrayList<String>(m_parts.subList(0, m_parts.size() - 1)));
   }

   /**
    * Returns the ids from the root's child down to this id's parent, e.g. "a" and "a/b" for
    * "a/b/c"; the root and this id are not included.
    */
   public List<HierarchicalId> getAncestorHierarchicalIds() {
      List<HierarchicalId> ancestors = new ArrayList<HierarchicalId>();
      // Starting at 1 and stopping before size leaves out the root and this id; the root and
      // one-part ids give an empty list.
      for (int i = 1; i < m_parts.size(); i++) {
         ancestors.add(new HierarchicalId(new ArrayList<String>(m_parts.subList(0, i))));
      }
      return ancestors;
   }

   /**
    * Returns the id with a trailing path removed: "x/plans/production" less "/plans/production" (or
    * "plans/production") gives "x". Throws FetchRuntimeException if this id does not end with it.
    */
   public HierarchicalId getAncestorHierarchicalId(String suffix) {
      List<String> suffixParts = new ArrayList<String>();
      addParts(suffixParts, suffix);
      // For example, 3 parts less a 2-part suffix leaves 1. A null or empty suffix gives an id
      // equal to this one.
      int ancestorSize = m_parts.size() - suffixParts.size();
      // The size check comes first because subList throws on a negative index.
      if (ancestorSize < 0 || !m_parts.subList(ancestorSize, m_parts.size()).equals(suffixParts)) {
         throw new FetchRuntimeException("Id '" + this + "' does not end with '" + suffix + "'");
      }
      return new HierarchicalId(new ArrayList<String>(m_parts.subList(0, ancestorSize)));
   }

   /** Returns the last part, or "" for the root. */
   public String getLastPart() {
      return m_parts.isEmpty() ? "" : m_parts.get(m_parts.size() - 1);
   }

   public int getNumberOfParts() {
      return m_parts.size();
   }

   /** Iterates over the parts (Strings), first to last. */
   public Iterator iterator() {
      return m_parts.iterator();
   }

   /** Returns the path, or "/" for the root. */
   public String toDisplayString() {
      return m_parts.isEmpty() ? SEPARATOR : toString();
   }

   /** Returns the parts joined by "/" ("" for the root), which newInstance(String) reads back. */
   public String toString() {
      // No part can hold "/" or "\", as addParts splits on both, so the joined text parses back to
      // an equal id.
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < m_parts.size(); i++) {
         if (i > 0) {
            buffer.append(SEPARATOR);
         }
         buffer.append(m_parts.get(i));
      }
      return buffer.toString();
   }

   /** Compares part by part; an ancestor comes before its descendants. */
   public int compareTo(HierarchicalId other) {
      int size = Math.min(m_parts.size(), other.m_parts.size());
      for (int i = 0; i < size; i++) {
         // String.compareTo is case-sensitive and compares UTF-16 units, so "B" sorts before "a".
         int comparison = m_parts.get(i).compareTo(other.m_parts.get(i));
         if (comparison != 0) {
            return comparison;
         }
      }
      // With all shared parts equal the shorter id comes first: "a" < "a/b" < "b". The result is 0
      // exactly when equals is true.
      return m_parts.size() - other.m_parts.size();
   }

   public boolean equals(Object object) {
      return (object instanceof HierarchicalId) && m_parts.equals(((HierarchicalId)object).m_parts);
   }

   public int hashCode() {
      return m_parts.hashCode();
   }
}
