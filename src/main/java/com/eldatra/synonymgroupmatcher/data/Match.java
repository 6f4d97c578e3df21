package com.eldatra.synonymgroupmatcher.data;

import java.util.List;

/**
 * The candidates an input object matched.
 */
public class Match {

   private final List m_matches;

   /** @param matches the matched candidate DataObjects, null when none matched */
   public Match(List matches) {
      m_matches = matches;
   }

   /** Returns the matched candidate DataObjects, or null when none matched. */
   public List getMatches() {
      return m_matches;
   }

   public boolean hasMultipleMatches() {
      // False both for no match (null) and for a single match.
      return m_matches != null && m_matches.size() > 1;
   }
}
