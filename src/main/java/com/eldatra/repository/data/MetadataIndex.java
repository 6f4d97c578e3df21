package com.eldatra.repository.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.feed.data.Feed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Index of the repository items of a hierarchy by metadata name and value.
 */

public class MetadataIndex
{
    private static int UNLOAD_BATCH_SIZE = 2000;

    private static final Logger s_logger = Logger.getLogger(MetadataIndex.class) ;

    /** This is the index of all the repository items that are currently managed. The outer map is
     *  organized by metadata name and its value, which is an inner map organized by metadata value. 
     * The entries of the inner map are sets of HierarchicalId; these are for the repository items
     *  that have the metadata value as key/value pair.
     */
    private Map<String, Map<String, Set<HierarchicalId>>> m_index =
        new HashMap<String, Map<String, Set<HierarchicalId>>>() ;

    /** maps the hierarchical ids of the repository items to the metadata set they represent.
     */
	private Map<HierarchicalId, RepositoryItemMetadataSet> m_indexedIdsMap = new HashMap<HierarchicalId, RepositoryItemMetadataSet>() ;

    /** Creates an index, populated from the given hierarchy if it is not null.
     */
	public static MetadataIndex create(Hierarchy m_hierarchyOrNull, boolean unloadItemsWhenFinished)
	{
	    MetadataIndex index = new MetadataIndex() ;
	    if (m_hierarchyOrNull != null)
	    {
	    	index.populate(m_hierarchyOrNull, unloadItemsWhenFinished);
	    }
	    return index ;
	}
	
	protected void populate(Hierarchy m_hierarchy, boolean unloadItemsWhenFinished)
	{
        // Nodes are collected here and handed to the persistent cache in batches of
        // UNLOAD_BATCH_SIZE, so the number of nodes waiting to be unloaded never exceeds that
        // size.
        final List<HierarchyNode> nodesToUnload = new ArrayList<HierarchyNode>(UNLOAD_BATCH_SIZE);
		final List<HierarchyNode> nodesToIndex =
		    m_hierarchy.getHierarchyNodes
		        (HierarchyNode.TraverseFolderTypesEnum.TRAVERSE_FOLDER_TYPES_ONLY,
	             HierarchyNode.TraverseInstantiatedChildNodesEnum.TRAVERSE_ALL_CHILD_NODES);
        int count = 0;
        final int total = nodesToIndex.size();
        s_logger.info("Populating MetadataIndex for " + total + " nodes...");
		final Iterator<HierarchyNode> iter = nodesToIndex.iterator();
		while (iter.hasNext()) {
			final HierarchyNode node = iter.next();
                try {
                   // Passing false keeps index() from unloading each node on its own; unloading
                   // happens in the batches below instead, which is cheaper than one unload call
                   // per node.
                   index(node, false); // we will unload everything at the end in batch instead, for efficiency
			} catch (FetchRuntimeException e) {
				s_logger.warn(e.getMessage());
			}
            count++;
            if (count % 1000 == 0) {
            	s_logger.info("MetadataIndex populated: " + count + " out of " + total + ".");
            }
            if (unloadItemsWhenFinished) {
                nodesToUnload.add(node);
                if (nodesToUnload.size() >= UNLOAD_BATCH_SIZE) {
                	unloadItemsFromPersistentCache(nodesToUnload);
                    nodesToUnload.clear();
                }
            }
                // Dropping each node from the traversal list once it is handled lets the list
                // shrink as the loop runs, so the nodes already processed do not stay referenced
                // until the end.
                iter.remove();
			}
            // This flushes the last partial batch. For example, 4500 nodes give two full unloads
            // of 2000 during the loop and one unload of 500 here; with an empty hierarchy an empty
            // list is passed.
            if (unloadItemsWhenFinished) {
            	unloadItemsFromPersistentCache(nodesToUnload);
              nodesToUnload.clear();
            }
            s_logger.info("MetadataIndex populated: " + count + " out of " + total + ".");
    }

    /**
     * Unloads the given nodes, their repository items and, for feeds, their agent wrappers
     * from the persistent cache in a single call.
     */
    private void unloadItemsFromPersistentCache(final List<HierarchyNode> nodesToUnload)
    {
        // The node comes first, then its item, then, for a feed, the feed's agent wrapper. All of
        // them go to the persistent cache in one unload call.
        final List<PersistentObject> items = new ArrayList<PersistentObject>();
        for (final HierarchyNode nodeToUnload : nodesToUnload) {
            items.add(nodeToUnload);
            // Only an item (or a feed's agent) already loaded is unloaded; one that failed to load
            // is not tried again.
            final RepositoryItem repositoryItem = nodeToUnload.propertyIsInstantiated(HierarchyNode.PROPERTY_ITEM) ? nodeToUnload.getItem() : null;
            if (repositoryItem != null) {
                items.add(repositoryItem);
                if (repositoryItem instanceof Feed && repositoryItem.propertyIsInstantiated(Feed.PROPERTY_AGENT_WRAPPER_FOR_NEW_REPOSITORY)) {
                        items.add(((Feed)repositoryItem).getAgentWrapperForNewRepository());
                }
            }
        }
        Persistence.unload(items, false);
    }
    
