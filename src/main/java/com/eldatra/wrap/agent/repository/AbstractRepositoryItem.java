package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.PersistentObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class captures the functionality common to all implementations of the RepositoryItem
 * interface.
 *
 */

public abstract class AbstractRepositoryItem extends PersistentObject implements RepositoryItem {

  /** the Repository that contains this RepositoryItem */

  private Repository    m_repository    = null;

  /** the HierarchicalId that identifies this RepositoryItem */

  private HierarchicalId  m_id          = null;

  /** the RepositoryItemType of this RepositoryItem */

  private RepositoryItemType    m_type  = null;

  /**
   * Sets the Repository containing this RepositoryItem
   * <p>
   * @param   repository  the corresponding Repository
   */

  protected void setRepository(Repository repository) {

    m_repository = repository;

  }

  /**
   * Sets the HierarchicalId that identifies this RepositoryItem
   * <p>
   * @param   id  the HierarchicalId that identifies this RepositoryItem
   */

  protected void setId(HierarchicalId id) {

    m_id = id;

  }

  public Repository getRepository() {

    return m_repository;

  }

  public HierarchicalId getId() {
    return m_id;
  }

  public RepositoryItemType getType() {

    return m_type;

  }

  public String getRepositoryAndIdAsString() {

    // Requires the repository to be set; the item part falls back to "<NEW ITEM>" when there is no
    // id.
    return (getRepository().toDisplayString() + "/" + toDisplayString());

  }

  public String getName() {

    // An item without an id, such as one not yet saved, has an empty name rather than null.
    if (getId() == null){

      return "";

    }else{

      // The name is the final segment of the hierarchical id.
      return getId().getLastPart();

    }

  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */

  public String toString() {

    return super.toString() + ", id: " + getId();

  }

  public String toDisplayString() {

    String id;

    if (getId() == null){
      // Placeholder shown for items that have not been given an id yet.
      id = "<NEW ITEM>";
    } else {
      id = getId().toString();
    }

    return id;

  }

  /**
   * Indicates whether this RepositoryItem can contain other RepositoryItems.
   * <p>
   * @return  true if this RepositoryItem can contain other RepositoryItems;
   *          false otherwise
   */

  public boolean canContainRepositoryItems() {

    // Leaf default; container implementations override this and the two methods below.
    return false;

  }

  /**
   * Indicates whether this RepositoryItem currently contains other RepositoryItems.
   * <p>
   * @return  true if the RepositoryItem currently contains other RepositoryItems;
   *          false otherwise
   */

  public boolean hasRepositoryItems() {

    return false;

  }

  /**
   * Gets the Map of RepositoryItemTypes to its corresponding set of
   * RepositoryItems.
   * <p>
   * @return  the Map of RepositoryItemTypes to its corresponding set of
   *                  RepositoryItems
   */

  public Map getTypeToRepositoryItemsMap() {

    // A new empty map is returned on every call, so changes a caller makes to it never reach this
    // item.
    return new LinkedHashMap(0);

  }
}
