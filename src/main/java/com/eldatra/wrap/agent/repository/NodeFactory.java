/*
 * Creates a Node in a hierarchy from an id and an item type id.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;

public interface NodeFactory {

	public Node createNode(Hierarchy hierarchy, HierarchicalId hierarchicalId, String repositoryItemTypeId);
}
