package com.eldatra.repository.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.data.mvc.Model;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.persistence2.export.ExportResult;
import com.eldatra.feed.data.Feed;
import com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository;
import com.eldatra.xmltransformer.persistencetransition.TransformationWrapperForNewRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model of a repository export.  Currently only exports to a file system.
 */
public class RepositoryExporter extends Model
{
    /** The repository to export. */
    private Repository m_repository ;

    /** The hierarchy nodes contained in the repository to export. */
    private Set<HierarchyNode> m_nodes ;

    /** Maps the explicitly declared nodes to their implicitly declared
     *  nodes (such as agents and transformations, objects external to
     *  the hierarchy but strongly related to it).
     */
    private Map<HierarchyNode,List<HierarchyNode>> m_nodeToImplicitNodesMap;

    /** whether to include the repository object itself. */
    private boolean m_includeRepositoryObject;

    /** Whether to include all nodes in the repository object instead of only
     *  the added hierarchy nodes.
     */
    private boolean m_includeAllRepositoryItems ;

    /** Whether to also include the agents of exported feeds.  Does nothing
     *  if includeAllRepositoryItems == true.
     */
    private boolean m_includeAgentsOfExportedFeeds;

    /** Whether to also include the transformations of exported feeds.
     *  Does nothing if includeAllRepositoryItems == true.
     */
    private boolean m_includeTransformationsOfExportedFeeds;

    /** The type of the destination to which to export the repository. */
    private DestinationTypeEnum m_destinationType;

    /** The file to which to export, if the file system is the destination. */
    private File m_fileDestination;

    /** The email address to which to export, if email is the destination. */
    private String m_emailDestination;

    /** The FTP address to which to export, if FTP is the destination. */
    private String m_ftpDestination;

    public static final String PROPERTY_REPOSITORY = "repository" ;
    public static final String PROPERTY_NODES = "nodes" ;
    public static final String PROPERTY_NODE_TO_IMPLICIT_NODES_MAP = "nodeToImplicitNodesMap";
    public static final String PROPERTY_INCLUDE_REPOSITORY_OBJECT = "includeRepositoryObject" ;
    public static final String PROPERTY_INCLUDE_ALL_REPOSITORY_ITEMS = "includeAllRepositoryItems" ;
    public static final String PROPERTY_INCLUDE_AGENTS_OF_EXPORTED_FEEDS = "includeAgentsOfExportedFeeds" ;
    public static final String PROPERTY_INCLUDE_TRANSFORMATIONS_OF_EXPORTED_FEEDS = "includeTransformationsOfExportedFeeds" ;
    public static final String PROPERTY_DESTINATION_TYPE = "destinationType";
    public static final String PROPERTY_FILE_DESTINATION = "fileDestination";
    public static final String PROPERTY_EMAIL_DESTINATION = "emailDestination";
    public static final String PROPERTY_FTP_DESTINATION = "ftpDestination";

    /**
     * Supported types of destinations.
     */
    public enum DestinationTypeEnum
    {
        /** Supported; exports to a file system. */
        FILE_SYSTEM,

        /** not currently supported */
        E_MAIL,

        /** not currently supported */
        FTP
    }

    public void initialize()
    {
        m_repository = null ;

        // The fields set here are defaults for the model state. The getters read property values
        // instead, so the boolean getters depend on the properties being set; if one is missing,
        // unboxing the null throws.
        m_nodes = new HashSet<HierarchyNode>() ;

        m_includeRepositoryObject  = false;

        m_includeAllRepositoryItems  = false;

        m_includeAgentsOfExportedFeeds  = false;

        m_includeTransformationsOfExportedFeeds = false;

        m_destinationType = DestinationTypeEnum.FILE_SYSTEM ;

        m_fileDestination = null;

        m_emailDestination = "" ;

        m_ftpDestination = "" ;

        // This must run after m_nodes is set, because the map is built from getNodes().
        buildNodeToImplicitNodesMap() ;

    }