    /** Use this to add a single repository item to the index.
     */
    public void index(HierarchyNode node, boolean unloadItemsWhenFinished) {
		final RepositoryItem repositoryItem = node.getItem();
		// The node must have an item, because the item's metadata set is read here without a null
		// check.
		final RepositoryItemMetadataSet metadataSet = repositoryItem.getMetadataSet();
		// The metadata is indexed before any unload, since unloading may drop the item that the
		// metadata came from.
		index(node.getHierarchicalId(), metadataSet);
		if (unloadItemsWhenFinished) {
		    final List<HierarchyNode> nodesToUnload = new ArrayList<HierarchyNode>(1);
	        nodesToUnload.add(node);
			unloadItemsFromPersistentCache(nodesToUnload);
		}
	}

    /**
     * Each metadatum is added under its name and its upper-cased value. The whole set is then
     * remembered by id so that remove(id) can undo exactly these entries later.
     */
    public void index(HierarchicalId id, RepositoryItemMetadataSet metadataSet)
    {
        Iterator iter = metadataSet.iterator() ;
        while (iter.hasNext())
        {
            RepositoryItemMetadata metadata = (RepositoryItemMetadata)iter.next() ;
            index(id, metadata) ;
        }

        // If this id was indexed before, the old set is replaced here but its old entries stay in
        // m_index, so an id should be removed before it is indexed again.
        m_indexedIdsMap.put(id, metadataSet) ;
    }

    /** Low-level method that puts a single metadum into the index. The given id is associated with
     *  the name and value of the metadatum.
     */
    private void index(HierarchicalId id, RepositoryItemMetadata metadata)
    {
        String name = metadata.getName() ;
        // Values are upper-cased so that lookups ignore case: "Sports" and "SPORTS" fall into the
        // same set. Names are kept as given and still match case-sensitively.
        String value = metadata.getValue().toUpperCase() ;
        
        // extract the metadata values map for the given metadata name. Create, if necessary.
        Map<String, Set<HierarchicalId>> metadataValuesMap = m_index.get(name) ;
        if (metadataValuesMap == null)
        {
            metadataValuesMap = new HashMap<String, Set<HierarchicalId>>() ;
            m_index.put(name, metadataValuesMap) ;
        }

        // extract the set for the given value. Create, if necessary.
        Set<HierarchicalId> repositoryItemIds = metadataValuesMap.get(value) ;
        if (repositoryItemIds == null)
        {
            // A TreeSet keeps the ids ordered and free of duplicates, so HierarchicalId has to be
            // comparable.
            repositoryItemIds = new TreeSet<HierarchicalId>() ;
            metadataValuesMap.put(value, repositoryItemIds) ;
        }


        repositoryItemIds.add(id) ;
    }

    public RepositoryItemMetadataSet remove(HierarchyNode node)
    {
        return remove(node.getHierarchicalId()) ;
    }

    public RepositoryItemMetadataSet remove(HierarchicalId id)
    {
        // The metadata set recorded when the id was indexed drives the removal, not the item's
        // current metadata, so the entries taken out are the same ones that were put in. An id
        // that was never indexed returns null.
        RepositoryItemMetadataSet metadataSet = m_indexedIdsMap.remove(id) ;
        if (metadataSet != null)
        {
            Iterator iter = metadataSet.iterator() ;
            while (iter.hasNext())
            {
                RepositoryItemMetadata metadata = (RepositoryItemMetadata)iter.next() ;
                remove(id, metadata) ;
            }
        }
        return metadataSet ;
    }

