/*
 * Describes one comparison in a NavigationBehavior, linking a leaf node name to a table and a
 * field through an int comparison code. The static table maps each code to its display string by
 * array position, so getComparisonAsString and getComparisonFromString convert in both directions.
 * Instance values are read and written through the inherited property methods, with the comparison
 * stored as a boxed Integer. getIndex finds this expression in its owning behavior's list.
 */
package com.eldatra.feed.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.common.util.javax.Numbers;

import java.util.Arrays;
import java.util.List;

public class NavigationExpression extends PersistentObject
{
    public static final String PROPERTY_LEAF_NODE_NAME = "leafNodeName";
    public static final String PROPERTY_COMPARISON = "comparison";
    public static final String PROPERTY_TABLE_NAME = "tableName";
    public static final String PROPERTY_FIELD_NAME = "fieldName";
    
    /**
     * Only NONE and IS_EQUAL_TO have display strings; NOT_PART_OF_KEY has no entry in the string
     * table.
     */
    public static final int NOT_PART_OF_KEY = -1;
    public static final int NONE = 0;
	public static final int IS_EQUAL_TO = 1;
    
    /**
     * The index equals the comparison code: 0 (NONE) is the empty string and 1 (IS_EQUAL_TO) is
     * "Is Equal To". A new code needs its string placed at the matching position.
     */
    private static final String[] s_comparisonStrings = {
        "",
        "Is Equal To"
    };
    
    /**
     * This is a fixed-size view backed by s_comparisonStrings, and the array getter hands out that
     * same array, so a write through either one changes both.
     */
    private static final List s_comparisonStringList = Arrays.asList(s_comparisonStrings);
    
    public static String[] getComparisonsAsStringArray()
    {
        return s_comparisonStrings;
    }
    
    public static List getComparisonsAsStringList()
    {
        return s_comparisonStringList;
    }
    
    public static String getComparisonAsString(int comparison)
    {
        return getComparisonsAsStringArray()[comparison];
    }
    
    public static int getComparisonFromString(String comparisonString)
    {
        // Example: "Is Equal To" gives 1 and "" gives 0. Any other string, null included, gives -1
        // and throws.
        int comparison = getComparisonsAsStringList().indexOf(comparisonString);
        if (comparison == -1)
        {
            throw new FetchRuntimeException("Invalid comparison string: " + comparisonString);
        }
        
        return comparison;
    }
    
    private String m_leafNodeName;
    private int m_comparison;
    private String m_tableName;
    private String m_fieldName;
    
    public NavigationExpression()
    {
        // Creates an expression with no owner and comparison NONE.
        this(null, null, NONE, null, null);
    }
    
    public NavigationExpression(NavigationBehavior owner, String leafNodeName, int comparison, String tableName, String fieldName)
    {
        super(owner);
        m_leafNodeName = leafNodeName;
        m_comparison = comparison;
        m_tableName = tableName;
        m_fieldName = fieldName;
    }
    
    public NavigationExpression(short classId, short objectId)
    {
        super(classId, objectId);
    }
    
    public NavigationBehavior getNavigationBehavior()
    {
        return (NavigationBehavior)getOwner();
    }
    
    public String getLeafNodeName()
    {
        return (String)super.getPropertyValue(PROPERTY_LEAF_NODE_NAME);
    }
    
    public boolean setLeafNodeName(String newValue)
    {
        return super.setPropertyValue(PROPERTY_LEAF_NODE_NAME, newValue);
    }
    
    public int getComparison()
    {
        // Unboxes the stored Integer, so a missing value throws NullPointerException.
        return ((Integer)super.getPropertyValue(PROPERTY_COMPARISON)).intValue();
    }
    
    public boolean setComparison(int newValue)
    {
        return super.setPropertyValue(PROPERTY_COMPARISON, Numbers.newInteger(newValue));
    }
    
    public String getComparisonAsString()
    {
        return getComparisonAsString(getComparison());
    }
    
    public String getTableName()
    {
        return (String)super.getPropertyValue(PROPERTY_TABLE_NAME);
    }
    
    public boolean setTableName(String newValue)
    {
        return super.setPropertyValue(PROPERTY_TABLE_NAME, newValue);
    }
    
    public String getFieldName()
    {
        return (String)super.getPropertyValue(PROPERTY_FIELD_NAME);
    }
    
    public boolean setFieldName(String newValue)
    {
        return super.setPropertyValue(PROPERTY_FIELD_NAME, newValue);
    }
    
    public int getIndex()
    {
        int index = -1;
        // Returns -1 when there is no owner or when this expression is not in its behavior's list.
        if (hasOwner())
        {
            index = getNavigationBehavior().getExpressionList().indexOf(this);
        }
        
        return index;
    }
}
