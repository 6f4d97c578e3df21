/*
 * Holds the fixed registry of operation types, built once by the static initializer. It is an
 * insertion-ordered map from each ID string to one shared OperationType instance. Types are
 * registered group by group, and each takes the OperationCategory current when it is created. A
 * second pass fills in the format codes each type accepts and produces. The static lookups read
 * that same map, and the format checks on an instance read the lists the build step assigned.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.util.misc.IntList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances can be built only by buildOperationTypeMap and there is one per registered ID, so
 * callers share them and compare them by reference, since equals is not overridden.
 */
public class OperationType {

	// identifiers
	public static final String ID_INSERT = "INSERT";
	public static final String ID_REMOVE = "REMOVE";
	public static final String ID_MOVE_COPY = "MOVE_COPY";
	public static final String ID_CHANGE_TYPE = "CHANGE_TYPE";
	public static final String ID_GROUP = "GROUP";
	public static final String ID_AGGREGATE = "AGGREGATE";
	public static final String ID_SPLIT = "SPLIT";
	public static final String ID_XML_TO_STRING = "XML_TO_STRING";
	public static final String ID_STRING_TO_XML = "STRING_TO_XML";

	public static final String ID_KEEP = "KEEP";
	public static final String ID_FLATTEN = "FLATTEN";
	public static final String ID_FILTER = "FILTER";
	public static final String ID_APPLY_XQUERY = "XQUERY";
	public static final String ID_JOIN = "JOIN";
	public static final String ID_SORT = "SORT";
	public static final String ID_MERGE = "MERGE";
	public static final String ID_INDEX = "INDEX";
	public static final String ID_COUNT = "COUNT";
	public static final String ID_REMOVE_DUPLICATE = "REMOVE_DUPLICATE";
	public static final String ID_MATHUTILS_MULTI_NODE = "MATHUTILS_MULTI_NODE";

	/**
	 * The stored string, not the constant name, is the map key, so getOperationType("EXAMPLE")
	 * finds the restructure-by-example type.
	 */
	public static final String ID_RESTRUCTURE_BY_EXAMPLE = "EXAMPLE";
	public static final String ID_APPLY_XSL = "XSL";

	public static final String ID_RENAME = "RENAME";
	public static final String ID_STRINGUTILS = "STRINGUTILS";
	public static final String ID_MATHUTILS_SINGLE_NODE = "MATHUTILS_SINGLE_NODE";
	public static final String ID_DATAUTILS = "DATAUTILS";
	public static final String ID_APPLY_REGULAR_EXPRESSION = "REGEX";
	public static final String ID_FORMATDATE = "FORMATDATE";
	public static final String ID_LOOKUP_VALUE = "LOOKUP_VALUE";
	public static final String ID_FIX_WINDOWS_1252_CHARACTERS = "FIX_WINDOWS_1252_CHARS";
	public static final String ID_FORMAT_HTML_TEXT = "FORMAT_HTML_TEXT";
	public static final String ID_APPLY_CUSTOM_FUNCTION = "APPLY_CUSTOM_FUNCTION";

	//Projects Specific Operations
	
	public static final String ID_ENTITY_EXTRACTOR = "ENTITY_EXTRACTOR";
	public static final String ID_RULE_BASED_ENTITY_EXTRACTOR = "RULE_BASED_ENTITY_EXTRACTOR";

	public static final String ID_CUSTOM_TIME_DIFFERENCE = "CUSTOM_TIME_DIFFERENCE";
	public static final String ID_CUSTOM_LIST_COPY_PREV_NEXT_ROW = "CUSTOM_LIST_COPY_PREV_NEXT_ROW";
	public static final String ID_CUSTOM_LIST_GROUP_CONSECUTIVE = "CUSTOM_LIST_GROUP_CONSECUTIVE";
	public static final String ID_CUSTOM_LIST_DATE_1 = "CUSTOM_LIST_DATE_1";
	public static final String ID_CUSTOM_LIST_DATE_2 = "CUSTOM_LIST_DATE_2";
	public static final String ID_CUSTOM_DATE_NORMALIZER_1 = "CUSTOM_DATE_NORMALIZER_1";
	public static final String ID_CUSTOM_DATE_NORMALIZER_2 = "CUSTOM_DATE_NORMALIZER_2";
	public static final String ID_NORMALIZE_TERM = "NORMALIZE_TERM";
	public static final String ID_EXTRACT_NEWS_FROM_HTML = "EXTRACT_NEWS_FROM_HTML";