    public Repository getRepository()
    {
        return (Repository) super.getPropertyValue(PROPERTY_REPOSITORY) ;
    }

    public boolean setRepository(Repository newValue)
    {
        boolean valueChanged = super.setPropertyValue(PROPERTY_REPOSITORY, newValue) ;
        if (valueChanged)
        {
            // Switching the repository discards the selected nodes, since they belong to the old
            // repository's hierarchy.
            clearNodes() ; // this also calls buildNodeToImplicitNodesMap();
        }
        return valueChanged ;
    }

    public Set<HierarchyNode> getNodes()
    {
        return (Set) super.getPropertyValue(PROPERTY_NODES) ;
    }

    public List<HierarchyNode> getNodesSorted() {
        final Set<HierarchyNode> nodes = getNodes();
        final List<HierarchyNode> nodeList = new ArrayList<HierarchyNode>(nodes);
        // The sort gives a stable, repeatable export order, so HierarchyNode must be comparable.
        Collections.sort(nodeList);
        return nodeList;
    }

    /** Also builds and updates the node to implicit nodes map, needed for the
     *  export.
     *  @see RepositoryExporter#getNodeToImplicitNodesMap()
     */
    public boolean addNode(HierarchyNode newValue)
    {
        boolean valueChanged = super.addPropertyValueToCollection(PROPERTY_NODES, newValue) ;

        if (valueChanged)
        {
            buildNodeToImplicitNodesMap();
        }

        return valueChanged ;
    }

    /** Also builds and updates the node to implicit nodes map, needed for the
     *  export.
     *  @see RepositoryExporter#getNodeToImplicitNodesMap()
     */
    public boolean removeNode(HierarchyNode oldValue)
    {
        boolean valueChanged = super.removePropertyValueFromCollection(PROPERTY_NODES, oldValue) ;

        if (valueChanged)
        {
            buildNodeToImplicitNodesMap();
        }

        return valueChanged ;
    }

    /** Also builds and updates the node to implicit nodes map, needed for the
     *  export.
     *  @see RepositoryExporter#getNodeToImplicitNodesMap()
     */
    public boolean clearNodes()
    {
        boolean valueChanged = super.clearPropertyValueCollection(PROPERTY_NODES) ;

        if (valueChanged)
        {
            buildNodeToImplicitNodesMap();
        }

        return valueChanged ;
    }

    /**
     * Whether the node was explicitly added to the export.
     */
    public boolean isExplicitNode(HierarchyNode hierarchyNode) {
    	return getNodes().contains(hierarchyNode);
    }

    /**
     * Maps nodes explicitly included in the export to implicit nodes (such as agents,
     * transformations, and other such objects external to the hierarchy but strongly
     * related to it.)
     * <p>
     * @see RepositoryExporter#buildNodeToImplicitNodesMap()
     * @see RepositoryExporter#getImplicitNodes(HierarchyNode)
     */
    public Map<HierarchyNode, List<HierarchyNode>> getNodeToImplicitNodesMap()
    {
        return (Map) super.getPropertyValue(PROPERTY_NODE_TO_IMPLICIT_NODES_MAP) ;
    }

    /** Retrieves the implicitly included nodes for the given explicit node
     *  (such as the agent for an exported feed, or transformations for an
     *  exported feed).
     *  <p>
     * @param hierarchyNode the hierarchy node (must be explicitly included by the caller)
     * @return list of implicit nodes (such as for agents and transformations) related
     *            to the given hierarchy node
     * @see RepositoryExporter#buildNodeToImplicitNodesMap()
     */
    public List<HierarchyNode> getImplicitNodes(HierarchyNode hierarchyNode) {
    	// This returns null for a node that is not a feed, or that was not added explicitly;
    	// callers have to check for null.
    	return getNodeToImplicitNodesMap().get(hierarchyNode);
    }

