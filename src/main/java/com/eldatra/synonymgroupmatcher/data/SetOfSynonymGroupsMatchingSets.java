package com.eldatra.synonymgroupmatcher.data;

import com.eldatra.common.error.FetchRuntimeException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named sets of synonym groups. A group holds words or phrases that mean the same; its first
 * synonym is the group's canonical form. Comparisons ignore case and spacing.
 */
public class SetOfSynonymGroupsMatchingSets {

   /** Set name to a map from simplified synonym to the canonical form as written. */
   private final Map m_sets = new LinkedHashMap();

   /** Adds a synonym with its group's canonical form to the named set (made if new). */
   public void add(String setName, String synonym, String canonical) {
      Map synonyms = (Map)m_sets.get(setName);
      if (synonyms == null) {
         synonyms = new LinkedHashMap();
         m_sets.put(setName, synonyms);
      }
      // A synonym added again to the same set takes the later canonical form.
      synonyms.put(simplify(synonym), canonical);
   }

   public Set getNames() {
      // The live key set, in the order sets were first added.
      return m_sets.keySet();
   }

   /** Returns the named set as a map from simplified synonym to canonical form. */
   public Map getSynonyms(String setName) {
      Map synonyms = (Map)m_sets.get(setName);
      if (synonyms == null) {
         throw new FetchRuntimeException("No synonym set named '" + setName + "'");
      }
      return synonyms;
   }

   /**
    * Returns the value simplified, or the simplified canonical form of the first group holding
    * it in the named sets (comma list, tried in order).
    */
   public String normalize(String setNames, String value) {
      // For example "Afghan" in a set mapping it to "Afghanistan" gives "afghanistan"; a value in
      // no set, "  Kabul   City", gives "kabul city".
      String simplified = simplify(value);
      String[] names = setNames.split(",");
      for (int i = 0; i < names.length; i++) {
         if (names[i].trim().length() > 0) {
            // A blank name is skipped; an unknown one throws FetchRuntimeException.
            String canonical = (String)getSynonyms(names[i].trim()).get(simplified);
            if (canonical != null) {
               // Simplified too, so it compares equal to simplified values.
               return simplify(canonical);
            }
         }
      }
      return simplified;
   }

   /** Lower-cases the text, trims it and makes each run of white space one blank. */
   private static String simplify(String text) {
      return text.trim().replaceAll("\\s+", " ").toLowerCase();
   }
}
