/*
 * Holds a tree of Node objects under one root, together with the Repository it belongs to. It
 * finds a node for a HierarchicalId by walking child names down from that root. Resetting a node
 * clears its cached repository item, and can do so for the whole subtree below it.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.PersistentObject;

import java.util.Iterator;

public class DefaultHierarchy extends PersistentObject
	implements Hierarchy {

	private Repository m_repository;

	private Node m_root;

	protected void setRepository(Repository aRepository) {
		m_repository = aRepository;
	}
	public Repository getRepository() {
		return m_repository;
	}

	protected void setRoot(Node aRoot) {
		m_root = aRoot;
	}
	public Node getRoot() {
		return m_root;
	}

	/**
	 * Each part of the id is looked up as a child name of the node found so far. For parts a, b
	 * the walk goes root, then child a, then a's child b. It returns null at the first missing
	 * name, and it returns the root for an id with no parts.
	 */
	public Node getNode(HierarchicalId anId) {
		Node currentNode = getRoot();
		String name;
		for (Iterator i = anId.iterator(); i.hasNext();){
			name = (String) i.next();
			currentNode = currentNode.getChildNode(name);
			if (currentNode == null) {
				break;
			}
		}
		return currentNode;
	}

	public synchronized void resetNode(HierarchicalId hierarchicalId, boolean resetDescendents){
		Node node = getNode(hierarchicalId);
		resetNode(node, resetDescendents);
	}

	/**
	 * A null node, such as one from an id that matched nothing, is ignored.
	 */
	private synchronized void resetNode(Node node, boolean resetDescendents){
		if (node == null){
			return;
		}
		node.reset();
		if (resetDescendents){
			int childCount = node.getChildCount();
			for (int i=0; i<childCount; i++){
				Node childNode = node.getChildNode(i);
				resetNode(childNode, resetDescendents);
			}
		}
	}

}
