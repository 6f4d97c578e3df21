package com.eldatra.synonymgroupmatcher.data;

/**
 * What Matcher.process found: the Match of each input, and the inputs with the transferred
 * attributes of their single match.
 */
public class MatchResults {

   private final MatchMap m_mappings;
   private final DataObjectsSet m_objectsSet;

   public MatchResults(MatchMap mappings, DataObjectsSet objectsSet) {
      // Both are kept as given, not copied.
      m_mappings = mappings;
      m_objectsSet = objectsSet;
   }

   public MatchMap getMappings() {
      // Keyed by each input's index as a String, in input order.
      return m_mappings;
   }

   /** The input objects, in input order, each with the transferred attributes of its match. */
   public DataObjectsSet getObjectsSet() {
      return m_objectsSet;
   }
}
