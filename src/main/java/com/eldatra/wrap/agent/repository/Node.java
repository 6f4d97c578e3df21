package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.DuplicateValueException;

/**
 * Children are unique by name within a parent. addChildNode sets the child's parent link and
 * removeChildNode clears it, so setParentNode is normally left to those two calls. getId is
 * derived from the parent chain, so a node's place in the tree fixes its id. reset only drops the
 * cached item; it does not detach the node or its children.
 */
public interface Node {
	/**
	 * Retrieve the containing hierarchy.
	 */
	public Hierarchy getHierarchy();

	/**
	 * Retrieve the containing repository.
	 */
	public Repository getRepository();

	/**
	 * Retrieves the unique Hierarchical ID identifying this hierarchy node.
	 */
	public HierarchicalId getId();

	/**
	 * Retrieves the name of this hierarchy node (the last element of its Hierarchical ID).
	 */
	public String getName();

	/**
	 * Retrieve the type of this repository item.
	 */
	public RepositoryItemType getRepositoryItemType();

	/**
	 *	Retrives the repository item (plan, etc.) for this node.
	 */
	public RepositoryItem getRepositoryItem();

	/**
	 *  Retrieves a formatted "display" representation of this hierarchy node.
	 */
	public String toDisplayString();

	/**
	 * Indicates whether this hierarchy node is enabled.
	 */
	public boolean isEnabled();

	/**
	 * Indicates whether this hierarchy node is the root hierarchy node in the containing hierarchy.
	 */
	public boolean isRoot();

	/**
	 * Indicates whether this hierarchy node can contain child hierarchy nodes.
	 */
	public boolean canHaveChildNodes();

	/**
	 * Indicates whether this hierarchy node has any child hierarchy nodes.
	 */
	public boolean hasChildNodes();

	/**
	 * Adds a child hierarchy node to this hierarchy node.
	 */
	public void addChildNode(Node aChildNode) throws DuplicateValueException;

	/**
	 * Removes a child hierarchy node from this hierarchy node.
	 */
	public void removeChildNode(Node aChildNode);

	/**
	 * Retrieves the number of hierarchy child nodes that this hierarchy node has.
	 */
	public int getChildCount();

	/**
	 * Retrieves the child hierarchy node at the given index.
	 */
	public Node getChildNode(int anIndex);

	/**
	 * Retrieves the hierarchy child node with the given name.
	 */
	public Node getChildNode(String name);

	/**
	 * Retrieves the parent hierarchy node.
	 */
	public Node getParentNode();

	/**
	 *  Manually sets the parent hierarchy node.
	 */
	public void setParentNode(Node aParentNode);

	/**
	 *  Clears this node's repository item, so that it is retrieved again on next access.
	 */
	public void reset();
}
