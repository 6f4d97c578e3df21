/*
 * Model wrapper for an ordered list of TransformedData steps, earliest first; the list is stored
 * and read as the transformedDataList property.
 */
package com.eldatra.wrap.transform;

import com.eldatra.common.data.mvc.Model;

import java.util.List;

public class TransformedDataChain extends Model {
	public static final String PROPERTY_TRANSFORMED_DATA_LIST = "transformedDataList";
	private List m_transformedDataList;
	
	public TransformedDataChain(List transformedDataList) {
		super.setPropertyValue(PROPERTY_TRANSFORMED_DATA_LIST, transformedDataList);
	}
	
	public List getTransformedDataList() {
		return (List)super.getPropertyValue(PROPERTY_TRANSFORMED_DATA_LIST);
	}
}
