/*
 * Describes a stored data table: its name, held as the relative key, an ordered list of Field
 * definitions and a duplicate strategy, plus the SQL setup for the matching database table. A new
 * table starts with four system fields and the RetainAllItems strategy. Helper methods split the
 * field list into system, key and other fields by name and key flag. createDatabaseTableIfNeeded
 * checks whether the table exists and, if not, builds CREATE TABLE and up to three CREATE INDEX
 * statements for the given database product, then runs them in order.
 */
package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ConnectionUtils;
import com.eldatra.common.persistence.DatabaseProductDescriptor;
import com.eldatra.common.persistence.DbSession;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.common.sql.ddl.CreateIndexStatement;
import com.eldatra.common.sql.ddl.CreateTableStatement;
import com.eldatra.common.util.misc.Fetch;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.ArrayUtils;

public class Table extends PersistentObject
{

    public static final String RECORD_ID = "recordId";
    public static final String EXECUTION_ID = "executionId";
    public static final String CONNECTOR_EXECUTION_ID = "connectorExecutionId";
    public static final String ROW_NUMBER = "rowNumber";

    /**
     * These names mark system fields throughout this class. isSystemField and the user and dedup
     * name lists test against this array, so any field with one of these names counts as a system
     * field.
     */
    public static final String[] SYSTEM_FIELD_NAMES = { RECORD_ID, EXECUTION_ID, CONNECTOR_EXECUTION_ID, ROW_NUMBER };
    
    public static final String PROPERTY_FIELD_LIST = "fieldList";
    public static final String PROPERTY_DUPLICATE_STRATEGY = "duplicateStrategy";
    
    private DuplicateStrategy m_duplicateStrategy;
    private List m_fieldList;
    
    public Table(short classId, short objectId)
    {
    	super(classId, objectId);
    }
    
    public Table(String name)
    {
        // Sets the name by building the relative key, which is the only place the name is kept.
        setName(name);
    }
    
    public void initialize()
    {
    	super.initialize();
    	
    	m_fieldList = new ArrayList();
    }
    
    public void initializeNew()
    {
    	super.initializeNew();
        
        // Gives a new table its default strategy, looked up by name.
        m_duplicateStrategy = DuplicateStrategy.getDuplicateStrategy("RetainAllItems");
        
    	// A fresh table holds only these four fields until user fields are added.
    	List fieldList = buildSystemFields();
    	Iterator iterator = fieldList.iterator();
    	while (iterator.hasNext())
    	{
    		Field field = (Field)iterator.next();
    		addField(field);
    	}
    }
    
    public DataStorage getDataStorage()
    {
        return (DataStorage)getOwner();
    }
    
    private List buildSystemFields()
    {
        List fieldList = new ArrayList();
        
        fieldList.add(new Field(RECORD_ID, 1, 50, 0, false));
        fieldList.add(new Field(EXECUTION_ID, 3, false));
        fieldList.add(new Field(CONNECTOR_EXECUTION_ID, 3, false));
        fieldList.add(new Field(ROW_NUMBER, 3, false));
        
        return fieldList;
    }
    
    public String getName()
    {
        return getRelativeKey().toStringRelativeOnly();
    }
    
    public boolean setName(String newValue)
    {
    	// Renaming replaces the relative key, so getName, toDisplayString and the SQL names built
    	// in createDatabaseTableIfNeeded all follow it.
    	return setRelativeKey(Key.newInstance(Table.class, newValue));
    }
    
    public DuplicateStrategy getDuplicateStrategy()
    {
        return (DuplicateStrategy)super.getPropertyValue(PROPERTY_DUPLICATE_STRATEGY);
    }
    
    public boolean setDuplicateStrategy(DuplicateStrategy newValue)
    {
        return super.setPropertyValue(PROPERTY_DUPLICATE_STRATEGY, newValue);
    }
    
    public List getFieldList()
    {
        return (List)super.getPropertyValue(PROPERTY_FIELD_LIST);
    }
    
    public boolean addField(Field newValue)
    {
    	return super.addPropertyValueToList(PROPERTY_FIELD_LIST, newValue);
    }
    
    public boolean addField(int index, Field newValue)
    {
    	return super.addPropertyValueToList(PROPERTY_FIELD_LIST, newValue, index);
    }

    public Field removeField(int index)
    {
    	return (Field)super.removePropertyValueFromList(PROPERTY_FIELD_LIST, index);
    }
    
    public Field replaceField(int index, Field newValue)
    {
    	return (Field)super.replacePropertyValueInList(PROPERTY_FIELD_LIST, newValue, index);
    }
    
