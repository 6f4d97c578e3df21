/*
 * Holds the ordered list of ItemValidation entries for the feed that owns it, kept as one
 * persistent property. initialize creates the empty list, and each mutator delegates to the
 * inherited list helpers under PROPERTY_ITEM_VALIDATION_LIST.
 */
package com.eldatra.feed.data;

import com.eldatra.common.persistence2.PersistentObject;

import java.util.ArrayList;
import java.util.List;

public class Validation extends PersistentObject
{
	public static final String PROPERTY_ITEM_VALIDATION_LIST = "itemValidationList";
	
	private List m_itemValidationList;
	
	public Validation (short classId, short objectId) { super (classId, objectId); }
	public Validation (Feed feed) { super (feed); }
	
	@Override
	public void initialize ()
	{
		m_itemValidationList = new ArrayList();
	}
	
	public Feed getFeed () { return (Feed)getOwner(); }
	
	public List getItemValidationList () { return (List)super.getPropertyValue (PROPERTY_ITEM_VALIDATION_LIST); }
	public boolean addItemValidation (ItemValidation newValue) { return super.addPropertyValueToList (PROPERTY_ITEM_VALIDATION_LIST, newValue); }
	public boolean addItemValidation (int index, ItemValidation newValue) { return super.addPropertyValueToList (PROPERTY_ITEM_VALIDATION_LIST, newValue, index); }
	/**
	 * Unlike the adders, remove and replace return the helper's result as a plain Object, so
	 * callers cast it themselves.
	 */
	public Object removeItemValidation (int index) { return super.removePropertyValueFromList (PROPERTY_ITEM_VALIDATION_LIST, index); }
	public Object replaceItemValidation (int index, ItemValidation newValue) { return super.replacePropertyValueInList (PROPERTY_ITEM_VALIDATION_LIST, newValue, index); }
	public boolean clearItemValidationList () { return super.clearPropertyValueList (PROPERTY_ITEM_VALIDATION_LIST); }
}
