/*
 * Base for typed nodes whose subclasses must also supply user comments; whether a node may have
 * children still depends on its item type.
 */
package com.eldatra.wrap.agent.repository;

public abstract class LeafNode extends DefaultNode {

	public LeafNode(Hierarchy aHierarchy, String aName, String repositoryItemTypeId) {

		super(aHierarchy, aName, repositoryItemTypeId);
	}

	public abstract String getUserComments();
}
