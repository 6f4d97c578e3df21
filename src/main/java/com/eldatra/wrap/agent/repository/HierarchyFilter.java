package com.eldatra.wrap.agent.repository;

import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.javax.URLs;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  This class represents a filter that limits the hierarchy tree.
 */
public class HierarchyFilter {

	/**
	 * Written in place of a null set, so that "no filter" survives the query-string round trip as
	 * null.
	 */
	private static final String NULL_VALUE_AS_STRING = "_NULL_";

	//
	//  "null" indicates that no filter has been applied.
	//
	private Set m_includedItemTypeIds = null;

	//
	//  "null" indicates that no filter has been applied.
	//
	private Set m_excludedItemTypeIds = null;

	//
	//  "null" indicates that no filter has been applied.
	//
	private Set m_itemTypeIdsThatIncludeChildItems = null;

	//
	//  Include enabled nodes?
	//
	private boolean m_includeEnabledNodes = false;

	//
	//  Include disabled nodes?
	//
	private boolean m_includeDisabledNodes = false;

	/**
	 *  Retrieves a Set of "RepositoryItemTypeId" Strings;
	 *  only hierarchy nodes with these types will be included in a hierarchy.
	 */
	public Set getIncludedItemTypeIds(){
		return m_includedItemTypeIds;
	}
	public void setIncludedItemTypeIds(Set aSet){
		m_includedItemTypeIds = aSet;
	}

	/**
	 *  Retrieves a Set of "RepositoryItemTypeId" Strings;
	 *  hierarchy nodes with these types will be excluded from a hierarchy.
	 */
	public Set getExcludedItemTypeIds(){
		return m_excludedItemTypeIds;
	}
	public void setExcludedItemTypeIds(Set aSet){
		m_excludedItemTypeIds = aSet;
	}

	/**
	 *  Retrieves a Set of "RepositoryItemTypeId" Strings;
	 *  hierarchy nodes with these types will have their children included in a hierarchy.
	 */
	public Set getItemTypeIdsThatIncludeChildItems(){
		return m_itemTypeIdsThatIncludeChildItems;
	}
	public void setItemTypeIdsThatIncludeChildItems(Set aSet){
		m_itemTypeIdsThatIncludeChildItems = aSet;
	}
	/**
	 * With no set, no type includes its child items.
	 */
	public boolean includeChildItems(String itemTypeId){
		if (getItemTypeIdsThatIncludeChildItems() == null){
			return false;
		} else {
			return getItemTypeIdsThatIncludeChildItems().contains(itemTypeId);
		}
	}

	/**
	 *	On true we will include hierarchy nodes that are disabled.
	 */
	public boolean includeDisabledNodes(){
		// Both flags default to false, so a fresh filter admits neither enabled nor disabled nodes
		// until one is set.
		return m_includeDisabledNodes;
	}
	public void setIncludeDisabledNodes(boolean flag){
		m_includeDisabledNodes = flag;
	}

	/**
	 *	On true we will include hierarchy nodes that are enabled.
	 */
	public boolean includeEnabledNodes(){
		return m_includeEnabledNodes;
	}
	public void setIncludeEnabledNodes(boolean flag){
		m_includeEnabledNodes = flag;
	}