    public boolean clearFieldList()
    {
    	return super.clearPropertyValueList(PROPERTY_FIELD_LIST);
    }
    
    public int getIndex()
    {
        // Returns the position in the owning DataStorage's table list, or -1 if absent; this needs
        // an owner.
        return getDataStorage().getTableList().indexOf(this);
    }
    
    public String toDisplayString()
    {
        return getName();
    }
    
    public List getKeyFieldList()
    {
        // Builds a new list on each call, keeping field-list order, then passes it to
        // Field.sortByKeyIndex. Edits to the returned list do not touch the table.
        List keyFieldList = new ArrayList();
        
        Iterator iterator = getFieldList().iterator();
        while (iterator.hasNext())
        {
            Field field = (Field)iterator.next();
            if (field.isKey())
            {
                keyFieldList.add(field);
            }
        }
        
        Field.sortByKeyIndex(keyFieldList);
        
        return keyFieldList;
    }
    
    public Field getField(String name)
    {
    	Field theField = null;
    	Iterator iterator = getFieldList().iterator();
    	// A linear scan that stops at the first field whose name equals the argument; returns null
    	// when none matches.
    	while (theField == null && iterator.hasNext())
    	{
    		Field aField = (Field)iterator.next();
    		if (aField.getName().equals(name))
    		{
    			theField = aField;
    		}
    	}
    	
    	return theField;
    }
    
    public List getSystemFieldList()
    {
        List systemFieldList = new ArrayList(SYSTEM_FIELD_NAMES.length);
        Iterator iterator = IteratorUtils.arrayIterator(SYSTEM_FIELD_NAMES);
        while (iterator.hasNext())
        {
            String fieldName = (String)iterator.next();
            // A missing system field adds null, so the result always has SYSTEM_FIELD_NAMES.length
            // entries, in that array's order.
            systemFieldList.add(getField(fieldName));
        }
        
        return systemFieldList;
    }
    
	public static boolean isSystemField(String fieldName)
	{
		return ArrayUtils.contains(SYSTEM_FIELD_NAMES, fieldName);
	}
    
	public static boolean isSystemField(Field field)
	{
		boolean isSystemField = false;
		// A null field counts as not a system field.
		if (field != null)
		{
			isSystemField = isSystemField(field.getName());
		}
		
		return isSystemField;
	}
	