	public static final String ID_VERSION_2_CUSTOM_TIME_DIFFERENCE = "DAYJET_TIME_DIFFERENCE";
	public static final String ID_VERSION_2_CUSTOM_LIST_COPY_PREV_NEXT_ROW = "FARELOGIX_LIST_COPY";
	public static final String ID_VERSION_2_CUSTOM_LIST_GROUP_CONSECUTIVE = "FARELOGIX_LIST_GROUP";
	public static final String ID_VERSION_2_CUSTOM_LIST_DATE_1 = "FARELOGIX_LIST_DATE";
	public static final String ID_VERSION_2_CUSTOM_LIST_DATE_2 = "CONTINENTAL_LIST_DATE";
	public static final String ID_VERSION_2_CUSTOM_DATE_NORMALIZER_1 = "ZVENTS_DATE_NORMALIZER";
	public static final String ID_VERSION_2_CUSTOM_DATE_NORMALIZER_2 = "FACTIVA_DATE_NORMALIZER";

	public static final String ID_NO_OPERATION = "NO_OPERATION";

	/**
	 * Keys are the ID strings and values the OperationType instances; it stays null until the
	 * first build finishes.
	 */
	private static Map s_operationTypeMap = null;
	static {
		// Runs once when the class is initialised, so the lookup methods work without an explicit
		// build call.
		buildOperationTypeMap();
	}

