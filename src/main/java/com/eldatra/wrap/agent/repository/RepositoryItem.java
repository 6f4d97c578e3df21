package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;

import java.util.Map;

/**
 * An item carries the same HierarchicalId as its node; DefaultNode loads it by that id.
 */
public interface RepositoryItem {

	public abstract Repository getRepository();

	/**
	 *  Retrieves the unique Hierarchical ID identifying this repository item.
	 */
	public abstract HierarchicalId getId();

	/**
	 *  Retrieves repository item type.
	 */
	public abstract RepositoryItemType getType();

	/**
	 * canContainRepositoryItems says whether the item may hold others, and hasRepositoryItems
	 * whether any are present.
	 */
	public abstract boolean canContainRepositoryItems();

	public abstract boolean hasRepositoryItems();

	/**
	 *	Returns a Map populated as follows:
	 *		Key -- RepositoryItemType
	 *		Value -- List of Repository Items of this type.
	 */
	public abstract Map getTypeToRepositoryItemsMap();

	/**
	  *  Retrieves the name of this repository item.
	  */
	public abstract String getName();

	/**
	 * Returns the fully qualified name of this repository item.
	 */
	public abstract String getRepositoryAndIdAsString();

	/**
	 *  Retrieves a formatted "display" representation of this repository item.
	 */
	public abstract String toDisplayString();
}