    private boolean setNodeToImplicitNodesMap(HashMap<HierarchyNode, List<HierarchyNode>> newValue) {
        final boolean valueChanged = super.setPropertyValue(PROPERTY_NODE_TO_IMPLICIT_NODES_MAP, newValue);
        return valueChanged;
    }

    /**
     * Builds the map from each explicitly added feed node to the nodes included
     * implicitly alongside it, according to the settings of the RepositoryExporter
     * (the feed's agent and its transformations).
     * <p>
     * This rebuild occurs in the following cases:
     * <p>
     * * if the repository is changed
     * * if an explicit node is added
     * * if an explicit node is removed
     * * if explicit nodes are cleared
     * * if any boolean field changes that is used to determine implicit nodes
     *   (e.g., feed agents, feed transformations)
     * <p>
     * @see RepositoryExporter#getNodeToImplicitNodesMap()
     */
    private void buildNodeToImplicitNodesMap() {
        // The map is always rebuilt from scratch rather than patched, so it can never keep entries
        // for removed nodes or stale flag settings. The cost is one Persistence load per agent or
        // transformation on every change.
        final HashMap<HierarchyNode, List<HierarchyNode>> map = new HashMap<HierarchyNode, List<HierarchyNode>>();

        for (final HierarchyNode hierarchyNode : getNodes()) {
            final RepositoryItemType itemType = hierarchyNode.getItemType();
            // Only nodes whose item type id is "FEED" get an entry. Their item is then cast to
            // Feed.
            if (itemType.getId().equals("FEED")) {
                final List<HierarchyNode> implicitNodes = new ArrayList<HierarchyNode>();
                final Feed feed = (Feed) hierarchyNode.getItem();

                /* Export all agents. */
                if (isIncludeAgentsOfExportedFeeds()) {
                    final AgentWrapperForNewRepository agentWrapperForNewRepository = feed.getAgentWrapperForNewRepository();
                    /* A feed does not necessarily have an agent. */
                    if (agentWrapperForNewRepository != null) {
                    // Implicit nodes are loaded through the wrapper's hierarchy node key; they
                    // need not be part of the explicit selection.
                    final HierarchyNode implicitNode = (HierarchyNode) Persistence.load(agentWrapperForNewRepository.getHierachyNodeAbsoluteKey());
                    implicitNodes.add(implicitNode);
                    }
                }

                /* Export all transformations. */
                if (isIncludeTransformationsOfExportedFeeds()) {
                    final Set<TransformationWrapperForNewRepository> transformationWrappersForNewRepository = feed.getAllTransformationWrapperForNewRepositoryObjects();
                    for (final TransformationWrapperForNewRepository transformationWrapperForNewRepository : transformationWrappersForNewRepository) {
                        final HierarchyNode implicitNode = (HierarchyNode) Persistence.load(transformationWrapperForNewRepository.getHierachyNodeAbsoluteKey());
                        implicitNodes.add(implicitNode);
                    }
                }

                // A feed gets an entry even when its list is empty, so null from the map means the
                // node is not a feed.
                map.put(hierarchyNode, implicitNodes);
            }

        }
        setNodeToImplicitNodesMap(map);
    }

    public boolean isIncludeRepositoryObject()
    {
        return (Boolean) super.getPropertyValue(PROPERTY_INCLUDE_REPOSITORY_OBJECT) ;
    }

    public boolean setIncludeRepositoryObject(boolean newValue)
    {
        return super.setPropertyValue(PROPERTY_INCLUDE_REPOSITORY_OBJECT, new Boolean(newValue)) ;
    }

    public boolean isIncludeAllRepositoryItems()
    {
        return (Boolean) super.getPropertyValue(PROPERTY_INCLUDE_ALL_REPOSITORY_ITEMS) ;
    }

