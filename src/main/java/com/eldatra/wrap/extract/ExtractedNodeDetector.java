/*
 * Callback predicate that detectSelfAndDescendents uses to pick a node.
 */
package com.eldatra.wrap.extract;

public interface ExtractedNodeDetector {
  public boolean detect(ExtractedNode node);
}
