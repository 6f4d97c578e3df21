package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;

/**
 * Node of type "NONE" with no backing item, so getRepositoryItem on an InternalNode itself always
 * throws.
 */
public class InternalNode extends DefaultNode {

	public InternalNode(Hierarchy aHierarchy, String aName) {

		super(aHierarchy, aName, "NONE");
	}

	/**
	 * Lets subclasses pass another type id.
	 */
	protected InternalNode(Hierarchy aHierarchy, String aName, String aRepositoryItemTypeId) {

		super(aHierarchy, aName, aRepositoryItemTypeId);
	}

	/**
	 * Repository items represented by this class do not have a repository item associated in the file system.
	 * @return null always.
	 */
	protected RepositoryItem retrieveRepositoryItem(HierarchicalId anId) {

		return null;
	}
}
