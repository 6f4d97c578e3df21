package com.eldatra.feed.data;

import com.eldatra.common.util.misc.TreeMapNoReplacements;
import com.eldatra.repository.data.RepositoryItemMetadata;
import com.eldatra.repository.data.RepositoryItemMetadataSet;

import java.util.Iterator;

/**
 * A FeedMetadataSet is a RepositoryItemMetadataSet that handles FeedMetadata
 * objects.
 **/
public class FeedMetadataSet extends RepositoryItemMetadataSet
{
    /**
     * Overrides RepositoryItemMetadataSet's method, copying each
     * metadata element as a FeedMetadata.
     **/
    public void clone(RepositoryItemMetadataSet originalMetadataSet)
    {
        // clear existing
        m_metadataValues = new TreeMapNoReplacements();

        // The map is replaced before copying, so earlier entries are dropped even if the source
        // set is empty.
        for (Iterator iter = originalMetadataSet.iterator(); iter.hasNext();)
        {
            RepositoryItemMetadata metadata = (RepositoryItemMetadata)iter.next();
            FeedMetadata feedmetadata = new FeedMetadata();
            feedmetadata.clone(metadata);
            // TreeMapNoReplacements does not replace existing entries, so entries with repeated
            // keys in the source may not all be kept.
            m_metadataValues.put(feedmetadata);
        } //END for repository item metadata values
    }

} //END class FeedMetadataSet
