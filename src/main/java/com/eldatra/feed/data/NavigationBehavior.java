/*
 * Represents one wrapper and connector pairing inside a Navigation and carries an ordered list of
 * NavigationExpression objects. The names and the expression list are read and changed through the
 * inherited property methods keyed by the PROPERTY_ constants. getIndex locates this behavior
 * among its owner's behaviors.
 */
package com.eldatra.feed.data;

import com.eldatra.common.persistence2.PersistentObject;

import java.util.ArrayList;
import java.util.List;

public class NavigationBehavior extends PersistentObject
{
    public static final String PROPERTY_WRAPPER_NAME = "wrapperName";
    public static final String PROPERTY_CONNECTOR_NAME = "connectorName";
    public static final String PROPERTY_EXPRESSION_LIST = "expressionList";
    
    private String m_wrapperName;
    private String m_connectorName;
    private List m_expressionList;
    
    public NavigationBehavior(Navigation owner, String wrapperName, String connectorName)
    {
        // The names are stored straight into the fields here, not through setWrapperName or
        // setConnectorName.
        super(owner);
        m_wrapperName = wrapperName;
        m_connectorName = connectorName;
    }
    
    public NavigationBehavior(short classId, short objectId)
    {
        super(classId, objectId);
    }
    
    public void initialize()
    {
        m_expressionList = new ArrayList();
    }
    
    public Navigation getNavigation()
    {
        return (Navigation)getOwner();
    }
    
    public String getWrapperName()
    {
        return (String)super.getPropertyValue(PROPERTY_WRAPPER_NAME);
    }
    
    public boolean setWrapperName(String newValue)
    {
        return super.setPropertyValue(PROPERTY_WRAPPER_NAME, newValue);
    }
    
    public String getConnectorName()
    {
        return (String)super.getPropertyValue(PROPERTY_CONNECTOR_NAME);
    }
    
    public boolean setConnectorName(String newValue)
    {
        return super.setPropertyValue(PROPERTY_CONNECTOR_NAME, newValue);
    }
    
    public List getExpressionList()
    {
        return (List)super.getPropertyValue(PROPERTY_EXPRESSION_LIST);
    }
    
    public boolean addExpression(NavigationExpression newValue)
    {
        return super.addPropertyValueToList(PROPERTY_EXPRESSION_LIST, newValue);
    }
    
    public boolean addExpression(int index, NavigationExpression newValue)
    {
        // Inserts at the given index, where the one-argument form appends to the end.
        return super.addPropertyValueToList(PROPERTY_EXPRESSION_LIST, newValue, index);
    }
    
    public NavigationExpression removeExpression(int index)
    {
        return (NavigationExpression)super.removePropertyValueFromList(PROPERTY_EXPRESSION_LIST, index);
    }
    
    public NavigationExpression replaceExpression(int index, NavigationExpression newValue)
    {
        return (NavigationExpression)super.replacePropertyValueInList(PROPERTY_EXPRESSION_LIST, newValue, index);
    }
    
    public boolean clearExpressionList()
    {
        // Empties only this behavior's expression list; the behavior stays in its Navigation.
        return super.clearPropertyValueList(PROPERTY_EXPRESSION_LIST);
    }
    
    public int getIndex()
    {
        // Precondition: an owning Navigation must be set, because there is no owner check here as
        // there is in NavigationExpression.getIndex. Returns -1 when this behavior is not in the
        // owner's list, per List.indexOf.
        return getNavigation().getBehaviorList().indexOf(this);
    }
}
