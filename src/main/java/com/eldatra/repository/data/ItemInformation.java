/*
 * Pairs a hierarchical id with a metadata set, where equality, hash code and ordering all come
 * from the id alone, so two entries with the same id but different metadata count as equal and
 * sort together.
 */
package com.eldatra.repository.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemInformation implements Comparable
{

    private HierarchicalId m_id;
    private RepositoryItemMetadataSet m_metadata;

    public ItemInformation(HierarchicalId a_id, RepositoryItemMetadataSet a_meta)
    {
        m_id=a_id;
        m_metadata=a_meta;
    }

    public HierarchicalId getId()
    {
        return m_id;
    }

    public void setId(HierarchicalId a_id)
    {
        m_id=a_id;
    }

    public RepositoryItemMetadataSet getMetadataSet()
    {
        return m_metadata;
    }

    public void setMetadataSet(RepositoryItemMetadataSet a_metadata)
    {
        m_metadata=a_metadata;
    }

    /**
     * Metadata is ignored here, which keeps equals consistent with hashCode and compareTo.
     */
    public boolean equals(Object obj)
    {
        ItemInformation itemInfo=(ItemInformation) obj;
        return getId().equals(itemInfo.getId());
    }

    public int hashCode()
    {
        return getId().hashCode();
    }

    /**
     * Order follows HierarchicalId's own compareTo.
     */
    public int compareTo(Object obj)
    {
        ItemInformation itemInfo=(ItemInformation) obj;
        return getId().compareTo(itemInfo.getId());
    }

    public String toString()
    {
        // ObjectUtils.toString lets a null id or metadata print without throwing.
        return new ToStringBuilder(this).append("id", ObjectUtils.toString(m_id)).append("metadata", ObjectUtils.toString(m_metadata)).toString();
    }
}
