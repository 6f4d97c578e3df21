/*
 * Describes one column of a Table: its name, a numeric type, length and precision, whether nulls
 * are allowed, and its place in the table's key. The name is stored as the relative key, and the
 * other attributes are read and written as named persistent property values. A key index of -1
 * (NOT_PART_OF_KEY) marks a non-key column. Static helpers sort fields by key index and convert
 * type numbers to and from display names through DatabaseProductDescriptor.
 */
package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence.DatabaseProductDescriptor;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.common.util.javax.Numbers;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Field extends PersistentObject {

  public static final String PROPERTY_TYPE = "type";
  public static final String PROPERTY_LENGTH = "length";
  public static final String PROPERTY_PRECISION = "precision";
  public static final String PROPERTY_ALLOW_NULLS = "allowNulls";
  public static final String PROPERTY_KEY_INDEX = "keyIndex";

  public static final int NOT_PART_OF_KEY = -1;

  private int m_type;
  private int m_length;
  private int m_precision;
  private boolean m_allowNulls;
  private int m_keyIndex;

  public Field(short ownerId, short id) {
    super(ownerId, id);
  }//end constructor

  /**
   * A name-only field uses type 1, length 500 and precision 0, allows nulls, and is not part of
   * the key.
   */
  public Field(String name) {
    this(name, 1, 500, 0, true, NOT_PART_OF_KEY);
  }//end constructor

  public Field(String name, int type) {
    this(name, type, 0, 0, true, NOT_PART_OF_KEY);
  }//end constructor

  public Field(String name, int type, boolean allowNulls) {
    this(name, type, 0, 0, allowNulls, NOT_PART_OF_KEY);
  }//end constructor

  public Field(String name, int type, int length, int precision, boolean allowNulls) {
    this(name, type, length, precision, allowNulls, NOT_PART_OF_KEY);
  }//end constructor

  /**
   * All shorter constructors end here. The name becomes the relative key through setName before
   * the attribute fields are set.
   */
  public Field(String name, int type, int length, int precision, boolean allowNulls, int keyIndex) {
    setName(name);
    m_type = type;
    m_length = length;
    m_precision = precision;
    m_allowNulls = allowNulls;
    m_keyIndex = keyIndex;
  }//end constructor

  public Table getTable() {
    return (Table)super.getOwner();
  }//end getTable

  public String getName() {
    // The name is only the relative part of the key, so it does not include the table.
    return getRelativeKey().toStringRelativeOnly();
  }//end getName

  public boolean setName(String newValue) {
    return setRelativeKey(Key.newInstance(Field.class, newValue));
  }//end setName

  public int getType() {
    // The cast and unboxing require the property to hold an Integer; a null property value fails
    // here with a NullPointerException.
    return ((Integer)super.getPropertyValue(PROPERTY_TYPE)).intValue();
  }//end getType

  public void setType(int newValue) {
    super.setPropertyValue(PROPERTY_TYPE, Numbers.newInteger(newValue));
  }//end setType

  public int getLength() {
    return ((Integer)super.getPropertyValue(PROPERTY_LENGTH)).intValue();
  }//end getLength

  public void setLength(int newValue) {
    super.setPropertyValue(PROPERTY_LENGTH, Numbers.newInteger(newValue));
  }//end setLength

  public int getPrecision() {
    return ((Integer)super.getPropertyValue(PROPERTY_PRECISION)).intValue();
  }//end getPrecision

  public void setPrecision(int newValue) {
    super.setPropertyValue(PROPERTY_PRECISION, Numbers.newInteger(newValue));
  }//end setPrecision

  public boolean isAllowNulls() {
    return ((Boolean)super.getPropertyValue(PROPERTY_ALLOW_NULLS)).booleanValue();
  }//end isAllowNulls

  public void setAllowNulls(boolean newValue) {
    super.setPropertyValue(PROPERTY_ALLOW_NULLS, newValue);
  }//end setAllowNulls

  public int getKeyIndex() {
    return ((Integer)super.getPropertyValue(PROPERTY_KEY_INDEX)).intValue();
  }//end getKeyIndex

  public void setKeyIndex(int newValue) {
    super.setPropertyValue(PROPERTY_KEY_INDEX, Numbers.newInteger(newValue));
  }//end setKeyIndex

  public int getIndex() {
    // Returns the position in the owning table's field list found by List.indexOf, or -1 if the
    // field is not in that list. The field must have a Table owner.
    return getTable().getFieldList().indexOf(this);
  }//end getIndex

  public boolean isKey() {
    // Any key index other than -1 counts as part of the key, including 0.
    return getKeyIndex() != NOT_PART_OF_KEY;
  }//end isKey

  @Override
  public String toDisplayString() {
    return getName();
  }//end toDisplayString

  public String toDisplayStringWithTable() {
    // Joins the table's display string and the field name with a dot; for example, table ORDERS
    // and field ID give ORDERS.ID.
    return getTable().toDisplayString() + "." + toDisplayString();
  }//end toDisplayStringWithTable

  public static void sortByKeyIndex(List fieldList) {
    // Collections.sort is stable, so fields with equal key indexes, such as all non-key fields at
    // -1, keep their list order. The list must contain only Field objects.
    Collections.sort(fieldList, getKeyIndexComparator());
  }//end sortByKeyIndex

  public static Comparator getKeyIndexComparator() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        // Sorts ascending by key index, so key indexes 2, -1 and 0 come out as -1, 0, 2, which
        // puts non-key fields first.
        return ((Field)o1).getKeyIndex() - ((Field)o2).getKeyIndex();
      }//end compare
    };
  }//end getKeyIndexComparator

  public static int getTypeFromDisplayName(String displayName) {
    return DatabaseProductDescriptor.getJavaType(displayName);
  }//end getTypeFromDisplayName

  public static String[] getTypeDisplayNames() {
    return DatabaseProductDescriptor.getJavaTypeNames();
  }//end getTypeDisplayNames

  public String getTypeAsDisplayName() {
    // Converts the stored type number back to its display name through the same descriptor, so it
    // pairs with getTypeFromDisplayName.
    return DatabaseProductDescriptor.getJavaTypeName(getType());
  }//end getTypeAsDisplayName

}//end class Field
