/*
 * Callback that visitSelfAndDescendents invokes once per node in preorder.
 */
package com.eldatra.wrap.extract;

public interface ExtractedNodeVisitor {
  public void visit(ExtractedNode node);
}
