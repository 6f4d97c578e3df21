package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * This class represents the functionality common to all repository implementations.
 *
 */

public abstract class AbstractRepository extends PersistentObject implements Repository, Cloneable {

  /** the Hierarchy instance within this repository */

  private Hierarchy m_hierarchy = null;

  /**
   * Constructs the instance.
   */

  protected AbstractRepository() {

  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */

  public Object clone() throws CloneNotSupportedException {

    // super.clone() copies fields shallowly, so without the next line the copy would share this
    // repository's hierarchy instance.
    AbstractRepository newRepository = (AbstractRepository) super.clone();

    //  we don't want the hierarchy to get cloned, instead we just want it to be null

    newRepository.m_hierarchy = null;

    return newRepository;

  }

  public Hierarchy getHierarchy() {

    // This accessor throws rather than returning null, so callers get an error instead of an empty
    // hierarchy. Use isHierarchyPopulated() to test first.
    if (m_hierarchy == null) {
      String msg =
        "Hierarchy has not yet been initialized. Please use one of the refreshHierarchy() methods.";
      throw new FetchRuntimeException(msg);
    }

    return m_hierarchy;

  }

  public synchronized boolean isHierarchyPopulated() {

    return (m_hierarchy != null);

  }

  public synchronized void refreshHierarchy() {

    // A full rebuild with no filter and no NodeFactory, without setting enabled status, so every
    // node is built.
    refreshHierarchy(null, null, false, null);

  }

  public synchronized void refreshHierarchy(HierarchyFilter   filter,
                                            NodeFactory       nodeFactory,
                                            boolean           shouldSetEnabledStatus,
                                            Set               disabledNodeIds) {

    // The subclass produces the XML; filtering and enabled status are applied while the document
    // is built, not afterwards.
    Document xmlDoc = buildHierarchyAsXmlDocument(filter, shouldSetEnabledStatus, disabledNodeIds);

    refreshHierarchy(xmlDoc, nodeFactory);

  }

  /**
   * Refreshes the hierarchy using the data stored in the passed-in XML document.  This is
   * called by refreshHierarchy() for the purpose of populating the hierarchy.
   * <p>
   * @param   xmlDoc      the XML document to obtain the data from, as produced by
   *                      buildHierarchyAsXmlDocument().
   * @param   nodeFactory the factory to use for constructing the Node instances when the
   *                      hierarchy is built (or null if a NodeFactory is not needed).
   * @see     #buildHierarchyAsXmlDocument(HierarchyFilter, boolean, Set)
   */

  protected synchronized void refreshHierarchy(Document xmlDoc, NodeFactory nodeFactory) {

    // Parameter map read by the hierarchy factory. The NodeFactory key is added only when a
    // factory is given, so an absent key means none was given.
    Map map = new HashMap();

    map.put("XmlDocument", xmlDoc);
    map.put("Repository", this);

    if (nodeFactory != null) {
      map.put("NodeFactory", nodeFactory);
    }

    DefaultHierarchyFactory hierarchyFactory = (DefaultHierarchyFactory) ObjectFactory.getFactory(DefaultHierarchy.class);

    // The old hierarchy is replaced as a whole by a new instance. Anyone still holding the
    // previous instance keeps the stale tree.
    m_hierarchy = (DefaultHierarchy) hierarchyFactory.buildObject(map);

  }

  /**
   * Refreshes only one hierarchicalIds worth of data in the hierarchy.  If the node no longer
   * exists, it is removed from the hierarchy; otherwise it is modified.
   * <p>
   * @param   anId   the hierarchicalId of the repository item to refresh the hierarchy for
   */

  protected synchronized void refreshHierarchyNode(HierarchicalId anId) {

    // A single-node refresh always runs unfiltered, without enabled status and with no
    // NodeFactory, whatever options built the full hierarchy.
    HierarchyFilter     filter                  = null;
    boolean             shouldSetEnabledStatus  = false;
    Set                 disabledNodeIds         = null;
    NodeFactory         nodeFactory             = null;

    DefaultHierarchyFactory hierarchyFactory = (DefaultHierarchyFactory) ObjectFactory.getFactory(DefaultHierarchy.class);

    Document xmlDoc = buildHierarchyNodeAsXmlDocument(anId, filter, shouldSetEnabledStatus, disabledNodeIds);

    // A null document means the item no longer exists, so its node is dropped instead of modified.
    // Both branches require a populated hierarchy, since getHierarchy() throws otherwise.
    if (xmlDoc == null) {
      hierarchyFactory.removeNode(getHierarchy(), anId);
    } else {
      hierarchyFactory.modifyNode((DefaultHierarchy) getHierarchy(), xmlDoc, nodeFactory);
    }

  }

  /**
   * Constructs an XML document containing Element nodes that represent the hierarchy.
   * <p>
   * @param   filter                  the HierarchyFilter that should be used to filter the Nodes
   *                                  that are added to the Hierarchy (or null if no filtering is
   *                                  desired).
   * @param   shouldSetEnabledStatus  boolean indicating whether the enabled status should be set
   *                                  in the nodes being built
   * @param   disabledNodeIds         the Set of HierarchicalId instances that represent the IDs of
   *                                  the nodes that should get disabled (or null if all nodes should
   *                                  have the enabled status of "true")
   * @return  the XML document containing Element nodes that represent the hierarchy
   */

  public abstract Document buildHierarchyAsXmlDocument(HierarchyFilter   filter,
                                                       boolean           shouldSetEnabledStatus,
                                                       Set               disabledNodeIds);

  /**
   * Constructs an XML document containing the Element(s) that represents one node  within
   * the hierarchy. If the node does not exist, null is returned.
   * <p>
   * @param   nodeId                    the HierarchicalId of the node
   * @param   filter                    the HierarchyFilter that should be used to filter the Nodes
   *                                    that are added to the Hierarchy (or null if no filtering is
   *                                    desired).
   * @param   shouldSetEnabledStatus    boolean indicating whether the enabled status should be set
   *                                    in the nodes being built
   * @param   disabledNodeIds           the Set of HierarchicalId instances that represent the IDs of
   *                                    the nodes that should get disabled (or null if all nodes should
   *                                    have the enabled status of "true")
   * @return  the XML document containing Element(s) that display the node, return null
   *            if the node no longer exists
   */

  public abstract Document buildHierarchyNodeAsXmlDocument(HierarchicalId nodeId,
                                                           HierarchyFilter filter,
                                                           boolean         shouldSetEnabledStatus,
                                                           Set             disabledNodeIds);

  public synchronized void resetNode(HierarchicalId hierarchicalId, boolean resetDescendents) {

    // Unlike getHierarchy(), this quietly does nothing when no hierarchy has been built yet.
    if (m_hierarchy == null) {
      return;
    }

    m_hierarchy.resetNode(hierarchicalId, resetDescendents);

  }

  // ================================================================
  //         Convenience methods
  // ================================================================

  /**
   * Gets the Node whose HierarchicalId equals the passed-in HierarchicalId.
   * <p>
   * @param   anId  the HierarchicalId whose corresponding Node is desired
   * @return  the corresponding Node
   */

  public Node getNode(HierarchicalId anId) {

    return getHierarchy().getNode(anId);

  }

  /**
   * Gets the Node whose HierarchicalId equals the passed-in HierarchicalId.
   * If the node is not found then the nearest existing ancestor (or the whole
   * hierarchy, if that ancestor is the root) is refreshed and the node is
   * looked up again.
   * <p>
   * @param   anId  the HierarchicalId whose corresponding Node is desired
   * @return  the corresponding Node
   */

  public Node getNodeRefreshIfNotFound(HierarchicalId anId) {

    Node node = getNode(anId);

    if (node == null){              // could be a new item, need to refresh hierarchy

      HierarchicalId ancestorId = anId;

      // Walks up one parent at a time until a node already present in the hierarchy is found. For
      // example, for a/b/c with only a present, the loop checks a/b and then a.
      while (node == null){

        ancestorId  = ancestorId.getParentHierarchicalId();
        node        = getNode(ancestorId);

      }

      // If the nearest known ancestor is the root, the whole hierarchy is rebuilt; otherwise only
      // that ancestor's subtree is refreshed.
      if (node.equals(getHierarchy().getRoot())){   // the root refreshes the whole hierarchy

        refreshHierarchy();

      }else{

        refreshHierarchyNode(ancestorId);

      }

      // The lookup is repeated after the refresh and may still return null if the item does not
      // exist in the repository.
      node = getNode(anId);

    }

    return node;

  }

  /**
   * Gets the RepositoryItem whose id equals {@code anId}
   * <p>
   * @param   anId  The RepositoryItem's HierarchicalId
   * @return  The corresponding RepositoryItem
   */

  public RepositoryItem getRepositoryItem(HierarchicalId anId) {

    Node node = getNode(anId);

    if (node == null) {
      return null;
    }

    return node.getRepositoryItem();

  }

  /**
   * Gets the RepositoryItem whose id equals {@code anId}, refresh hierarchy if not found.
   * <p>
   * @param   anId  The RepositoryItem's HierarchicalId
   * @return  The corresponding RepositoryItem
   */

  public RepositoryItem getRepositoryItemRefreshIfNotFound(HierarchicalId anId) {

    Node node = getNodeRefreshIfNotFound(anId);

    if (node == null) {
      return null;
    }

    return node.getRepositoryItem();

  }

  /**
   * Either writes or updates the contents of the file with name aFileReference for
   * the folder with id aHierarchicalId, depending on whether the file already
   * exists.
   * <p>
   * @param aHierarchicalId   the HierarchicalId of the folder containing the file to write
   * @param aFileReference    the name of the file to write
   * @param someContents      the contents of the file to write
   * @throws IOException if any errors occur during write
   */

  public void updateOrWriteFileContents(HierarchicalId aHierarchicalId, String aFileReference,
                                        byte[] someContents) throws IOException {

    // The existence check and the write are two separate calls. The file's state can change
    // between them.
    if (doesFileExist(aHierarchicalId, aFileReference)) {

      updateFileContents(aHierarchicalId, aFileReference, someContents);

    } else {

      writeFileContents(aHierarchicalId, aFileReference, someContents);

    }

  }
}
