/*
 * Holds a repository item's metadata entries in a TreeMapNoReplacements, fetched by name or by
 * position. put reports an attempted replacement as DuplicateValueException. clone copies another
 * set's entries into new RepositoryItemMetadata objects.
 */
package com.eldatra.repository.data;

import com.eldatra.common.error.DuplicateValueException;
import com.eldatra.common.util.misc.ReplacementAttemptedException;
import com.eldatra.common.util.misc.TreeMapNoReplacements;

import java.util.Iterator;

import org.apache.commons.lang.builder.ToStringBuilder;

public class RepositoryItemMetadataSet
{

	protected TreeMapNoReplacements m_metadataValues = new TreeMapNoReplacements();

	public RepositoryItemMetadataSet()
	{
	}

	public RepositoryItemMetadata get(String metadataName)
	{
		return (RepositoryItemMetadata)m_metadataValues.get( metadataName );
	}

	public RepositoryItemMetadata getElementAt(int aRow)
	{
		return (RepositoryItemMetadata)m_metadataValues.getElementAt( aRow );
	}

	public Iterator iterator()
	{
		return m_metadataValues.iterator();
	}

	public void put(RepositoryItemMetadata metadata)
		throws DuplicateValueException
	{
		try
		{
			m_metadataValues.put( metadata );
		}
		catch (ReplacementAttemptedException e)
		{
			// A second entry under a name already present reaches the caller as
			// DuplicateValueException.
			throw new DuplicateValueException( e );
		}
	}

	public int size()
	{
		return m_metadataValues.size();
	}

	public void clone(RepositoryItemMetadataSet originalMetadataSet)
	{
		// Previous entries are discarded, not merged; the copies mean later edits to the original
		// set's entries don't reach this one.
		m_metadataValues = new TreeMapNoReplacements();

		Iterator iter = originalMetadataSet.iterator();
		while (iter.hasNext())
		{
			RepositoryItemMetadata metadata = (RepositoryItemMetadata)iter.next();
			RepositoryItemMetadata clonedmetadata = new RepositoryItemMetadata();
			clonedmetadata.clone( metadata );
			m_metadataValues.put( clonedmetadata );
		}
	}

	public String toString()
	{
		return new ToStringBuilder( this ).append( m_metadataValues.toDisplayString() ).toString();
	}
}
