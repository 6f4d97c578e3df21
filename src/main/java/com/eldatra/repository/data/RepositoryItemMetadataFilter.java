/*
 * Holds a metadata set used as a filter criterion; it is null until setMetadataFilter is called.
 */
package com.eldatra.repository.data;

public class RepositoryItemMetadataFilter
{

	private RepositoryItemMetadataSet m_metadataFilterSet;

	public void setMetadataFilter(RepositoryItemMetadataSet metadataFilterSet)
	{
		m_metadataFilterSet = metadataFilterSet;
	}

	public RepositoryItemMetadataSet getMetadataFilter()
	{
		return m_metadataFilterSet;
	}
}
