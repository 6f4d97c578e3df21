/*
 * Holds DataObjects in an ArrayList in the order added; get takes a zero-based index, and an index
 * outside 0 to size()-1 throws.
 */
package com.eldatra.synonymgroupmatcher.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered set of DataObjects.
 */
public class DataObjectsSet {

   private final List m_objects = new ArrayList();

   public DataObject get(int index) {
      return (DataObject)m_objects.get(index);
   }

   public int size() {
      return m_objects.size();
   }

   public void add(DataObject object) {
      m_objects.add(object);
   }
}
