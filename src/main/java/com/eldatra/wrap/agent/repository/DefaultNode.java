package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.DuplicateValueException;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.ReplacementAttemptedException;
import com.eldatra.common.util.misc.TreeMapNoReplacements;

import java.util.Comparator;

/**
 * Children live in a TreeMapNoReplacements keyed by name, but only for types whose
 * canHaveChildItems is true. Otherwise the map is null, getChildCount returns 0, and the other
 * child accessors throw FetchRuntimeException.
 */
public abstract class DefaultNode implements Node {
	/**
	 * Indicates the containing hierarchy.
	 */
	private Hierarchy m_hierarchy = null;
	/**
	 *	Represents the hierarchy nodes immediately beneath this hierarchy node.
	 */
	private TreeMapNoReplacements m_childNodes = null;
	/**
	 *	The name of this node (the last element of its Hierarchical ID).
	 */
	private String m_name = "";
	/**
	 *  The type of this node.
	 */
	private RepositoryItemType m_repositoryItemType;
	/**
	 *	The hierarchy node immediately above this hierarchy node.
	 */
	private Node m_parentNode = null;
	/**
	 *	The unique identifier of this node.
	 */
	private HierarchicalId m_id = null;
	/**
	 *	(Lazily instantiated)
	 *  Singleton representing the repository item referred to by this node.
	 */
	private RepositoryItem m_repositoryItem = null;
	/**
	 * Indicates whether this node is enabled.
	 */
	private boolean m_enabled = false;

	/**
	 * Orders nodes that can have children ahead of those that cannot, then by name. For example, a
	 * folder "b" sorts before a leaf "a".
	 */
	public static Comparator getNodeComparatorForCanHaveChildNodes(){
		return new Comparator(){
			public int compare(Object o1, Object o2){
				Node node1 = (Node) o1;
				Node node2 = (Node) o2;
				if (node1.canHaveChildNodes() != node2.canHaveChildNodes()){
					if (node1.canHaveChildNodes()){
						return -1;
					} else {
						return 1;
					}
				}
				return node1.getName().compareTo(node2.getName());
		    }
		};
	}

	protected DefaultNode(Hierarchy aHierarchy, String aName, String aRepositoryItemTypeId) {

		m_hierarchy = aHierarchy;
		m_name = aName;
		m_repositoryItemType = RepositoryItemType.getType(aRepositoryItemTypeId);

		// The type decides once, at construction, whether this node may ever hold children.
		if (m_repositoryItemType.canHaveChildItems()) {
			m_childNodes = new TreeMapNoReplacements();
		} else {
			m_childNodes = null;
		}
	};

	/**
	 * Retrieve the containing hierarchy.
	 */
	public Hierarchy getHierarchy() {
		return m_hierarchy;
	}

	/**
	 * Retrieve the containing repository.
	 */
	public Repository getRepository() {
		return getHierarchy().getRepository();
	}

	/**
	 * Retrieve the type of this repository item.
	 */
	public RepositoryItemType getRepositoryItemType() {
		return m_repositoryItemType;
	}

	/**
	 *	Determines whether the repository item (plan, etc.) for this node is instantiated.
	 */
	public synchronized boolean repositoryItemIsInstantiated(){
		return (m_repositoryItem != null);
	}

	/**
	 *	Retrives the repository item (plan, etc.) for this node.
	 */
	public synchronized RepositoryItem getRepositoryItem() {

		// Loaded lazily under this node's lock. A null result throws and leaves the cache empty,
		// so the next call retries.
		if(m_repositoryItem == null){

			RepositoryItem repositoryItem = retrieveRepositoryItem(getId());

			if(repositoryItem == null){
				throw new FetchRuntimeException("Could not initialize repository item: " + repositoryItem);
			}
			else{
				m_repositoryItem = repositoryItem;
			}
		}

		return m_repositoryItem;
	}
	/**
	 * Returning null makes getRepositoryItem throw.
	 */
	protected abstract RepositoryItem retrieveRepositoryItem(HierarchicalId anId);

	/**
	 *	Controls whether this hierarchy node is enabled.
	 */
	void setEnabled(boolean flag){
		m_enabled = flag;
	}

	/**
	 *	Indicates whether this hierarchy node is enabled.
	 */
	public boolean isEnabled(){
		return m_enabled;
	}

	/**
	 * Indicates whether this hierarchy node is the root hierarchy node in the containing hierarchy.
	 */
	public boolean isRoot() {
		// Any node without a parent counts as root, including one not yet attached.
		return (getParentNode() == null);
	}

