/*
 * Holds one named input with a type, a source and a string value; the type and source are small
 * ints that double as indexes into display-name arrays. The name is the relative key, while type,
 * source and value are persistent properties of an owning InputPhase. Conversions between numbers
 * and display names go through these arrays, so each array's order must follow its numeric
 * constants.
 */
package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.common.util.javax.Numbers;

import org.apache.commons.lang.ArrayUtils;

/**
 * An input name, type, source and value.
 */
public class Input extends PersistentObject {

  public static final int TYPE_CHARACTER = 0;
  private static final int[] TYPE_VALUES = new int[] { TYPE_CHARACTER };
  /**
   * Each display name sits at the index equal to its type constant, which getTypeAsDisplayName
   * relies on.
   */
  private static final String[] TYPE_DISPLAY_NAMES = new String[] { "Character" };

  public static final int SOURCE_INPUT = 0;
  public static final int SOURCE_CONSTANT = 1;
  public static final int SOURCE_SQL = 2;
  public static final int SOURCE_DERIVED = 3;
  private static final int[] SOURCE_VALUES = new int[] { SOURCE_INPUT, SOURCE_CONSTANT, SOURCE_SQL, SOURCE_DERIVED, };
  /**
   * The order matches the SOURCE_ constants 0 to 3; for example, source 2 shows as "Sql".
   */
  private static final String[] SOURCE_DISPLAY_NAMES = new String[] { "Input", "Constant", "Sql", "Derived", };

  public static final String PROPERTY_TYPE = "type";
  public static final String PROPERTY_SOURCE = "source";
  public static final String PROPERTY_VALUE = "value";

  private int m_type;
  private int m_source;
  private String m_value;

  public static int getTypeFromDisplayName(String displayName) {
    // ArrayUtils.indexOf returns -1 for a name not in the array, including null or a name that
    // differs only in case.
    return ArrayUtils.indexOf(TYPE_DISPLAY_NAMES, displayName);
  }//end getTypeFromDisplayName

  public static String[] getTypeDisplayNames() {
    return TYPE_DISPLAY_NAMES;
  }//end getTypeDisplayNames

  public String getTypeAsDisplayName() {
    // The stored type is used directly as an array index, so a value outside the array throws an
    // ArrayIndexOutOfBoundsException.
    return getTypeDisplayNames()[getType()];
  }//end getTypeAsDisplayName

  public static int getSourceFromDisplayName(String displayName) {
    return ArrayUtils.indexOf(SOURCE_DISPLAY_NAMES, displayName);
  }//end getSourceFromDisplayName

  public static String[] getSourceDisplayNames() {
    return SOURCE_DISPLAY_NAMES;
  }//end getSourceDisplayNames

  public String getSourceAsDisplayName() {
    return getSourceDisplayNames()[getSource()];
  }//end getSourceAsDisplayName

  /**
   * The constructor chain fills in defaults: source Input, an empty value and type Character.
   */
  public Input(String name) {
    this(name, SOURCE_INPUT);
  }//end constructor

  public Input(String name, int source) {
    this(name, source, "");
  }//end constructor

  public Input(String name, int source, String value) {
    this(name, TYPE_CHARACTER, source, value);
  }//end constructor

  /**
   * setName sets the relative key first; the three fields then take the remaining arguments.
   */
  public Input(String name, int type, int source, String value) {
    setName(name);
    m_type = type;
    m_source = source;
    m_value = value;
  }//end constructor

  public Input(short ownerId, short id) {
    super(ownerId, id);
  }//end constructor

  public InputPhase getInputPhase() {
    return (InputPhase)getOwner();
  }//end getInputPhase

  public String getName() {
    return getRelativeKey().toStringRelativeOnly();
  }//end getName

  public boolean setName(String newValue) {
    return setRelativeKey(Key.newInstance(Input.class, newValue));
  }//end setName

  public int getType() {
    return ((Integer)getPropertyValue(PROPERTY_TYPE)).intValue();
  }//end getType

  public boolean setType(int newValue) {
    return setPropertyValue(PROPERTY_TYPE, Numbers.newInteger(newValue));
  }//end setType

  public int getSource() {
    return ((Integer)getPropertyValue(PROPERTY_SOURCE)).intValue();
  }//end getSource

  public boolean setSource(int newValue) {
    return setPropertyValue(PROPERTY_SOURCE, Numbers.newInteger(newValue));
  }//end setSource

  public String getValue() {
    return (String)super.getPropertyValue(PROPERTY_VALUE);
  }//end getValue

  public boolean setValue(String newValue) {
    return super.setPropertyValue(PROPERTY_VALUE, newValue);
  }//end setValue

}//end class Input
