package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;

public interface Hierarchy {

	public Repository getRepository();

	public Node getRoot();

	/**
	 * Gets node for a specified Hierarchical Id
	 */
	public Node getNode(HierarchicalId id);

	/**
	 * With resetDescendents set, every node below the named one is reset too.
	 */
	public void resetNode(HierarchicalId hierarchicalId, boolean resetDescendents);

}
