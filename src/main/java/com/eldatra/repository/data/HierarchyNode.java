package com.eldatra.repository.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.persistence2.PersistentObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class HierarchyNode extends PersistentObject
{
	public static final String  PROPERTY_ITEM_TYPE                                = "itemType";
	public static final String  PROPERTY_ITEM                                     = "item";
	public static final String  PROPERTY_PARENT                                   = "parent";
	public static final String  PROPERTY_CHILD_LIST                               = "child";

	public enum TraverseFolderTypesEnum
	{
		TRAVERSE_FOLDER_TYPES_ONLY,
        TRAVERSE_ALL_ITEM_TYPES
	}

	public enum TraverseInstantiatedChildNodesEnum
	{
		TRAVERSE_INSTANTIATED_CHILD_NODES_ONLY,
        TRAVERSE_ALL_CHILD_NODES
	}

    private final static Logger s_logger = Logger.getLogger(HierarchyNode.class);

    private RepositoryItemType m_itemType;
    private RepositoryItem m_item;
    private HierarchyNode m_parent;
    private List<HierarchyNode> m_child;
    
    
    //----- Constructors -----
    
    public HierarchyNode(short classId, short objectId)
    {
        super(classId, objectId);
    }
    
    
    
    //----- Overriden hooks & virtuals -----
    
    public void postLoad(FileInfo fileInfo)
    {
        // Called after the node is read from its file info, so only keys are stored for item,
        // parent and children; the referenced objects are looked up later through the reference
        // map. The owning hierarchy must already be set, or getHierarchy() fails here.
        Repository repository=getHierarchy().getRepository();
        
        // Derive the HierarchyNode's itemType property
        
        setItemType(repository.getRepositoryItemType(fileInfo));
        
        // Derive the HierarchyNode's item property
        
        Key itemKey=buildItemKey();
        // A null key means the item type has no item class, so no item reference is recorded at
        // all.
        if (itemKey!=null) putPersistenceObjectReferenceMap(PROPERTY_ITEM, itemKey);

        // Derive the HierarchyNode's parent property
        
        Key parentKey=buildParentKey();
        // The root has no parent, so its key is null and no parent reference is recorded, which is
        // what isRoot() relies on.
        if (parentKey!=null) putPersistenceObjectReferenceMap(PROPERTY_PARENT, parentKey);
        
        // Derive the HierarchyNode's child property
        
        putPersistenceObjectReferenceMap(PROPERTY_CHILD_LIST, buildChildKeyList(fileInfo));
    }
    
    
    
    //----- Derived attribute implementations -----

	/**
	 * Return the dependent object key to the node's parent hierarchy node
	 * 	   derives attribute parent from self key
	 */
	private Key buildParentKey()
	{
		Key parentKey=null;
		
        String relativePath=getRelativeKey().toStringRelativeOnly();
		HierarchicalId hierarchicalId=HierarchicalId.newInstance(relativePath);
		// A relative path with zero parts is the root; any other node, for example "a/b", gets the
		// parent key built from "a".
		if (hierarchicalId.getNumberOfParts()>0)	// exclude root
		{
			String relativeParentPath=hierarchicalId.getParentHierarchicalId().toString();
			// Parent and children live under the same owner, so their keys reuse the owner's
			// absolute key and differ only in the relative path.
			parentKey=Key.newInstance(HierarchyNode.class, null, getOwner().getAbsoluteKey(), relativeParentPath);
		}

		return parentKey;
	}

	/**
	 * Return the dependent object key to a child hierarchy node
	 * 	   derives attribute child from self key and the child's file info
	 */
	private Key buildChildKey(FileInfo childFileInfo)
	{
        String relativePath=getRelativeKey().toStringRelativeOnly();
        HierarchicalId hierarchicalId=HierarchicalId.newInstance(relativePath);
        // The child id is this node's id with the child's file name appended, for example "a" plus
        // "b" gives "a/b".
        HierarchicalId childHierarchicalId=HierarchicalId.newInstance(hierarchicalId, childFileInfo.getName());
        String relativeChildPath=childHierarchicalId.toString();
        Key childKey=Key.newInstance(HierarchyNode.class, null, getOwner().getAbsoluteKey(), relativeChildPath);
        
        return childKey;
	}
	
	/**
	 * Return a list of dependent object keys to the node's child hierarchy nodes,
	 * 	   skipping children whose item type is NONE
	 */
	private List<Key> buildChildKeyList(FileInfo fileInfo)
	{
	    Repository repository=getHierarchy().getRepository();
	    List<Key> keyList=new ArrayList<Key>();
		// A file info with no children yields an empty list, never null, so the child reference is
		// always recorded.
		if (fileInfo.getChildren()!=null)
		{
            for (Iterator iterator=fileInfo.getChildren().iterator(); iterator.hasNext();)
            {
                FileInfo childFileInfo=(FileInfo)iterator.next();
                RepositoryItemType childType=repository.getRepositoryItemType(childFileInfo);
                // Children whose item type id is "NONE" get no node key, so they never appear as
                // child nodes.
                if (!childType.getId().equals("NONE"))
                {
                    keyList.add(buildChildKey(childFileInfo));
                }
            }
		}
		
        return keyList;
	}

	
    
	/**
	 * Return the absolute key to the node's bound repository item, or null
	 * if the item type has no item class
	 */
	private Key buildItemKey()
	{
	    Key itemKey=null;
	    Repository repository=getHierarchy().getRepository();
	    Class itemClass=getItemType().getItemClass();
		if (itemClass!=null)
		{
            // The item shares the node's relative key parts, but its key sits under the
            // repository's absolute key and not under the hierarchy's.
            Key itemRelativeKey=Key.newInstance(itemClass, getRelativeKey().getRelativeKeyParts());
            itemKey=Key.newInstance(repository.getAbsoluteKey(), itemRelativeKey);
		}
		
        return itemKey;
	}

	
    
    //----- Constructors -----

    public HierarchyNode()
    {
        this(null, null);
    }

    
    
    public HierarchyNode(RepositoryItemType itemType)
    {
        this(itemType, null);
    }

    
    
    public HierarchyNode(RepositoryItemType itemType, RepositoryItem item)
    {
        // A node built in memory starts with an empty child list; a node loaded from file info
        // gets its children through postLoad.
        m_child=new ArrayList<HierarchyNode>();
        setItemType(itemType);
        setItem(item);
    }

    
    
    
    //----- Accessors and mutators

    public Hierarchy getHierarchy()
    {
        return (Hierarchy) getOwner();
    }
    
    
    
    public boolean setHierarchy(Hierarchy hierarchy)
    {
        return setOwner(hierarchy);
    }

    
    
    /**
     * Returns the item type.
     */
    public RepositoryItemType getItemType()
    {
        return (RepositoryItemType) super.getPropertyValue(PROPERTY_ITEM_TYPE);
    }



    public boolean setItemType(RepositoryItemType newValue)
    {
        return super.setPropertyValue(PROPERTY_ITEM_TYPE, newValue);
    }



    public RepositoryItem getItem()
    {
        return (RepositoryItem) super.getPropertyValue(PROPERTY_ITEM);
    }



    public boolean setItem(RepositoryItem newValue)
    {
        return super.setPropertyValue(PROPERTY_ITEM, newValue);
    }



    public HierarchyNode getParent()
    {
        return (HierarchyNode) super.getPropertyValue(PROPERTY_PARENT);
    }

    
    
    public boolean setParent(HierarchyNode newValue)
    {
        return super.setPropertyValue(PROPERTY_PARENT, newValue);
    }

    
    
    @SuppressWarnings("unchecked")
    public List<HierarchyNode> getChildren()
    {
        List<HierarchyNode> children=(List<HierarchyNode>) super.getPropertyValue(PROPERTY_CHILD_LIST);
        return children;
    }

    
    
    public boolean addChild(HierarchyNode newValue)
    {
        return super.addPropertyValueToList(PROPERTY_CHILD_LIST, newValue);
    }


    
    public boolean addChild(int index, HierarchyNode newValue)
    {
        return super.addPropertyValueToList(PROPERTY_CHILD_LIST, newValue, index);
    }


    
    public HierarchyNode removeChild(int index)
    {
        return (HierarchyNode) super.removePropertyValueFromList(PROPERTY_CHILD_LIST, index);
    }


    
    public HierarchyNode replaceChild(int index, HierarchyNode newValue)
    {
        return (HierarchyNode) super.replacePropertyValueInList(PROPERTY_CHILD_LIST, newValue, index);
    }


    
    public boolean clearChildren()
    {
        return super.clearPropertyValueList(PROPERTY_CHILD_LIST);
    }


    
    /**
     * Return the relative key string part (i.e. the item id), the leading
     * portion of which represents the hierarchy node identifier.
     */
    public String getId()
    {
        // Only the first text part of the relative key is the node id; getHierarchicalId() and
        // getName() both derive from it.
        return getRelativeKey().toTextArray()[0];
    }



    /**
     * Return the hierarchical id, which reflects the nested location of the
     * hierarchy node within the hierarchy.
     */
    public HierarchicalId getHierarchicalId()
    {
        HierarchicalId hierarchicalId=HierarchicalId.newInstance(this.getId());
        return hierarchicalId;
    }



    /**
     * Return the terminal part of the hierarchical id.
     */
    public String getName()
    {
        return getHierarchicalId().getLastPart();
    }



    public boolean isRoot()
    {
        // Root is defined by having no parent, which postLoad keeps by recording no parent key for
        // the zero-part path.
        return getParent()==null;
    }



    /**
     * Return the hierarchy node's associated repository
     */
    public Repository getRepository()
    {
        return getHierarchy().getRepository();
    }

    
    
    //----- Incremental load -----

    synchronized public static void unloadChildNodesAndRepositoryItems(Collection<HierarchyNode> hierarchyNodes, boolean unloadNodes, boolean unloadRepositoryItems, boolean clearFileInfoCache)
    {
        /* Logic:
         * create a list of all hierarchynodes and item keys that need to be unloaded
         * unload
         * for any remaining grandchild nodes, reset their parent reference properties
         */
        
        // Harvest the list of child nodes of all of the nodes, and keep track of
        // the grandchild nodes we'll need to reset the parent references on.
        
        List<Object> nodesAndItemKeysToUnload=new ArrayList<Object>();
        // Children and grandchildren are collected before anything is unloaded, because once
        // unloaded their child lists can no longer be read.
        List<HierarchyNode> allChildNodes=new ArrayList<HierarchyNode>();
        List<HierarchyNode> allGrandchildNodes=new ArrayList<HierarchyNode>();
        for (HierarchyNode hierarchyNode : hierarchyNodes)
        {
            // Only child lists that are already instantiated are walked, so gathering the nodes
            // never forces a load.
            if (hierarchyNode.propertyIsInstantiated(PROPERTY_CHILD_LIST))
            {
                List<HierarchyNode> childNodes=hierarchyNode.getChildren();
                allChildNodes.addAll(childNodes);
                for (HierarchyNode childNode : childNodes)
                {
                    if (childNode.propertyIsInstantiated(PROPERTY_CHILD_LIST))
                    {
                        List<HierarchyNode> grandchildNodes=childNode.getChildren();
                        allGrandchildNodes.addAll(grandchildNodes);
                    }
                }
            }
        }
        if (unloadNodes) nodesAndItemKeysToUnload.addAll(allChildNodes);
        List<HierarchyNode> itemInstantiatedNodes=new ArrayList<HierarchyNode>();
        List<Key> itemInstantiatedKeys=new ArrayList<Key>();
        if (unloadRepositoryItems)
        {
            // Item keys come from getItemKey(), which also works for items that were never loaded,
            // because it builds the key when the item is not instantiated.
            for (HierarchyNode hierarchyNode : hierarchyNodes) nodesAndItemKeysToUnload.add(hierarchyNode.getItemKey());
            for (HierarchyNode childNode : allChildNodes) nodesAndItemKeysToUnload.add(childNode.getItemKey());
            List<HierarchyNode> keptNodes=new ArrayList<HierarchyNode>(hierarchyNodes);
            if (!unloadNodes) keptNodes.addAll(allChildNodes);
            for (HierarchyNode keptNode : keptNodes)
            {
                if (keptNode.propertyIsInstantiated(PROPERTY_ITEM))
                {
                    itemInstantiatedNodes.add(keptNode);
                    itemInstantiatedKeys.add(keptNode.getItemKey());
                }
            }
        }
        
        // Unload the child nodes (and/or repository items)
        
        Persistence.unload(nodesAndItemKeysToUnload, false);
        
        // Fosterize the item references of nodes that stay loaded, as unloadItem does
        
        for (int i=0; i<itemInstantiatedNodes.size(); i++) itemInstantiatedNodes.get(i).putPersistenceObjectReferenceMap(PROPERTY_ITEM, itemInstantiatedKeys.get(i));
        
        // Clear the filetree subtree cache
        
        if (clearFileInfoCache)
        {
            for (HierarchyNode hierarchyNode : hierarchyNodes)
            {
                Persistence.clearFileInfoCache(hierarchyNode.getAbsoluteKey().toPathLikeString());
            }
        }
        
        // CRITICAL: reset the foster parent references we bulldozed 
        
        if (unloadNodes)
        {
            // Unloading the children clears the child references held by these nodes, so they are
            // rebuilt from fresh file info as keys. Without this the nodes would keep references
            // to unloaded objects.
            for (HierarchyNode hierarchyNode : hierarchyNodes)
            {
                FileInfo fileInfo=hierarchyNode.getFactory().getFileInfo(hierarchyNode.getAbsoluteKey());
                List<Key> childKeyList=hierarchyNode.buildChildKeyList(fileInfo);
                hierarchyNode.putPersistenceObjectReferenceMap(PROPERTY_CHILD_LIST, childKeyList);
            }
            
            // And the grandchildren
            
            for (HierarchyNode grandchildNode : allGrandchildNodes)
            {
                // Grandchildren stay loaded but their parent was unloaded, so their parent
                // reference is set back to a key and resolves to the reloaded parent when next
                // used.
                grandchildNode.putPersistenceObjectReferenceMap(PROPERTY_PARENT, grandchildNode.buildParentKey());
            }
        }
    }


    
    /**
     * Unload the repository items keyed by all descendent loaded hierarchy nodes and/or hierarchy nodes.
     * This also discards any cached file info for the descendent nodes.  This program logic does the 
     * same thing as the singleton unloadDescendentNodesAndRepositoryItems except that it operates
     * against a pre-harvested list of root hierarchy nodes instead of the descendents of a single contextual
     * hierarchy node.
     * 
     * @param unloadNodes
     * @param unloadRepositoryItems
     * @param clearFileInfoCache
     */
    synchronized public static void unloadDescendentNodesAndRepositoryItems(Collection<HierarchyNode> hierarchyNodes, boolean unloadNodes, boolean unloadRepositoryItems, boolean clearFileInfoCache)
    {
        List<Object> nodesAndItemKeysToUnload=new ArrayList<Object>();
        List<HierarchyNode> allDescendentNodes=new ArrayList<HierarchyNode>();
        for (HierarchyNode hierarchyNode : hierarchyNodes)
        {
            // Only instantiated child lists are walked, so no unloaded part of the tree is loaded
            // just to be unloaded again.
            List<HierarchyNode> descendentNodes=hierarchyNode.getDescendentHierarchyNodes(TraverseFolderTypesEnum.TRAVERSE_ALL_ITEM_TYPES, TraverseInstantiatedChildNodesEnum.TRAVERSE_INSTANTIATED_CHILD_NODES_ONLY);
            allDescendentNodes.addAll(descendentNodes);
        }
        if (unloadNodes) nodesAndItemKeysToUnload.addAll(allDescendentNodes);
        List<HierarchyNode> itemInstantiatedNodes=new ArrayList<HierarchyNode>();
        List<Key> itemInstantiatedKeys=new ArrayList<Key>();
        if (unloadRepositoryItems)
        {
            for (HierarchyNode hierarchyNode : hierarchyNodes) nodesAndItemKeysToUnload.add(hierarchyNode.getItemKey());
            for (HierarchyNode descendentNode : allDescendentNodes) nodesAndItemKeysToUnload.add(descendentNode.getItemKey());
            List<HierarchyNode> keptNodes=new ArrayList<HierarchyNode>(hierarchyNodes);
            if (!unloadNodes) keptNodes.addAll(allDescendentNodes);
            for (HierarchyNode keptNode : keptNodes)
            {
                if (keptNode.propertyIsInstantiated(PROPERTY_ITEM))
                {
                    itemInstantiatedNodes.add(keptNode);
                    itemInstantiatedKeys.add(keptNode.getItemKey());
                }
            }
        }
        
        // Do the work
        
        Persistence.unload(nodesAndItemKeysToUnload, false);
        
        // Fosterize the item references of nodes that stay loaded, as unloadItem does
        
        for (int i=0; i<itemInstantiatedNodes.size(); i++) itemInstantiatedNodes.get(i).putPersistenceObjectReferenceMap(PROPERTY_ITEM, itemInstantiatedKeys.get(i));
        
        // Clear the filetree subtree cache
        
        if (clearFileInfoCache)
        {
            for (HierarchyNode hierarchyNode : hierarchyNodes)
            {
                Persistence.clearFileInfoCache(hierarchyNode.getAbsoluteKey().toPathLikeString());
            }
        }
        
        // CRITICAL: reset the foster parent references we bulldozed 
        
        if (unloadNodes)
        {
            for (HierarchyNode hierarchyNode : hierarchyNodes)
            {
                FileInfo fileInfo=hierarchyNode.getFactory().getFileInfo(hierarchyNode.getAbsoluteKey());
                // Every descendent is unloaded, so, unlike the child-only variant, no loaded node
                // is left holding a stale parent reference; only the given nodes need their child
                // keys rebuilt.
                hierarchyNode.putPersistenceObjectReferenceMap(PROPERTY_CHILD_LIST, hierarchyNode.buildChildKeyList(fileInfo));
            }
        }
    }

    
    
    /**
     * Unload the repository items keyed by all loaded immediate hierarchy nodes and/or hierarchy nodes.
     * This also discards any cached file info for the immediate nodes.
     * 
     * @param unloadNodes
     * @param unloadRepositoryItems
     * @param clearFileInfoCache
     */
    public synchronized void unloadChildNodesAndRepositoryItems(boolean unloadNodes, boolean unloadRepositoryItems, boolean clearFileInfoCache)
    {
        List<HierarchyNode> hierarchyNodes=new ArrayList<HierarchyNode>(1);
        hierarchyNodes.add(this);
        unloadChildNodesAndRepositoryItems(hierarchyNodes, unloadNodes, unloadRepositoryItems, clearFileInfoCache);
    }



    /**
     * Unload the repository items keyed by all descendent loaded hierarchy nodes and/or hierarchy nodes.
     * This also discards any cached file info for the descendent nodes.
     * 
     * @param unloadNodes
     * @param unloadRepositoryItems
     * @param clearFileInfoCache
     */
    public synchronized void unloadDescendentNodesAndRepositoryItems(boolean unloadNodes, boolean unloadRepositoryItems, boolean clearFileInfoCache)
    {
        List<HierarchyNode> hierarchyNodes=new ArrayList<HierarchyNode>(1);
        hierarchyNodes.add(this);
        unloadDescendentNodesAndRepositoryItems(hierarchyNodes, unloadNodes, unloadRepositoryItems, clearFileInfoCache);
    }

    
    
    public synchronized void unloadItem(boolean clearFileInfoCache)
    {
        // Unload the item
        
        boolean isInstantiated=propertyIsInstantiated(PROPERTY_ITEM);
        // The key is read before the unload, while the item may still be instantiated, so the same
        // key can be stored again afterwards.
        Key itemKey=getItemKey();
        Persistence.unload(itemKey, clearFileInfoCache);

        // CRITICAL: fosterize this hierarchy node again, to avoid side-effects from the unload if it was instantiated
        
        if (isInstantiated) putPersistenceObjectReferenceMap(PROPERTY_ITEM, itemKey);
    }



    /**
     * Given a hierarchy node, return the absolute key of the
     * bound item, which it in turn was bound to by key (whether or not the 
     * binding was subsequently instantiated).
     * 
     * Note that although a node may have a bound item, the node is not
     * required to have a link back to its bound item except
     * when the binding back link has been established by instantiating
     * the property in the forward link direction.
     */
    public Key getItemKey()
    {
        // Return the item key, either preserved in the property
        // map, or built on the fly
        
        Key key=null;
        // When the item is instantiated its own absolute key is used; otherwise the key is derived
        // from the item type, which gives null when there is no item class.
        if (getPersistentState().propertyIsInstantiated(PROPERTY_ITEM))
        {
            key=getItem().getAbsoluteKey();
        }
        else
        {
            key=buildItemKey();
        }
        
        return key;
    }
 

    
    /**
     * Call the other signature, but add this hierarchy node to the first
     * position in the list.
     */
    public List<HierarchyNode> getSelfAndDescendentHierarchyNodes(TraverseFolderTypesEnum traverseFolderTypesEnum, TraverseInstantiatedChildNodesEnum traverseInstantiatedChildNodesEnum)
    {
        List<HierarchyNode> nodes=getDescendentHierarchyNodes(traverseFolderTypesEnum, traverseInstantiatedChildNodesEnum);
        // The node is put at index 0, so callers see a pre-order list that starts with this node.
        nodes.add(0, this);
        return nodes;
    }



    /**
     * Fetch this node's entire descendent hierarchy.
     * 
     * @param traverseFolderTypesEnum
     *            TRAVERSE_FOLDER_TYPES_ONLY to traverse only nodes that are
     *            folders, TRAVERSE_ALL_ITEM_TYPES to traverse all nodes,
     *            regardless of type
     * @param traverseInstantiatedChildNodesEnum
     *            TRAVERSE_INSTANTIATED_CHILD_NODES_ONLY to traverse only
     *            instantiated children properties, TRAVERSE_ALL_CHILD_NODES to
     *            traverse all children properties.
     */
    public List<HierarchyNode> getDescendentHierarchyNodes(TraverseFolderTypesEnum traverseFolderTypesEnum, TraverseInstantiatedChildNodesEnum traverseInstantiatedChildNodesEnum)
    {
        List<HierarchyNode> nodeList=new ArrayList<HierarchyNode>();
        addDescendentHierarchyNodes(this, nodeList, traverseFolderTypesEnum, traverseInstantiatedChildNodesEnum);
        return nodeList;
    }



    /**
     * Return a list of this hierarchy node's ancestors that are empty folders.
     * 
     * @return List of hierarchy nodes with the final element being the topmost
     *         empty ancestor folder.  The list will NOT include hierarchy
     *         nodes that are non-empty, non-folders, or root.
     */
    public List<HierarchyNode> getEmptyAncestorFolderHierarchyNodes()
    {
        HierarchyNode current=this.getParent();
        HierarchyNode parent=null;
        List<HierarchyNode> nodes=new ArrayList<HierarchyNode>();
        // The walk stops at the first ancestor that is null, root, not a "FOLDER" or has a child
        // besides the one on the path to this node.
        while (
                current!=null 
                && !current.isRoot()
                && current.getItemType().getId().equals("FOLDER") 
                && current.getChildren().size()==1              
              )
        {
            parent=current.getParent();
            nodes.add(current);
            current=parent;
        }
        
        return nodes;
    }
    
    
    
    public void deleteSelfAndEmptyAncestorFolderHierarchyNodes()
    {
        // Get the list of ancestors to delete
        
        List<HierarchyNode> nodesToDelete=getEmptyAncestorFolderHierarchyNodes();
        
        // Delete self, then empty ancestors
        
        this.getItem().delete();
        this.delete();
        // Ancestors are deleted nearest first, in the order getEmptyAncestorFolderHierarchyNodes
        // returned them.
        for (HierarchyNode node : nodesToDelete)
        {
            node.getItem().delete();
            node.delete();
        }
    }

    
    
    private void addDescendentHierarchyNodes(HierarchyNode node, List<HierarchyNode> nodeList, TraverseFolderTypesEnum traverseFolderTypesEnum, TraverseInstantiatedChildNodesEnum traverseInstantiatedChildNodesEnum)
    {
        // Decide based on the two flags whether we are in a position to 
        // try to traverse children, or simply load them up and attempt to enqueue self
        
        boolean shouldTraverse=true;
        switch (traverseFolderTypesEnum)
        {
            case TRAVERSE_ALL_ITEM_TYPES:
                // nothing to do, shouldTraverse is already true
                break;
            case TRAVERSE_FOLDER_TYPES_ONLY:
                String itemTypeId=node.getItemType().getId();
                shouldTraverse=itemTypeId.equals("FOLDER");
                break;
            default:
                throw new FetchRuntimeException("Unknown TraverseFolderTypesEnum value: '" + traverseFolderTypesEnum + ".");
        }
        switch (traverseInstantiatedChildNodesEnum)
        {
            case TRAVERSE_ALL_CHILD_NODES:
                // nothing to do, keep the folder type decision
                break;
            case TRAVERSE_INSTANTIATED_CHILD_NODES_ONLY:
                // A node is traversed only if both settings allow it; with the instantiated-only
                // setting a child list that was not loaded is skipped and not loaded.
                shouldTraverse=shouldTraverse && node.propertyIsInstantiated(PROPERTY_CHILD_LIST);
                break;
            default:
                throw new FetchRuntimeException("Unknown TraverseInstantiatedChildNodesEnum value: '" + traverseInstantiatedChildNodesEnum + ".");
        }
        
        if (shouldTraverse)
        {
            for (HierarchyNode child : node.getChildren())
            {
                // Every child is added even when it is not traversed itself, so the list holds the
                // children of each traversed node in depth-first pre-order.
                nodeList.add(child);
                addDescendentHierarchyNodes(child, nodeList, traverseFolderTypesEnum, traverseInstantiatedChildNodesEnum);
            }
        }
    }
    
    
    
    public HierarchyNode getChildNode(HierarchicalId id)
    {
        HierarchyNode matchingChildNode=null;
        
        // Iterate through the children, retrieving them one at a time
        // and inspecting their hierarchical id
        
        List<HierarchyNode> childrenNodes=getChildren();
        // The loop stops at the first child whose hierarchical id matches, and null is returned
        // when none match. Calling getChildren() may load the child list.
        for (Iterator<HierarchyNode> iter=childrenNodes.iterator(); iter.hasNext() && matchingChildNode==null;)
        {
            HierarchyNode childNode=iter.next();
            if (childNode.getHierarchicalId().equals(id))
            {
                matchingChildNode=childNode;
            }
        }
        
        return matchingChildNode;
    }


}
