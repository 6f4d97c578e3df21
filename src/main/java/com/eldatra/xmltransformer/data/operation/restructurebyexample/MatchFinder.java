package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import java.util.List;

/**
 * Used to match target nodes against source candidate nodes.
 */
public interface MatchFinder
{
  /**
   * Returns a List of MatchResult objects, one for each "hit" during the
   * match attempt using the target node and source candidate nodes.
   */
  List findMatches();
}
