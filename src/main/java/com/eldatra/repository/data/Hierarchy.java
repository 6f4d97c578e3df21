/*
 * Holds the tree of HierarchyNode objects for the Repository that owns it, exposing the root node
 * and flat listings of nodes. Unloading works at two scales: the whole tree below the root, or a
 * single item. For a single item, the code walks the item's ancestors and reattaches missing child
 * nodes on both the walked node and any other cached copy. It then unloads everything below the
 * item's parent and drops the item's node key and item keys from persistence. The unload methods
 * are synchronized on the instance so they do not interleave, and a main method loads one
 * repository and logs every node.
 */
package com.eldatra.repository.data;

import com.eldatra.common.data.configuration.SystemConfigurator;
import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.common.util.javax.Throwables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Hierarchy extends PersistentObject {

    public static Hierarchy newInstance(Key key, FileInfo fileInfo, byte[] fileContents) {
        return new Hierarchy();
    }

    private Hierarchy() {
        // hidden
    }

    public Hierarchy(short classId, short instanceId) {
        super(classId, instanceId);
    }

    /**
     * Binds the root property to the HierarchyNode key with an empty relative path, so getRoot
     * resolves the root through that key.
     */
    public void postLoad(FileInfo fileInfo) {
        // Map our lone persistence object reference
        Key rootNodeKey = Key.newInstance(HierarchyNode.class, "");
        putPersistenceObjectReferenceMap(PROPERTY_ROOT, rootNodeKey);
    }

    public Repository getRepository() {
        // The owner is expected to be a Repository; any other owner makes this cast fail.
        return (Repository) getOwner();
    }
    
    public final static String PROPERTY_ROOT = "root";
    public final static String PROPERTY_NODE = "node";

    public HierarchyNode getRoot() {
        return (HierarchyNode) super.getPropertyValue(PROPERTY_ROOT);
    }

    public boolean setRoot(HierarchyNode newValue) {
        return super.setPropertyValue(PROPERTY_ROOT, newValue);
    }
    
    /**
     * A node belongs to at most one hierarchy: it is first removed from any previous one, and the
     * method always returns true.
     */
    public boolean addHierarchyNode(HierarchyNode node) {
        if (node.getHierarchy() != null) {
            node.getHierarchy().removeHierarchyNode(node);
        }
        
        node.setHierarchy(this);
        
        return true;
    }
    
    /**
     * Returns false and changes nothing when the node belongs to no hierarchy or to a different
     * one.
     */
    public boolean removeHierarchyNode(HierarchyNode node) {
        if ((node.getHierarchy() != null) && node.getHierarchy().equals(this)) {
            node.setHierarchy(null);
            return true;
        }
        
        return false;
    }

    /**
     * Descendants are unloaded first, and the root itself only when unloadNodes is set, so with
     * unloadNodes false the root stays loaded.
     */
    public synchronized void unloadAllNodesAndRepositoryItems(
        boolean unloadNodes,
        boolean unloadRepositoryItems,
        boolean clearFileInfoCache) {
            
        HierarchyNode root = getRoot();
        root.unloadDescendentNodesAndRepositoryItems(unloadNodes, unloadRepositoryItems, clearFileInfoCache);
        if (unloadNodes) {
            // unload the whole thing
            Persistence.unload(root, clearFileInfoCache);
        }
    }

    /**
     * The returned list includes the root itself along with its descendants, filtered by the two
     * traversal options.
     */
    public List<HierarchyNode> getHierarchyNodes(
        HierarchyNode.TraverseFolderTypesEnum traverseFolderTypesEnum,
        HierarchyNode.TraverseInstantiatedChildNodesEnum traverseInstantiatedChildNodesEnum) {
        
        return getRoot().getSelfAndDescendentHierarchyNodes(traverseFolderTypesEnum, traverseInstantiatedChildNodesEnum);
    }
    
    /**
     * Each id is unloaded in turn under the same lock; synchronized locks are reentrant, so the
     * nested synchronized call does not block.
     */
    public synchronized void unloadNodesAndRepositoryItems(List<HierarchicalId> itemIds, boolean unloadRepositoryItem) {
        for (HierarchicalId itemId : itemIds) {
            unloadNodeAndRepositoryItem(itemId, unloadRepositoryItem);
        }
    }
    
    private static final Logger s_logger = Logger.getLogger(Hierarchy.class);
    
    public synchronized void unloadNodeAndRepositoryItem(HierarchicalId itemId, boolean unloadRepositoryItem) {
        s_logger.debug("Unloading node: " + itemId);
        
        /*
         * Step down the tree along the item's ancestors, instantiating nodes as necessary, until reaching the
         * item's parent node. unloadDescendentNodesAndRepositoryItems() then unloads everything below that node.
         */
        HierarchyNode currentNode = getRoot();
        List<HierarchicalId> ancestorIds = itemId.getAncestorHierarchicalIds();
        
        for (HierarchicalId ancestorId : ancestorIds) {
            HierarchyNode matchingChildNode = null;
            // If the current node's children are not instantiated, no child is looked up and
            // currentNode becomes null. Later ancestors then skip this descent but still get the
            // cached-copy check below.
            if (currentNode != null && currentNode.propertyIsInstantiated("child")) {
                matchingChildNode = currentNode.getChildNode(ancestorId);
                if (matchingChildNode == null) {
                    // A child missing from the loaded children is loaded by its key under this
                    // hierarchy, and attached only if loading returned it.
                    Key matchingChildNodeKey = Key.newInstance(
                        HierarchyNode.class, null, getAbsoluteKey(), ancestorId.toString());
                    
                    matchingChildNode = (HierarchyNode) Persistence.load(matchingChildNodeKey);
                    if (matchingChildNode != null) {
                        currentNode.addChild(matchingChildNode);
                    }
                }
            }
            
            /*
             *  If a different cached copy of the parent node exists, attach the matching child to it as well
             */
                        
            Key cachedNodeKey = Key.newInstance(
                HierarchyNode.class, null, getAbsoluteKey(), ancestorId.getParentHierarchicalId().toString());
            // The key names the ancestor's parent node. The identity comparison with currentNode
            // limits the reattach to a separate cached instance, so that copy also lists the
            // ancestor as a child.
            if (Persistence.isInCache(cachedNodeKey)) {
                HierarchyNode cachedNode = (HierarchyNode) Persistence.load(cachedNodeKey);
                if (cachedNode != currentNode && cachedNode.propertyIsInstantiated("child")) {
                    boolean foundMatchingChildOfCachedNode = (cachedNode.getChildNode(ancestorId) != null);
                    if (!foundMatchingChildOfCachedNode) {
                        // not among the cached node's children; load it
                        Key matchingChildOfCachedNodeKey = Key.newInstance(
                            HierarchyNode.class, null, getAbsoluteKey(), ancestorId.toString());

                        HierarchyNode matchingChildOfCachedNode = 
                            (HierarchyNode) Persistence.load(matchingChildOfCachedNodeKey);
                        
                        if (matchingChildOfCachedNode != null) {
                            cachedNode.addChild(matchingChildOfCachedNode);
                        }
                    }
                }
            }
            
            // Descends one level; once a level cannot be resolved, currentNode stays null for the
            // rest of the walk.
            currentNode = matchingChildNode;
        }
        
        // Unloads below the parent only when the walk actually ended on the item's parent node. A
        // walk that stopped early leaves currentNode null or on a different node.
        if (currentNode != null && currentNode.getHierarchicalId().equals(itemId.getParentHierarchicalId())) {
            currentNode.unloadDescendentNodesAndRepositoryItems(true, unloadRepositoryItem, true);
        }
        
        // Also handle a cached parent node that the walk above did not reach
        
        Key cachedParentNodeKey = Key.newInstance(
            HierarchyNode.class, null, getAbsoluteKey(), itemId.getParentHierarchicalId().toString());
            
        if (Persistence.isInCache(cachedParentNodeKey)) {
            HierarchyNode cachedParentNode = (HierarchyNode) Persistence.load(cachedParentNodeKey);
            // The identity check keeps a parent already handled above from being unloaded a second
            // time.
            if (cachedParentNode != currentNode) {
                cachedParentNode.unloadDescendentNodesAndRepositoryItems(true, unloadRepositoryItem, true);
            }
        }

        // The item's own node key is unloaded whether or not its repository item is.
        List<Key> keys = new ArrayList<Key>();
        String itemIdAsString = itemId.toString();
        keys.add(
            Key.newInstance(
                HierarchyNode.class, null, getAbsoluteKey(), itemIdAsString)
        );

        if (unloadRepositoryItem) {
            // The item is keyed with its own class, the item class of one of the item types.
            for (Iterator i = RepositoryItemType.getAllTypes().iterator(); i.hasNext();) {
                Class itemClass = ((RepositoryItemType) i.next()).getItemClass();
                if (itemClass != null) {
                    // Item keys sit under the repository's absolute key, while node keys sit under
                    // this hierarchy's key. One key is added per type with an item class, so with
                    // three such types the list holds four keys.
                    keys.add(Key.newInstance(itemClass, null, getRepository().getAbsoluteKey(), itemIdAsString));
                }
            }
        }

        Persistence.unload(keys, true);
        

        s_logger.debug("Finished unloading node: " + itemId.toDisplayString());
    }
    
    public static void main(String[] args) {

        new SystemConfigurator().configure();
          
        // Define the $FetchHome mount point that the repository key depends upon.
        MountPoint mp = MountPoint.getInstance("$FetchHome", "C:/Program Files/Example Vendor");
        FileSystemPersistenceManager fpm = FileSystemPersistenceManager.getCurrent();
        fpm.addMountPoint(mp);
        
        // Loads the repository named "agents" under the "$FetchHome" mount point, then lists nodes
        // across all item types and all child nodes.
        Key reposKey = Key.newInstance(Repository.class, "$FetchHome", null, "agents");
        Repository r = (Repository) Persistence.load(reposKey);
        
        List<HierarchyNode> nodes = r.getHierarchy().getHierarchyNodes(
            HierarchyNode.TraverseFolderTypesEnum.TRAVERSE_ALL_ITEM_TYPES,
            HierarchyNode.TraverseInstantiatedChildNodesEnum.TRAVERSE_ALL_CHILD_NODES
        );
        
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            s_logger.debug("---------------------------");
            
            try {
                HierarchyNode node = (HierarchyNode) iter.next();
                s_logger.debug("Node: " + node.getRelativeKey());
                RepositoryItemType type = node.getItemType();
                s_logger.debug("ItemType: " + type.toDisplayString());
                RepositoryItem item = node.getItem();
                // getItem may return null, and then only the node and its type are logged.
                if (item != null) {
                    s_logger.debug("Item: " + item.getRelativeKey());
                }
            }
            catch (Throwable t) {
                // Log the failure and continue with the next node
                s_logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                s_logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                s_logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                s_logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                s_logger.error(Throwables.getStackTraceAsString(t));
                s_logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                s_logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                s_logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                s_logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        }
    }
}
