/*
 * Describes one validation rule run against items: a numeric id kept as the relative key, an
 * aggregate or non-aggregate type, a table name and a rule text, stored as persistent properties
 * of an owning Validation. Alongside these it keeps an in-memory ordered set of column names,
 * which callers fill through addColumnNames. Both initialize methods reset the rule to an empty
 * string and start a new empty column set.
 */
package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.common.util.javax.Numbers;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A validation to perform against each item.
 */
public class ItemValidation extends PersistentObject {

  public static final String PROPERTY_TYPE = "type";
  public static final String PROPERTY_TABLE_NAME = "tableName";
  public static final String PROPERTY_RULE = "rule";

  public static final int TYPE_AGGREGATE = 0;
  public static final int TYPE_NON_AGGREGATE = 1;

  private int m_type;
  private String m_tableName;
  private String m_rule;
  private Set m_columnNames;

  /**
   * The id is stored as the decimal string of the number; for example, 7 becomes the key "7",
   * which getId parses back.
   */
  public ItemValidation(int id, int type, String tableName, String rule) {
    setId(id);
    m_type = type;
    m_tableName = tableName;
    m_rule = rule;
    m_columnNames = new LinkedHashSet();
  }//end constructor

  public ItemValidation(short ownerId, short id) {
    super(ownerId, id);
  }//end constructor

  public void initialize() {
    super.initialize();
    m_rule = "";
    m_columnNames = new LinkedHashSet();
  }//end initialize

  public void initializeNew() {
    super.initializeNew();
    m_rule = "";
    m_columnNames = new LinkedHashSet();
  }//end initializeNew

  public Validation getValidation() {
    return (Validation)super.getOwner();
  }//end getValidation

  public int getId() {
    // Integer.parseInt throws a NumberFormatException if the relative key is not a decimal number.
    return Integer.parseInt( getRelativeKey().toStringRelativeOnly() );
  }//end getId

  public boolean setId(int newValue) {
    return setRelativeKey( Key.newInstance(ItemValidation.class, String.valueOf(newValue)) );
  }//end setId

  public int getType() {
    return ((Integer)super.getPropertyValue(PROPERTY_TYPE)).intValue();
  }//end getType

  /**
   * Describes the type passed in, not this rule's own type. Any value other than the two TYPE_
   * constants throws a FetchRuntimeException.
   */
  public String getTypeDescription(int type) {
    String value;
    switch (type) {
      case ItemValidation.TYPE_AGGREGATE: {
        value = "Aggregate";
        break;
      }//end case
      case ItemValidation.TYPE_NON_AGGREGATE: {
        value = "NonAggregate";
        break;
      }//end case
      default: {
        throw new FetchRuntimeException("Unexpected type number: "+type);
      }//end default
    }//end switch
    return value;
  }//end getTypeDescription

  public boolean setType(int newValue) {
    return super.setPropertyValue(PROPERTY_TYPE, Numbers.newInteger(newValue));
  }//end setType

  public String getTableName() {
    return (String)super.getPropertyValue(PROPERTY_TABLE_NAME);
  }//end getTableName

  public boolean setTableName(String newValue) {
    return super.setPropertyValue(PROPERTY_TABLE_NAME, newValue);
  }//end setTableName

  public String getRule() {
    return (String)super.getPropertyValue(PROPERTY_RULE);
  }//end getRule

  public boolean setRule(String newValue) {
    return super.setPropertyValue(PROPERTY_RULE, newValue);
  }//end setRule

  public Set getColumnNames() {
    // Returns the set itself, so changes the caller makes also change this rule's columns.
    return m_columnNames;
  }//end getColumnNames

  public void addColumnNames(Set columnNames) {
    // The LinkedHashSet keeps first-insertion order and ignores names already present. A null
    // argument makes addAll throw a NullPointerException.
    m_columnNames.addAll(columnNames);
  }//end addColumnNames

}//end class ItemValidation
