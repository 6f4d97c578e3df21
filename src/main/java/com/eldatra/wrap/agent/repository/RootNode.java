/*
 * Hierarchy node used as the root, built exactly as an InternalNode.
 */
package com.eldatra.wrap.agent.repository;

public class RootNode
    extends InternalNode
{
    // Constructors
    public RootNode(
    	Hierarchy hierarchy,
    	String nodeId
    ) {
		super(
			hierarchy,
			nodeId
		);
    }
}
