package com.eldatra.common.util.misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph of objects, with root nodes and edges from parent to child. Cycles are allowed.
 */
public class DirectedGraph {

   /** The roots, in the order added. */
   private final Set m_roots = new LinkedHashSet();
   /** Each parent's children (a LinkedHashSet), in the order added. */
   private final Map m_children = new LinkedHashMap();

   /** Adds a node under a parent, or as a root when the parent is null. */
   public void addNode(Object node, Object parentOrNull) {
      // A node added as root twice is kept once, since m_roots is a set.
      if (parentOrNull == null) {
         m_roots.add(node);
      }
      else {
         addToExistingNode(node, parentOrNull);
      }
   }

   /** Adds an edge from the parent to the node. */
   public void addToExistingNode(Object node, Object parent) {
      // A parent gets its children set on its first edge; it need not have been added as a root or
      // child before.
      Set children = (Set)m_children.get(parent);
      if (children == null) {
         children = new LinkedHashSet();
         m_children.put(parent, children);
      }
      children.add(node);
   }

   /**
    * Returns every node reachable from the roots, each once, ordered by its shortest distance from
    * a root (roots first); nodes no root leads to are left out.
    */
   public List getObjectsOrderedByDepth() {
      List ordered = new ArrayList(m_roots);
      Set seen = new LinkedHashSet(m_roots);
      // ordered doubles as the queue of a breadth-first walk: size() is read again on each pass,
      // so appended children are visited too.
      for (int i = 0; i < ordered.size(); i++) {
         Set children = (Set)m_children.get(ordered.get(i));
         if (children != null) {
            for (Iterator c = children.iterator(); c.hasNext();) {
               Object child = c.next();
               // add is false for a node already listed, which keeps each node once and stops a
               // cycle from looping.
               if (seen.add(child)) {
                  ordered.add(child);
               }
            }
         }
      }
      return ordered;
   }
}