    public boolean setIncludeAllRepositoryItems(boolean newValue)
    {
        return super.setPropertyValue(PROPERTY_INCLUDE_ALL_REPOSITORY_ITEMS, new Boolean(newValue)) ;
    }

    public boolean isIncludeAgentsOfExportedFeeds()
    {
        return (Boolean) super.getPropertyValue(PROPERTY_INCLUDE_AGENTS_OF_EXPORTED_FEEDS) ;
    }

    /** Also builds and updates the node to implicit nodes map, needed for the
     *  export.
     *  @see RepositoryExporter#addNode(HierarchyNode)
     *  @see RepositoryExporter#getNodeToImplicitNodesMap()
     */
    public boolean setIncludeAgentsOfExportedFeeds(boolean newValue)
    {
        boolean valueChanged = super.setPropertyValue(PROPERTY_INCLUDE_AGENTS_OF_EXPORTED_FEEDS, new Boolean(newValue)) ;
        if (valueChanged)
        {
            buildNodeToImplicitNodesMap();
        }
        return valueChanged ;
    }

    public boolean isIncludeTransformationsOfExportedFeeds()
    {
        return (Boolean) super.getPropertyValue(PROPERTY_INCLUDE_TRANSFORMATIONS_OF_EXPORTED_FEEDS) ;
    }

    /** Also builds and updates the node to implicit nodes map, needed for the
     *  export.
     *  @see RepositoryExporter#addNode(HierarchyNode)
     *  @see RepositoryExporter#getNodeToImplicitNodesMap()
     */
    public boolean setIncludeTransformationsOfExportedFeeds(boolean newValue)
    {
        boolean valueChanged = super.setPropertyValue(PROPERTY_INCLUDE_TRANSFORMATIONS_OF_EXPORTED_FEEDS, new Boolean(newValue)) ;
        if (valueChanged)
        {
            buildNodeToImplicitNodesMap();
        }
        return valueChanged ;
    }
    
    public DestinationTypeEnum getDestinationType()
    {
        return (DestinationTypeEnum) super.getPropertyValue(PROPERTY_DESTINATION_TYPE) ;
    }

    public boolean setDestinationType(DestinationTypeEnum newValue)
    {
        return super.setPropertyValue(PROPERTY_DESTINATION_TYPE, newValue) ;
    }

    public File getFileDestination()
    {
        return (File) super.getPropertyValue(PROPERTY_FILE_DESTINATION) ;
    }

    public boolean setFileDestination(File newValue)
    {
        return super.setPropertyValue(PROPERTY_FILE_DESTINATION, newValue) ;
    }

    public String getEmailDestination()
    {
        return (String) super.getPropertyValue(PROPERTY_EMAIL_DESTINATION) ;
    }

    public boolean setEmailDestination(String newValue)
    {
        return super.setPropertyValue(PROPERTY_EMAIL_DESTINATION, newValue) ;
    }

    public String getFtpDestination()
    {
        return (String) super.getPropertyValue(PROPERTY_FTP_DESTINATION) ;
    }

    public boolean setFtpDestination(String newValue)
    {
        return super.setPropertyValue(PROPERTY_FTP_DESTINATION, newValue) ;
    }

    //
    // helpers, for convenience
    //

    /** Whether "implicit" nodes are to be included in the export.
     *  @see RepositoryExporter#addNode(HierarchyNode)
     *  @see RepositoryExporter#getNodeToImplicitNodesMap()
     */
    private boolean includeImplicitNodes()
    {
        // If neither flag is set, the implicit map is ignored in getExportKeys even though it is
        // still kept up to date.
        return isIncludeAgentsOfExportedFeeds() || isIncludeTransformationsOfExportedFeeds();
    }