	/**
	 *	Converts a hierarchy filter into a query string.
	 */
	public static String buildHierarchyFilterAsQueryString(HierarchyFilter hierarchyFilter){
		// The keys must match those read by buildHierarchyFilterFromQueryString. A default filter
		// gives
		// "includeDisabledNodes=false&includeEnabledNodes=false&includedRepositoryItemTypeIds=_NULL_&excludedRepositoryItemTypeIds=_NULL_&itemTypeIdsThatIncludeChildItems=_NULL_".
		// Type ids are appended as is, so they must not contain ',', '&' or '='.
		StringBuffer sb = new StringBuffer();

		sb.append("includeDisabledNodes");
		sb.append("=");
		sb.append(hierarchyFilter.includeDisabledNodes());

		sb.append("&");

		sb.append("includeEnabledNodes");
		sb.append("=");
		sb.append(hierarchyFilter.includeEnabledNodes());

		sb.append("&");

		sb.append("includedRepositoryItemTypeIds");
		sb.append("=");
		Set includedItemTypeIds = hierarchyFilter.getIncludedItemTypeIds();
		if(includedItemTypeIds == null){
			sb.append(NULL_VALUE_AS_STRING);
		}
		else{
			sb.append(Collections.asCommaDelimitedString(includedItemTypeIds));
		}

		sb.append("&");

		sb.append("excludedRepositoryItemTypeIds");
		sb.append("=");
		Set excludedItemTypeIds = hierarchyFilter.getExcludedItemTypeIds();
		if(excludedItemTypeIds == null){
			sb.append(NULL_VALUE_AS_STRING);
		}
		else{
			sb.append(Collections.asCommaDelimitedString(excludedItemTypeIds));
		}

		sb.append("&");

		sb.append("itemTypeIdsThatIncludeChildItems");
		sb.append("=");
		Set itemTypeIdsThatIncludeChildItems = hierarchyFilter.getItemTypeIdsThatIncludeChildItems();
		if(itemTypeIdsThatIncludeChildItems == null){
			sb.append(NULL_VALUE_AS_STRING);
		}
		else{
			sb.append(Collections.asCommaDelimitedString(itemTypeIdsThatIncludeChildItems));
		}

		return sb.toString();
	}

	/**
	 *	Converts a query string into a hierarchy filter.
	 */
	public static HierarchyFilter buildHierarchyFilterFromQueryString(String queryString){

		// A missing boolean is false, and any value other than "true", in any case, is also false.
		Map nameValuePairs = URLs.parseQueryString(queryString);

		String value;

		value = (String) nameValuePairs.get("includeDisabledNodes");
		boolean includeDisabledNodes;
		if (value == null){
			includeDisabledNodes = false;
		} else {
			includeDisabledNodes = Boolean.valueOf(value).booleanValue();
		}

		value = (String) nameValuePairs.get("includeEnabledNodes");
		boolean includeEnabledNodes;
		if (value == null){
			includeEnabledNodes = false;
		} else {
			includeEnabledNodes = Boolean.valueOf(value).booleanValue();
		}

		value = (String) nameValuePairs.get("includedRepositoryItemTypeIds");
		Set includedRepositoryItemTypeIds;
		// An absent key or the _NULL_ marker yields null, meaning no filter. Otherwise the
		// comma-separated values form a set, with duplicates collapsed. The same rule applies to
		// the two sets below.
		if (value == null
			||
			value.equals(NULL_VALUE_AS_STRING)){
			includedRepositoryItemTypeIds = null;
		} else {
			List typeIdList = Collections.fromDelimitedString(value, ",");
			includedRepositoryItemTypeIds = new HashSet(typeIdList);
		}

		value = (String) nameValuePairs.get("excludedRepositoryItemTypeIds");
		Set excludedRepositoryItemTypeIds;
		if (value == null
			||
			value.equals(NULL_VALUE_AS_STRING)){
			excludedRepositoryItemTypeIds = null;
		} else {
			List typeIdList = Collections.fromDelimitedString(value, ",");
			excludedRepositoryItemTypeIds = new HashSet(typeIdList);
		}

		value = (String) nameValuePairs.get("itemTypeIdsThatIncludeChildItems");
		Set itemTypeIdsThatIncludeChildItems;
		if (value == null
			||
			value.equals(NULL_VALUE_AS_STRING)){
			itemTypeIdsThatIncludeChildItems = null;
		} else {
			List typeIdList = Collections.fromDelimitedString(value, ",");
			itemTypeIdsThatIncludeChildItems = new HashSet(typeIdList);
		}

		HierarchyFilter hierarchyFilter = new HierarchyFilter();
		hierarchyFilter.setIncludeDisabledNodes(includeDisabledNodes);
		hierarchyFilter.setIncludeEnabledNodes(includeEnabledNodes);
		hierarchyFilter.setIncludedItemTypeIds(includedRepositoryItemTypeIds);
		hierarchyFilter.setExcludedItemTypeIds(excludedRepositoryItemTypeIds);
		hierarchyFilter.setItemTypeIdsThatIncludeChildItems(itemTypeIdsThatIncludeChildItems);
		return hierarchyFilter;
	}
}