	public static void buildOperationTypeMap() {
		// LinkedHashMap keeps insertion order, so the listing methods return types grouped by
		// category in the order they are registered below. Putting an existing ID again would
		// replace its value but keep its first position.
		Map map = new LinkedHashMap();
		OperationCategory category;

		// structure...
		category = OperationCategory.getOperationCategory("STRUCTURE");
		// Each constructor call captures the category assigned just above, so a type registered
		// after the next reassignment falls into the next group.
		map.put(ID_INSERT, new OperationType(ID_INSERT, category, "Insert", "Insert"));
		map.put(ID_REMOVE, new OperationType(ID_REMOVE, category, "Remove", "Remove"));
		map.put(ID_MOVE_COPY, new OperationType(ID_MOVE_COPY, category, "Move/Copy", "Move/Copy"));
		map.put(ID_CHANGE_TYPE, new OperationType(ID_CHANGE_TYPE, category, "Change Type", "Change Type"));
		map.put(ID_GROUP, new OperationType(ID_GROUP, category, "Group", "Group"));
		map.put(ID_AGGREGATE, new OperationType(ID_AGGREGATE, category, "Aggregate", "Aggregate"));
		map.put(ID_SPLIT, new OperationType(ID_SPLIT, category, "Split", "Split"));
		map.put(ID_XML_TO_STRING, new OperationType(ID_XML_TO_STRING, category, "Xml To String", "Xml To String"));
		map.put(ID_STRING_TO_XML, new OperationType(ID_STRING_TO_XML, category, "String To Xml", "String To Xml"));

		// list structure...
		category = OperationCategory.getOperationCategory("LIST_STRUCTURE");
		map.put(ID_JOIN, new OperationType(ID_JOIN, category, "Join", "Join"));
		map.put(ID_SORT, new OperationType(ID_SORT, category, "Sort", "Sort"));
		map.put(ID_MERGE, new OperationType(ID_MERGE, category, "Merge", "Merge"));
		map.put(ID_INDEX, new OperationType(ID_INDEX, category, "Index", "Index"));
		map.put(ID_COUNT, new OperationType(ID_COUNT, category, "Count", "Count"));
		map.put(ID_REMOVE_DUPLICATE, new OperationType(ID_REMOVE_DUPLICATE, category, "Remove Duplicate",
				"Remove Duplicate"));
		map.put(ID_MATHUTILS_MULTI_NODE, new OperationType(ID_MATHUTILS_MULTI_NODE, category,
				"MathUtils Multi Node", "MathUtils Multi Node"));

		// restructure...
		category = OperationCategory.getOperationCategory("RESTRUCTURE");
		map.put(ID_RESTRUCTURE_BY_EXAMPLE, new OperationType(ID_RESTRUCTURE_BY_EXAMPLE, category,
				"Restructure By Example", "Restructure By Example"));
		map.put(ID_APPLY_XSL, new OperationType(ID_APPLY_XSL, category, "Apply XSL", "Apply XSL"));

		// node...
		category = OperationCategory.getOperationCategory("NODE");
		map.put(ID_RENAME, new OperationType(ID_RENAME, category, "Rename", "Rename"));
		map.put(ID_STRINGUTILS, new OperationType(ID_STRINGUTILS, category, "StringUtils", "StringUtils"));
		map.put(ID_MATHUTILS_SINGLE_NODE, new OperationType(ID_MATHUTILS_SINGLE_NODE, category,
				"MathUtils Single Node", "MathUtils Single Node"));
		map.put(ID_DATAUTILS, new OperationType(ID_DATAUTILS, category, "DataUtils", "DataUtils"));
		map.put(ID_APPLY_REGULAR_EXPRESSION, new OperationType(ID_APPLY_REGULAR_EXPRESSION, category,
				"Apply Regular Expression", "Apply Regular Expression"));
		map.put(ID_FORMATDATE, new OperationType(ID_FORMATDATE, category, "Format Date", "Format Date"));
		map.put(ID_LOOKUP_VALUE, new OperationType(ID_LOOKUP_VALUE, category, "Lookup Value", "Lookup Value"));
		map.put(ID_FIX_WINDOWS_1252_CHARACTERS, new OperationType(ID_FIX_WINDOWS_1252_CHARACTERS, category,
				"Fix Windows-1252 Characters", "Fix Windows-1252 Characters"));
		map.put(ID_FORMAT_HTML_TEXT, new OperationType(ID_FORMAT_HTML_TEXT, category, "Format Html Text",
				"Format Html Text"));

		// project specific...
		category = OperationCategory.getOperationCategory("PROJECT_SPECIFIC");
		map.put(ID_APPLY_CUSTOM_FUNCTION, new OperationType(ID_APPLY_CUSTOM_FUNCTION, category,
				"Apply Custom (Function)", "Apply Custom (Function)"));
		map.put(ID_ENTITY_EXTRACTOR, new OperationType(ID_ENTITY_EXTRACTOR, category, "Entity Extractor",
		"Entity Extractor"));
		map.put(ID_RULE_BASED_ENTITY_EXTRACTOR, new OperationType(ID_RULE_BASED_ENTITY_EXTRACTOR, category, "Rule Based Entity Extractor", "Rule Based Entity Extractor"));
		map.put(ID_CUSTOM_TIME_DIFFERENCE, new OperationType(ID_CUSTOM_TIME_DIFFERENCE, category,
				"Custom Time Difference", "Custom Time Difference"));
		map.put(ID_CUSTOM_LIST_COPY_PREV_NEXT_ROW, new OperationType(ID_CUSTOM_LIST_COPY_PREV_NEXT_ROW, category,
				"Custom List Copy Prev/Next Row", "Custom List Copy Prev/Next Row"));
		map.put(ID_CUSTOM_LIST_GROUP_CONSECUTIVE, new OperationType(ID_CUSTOM_LIST_GROUP_CONSECUTIVE, category,
				"Custom List Group Consecutive", "Custom List Group Consecutive"));
		map.put(ID_CUSTOM_LIST_DATE_1, new OperationType(ID_CUSTOM_LIST_DATE_1, category, "Custom List Date 1",
				"Custom List Date 1"));
		map.put(ID_CUSTOM_LIST_DATE_2, new OperationType(ID_CUSTOM_LIST_DATE_2, category, "Custom List Date 2",
				"Custom List Date 2"));
		map.put(ID_CUSTOM_DATE_NORMALIZER_1, new OperationType(ID_CUSTOM_DATE_NORMALIZER_1, category,
				"Custom Date Normalizer 1", "Custom Date Normalizer 1"));
		map.put(ID_CUSTOM_DATE_NORMALIZER_2, new OperationType(ID_CUSTOM_DATE_NORMALIZER_2, category,
				"Custom Date Normalizer 2", "Custom Date Normalizer 2"));
		map.put(ID_NORMALIZE_TERM, new OperationType(ID_NORMALIZE_TERM, category, "Normalize Term", "Normalize Term"));
		map.put(ID_EXTRACT_NEWS_FROM_HTML, new OperationType(ID_EXTRACT_NEWS_FROM_HTML, category, "Extract News From HTML", "Extract News From HTML"));

		// other...
		category = OperationCategory.getOperationCategory("OTHER");
		map.put(ID_NO_OPERATION, new OperationType(ID_NO_OPERATION, category, "No Operation", "No Operation"));

		// determine formats accepted/produced...
		for (Iterator i = map.values().iterator(); i.hasNext();) {
			// Every registered type gets format code 3 as its only accepted format and its only
			// produced format. Later passes can then override individual types.
			OperationType operationType = (OperationType) i.next();

			// A fresh list per type and per direction, so changing one type's list never alters
			// another's.
			IntList formats = new IntList();
			formats.add(3);
			operationType.m_inputFormatsAccepted = formats;

			formats = new IntList();
			formats.add(3);
			operationType.m_outputFormatsProduced = formats;
		}

		// This must run after the default loop, or the defaults would overwrite it. Only the
		// produced list is replaced: APPLY_XSL ends with produced codes [1, 3, 2] and accepted
		// [3], so canProduceFormat(1) is true for it and false for every other type.
		String[] operationTypes = {ID_APPLY_XSL};
		for (int i = 0; i < operationTypes.length; i++) {
			// The ID must be registered above; a missing key makes get return null and the next
			// assignment fails.
			OperationType operationType = (OperationType) map.get(operationTypes[i]);

			IntList formats = new IntList();
			formats.add(1);
			formats.add(3);
			formats.add(2);
			operationType.m_outputFormatsProduced = formats;
		}

		// Published only after the new map is fully populated, so a rebuild leaves the old map in
		// use until this point. Instances handed out earlier are not the ones in the new map.
		s_operationTypeMap = map;
	}