	/**
	 * Indicates whether this hierarchy node can contain child hierarchy nodes.
	 */
	public boolean canHaveChildNodes() {
		return (getRepositoryItemType().canHaveChildItems());
	}

	/**
	 * Indicates whether this hierarchy node has any child hierarchy nodes.
	 */
	public boolean hasChildNodes() {
		return (getChildCount() > 0);
	}

	/**
	 * Adds a child hierarchy node to this hierarchy node.
	 */
	public void addChildNode(Node aChildNode) throws DuplicateValueException {
		if (canHaveChildNodes()) {
			try {
				// Names must be unique among siblings. On a duplicate, the existing child stays
				// and the new node's parent is left unset, because the parent link is set only
				// after a successful put.
				m_childNodes.put(aChildNode.getName(), aChildNode, "Child Nodes");
			} catch (ReplacementAttemptedException e) {
				throw new DuplicateValueException(e);
			}
			aChildNode.setParentNode(this);
		} else {
			throw new FetchRuntimeException("Node type does not allow child nodes: '" + getRepositoryItemType() + "'.");
		}
	}

	/**
	 * Removes a child hierarchy node from this hierarchy node.
	 */
	public void removeChildNode(Node aChildNode) {
		if (canHaveChildNodes()) {
			String key = aChildNode.getName();
			Node candidate = (Node)m_childNodes.get(key);
			if (candidate != null){
				// Removes only when the node stored under that name is equal to the argument. A
				// different node with the same name is left alone without error.
				if (candidate.equals(aChildNode)){
					m_childNodes.remove(key);
					aChildNode.setParentNode(null);
				}
			}
		} else {
			throw new FetchRuntimeException("Node type does not allow child nodes: '" + getRepositoryItemType() + "'.");
		}
	}

	/**
	 * Retrieves the number of hierarchy child nodes that this hierarchy node has.
	 */
	public int getChildCount() {
		return m_childNodes==null?0:m_childNodes.size();
	}

	/**
	 * Retrieves the child hierarchy node at the given index.
	 */
	public Node getChildNode(int anIndex) {

		if (canHaveChildNodes()) {
			// anIndex must lie between 0 and getChildCount() - 1.
			Object anObject = m_childNodes.getElementAt(anIndex);
			return (Node) anObject;
		} else {
			throw new FetchRuntimeException("Node type does not allow child nodes: '" + getRepositoryItemType() + "'.");
		}
	}

	/**
	 * Retrieves the hierarchy child node with the given name.
	 */
	public Node getChildNode(String name) {
		if (canHaveChildNodes()) {
			Object anObject = m_childNodes.get(name);
			return (Node) anObject;
		} else {
			throw new FetchRuntimeException("Node type does not allow child nodes: '" + getRepositoryItemType() + "'.");
		}
	}

	/**
	 * Retrieves the unique Hierarchical ID representing this hierarchy node.
	 */
	public HierarchicalId getId() {
		// Cached on first call as the parent's id extended by this name. For example, a node "c"
		// under the parts a, b gets a, b, c. A call made before attaching, or a later reparenting,
		// keeps the id computed at that time.
		if (m_id == null) {
			if (isRoot()) {
				m_id = HierarchicalId.newInstance();
			} else {
				m_id = HierarchicalId.newInstance(getParentNode().getId(), getName());
			}
		}
		return m_id;
	}

	/**
	 * Retrieves the name of this hierarchy node (the last element of its full Hierarchical ID).
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Retrieves the parent hierarchy node.
	 */
	public Node getParentNode() {
		return m_parentNode;
	}

	/**
	 * Changes neither the key in the parent's map nor an id already cached, so call it before the
	 * node is attached.
	 */
	protected void init(String aName) {
		m_name = aName;
	}

	/**
	 *  Manually sets the parent hierarchy node.
	 */
	public void setParentNode(Node aParentNode) {
		m_parentNode = aParentNode;
	}

	/**
	 * Retrieves the string form of the Hierarchical ID representing this hierarchy node.
	 */
	public String toString() {
		return getId().toString();
	}

	/**
	 *  Retrieves a formatted "display" representation of this hierarchy node.
	 */
	public String toDisplayString() {
		return toString();
	}

	/**
	 *  Clears this node's repository item, so that it is retrieved again on next access.
	 */
	public void reset(){
		// The next getRepositoryItem call retrieves the item again.
		m_repositoryItem = null;
	}
}
