package com.eldatra.wrap.extract.core;

/**
 * A node of the extraction control tree: a name and a type (1 leaf, 2 group, 3 list, 4 group
 * that extracts nothing).
 */
public abstract class EctNode {

   private String m_name;
   /**
    * Zero until setType is called. Only subclasses and this package can set it.
    */
   private int m_type;

   public String getName() {
      return m_name;
   }

   public void setName(String name) {
      m_name = name;
   }

   public int getType() {
      return m_type;
   }

   protected void setType(int type) {
      m_type = type;
   }
}
