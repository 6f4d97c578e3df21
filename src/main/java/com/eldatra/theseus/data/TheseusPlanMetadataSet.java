package com.eldatra.theseus.data;

import com.eldatra.common.util.misc.TreeMapNoReplacements;
import com.eldatra.repository.data.RepositoryItemMetadata;
import com.eldatra.repository.data.RepositoryItemMetadataSet;

import java.util.Iterator;

/**
 * Defines a TheseusPlanMetadataSet object.
 *
 */
public class TheseusPlanMetadataSet
    extends RepositoryItemMetadataSet
{
    
    /**************************************************************************
     * Clone into this from the specified original. ONLY the values are cloned, 
     * not the original MetadataDefs.
     * 
     * @param originalMetadataSet the original from which to clone
     * 
     */
    @Override
    public void clone(RepositoryItemMetadataSet originalMetadataSet)
    {
        // A new map replaces the old values instead of merging with them. Because the map does not
        // allow replacement, two entries with the same key in the original would clash.
        m_metadataValues = new TreeMapNoReplacements();
        for (Iterator iter = originalMetadataSet.iterator(); iter.hasNext(); )
        {
            RepositoryItemMetadata metadata = (RepositoryItemMetadata)iter.next();
            // Each entry is copied into a TheseusPlanMetadata, so this set holds only that type
            // whatever type the original held.
            TheseusPlanMetadata theseusplanmetadata = new TheseusPlanMetadata();
            theseusplanmetadata.clone(metadata);
            m_metadataValues.put(theseusplanmetadata);
        }
    }
 
    
}
