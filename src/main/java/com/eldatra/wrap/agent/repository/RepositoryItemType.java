/*
 * Keeps a fixed registry of repository item kinds. Each kind has display text, icons loaded from
 * classpath resources, an executable flag and, for some kinds, a file filter that picks which
 * directory entries count as its children. The static initializer first fills an insertion-ordered
 * map keyed by id, then wires parent-child relationships; that second step looks types up through
 * getType, so it must run after the map exists. Each parent type records, per child type, a folder
 * prefix and a default child name. getChildHierarchicalId joins these onto a parent id, and
 * getParentHierarchicalId builds the matching suffix to strip back off a child id.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.javax.Streams;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RepositoryItemType
{
    /**
     * Ids are the map keys used by getType, and RepositoryLocal also uses them as the element
     * names of its hierarchy XML.
     */
    public static final String ID_NONE = "NONE";
    public static final String ID_DATA_SOURCE = "DATASOURCE";
    public static final String ID_THESEUS_PLAN = "PLAN";
    public static final String ID_SUPER_AGENT = "SUPERAGENT";
    public static final String ID_TRANSFORMATION = "TRANSFORMATION";
    public static final String ID_WEB_AGENT = "WEBAGENT";
    public static final String ID_FEED = "FEED";

    /**
     * Folder names accepted by the agent child filters. The web agent filter lower-cases entry
     * names before comparing; the super agent filter compares them exactly.
     */
    public static final String PLANS_FOLDER_NAME = "plans";
    public static final String TRANSFORMATIONS_FOLDER_NAME = "transformations";

    public static final String PRODUCTION_PLAN_NAME = "production";
    public static final String FEED_PLAN_NAME = "feed";
    public static final String PRODUCTION_TRANSFORMATION_NAME = "production";
    /**
     * Compared with the result of Files.getExtension using case-sensitive equals.
     */
    public static final String THESEUS_PLAN_EXTENSION = "plan";

    /**
     * A LinkedHashMap, so getAllTypes yields NONE, SUPERAGENT, WEBAGENT, PLAN, TRANSFORMATION,
     * DATASOURCE, FEED in that order.
     */
    private static Map s_itemTypeMap; // id -> RepositoryItemType

    static {
        // Order matters: the relationships step fetches instances from the map the first step
        // builds.
        buildItemTypeMap();
        buildItemTypeRelationships();
    }

    /**
     * Calling this again replaces every instance with a fresh one that has no child paths or
     * default names until buildItemTypeRelationships runs again.
     */
    public static void buildItemTypeMap()
    {
        Map map = new LinkedHashMap();

        RepositoryItemType itemType;
        FileFilter fileFilter;

        // NONE is the parent type RepositoryLocal uses for top-level entries. Its filter accepts
        // any directory and any file whose extension is plan.
        itemType = new RepositoryItemType(ID_NONE, "None", "None", true, "Folder.gif", "Folder.gif");
        fileFilter = new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return file.isDirectory() || Files.getExtension(file).equals(THESEUS_PLAN_EXTENSION);
            }
        };
        itemType.setChildItemFileFilter(fileFilter);
        map.put(RepositoryItemType.ID_NONE, itemType);

        itemType = new RepositoryItemType(ID_SUPER_AGENT, "Super Agent", "Super Agent", true, "SuperAgent.gif", "SuperAgentFaded.gif");
        fileFilter = new FileFilter()
        {
            // The instance initializer fills the accepted names. Matching here is case-sensitive,
            // so only a folder named exactly plans passes.
            private Set m_childFolderNames = new HashSet();

            {
                m_childFolderNames.add(PLANS_FOLDER_NAME);
            }

            @Override
            public boolean accept(File file)
            {
                return file.isDirectory() && m_childFolderNames.contains(file.getName());
            }
        };
        itemType.setChildItemFileFilter(fileFilter);
        itemType.setCanBeExecuted(true);
        map.put(RepositoryItemType.ID_SUPER_AGENT, itemType);

        itemType = new RepositoryItemType(ID_WEB_AGENT, "Web Agent", "Web Agent", true, "WebAgent.gif", "WebAgentFaded.gif");
        fileFilter = new FileFilter()
        {
            private Set m_childFolderNames = new HashSet();

            {
                m_childFolderNames.add(PLANS_FOLDER_NAME);
                m_childFolderNames.add(TRANSFORMATIONS_FOLDER_NAME);
            }

            @Override
            public boolean accept(File file)
            {
                // The entry name is lower-cased first, so a folder named Plans or TRANSFORMATIONS
                // is also accepted.
                return file.isDirectory() && m_childFolderNames.contains(file.getName().toLowerCase());
            }
        };
        itemType.setChildItemFileFilter(fileFilter);
        itemType.setCanBeExecuted(true);
        map.put(RepositoryItemType.ID_WEB_AGENT, itemType);

        // A plan cannot have children, so no child filter is set and none is ever consulted.
        itemType = new RepositoryItemType(ID_THESEUS_PLAN, "Plan", "Plan", false, "Plan.gif", "PlanFaded.gif");
        itemType.setCanBeExecuted(false); // plans are not executed directly
        map.put(RepositoryItemType.ID_THESEUS_PLAN, itemType);

        // Transformation and data source get no filter and keep the constructor's non-executable
        // default.
        itemType = new RepositoryItemType(ID_TRANSFORMATION, "Transformation", "Transformation", false, "Transformation.gif", "TransformationFaded.gif");
        map.put(RepositoryItemType.ID_TRANSFORMATION, itemType);

        itemType = new RepositoryItemType(ID_DATA_SOURCE, "Data Source", "Data Source", false, "DataSource.gif", "DataSourceFaded.gif");
        map.put(RepositoryItemType.ID_DATA_SOURCE, itemType);

        // Feed may have children but has no filter. File.listFiles with a null filter returns
        // every entry, so all of its contents become candidate children.
        itemType = new RepositoryItemType(ID_FEED, "Feed", "Feed", true, "Feed.gif", "FeedFaded.gif");
        itemType.setCanBeExecuted(true);
        map.put(RepositoryItemType.ID_FEED, itemType);

        // Published only once fully built, so getType never sees a half-filled map.
        s_itemTypeMap = map;
    }

    public static void buildItemTypeRelationships()
    {
        // Each prefix ends with the separator so that prefix plus name gives, for example,
        // plans/production.
        String separator = "/";
        RepositoryItemType itemType;
        RepositoryItemType childType;

        itemType = getType(ID_WEB_AGENT);
        childType = getType(ID_THESEUS_PLAN);
        // For a web agent, getChildHierarchicalId with the plan type appends plans/production to
        // the agent's id.
        itemType.setChildTypePath(childType, PLANS_FOLDER_NAME + separator);
        itemType.setDefaultChildTypeName(childType, PRODUCTION_PLAN_NAME);

        childType = getType(ID_TRANSFORMATION);
        itemType.setChildTypePath(childType, TRANSFORMATIONS_FOLDER_NAME + separator);
        itemType.setDefaultChildTypeName(childType, PRODUCTION_TRANSFORMATION_NAME);

        itemType = getType(ID_SUPER_AGENT);
        childType = getType(ID_THESEUS_PLAN);
        itemType.setChildTypePath(childType, PLANS_FOLDER_NAME + separator);
        itemType.setDefaultChildTypeName(childType, PRODUCTION_PLAN_NAME);

        // A plan maps to itself with an empty path and name. Its default path from parent, plans/,
        // is what getParentHierarchicalId uses when no parent type is given.
        itemType = getType(ID_THESEUS_PLAN);
        itemType.setChildTypePath(itemType, "");
        itemType.setDefaultChildTypeName(itemType, "");
        itemType.setDefaultPathFromParent(PLANS_FOLDER_NAME + separator); // the path to a plan from its parent
        itemType.setDefaultName(PRODUCTION_PLAN_NAME); // a plan's name when created by its parent

        // A feed's default plan is named feed rather than production.
        itemType = getType(ID_FEED);
        childType = getType(ID_THESEUS_PLAN);
        itemType.setChildTypePath(childType, PLANS_FOLDER_NAME + separator);
        itemType.setDefaultChildTypeName(childType, FEED_PLAN_NAME);
    }

    /**
     * Returns a new list on each call, in map insertion order, so callers may change it without
     * touching the registry.
     */
    public static List getAllTypes()
    {
        return new ArrayList(s_itemTypeMap.values());
    }

    /**
     * Returns null for an id that is not registered.
     */
    public static RepositoryItemType getType(String id)
    {
        return (RepositoryItemType)s_itemTypeMap.get(id);
    }

    /* Instance Data ******************************/

    private String m_id;
    private String m_displayName;
    private String m_description;
    private boolean m_canHaveChildItems;
    /**
     * Null for types that never set a filter, which makes File.listFiles return every entry.
     */
    private FileFilter m_childItemFileFilter;
    private Icon m_enabledIcon;
    private Icon m_disabledIcon;

    private boolean m_canBeExecuted;
    private String m_defaultPathFromParent = null;
    private String m_defaultName = null;
    /**
     * RepositoryItemType does not override equals or hashCode, so these maps match child types by
     * identity. Instances from a rebuilt registry will not find entries stored under older ones.
     */
    private Map m_childTypeToPathMap = new HashMap(); // RepositoryItemType -> String (path)
    private Map m_childTypeToDefaultNameMap = new HashMap(); // RepositoryItemType -> String (name)

    /**
     * Private, so only buildItemTypeMap creates instances.
     */
    private RepositoryItemType(
        String id,
        String displayName,
        String description,
        boolean canHaveChildItems,
        String enabledIconName,
        String disabledIconName
    ) {
        m_id = id;
        m_displayName = displayName;
        m_description = description;
        m_canHaveChildItems = canHaveChildItems;

        // Icons are resolved relative to this class's package under gui/images. A read failure
        // leaves the icon null rather than failing construction.
        try {
            byte[] imageData = Streams.inputStreamAsByteArray(this.getClass().getResourceAsStream("gui/images/" + enabledIconName));
            m_enabledIcon = new ImageIcon(imageData);
        } catch (IOException e){
            m_enabledIcon = null;
        }
        try {
            byte[] imageData = Streams.inputStreamAsByteArray(this.getClass().getResourceAsStream("gui/images/" + disabledIconName));
            m_disabledIcon = new ImageIcon(imageData);
        } catch (IOException e){
            m_disabledIcon = null;
        }

        // Every type starts non-executable; buildItemTypeMap turns the flag on for the agents and
        // feed.
        m_canBeExecuted = false;
    }

    public String getId()
    {
        return m_id;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public String getDescription()
    {
        return m_description;
    }

    public boolean canHaveChildItems()
    {
        return m_canHaveChildItems;
    }

    public Icon getEnabledIcon()
    {
        return m_enabledIcon;
    }

    public Icon getDisabledIcon()
    {
        return m_disabledIcon;
    }

    private void setChildItemFileFilter(FileFilter fileFilter)
    {
        m_childItemFileFilter = fileFilter;
    }

    public FileFilter getChildItemFileFilter()
    {
        return m_childItemFileFilter;
    }

    private void setCanBeExecuted(boolean canBeExecuted)
    {
        m_canBeExecuted = canBeExecuted;
    }

    public boolean canBeExecuted()
    {
        return m_canBeExecuted;
    }

    private void setDefaultName(String name)
    {
        m_defaultName = name;
    }

    public String getDefaultName()
    {
        return m_defaultName;
    }

    private void setDefaultPathFromParent(String path)
    {
        m_defaultPathFromParent = path;
    }

    public String getDefaultPathFromParent()
    {
        return m_defaultPathFromParent;
    }

    private void setChildTypePath(RepositoryItemType childType, String path)
    {
        m_childTypeToPathMap.put(childType, path);
    }

    /**
     * Returns null when childType was never registered under this parent.
     */
    public String getChildTypePath(RepositoryItemType childType)
    {
        return (String)m_childTypeToPathMap.get(childType);
    }

    private void setDefaultChildTypeName(RepositoryItemType childType, String defaultName)
    {
        m_childTypeToDefaultNameMap.put(childType, defaultName);
    }

    public String getDefaultChildTypeName(RepositoryItemType childType)
    {
        return (String)m_childTypeToDefaultNameMap.get(childType);
    }

    @Override
    public String toString()
    {
        return this.getDisplayName();
    }

    /**
     * Uses the default name registered for childType; for a super agent and a plan this yields the
     * parent id plus plans/production.
     */
    public HierarchicalId getChildHierarchicalId(
        HierarchicalId parentId,
        RepositoryItemType childType
    ) {
        String childName = getDefaultChildTypeName(childType);
        return getChildHierarchicalId(parentId, childType, childName);
    }

    public HierarchicalId getChildHierarchicalId(
        HierarchicalId parentId,
        RepositoryItemType childType,
        String childName
    ) {
        String path = getChildTypePath(childType);
        // Example: a feed with child type plan and name nightly gives the path plans/nightly under
        // parentId.
        return HierarchicalId.newInstance(parentId, path + childName);
    }

    public HierarchicalId getParentHierarchicalId(HierarchicalId childId)
    {
        return getParentHierarchicalId(childId, null);
    }

    /**
     * Builds the suffix this child adds below its parent and passes it to
     * getAncestorHierarchicalId. Without a parent type it uses this type's default path from
     * parent, which only the plan type sets.
     */
    public HierarchicalId getParentHierarchicalId(
        HierarchicalId childId,
        RepositoryItemType parentType
    ) {
        String pathFromParent;
        if (parentType == null) // no parent type was passed
            pathFromParent = getDefaultPathFromParent();
        else
            pathFromParent = parentType.getChildTypePath(this);

        // Example: a plan whose last part is production, with no parent type, gives the suffix
        // /plans/production.
        String suffix = "/" + pathFromParent + childId.getLastPart();
        return childId.getAncestorHierarchicalId(suffix);
    }

    /**
     * Judges by extension alone, with a case-sensitive match against plan.
     */
    public static boolean isTheseusPlan(File file)
    {
        return Files.getExtension(file).equals(THESEUS_PLAN_EXTENSION);
    }
}
