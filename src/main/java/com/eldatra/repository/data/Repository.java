package com.eldatra.repository.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.schedule.data.Schedule;

import org.apache.log4j.Logger;

public class Repository extends PersistentObject
{
    public static final String PROPERTY_HIERARCHY = "hierarchy" ;
    public static final String PROPERTY_REPOSITORY_ITEM = "repositoryItem" ;
    public static final String PROPERTY_SCHEDULE = "schedule" ;
    public static final String PROPERTY_METADATA_INDEX = "metadataIndex" ;

    private static final Logger s_logger = Logger.getLogger(Repository.class) ;

    private Hierarchy m_hierarchy ;
    private Schedule m_schedule ;
    
    /**
     * Not serialized; built by createMetadataIndex.
     * 
     * @see MetadataIndex
     */
    private transient MetadataIndex m_metadataIndex = null ;

    public Repository(short categoryId,
                      short family)
    {
        super(categoryId,family) ;
    }


    /**
     * Registers the persistence references of the hierarchy and the schedule.
     * The metadata index is not created here; see createMetadataIndex.
     */
    @Override
    public void postLoad(FileInfo fileInfo)
    {
        // The references are registered by property name so the hierarchy and the schedule can be
        // resolved through these keys; the schedule's relative key matches the one set in
        // setSchedule.
        putPersistenceObjectReferenceMap(PROPERTY_HIERARCHY,Key.newInstance(Hierarchy.class,"")) ;
        putPersistenceObjectReferenceMap(PROPERTY_SCHEDULE, Key.newInstance(Schedule.class,"_schedule")) ;
    }
    
    public Repository()
    {
        
    }

    /**
     * Builds the metadata index from the hierarchy and sets it as this repository's
     * metadata index.
     * 
     * @see MetadataIndex
     */
    public void createMetadataIndex(boolean unloadItemsWhenFinished)
    {
        // A repository with no hierarchy gets an empty index instead of null.
        final MetadataIndex metadataIndex = MetadataIndex.create(this.getHierarchy(), unloadItemsWhenFinished);
        this.setMetadataIndex(metadataIndex);
    }

    public Hierarchy getHierarchy()
    {
        return (Hierarchy) super.getPropertyValue(PROPERTY_HIERARCHY) ;
    }

    public boolean setHierarchy(Hierarchy newValue)
    {
        return super.setPropertyValue(PROPERTY_HIERARCHY, newValue) ;
    }

    public Schedule getSchedule()
    {
        return (Schedule) super.getPropertyValue(PROPERTY_SCHEDULE) ;
    }

    public boolean setSchedule(Schedule newValue)
    {
        // The schedule is given the same relative key that postLoad registers, so both sides agree
        // on its key. A null schedule throws here.
        newValue.setRelativeKey(Key.newInstance(Schedule.class, "_schedule"));
        return super.setPropertyValue(PROPERTY_SCHEDULE, newValue) ;
    }

    public MetadataIndex getMetadataIndex()
    {
        // The index is stored through the property mechanism, not through the transient field, so
        // the field itself is never read here.
        return (MetadataIndex) super.getPropertyValue(PROPERTY_METADATA_INDEX) ;
    }

    public boolean setMetadataIndex(MetadataIndex newValue)
    {
        return super.setPropertyValue(PROPERTY_METADATA_INDEX, newValue) ;
    }

    /**
     * Assigns the repository of the given repository item to this repository.  Also, removes the given repository as
     * component from the current repository for the given repository item, if different.
     *
     * @return always true
     */
    public boolean addRepositoryItem(RepositoryItem item)
    {
        // An item can belong to only one repository, so a different previous owner first releases
        // the item before it is reassigned.
        Repository previousOwner = item.getRepository() ;
        if (previousOwner != null && previousOwner != this)
        {
            item.getRepository().removeRepositoryItem(item) ;
        }
        item.setRepository(this) ;

        return true ;
    }

    /**
     * Sets repository of the given item to null, if this repository is the current repository of the item.
     *
     * @return true if the given item has this repository as the owner.
     *          false otherwise
     */
    public boolean removeRepositoryItem(RepositoryItem item)
    {
        // Only the current owner can clear an item's repository; asking from any other repository
        // changes nothing.
        if (item.getRepository() == null ||
            ! item.getRepository().equals(this))
        {
            return false ;
        }

        item.setRepository(null) ;

        return true ;
    }

    public RepositoryItemType getRepositoryItemType(FileInfo fileInfo)
    {
        return RepositoryItemType.getTypeForFile(fileInfo) ;
    }

    //
    // Utility
    //

    /** Unloads the nodes and repository items of the hierarchy as requested, then unloads
     *  the hierarchy itself and clears the file info cache.
     *  @param unloadNodes - whether to unload hierarchy nodes.
     *  @param unloadRepositoryItems - whether to unload repository items.
     */
    public void refreshHierarchy(boolean unloadNodes, boolean unloadRepositoryItems)
    {
        final Hierarchy hierarchy = this.getHierarchy();
        // The nodes and items are unloaded before the hierarchy itself, and the file info cache is
        // cleared last, so the next access reloads from storage.
        hierarchy.unloadAllNodesAndRepositoryItems(unloadNodes, unloadRepositoryItems, false);
        Persistence.unload(hierarchy,false);
        Persistence.clearFileInfoCache();
    }
}
