/*
 * Makes a transformation metadata set from any repository metadata set. clone swaps in a fresh
 * map, then copies each source entry into a new TransformationMetadata and stores that copy.
 */
package com.eldatra.xmltransformer.persistencetransition;

import com.eldatra.common.util.misc.TreeMapNoReplacements;
import com.eldatra.repository.data.RepositoryItemMetadata;
import com.eldatra.repository.data.RepositoryItemMetadataSet;

import java.util.Iterator;

public class TransformationMetadataSet extends RepositoryItemMetadataSet
{
    public void clone(RepositoryItemMetadataSet originalMetadataSet)
    {
        // Starting from a new map drops whatever the set held before, so afterwards it reflects
        // only the source.
        m_metadataValues = new TreeMapNoReplacements();

        Iterator iter = originalMetadataSet.iterator();
        while (iter.hasNext())
        {
            RepositoryItemMetadata metadata = (RepositoryItemMetadata) iter.next();

            TransformationMetadata transformationmetadata = new TransformationMetadata();
            transformationmetadata.clone(metadata);

            m_metadataValues.put(transformationmetadata);
        }
    }
}