	/**
	 * The returned list is a new ArrayList, so adding to or removing from it leaves the registry
	 * intact. Its elements are still the shared instances.
	 */
	public static List getAllOperationTypes() {
		return new ArrayList(s_operationTypeMap.values());
	}

	/**
	 * Linear scan in registration order that keeps the types whose category equals the argument.
	 * It returns an empty list when none match.
	 */
	public static List getOperationTypes(OperationCategory category) {
		List operationTypes = new ArrayList();

		for (Iterator i = s_operationTypeMap.values().iterator(); i.hasNext();) {
			OperationType operationType = (OperationType) i.next();
			if (operationType.getCategory().equals(category)) {
				operationTypes.add(operationType);
			}
		}
		return operationTypes;
	}

	/**
	 * Returns null for any ID that was never registered.
	 */
	public static OperationType getOperationType(String id) {
		return (OperationType) s_operationTypeMap.get(id);
	}

	private String m_id;
	private OperationCategory m_category;
	private String m_displayName;
	private String m_description;
	/**
	 * Both format lists are assigned by buildOperationTypeMap after construction, not by the
	 * constructor.
	 */
	private IntList m_inputFormatsAccepted;
	private IntList m_outputFormatsProduced;

	private OperationType(String id, OperationCategory category, String displayName, String description) {
		m_id = id;
		m_category = category;
		m_displayName = displayName;
		m_description = description;
	}

	// getter methods...

	public String getId() {
		return m_id;
	}

	public OperationCategory getCategory() {
		return m_category;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	public String getDescription() {
		return m_description;
	}

	/**
	 * Returns the stored list itself, so changes made through it affect every user of this shared
	 * type.
	 */
	public IntList getInputFormatsAccepted() {
		return m_inputFormatsAccepted;
	}

	public IntList getOutputFormatsProduced() {
		return m_outputFormatsProduced;
	}

	public String toString() {
		return getDisplayName();
	}

	/**
	 * With the defaults from the build step, only code 3 is accepted by any type.
	 */
	public boolean canAcceptFormat(int transformedDocumentFormat) {
		return m_inputFormatsAccepted.contains(transformedDocumentFormat);
	}

	/**
	 * Reads the produced list; only APPLY_XSL has more than one produced code.
	 */
	public boolean canProduceFormat(int transformedDocumentFormat) {
		return m_outputFormatsProduced.contains(transformedDocumentFormat);
	}

}