    /** Opens the output stream for the configured destination. */
    private OutputStream getExportOutputStream()
    {
        switch (getDestinationType())
        {
            case FILE_SYSTEM:
                File file = getFileDestination();
                try
                {
                    // A missing file destination or a path that cannot be opened becomes a
                    // FetchRuntimeException. The stream is opened before any object is exported.
                    OutputStream exportOutputStream = new FileOutputStream(file);
                    return exportOutputStream;
                }
                catch (FileNotFoundException e)
                {
                    throw new FetchRuntimeException(e);
                }

            case E_MAIL:
                throw new FetchRuntimeException("Cannot export repository because email is not a currently supported destination type.");

            case FTP:
                throw new FetchRuntimeException("Cannot export repository because ftp is not a currently supported destination type.");

            default:
                throw new FetchRuntimeException("Unknown destination type: '" + getDestinationType() + "'.");
        }
    }

    /**
     * The list of keys to export.
     *
     * @return list of keys.
     */
    private List<Key> getExportKeys()
    {
        List<Key> exportKeys = new ArrayList<Key>() ;

        Repository repository = getRepository() ;
        if (isIncludeRepositoryObject())
        {
            // The repository object is added first, so it leads the export. A null repository
            // throws here.
            exportKeys.add(repository.getAbsoluteKey()) ;
        }

        // Exporting everything walks the whole hierarchy and ignores the explicit nodes and both
        // implicit flags.
        if (isIncludeAllRepositoryItems())
        {
            List<HierarchyNode> hierarchyNodes =
	            repository.getHierarchy().getHierarchyNodes
	                (HierarchyNode.TraverseFolderTypesEnum.TRAVERSE_FOLDER_TYPES_ONLY,
	                 HierarchyNode.TraverseInstantiatedChildNodesEnum.TRAVERSE_ALL_CHILD_NODES) ;

            for (HierarchyNode hierarchyNode:hierarchyNodes)
            {
                // The item keys are exported, not the node keys.
                exportKeys.add(hierarchyNode.getItemKey()) ;
            }
        }
        else
        {
            final boolean includeImplicitNodes = includeImplicitNodes();

            Map<HierarchyNode,List<HierarchyNode>> nodeToImplicitNodesMap = null;
            if (includeImplicitNodes) {
            	nodeToImplicitNodesMap = getNodeToImplicitNodesMap();
            }

            final List<HierarchyNode> nodesList = getNodesSorted();
            for (final HierarchyNode hierarchyNode:nodesList) {

                if (includeImplicitNodes) {
                    final List<HierarchyNode> implicitNodes = nodeToImplicitNodesMap.get(hierarchyNode);
                    if (implicitNodes != null)
                    {
                        for (final HierarchyNode implicitNode : implicitNodes) {
                            // A feed's implicit nodes come before the feed itself, so the agents
                            // and transformations are listed ahead of the feed that refers to
                            // them. Implicit nodes shared by several feeds appear once for each
                            // feed.
                            exportKeys.add(implicitNode.getItemKey());
                        }
                    }
                }

                // A folder node gives its folder's items too, as the whole repository does above.
                for (HierarchyNode node : hierarchyNode.getSelfAndDescendentHierarchyNodes(
                        HierarchyNode.TraverseFolderTypesEnum.TRAVERSE_FOLDER_TYPES_ONLY,
                        HierarchyNode.TraverseInstantiatedChildNodesEnum.TRAVERSE_ALL_CHILD_NODES)) {
                    exportKeys.add(node.getItemKey());
                }
            }
        }

        return exportKeys ;
    }

    //
    // export operation
    //

    /**
     * Performs the export according to the parameters set for this object.
     * <p>
     * @return value object indicating the result of the export.
     */
    public ExportResult export()
    {
        FileSystemPersistenceManager fspm = FileSystemPersistenceManager.getCurrent() ;

        // The keys are collected before the output stream is opened. If collecting the keys fails,
        // the destination file is never created or truncated.
        ExportResult exportResult = fspm.exportObjects(getExportKeys(), getExportOutputStream()) ;
        return exportResult ;
    }
}
