package com.eldatra.xmltransformer.data.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An OperationCategory identifies the category of an Operation.
 */
public class OperationCategory
{

	// Modify Nodes by structure
	public static final String ID_ALTER_STRUCTURE = "STRUCTURE";

	// Modify List structure based on the List definition
	public static final String ID_ALTER_LIST_STRUCTURE = "LIST_STRUCTURE";

	// Modify a single node
	public static final String ID_ALTER_NODE = "NODE";

	// Restructure entire section
	public static final String ID_RESTRUCTURE = "RESTRUCTURE";

	// Project Specific
	public static final String ID_PROJECT_SPECIFIC = "PROJECT_SPECIFIC";

	// Other
	public static final String ID_OTHER = "OTHER";

	/**
	 * All existing Operation Categories, keyed by identifier String.
	 */
	private static Map s_operationCategoryMap;
	/**
	 * The map is built when the class loads, so lookups never see it unset.
	 */
	static
	{
		buildOperationCategoryMap();
	}

	/**
	 * Constructs the map of all existing OperationCategory objects, keyed by Identifier String.
	 */
	public static void buildOperationCategoryMap()
	{
		// LinkedHashMap keeps insertion order, so getAllOperationCategories lists the categories
		// in the order they are put below.
		Map map = new LinkedHashMap();

		map.put(ID_ALTER_STRUCTURE, new OperationCategory(ID_ALTER_STRUCTURE
				, "Modify Structure", "Modify Structure Of Multiple Nodes"));
		map.put(ID_ALTER_LIST_STRUCTURE, new OperationCategory(ID_ALTER_LIST_STRUCTURE
				, "Modify List Structure", "Modify Structure of a List (as per the List definition)"));
		map.put(ID_ALTER_NODE, new OperationCategory(ID_ALTER_NODE
				, "Modify Node", "Modify Single Node"));
		map.put(ID_RESTRUCTURE, new OperationCategory(ID_RESTRUCTURE
				, "Restructure", "Restructure Entire Section"));
		map.put(ID_PROJECT_SPECIFIC, new OperationCategory(ID_PROJECT_SPECIFIC
				, "Project Specific", "Project Specific"));
		map.put(ID_OTHER, new OperationCategory(ID_OTHER
				, "Other", "Other"));

		s_operationCategoryMap = map;
	}

	/**
	 * Returns a List of all existing Operation Categories.
	 * @return a List of all existing Operation Categories.
	 */
	public static List getAllOperationCategories()
	{
		// Returns a copy, so changing the list does not alter the registry.
		return new ArrayList(s_operationCategoryMap.values());
	}

	/**
	 * Returns the OperationCategory corresponding to the specified Category ID.
	 * @param id the Id of the Category to return.
	 * @return the OperationCategory corresponding to the specified Category ID.
	 */
	public static OperationCategory getOperationCategory(String id)
	{
		// An unknown id returns null.
		return (OperationCategory)s_operationCategoryMap.get(id);
	}

	private String m_id;
	private String m_displayName;
	private String m_description;

	/**
	 * Private constructor to prevent creation of arbitrary OperationCategory objects.
	 * @param id the Category Identifier String.
	 * @param displayName the user-friendly Display Name.
	 * @param description the user friendly description.
	 */
	private OperationCategory(String id, String displayName, String description)
	{
		m_id = id;
		m_displayName = displayName;
		m_description = description;
	}

	/**
	 * Returns the Category identifier String.
	 * @return the Category identifier String.
	 */
	public String getId()
	{
		return m_id;
	}

	/**
	 * Returns the user-friendly display name of this Operation Category.
	 * @return the user-friendly display name of this Operation Category.
	 */
	public String getDisplayName()
	{
		return m_displayName;
	}

	/**
	 * Returns the user-friendly description of this Operation Category.
	 * @return the user-friendly description of this Operation Category.
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * Returns the display name of this Operation Category.
	 * @return the display name of this Operation Category.
	 */
	public String toString()
	{
		return getDisplayName();
	}

}
