package com.eldatra.tokenization.impl;

import com.eldatra.common.util.misc.IntList;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the runs of at least a minimum number of tokens that a driving list and a lookup list
 * have in common. Each run is as long as it can be where it was found; every distinct run gives
 * one {@link Match} with all its positions in both lists.
 */
public class BasicTokenListSubsequenceMatcher {

   private Collection m_matches;

   public BasicTokenListSubsequenceMatcher(BasicTokenList driving, BasicTokenList lookup,
      int minLength) {
      m_matches = findMatches(driving, lookup, minLength);
   }

   /** Returns the {@link Match}es, in the order they end in the driving list. */
   public Collection getMatches() {
      return m_matches;
   }

   private static Collection findMatches(BasicTokenList driving, BasicTokenList lookup,
      int minLength) {
      // Keyed by the run's tokens, so a run found again is kept once, in first-found order.
      Map runs = new LinkedHashMap();
      int n = driving.size();
      int m = lookup.size();
      // lengths[j + 1] is the length of the common run ending at driving i and lookup j.
      int[] previous = new int[m + 1];
      // Index 0 of both arrays is never written and stays 0, so a run at lookup 0 starts from
      // nothing.
      int[] lengths = new int[m + 1];
      for (int i = 0; i < n; i++) {
         for (int j = 0; j < m; j++) {
            lengths[j + 1] = equal(driving, i, lookup, j) ? previous[j] + 1 : 0;
            int length = lengths[j + 1];
            // Only a run the next pair cannot extend is taken: with "a b c" in both lists and
            // minLength 2, "a b" is skipped and "a b c" is kept.
            boolean ends = (i + 1 == n) || (j + 1 == m) || !equal(driving, i + 1, lookup, j + 1);
            // Keeps a minLength of 0 or less from taking empty runs.
            if (length >= minLength && length > 0 && ends) {
               BasicTokenList run = driving.tokenSubList(i + 1 - length, i + 1);
               if (!runs.containsKey(run)) {
                  runs.put(run, new Match(run, driving.getOrderedTokenPositions(run),
                     lookup.getOrderedTokenPositions(run)));
               }
            }
         }
         // Swapped, not reallocated; entries 1 to m are rewritten before they are read.
         int[] swap = previous;
         previous = lengths;
         lengths = swap;
      }
      return runs.values();
   }

   private static boolean equal(BasicTokenList a, int i, BasicTokenList b, int j) {
      return a.getToken(i).equals(b.getToken(j));
   }

   /**
    * A run of tokens found in both lists.
    */
   public static class Match {

      private BasicTokenList m_list;
      private IntList m_drivingPositions;
      private IntList m_lookupPositions;

      Match(BasicTokenList list, IntList drivingPositions, IntList lookupPositions) {
         m_list = list;
         m_drivingPositions = drivingPositions;
         m_lookupPositions = lookupPositions;
      }

      /** Returns the tokens of the run. */
      public BasicTokenList getList() {
         return m_list;
      }

      /** Returns the positions of the run in the driving list. */
      public IntList getDrivingPositions() {
         return m_drivingPositions;
      }

      /** Returns the positions of the run in the lookup list. */
      public IntList getLookupPositions() {
         return m_lookupPositions;
      }
   }
}
