/*
 * Base for objects stored in a repository: each item is a persistent object owned by its
 * Repository, and it maps its own relative key into that repository's hierarchy. Subclasses give a
 * type id, from which the shared RepositoryItemType is looked up. They may override
 * getMetadataSet, which by default returns a new, empty set.
 */
package com.eldatra.repository.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.PersistentObject;

public abstract class RepositoryItem
	extends PersistentObject
{

	public static final String SEPARATOR = "/";

	// subclasses must provide a public no-param constructor.
	public RepositoryItem()
	{
		// Provide a public no-param constructor.
	}

	public RepositoryItem(Repository owner)
	{
		super( owner );
	}

	public RepositoryItem(short itemTypeDiscriminator, short key)
	{
		super( itemTypeDiscriminator, key );
	}

	public Repository getRepository()
	{
		return (Repository)getOwner();
	}

	public void setRepository(Repository repository)
	{
		setOwner( repository );
	}

	public abstract String getRepositoryItemTypeId();

	public RepositoryItemType getRepositoryItemType()
	{
		return RepositoryItemType.getType( getRepositoryItemTypeId() );
	}

	public RepositoryItemMetadataSet getMetadataSet()
	{
		// Default to no metadata available.
		return new RepositoryItemMetadataSet();
	}

	public Key getHierarchyNodeRelativeKey()
	{
		// The item's relative key parts are reused under the HierarchyNode class, so the node key
		// has the same relative path as the item.
		Key relativeKey = Key.newInstance( HierarchyNode.class, getRelativeKey()
				.getRelativeKeyParts() );

		return relativeKey;
	}

	public Key getHierachyNodeAbsoluteKey()
	{
		Key relativeKey = getHierarchyNodeRelativeKey();
		// The owner must be set, because the hierarchy is reached through the repository.
		Hierarchy owner = getRepository().getHierarchy();
		Key absoluteKey = Key.newInstance( owner.getAbsoluteKey(), relativeKey );

		return absoluteKey;
	}

	public HierarchicalId getExecutableId()
	{
		// Built from the relative part of the key only, so the owner's part is not in the
		// executable id.
		return HierarchicalId.newInstance( getRelativeKey()
				.toStringRelativeOnly() );
	}

}