    /**
     * Synchronized on this Table, so concurrent calls on the same object run one at a time.
     * Returns true only when this call ran CREATE TABLE successfully, and false when the table
     * already existed.
     */
    public synchronized boolean createDatabaseTableIfNeeded(DbSession dbSession, DatabaseProductDescriptor databaseProductDescriptor)
    {
    	boolean tableCreated = false;
    	
    	// The connection is borrowed only for the existence check and is released before any DDL
    	// runs through dbSession.executeUpdate.
    	Connection connection = dbSession.getAvailableConnection();
    	boolean needTable = !ConnectionUtils.doesTableExist(connection, getName());
    	dbSession.releaseConnection(connection);
    	if (needTable)
    	{
			CreateTableStatement statement = new CreateTableStatement(getName());
			
			Iterator iterator = getFieldList().iterator();
			while (iterator.hasNext())
			{
				Field field = (Field)iterator.next();
				int type = field.getType();
				int length = field.getLength();
				int precision = field.getPrecision();
				
				statement.addField(field.getName(), type, length, precision, field.isAllowNulls());
			}
			
			String sqlCreateTableString = statement.toString(databaseProductDescriptor);
			
			// Index 1 covers recordId and index 2 covers executionId with connectorExecutionId;
			// both are created for every new table.
			CreateIndexStatement statementIndex = new CreateIndexStatement("IDX_" + getName() + "_1", getName());
			statementIndex.addField(Table.RECORD_ID);
			String sqlCreateIndexString1 = statementIndex.toString(databaseProductDescriptor);
			
			statementIndex = new CreateIndexStatement("IDX_" + getName() + "_2", getName());
			statementIndex.addField(Table.EXECUTION_ID);
			statementIndex.addField(Table.CONNECTOR_EXECUTION_ID);
			String sqlCreateIndexString2 = statementIndex.toString(databaseProductDescriptor);
			
			String sqlCreateIndexString3 = null;
			// Index 3, on the key fields, is created only when at least one field is a key.
			if (!getKeyFieldList().isEmpty())
			{
			    int keyLength = 0;
			    Iterator keyIterator = getKeyFieldList().iterator();
			    while (keyIterator.hasNext())
			    {
			        Field field = (Field)keyIterator.next();
			        // Sums the declared lengths of all key fields, which is then compared against
			        // the product's maximum index length.
			        keyLength += field.getLength();
			    }
			    
			    // A non-zero ratio shortens each key column so the index fits the maximum length
			    float partialIndexRatio = (float)0;
			    if (keyLength > databaseProductDescriptor.maxIndexLength())
			    {
			        if (!databaseProductDescriptor.supportsPartialColumnIndexes())
			        {
			            throw new FetchRuntimeException("Cannot create table '" + getName() + "' because key length of " + keyLength + " exceeds maximum index length of " + databaseProductDescriptor.maxIndexLength());
			        }
			        
			        // Example: key lengths 300 and 200 sum to 500; with a maximum of 400 the ratio
			        // is 0.8, so the columns are indexed at 240 and 160.
			        partialIndexRatio = (float)databaseProductDescriptor.maxIndexLength() / (float)keyLength;
			    }
			    
    			statementIndex = new CreateIndexStatement("IDX_" + getName() + "_3", getName());
    			
    			Iterator indexIterator = getKeyFieldList().iterator();
    			while (indexIterator.hasNext())
    			{
					Field field = (Field)indexIterator.next();
    	            if (partialIndexRatio == 0)
    	            {
    	                statementIndex.addField(field.getName());
    	            }
    	            else
    	            {
    	                // Rounds each shortened length down, so the shares do not add up past the
    	                // maximum through rounding.
    	                int reducedLength = (int)Math.floor((float)field.getLength() * partialIndexRatio);
    	                statementIndex.addField(field.getName(), reducedLength);
    	            }
    			}
    			
    			sqlCreateIndexString3 = statementIndex.toString(databaseProductDescriptor);
			}
			
			// Nothing runs until every statement has been built, so the key-length exception above
			// leaves the database untouched.
			String sqlString = null;
			try
			{
				// sqlString always holds the statement being run, so the exception message names
				// the one that failed.
				sqlString = sqlCreateTableString;
				dbSession.executeUpdate(sqlString);
				// Set right after CREATE TABLE succeeds. A later index failure still throws, so
				// the return is not reached in that case.
				tableCreated = true;
				
				sqlString = sqlCreateIndexString1;
				dbSession.executeUpdate(sqlString);
				
				sqlString = sqlCreateIndexString2;
				dbSession.executeUpdate(sqlString);
				
				if (sqlCreateIndexString3 != null)
				{
					sqlString = sqlCreateIndexString3;
					dbSession.executeUpdate(sqlString);
				}
			}
			catch (SQLException e)
			{
				String msg = "SQLException while attempting to create table:'" + getName() + "'.";
				msg += Fetch.LINE_SEPARATOR + sqlString;
				throw new FetchRuntimeException(msg, e);
			}
    	}
    	
    	return tableCreated;
    }
    
    /**
     * Get the user field name list
     * 
     * @return List
     */
    public List getUserFieldNameList()
    {
        // Keeps field-list order and leaves out any field whose name is in SYSTEM_FIELD_NAMES.
        List userFieldNameList = new ArrayList();
        Iterator iter = getFieldList().iterator();
        while (iter.hasNext())
        {
            Field field = (Field)iter.next();
            if (!isSystemField(field))
            {
                userFieldNameList.add(field.getName());
            }
        }
        return userFieldNameList;
    }
    
    public List getSystemFieldNameList()
    {
        // A fixed-size list view backed by the shared constant array, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(SYSTEM_FIELD_NAMES);
    }
    
    /**
     * Get the key field names
     * 
     * @return List
     */
    public List getKeyFieldNameList()
    {
        // Names come out in the same sorted order as getKeyFieldList.
        List keyFieldNameList = new ArrayList();
        Iterator iter = getKeyFieldList().iterator();
        while (iter.hasNext())
        {
            Field field = (Field)iter.next();
            keyFieldNameList.add(field.getName());
        }
        return keyFieldNameList;
    }
    
    /**
     * The deduplication non key field name list
     * 
     * @return List
     */
    public List getDedupNonkeyFieldNameList()
    {
        // Excludes system fields and key fields and keeps field-list order. For example, with key
        // field id and user field note, only note is returned.
        List dedupNonkeyFieldNameList = new ArrayList();
        
        Iterator iter = getFieldList().iterator();
        while (iter.hasNext())
        {
            Field field = (Field)iter.next();
            if (!(isSystemField(field) || field.isKey()))
            {
                dedupNonkeyFieldNameList.add(field.getName());
            }
        }
        
        return dedupNonkeyFieldNameList;
    }
}
