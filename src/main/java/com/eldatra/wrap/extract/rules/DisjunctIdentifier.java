package com.eldatra.wrap.extract.rules;

/**
 * Key by which a client finds a disjunct of a rule again; identifiers are compared by reference.
 */
public class DisjunctIdentifier {

   private String m_name;

   /**
    * Two identifiers with the same name are still different keys, since equals is not overridden.
    */
   public DisjunctIdentifier(String name) {
      m_name = name;
   }

   public String toString() {
      return m_name;
   }
}
