/*
 * Declares a yes/no node test; detection walks return the first match.
 */
package com.eldatra.wrap.agent;

/**
 * Used with ExtractionNode.detectSelfAndDescendents()
 *
 *
 */
public interface ExtractionNodeDetector
{
	public boolean detect(ExtractionNode a_node);
}