    private void remove(HierarchicalId id, RepositoryItemMetadata metadata)
    {
        String name = metadata.getName() ;
        // The value must be upper-cased the same way as in index(...), or the key will not be
        // found.
        String value = metadata.getValue().toUpperCase() ;
        
        // extract the metadata values map for the given metadata name.
        Map<String, Set<HierarchicalId>> metadataValuesMap = m_index.get(name) ;
        if (metadataValuesMap == null)
        {
            return ;
        }

        // extract the set for the given value.
        Set<HierarchicalId> repositoryItemIds = metadataValuesMap.get(value) ;
        if (repositoryItemIds == null)
        {
            return ;
        }

        // remove the id from the set. Bookkeeping, if necessary.
        boolean isRemoved = repositoryItemIds.remove(id) ;
        // Empty value sets and empty name maps are pruned, so m_index never holds an empty entry
        // and a lookup miss means there is no match.
        if (isRemoved)
        {
            if (repositoryItemIds.size() == 0)
            {
                metadataValuesMap.remove(value) ;
            }
            if (metadataValuesMap.size() == 0)
            {
                m_index.remove(name) ;
            }
        }

    }


    /** Returns the information of the indexed repository items matching the given filter,
     *  or of all indexed items if there is no filter.
     */
    public Collection<ItemInformation> getItemInformationCollection(RepositoryItemMetadataFilter itemFilterOrNull, InformationTypeEnum a_enum)
    {
        // Set Operations
        if (itemFilterOrNull == null || itemFilterOrNull.getMetadataFilter().size() == 0)
        {
            // With no filter, or an empty one, every indexed id is returned.
            return constructItemInformationSet(m_indexedIdsMap.keySet(),a_enum) ;
        }

        RepositoryItemMetadataSet filterSet = itemFilterOrNull.getMetadataFilter() ;

        Collection<ItemInformation> result = applySetOperations(filterSet, m_index,a_enum);
        return result ;
    }


    /** Returns TreeSet&lt;ItemInformation&gt; of the items matching every criterion of the filter set
     *  whose name is indexed.
     */
    protected Collection<ItemInformation> applySetOperations
    (RepositoryItemMetadataSet filterSet, Map<String,Map<String,Set<HierarchicalId>>> index, InformationTypeEnum a_enum)
    {
        // The result stays null until the first criterion whose name is indexed; each later
        // criterion narrows it by intersection (AND).
        Collection<ItemInformation> result = null ;

        Iterator iter = filterSet.iterator() ;
        while (iter.hasNext())
        {
            RepositoryItemMetadata filterCriterium = (RepositoryItemMetadata)iter.next() ;

            String name = filterCriterium.getName() ;
            String value = filterCriterium.getValue().toUpperCase() ;


            // Look for name ...
            Map<String,Set<HierarchicalId>> metadataValuesMap = index.get(name) ;
            // A name that nothing in the index carries does not restrict the result. If every
            // criterion has such a name, the result is empty rather than all items.
            if (metadataValuesMap == null)
            {
                // there was no entry for the given name, so this criterion is ignored.
                continue ;
            }

            // Look for value
            Set<HierarchicalId> repositoryItemIds = metadataValuesMap.get(value) ;
            // A known name with an unknown value can match no item, so the whole AND is empty and
            // the loop stops early.
            if (repositoryItemIds == null)
            {
                // there was no entry for the given value, so the filter set is not contained in the metadata set of any repository item.
                // thus, we are finished.
                return new TreeSet<ItemInformation>() ;
            }

            Collection<ItemInformation> filteredSet = constructItemInformationSet(repositoryItemIds,a_enum) ;
            if (result == null)
            {
                result = filteredSet ;
            }
            else
            {
                // The intersection relies on ItemInformation equality. Both sets are built with
                // the same information type, so equal ids compare equal here.
                result.retainAll(filteredSet) ;
            }
            
        }

        if (result == null)
        {
            return new TreeSet<ItemInformation>() ;
        }

        return result ;
    }

    /** Returns Collection&lt;ItemInformation&gt;.
     */
    private Collection<ItemInformation> constructItemInformationSet(Set<HierarchicalId> repositoryItemIds,final InformationTypeEnum a_enum)
    {
        // The TreeSet orders the results, so ItemInformation has to be comparable.
        Collection<ItemInformation> itemInfoSet = new TreeSet<ItemInformation>() ;

        for (HierarchicalId id:repositoryItemIds)
        {
            RepositoryItemMetadataSet metadataSet = null;

            switch (a_enum) {
                case ALL:
                    metadataSet = m_indexedIdsMap.get(id);
                    break;

                case ID_ONLY:
                    // ID_ONLY skips the lookup of the metadata set and gives each entry a null
                    // metadata set.
                    metadataSet = null;
                    break;

                default:
                    throw new FetchRuntimeException("Unknown InformationTypeEnum value: '" + a_enum + "'.");
            }

            ItemInformation itemInfo = new ItemInformation(id, metadataSet);
            itemInfoSet.add(itemInfo);
        }

        return itemInfoSet ;
    }
}
