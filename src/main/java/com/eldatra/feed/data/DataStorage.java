package com.eldatra.feed.data;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Wrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A DataStorage object represents the Data Storage phase of the
 * specified Feed.
 **/
public class DataStorage extends PersistentObject
{
    /**
     * The name of the "tableList" property.
     **/
    public static final String PROPERTY_TABLE_LIST = "tableList";

    /**
     * The m_tableList field is populated with a List of Table objects
     * during initialize().
     **/
    private List m_tableList;

    /**
     * Creates a DataStorage with the specified typeId and instanceId.
     **/
    public DataStorage(short typeId, short instanceId)
    {
        super(typeId, instanceId);
    }

    /**
     * Creates a DataStorage owned by the specified Feed.
     **/
    public DataStorage(Feed owner)
    {
        super(owner);
    }
    
    /** 
     * @see com.eldatra.common.persistence2.PersistentObject#initialize()
     */
    public void initialize()
    {
        // Starts each instance with an empty list so the tableList property never reads as null
        // before any table is added.
        m_tableList = new ArrayList();
    }

    /**
     * Returns the Feed object that owns this object.
     **/
    public Feed getFeed()
    {
        // The cast holds only when the owner is a Feed, as with the Feed constructor; an instance
        // built from typeId and instanceId relies on persistence to set a Feed owner.
        return (Feed)getOwner();
    }
    
    /**
     * Returns the tableList property.
     **/
    public List getTableList()
    {
        // Returns whatever the property holds, so callers such as getTableListThatHaveUserField
        // check for null before iterating.
        return (List)super.getPropertyValue(PROPERTY_TABLE_LIST);
    }

    /**
     * Adds the specified table to the end of the tableList
     * property.
     *
     * Returns true if the property changed.
     **/
    public boolean addTable(Table newValue)
    {
        return super.addPropertyValueToList(PROPERTY_TABLE_LIST, newValue);
    }

    /**
     * Adds the specified table to the tableList property
     * at the specified index.
     * Elements at the specified index and any subsequent elements
     * are shifted to the right (they get higher indexes).
     *
     * Returns true if the property changed.
     **/
    public boolean addTable(int index, Table newValue)
    {
        return super.addPropertyValueToList(PROPERTY_TABLE_LIST, newValue, index);
    }

    /**
     * Removes the table at the specified index
     * from the tableList property.
     * Elements subsequent to the specified index are
     * shifted to the left (they get lower indexes).
     *
     * Returns the element that was removed.
     **/
    public Object removeTable(int index)
    {
        return super.removePropertyValueFromList(PROPERTY_TABLE_LIST, index);
    }

    /**
     * Replaces the table at the specified index
     * of the tableList property with the
     * specified value.
     *
     * Returns the element previously at the specified index.
     **/
    public Object replaceTable(int index, Table newValue)
    {
        return super.replacePropertyValueInList(PROPERTY_TABLE_LIST, newValue, index);
    }

    /**
     * Clears the tableList property.
     *
     * Returns true if the property changed.
     **/
    public boolean clearTableList()
    {
        return super.clearPropertyValueList(PROPERTY_TABLE_LIST);
    }

    
    /**
     * Returns true if, and only if, a table list can be generated
     * based on the Feed's agent.
     **/
    public boolean canGenerateTableListBasedOnAgent()
    {
        // Get the Agent...
        Agent agent = getFeed().getAgent();
    
        // Generation needs only an Agent; a Feed without an AgentWrapperForNewRepository has no
        // Agent and so cannot generate.
        return (agent != null);
    }
    
    
    /**
     * Returns true if, and only if, a table list can be generated
     * based on the Feed's sample xml.
     **/
    public boolean canGenerateTableListBasedOnSampleXml()
    {
        return false;
    }
    
    
    /**
     * Creates a list of tables (i.e. tableList) - one table for each wrapper...
     **/
    public void generateTableListBasedOnAgent()
    {
        // If we cannot generate the table list based on the Agent,
        // do nothing.
        if (!canGenerateTableListBasedOnAgent())
        {
            return;
        }

        // Slashes in the relative key become underscores so the name can form part of a table
        // name; a key "a/b" gives "a_b".
        String feedName = getFeed().toStringWithoutSlashes();
        
        Agent agent = getFeed().getAgent();
    
        // Clear any existing Tables.
        clearTableList();

        // Generate a Table corresponding to each Wrapper in the Agent...
        List wrappers = Wrapper.getWrappersOrdered(agent.getWrappers());
        // Tables follow the order from Wrapper.getWrappersOrdered, so the table list order matches
        // that wrapper order and not the agent's raw order.
        Iterator iter = wrappers.iterator();
        while (iter.hasNext())
        {
            // Each table is named feedName, an underscore, then the wrapper id; a feed "a/b" and
            // wrapper "w1" give table "a_b_w1".
            Wrapper wrapper = (Wrapper)iter.next();

            // CREATE THE TABLE.
            Table table = new Table(feedName + "_" + wrapper.getId());
            
            // ADD THE TABLE.
            addTable(table);
            
            // ADD THE FIELDS BASED ON THE ATTRIBUTES OF THE WRAPPER.
            Iterator iter2 = wrapper.getLeafNodeNames().iterator();
            while (iter2.hasNext()) {
                String attributeName = (String)iter2.next();
                // Field names are lowercased, so attributes that differ only in case produce
                // fields with the same name.
                attributeName = attributeName.toLowerCase();
                Field field = new Field(attributeName);
                table.addField(field);
            }
        }
    }
    
    
    /**
     * Generates a table list based on the specified sample xml.
     **/
    public void generateTableListBasedOnSampleXml(String xml)
    {
        // Always reaches Informant.notYetImplemented; canGenerateTableListBasedOnSampleXml returns
        // false so callers that check it first never get here.
        Informant.notYetImplemented();
    }

    
    /**
     * Returns a List of the data storage's table list which have user fields.
     **/
    public List getTableListThatHaveUserField() {
        List oriTableList = getTableList();
        List finalTableList = new ArrayList();
        
        // A null table list yields an empty result instead of failing.
        if ( oriTableList != null ) {
            for (int i = 0; i < oriTableList.size(); i++) {
                Table table = (Table)oriTableList.get(i);
                List fieldNames = table.getUserFieldNameList();
                
                // A table whose user field name list is null or empty is left out; the result
                // keeps the table list order.
                if ( fieldNames != null && !fieldNames.isEmpty() ) {
                    finalTableList.add(table);
                } 
            }
        }
        
        return finalTableList;
    }

}
