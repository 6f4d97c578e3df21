package com.eldatra.wrap.agent;

/**
 * Used with &lt;@link ExtractionNode#visitSelfAndDescendents(ExtractionNodeVisitor)&gt;
 * to visit a node hierarchy.
 *
 */
public interface ExtractionNodeVisitor
{
	/**
	 * Called once per node reached by the traversal.
	 */
	public void visit(ExtractionNode a_node);
}
