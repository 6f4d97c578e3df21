/*
 * Holds a Feed's list of navigation behaviors and regenerates that list from the feed's
 * wrapper-to-connector map. buildBehaviorList clears the list, then creates one
 * NavigationBehavior, owned by this object, for each wrapper and connector pair, so every rebuild
 * replaces whatever behaviors were there. All list reads and edits go through the inherited
 * property-by-name methods using PROPERTY_NAVIGATION_BEHAVIOR_LIST rather than touching
 * m_behaviorList directly.
 */
package com.eldatra.feed.data;

import com.eldatra.common.persistence2.PersistentObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Navigation extends PersistentObject
{
    public static final String PROPERTY_NAVIGATION_BEHAVIOR_LIST = "behaviorList";
    
    private List m_behaviorList;
    
    public Navigation(short classId, short objectId)
    {
        super(classId, objectId);
    }
    
    public Navigation(Feed owner)
    {
        // Ties this object to its Feed, which getFeed later casts back from the owner.
        super(owner);
    }
    
    public void initialize()
    {
        m_behaviorList = new ArrayList();
    }
    
    public Feed getFeed()
    {
        return (Feed)getOwner();
    }
    
    public List getBehaviorList()
    {
        return (List)super.getPropertyValue(PROPERTY_NAVIGATION_BEHAVIOR_LIST);
    }
    
    public boolean addBehavior(NavigationBehavior newValue)
    {
        return super.addPropertyValueToList(PROPERTY_NAVIGATION_BEHAVIOR_LIST, newValue);
    }
    
    public NavigationBehavior removeBehavior(int index)
    {
        return (NavigationBehavior)super.removePropertyValueFromList(PROPERTY_NAVIGATION_BEHAVIOR_LIST, index);
    }
    
    public NavigationBehavior replaceBehavior(int index, NavigationBehavior newValue)
    {
        return (NavigationBehavior)super.replacePropertyValueInList(PROPERTY_NAVIGATION_BEHAVIOR_LIST, newValue, index);
    }
    
    public boolean clearBehaviorList()
    {
        return super.clearPropertyValueList(PROPERTY_NAVIGATION_BEHAVIOR_LIST);
    }
    
    public void buildBehaviorList()
    {
        // Clearing first keeps repeated builds from piling up duplicate pairs.
        clearBehaviorList();
        
        Map wrapperNameToConnectorNameMap = getFeed().getWrapperNameToConnectorNameMap();
        Iterator iterator = wrapperNameToConnectorNameMap.entrySet().iterator();
        
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            
            String wrapperName = (String)entry.getKey();
            // Each map value must be a List of connector name Strings, or the casts here and below
            // fail. Example: {A=[x, y], B=[z]} yields behaviors (A,x), (A,y) and (B,z), in the
            // map's iteration order.
            List connectorNames = (List)entry.getValue();
            
            Iterator connectorIterator = connectorNames.iterator();
            while (connectorIterator.hasNext())
            {
                String connectorName = (String)connectorIterator.next();
                
                NavigationBehavior behavior = new NavigationBehavior(this, wrapperName, connectorName);
                addBehavior(behavior);
            }
        }
    }
}
