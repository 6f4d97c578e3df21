/*
 * Keeps database tables and test SQL queries in two separate maps keyed by each item's name, so a
 * table and a query may share a name. Adding a name that is already present in the same map is
 * refused with DuplicateValueException.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.error.DuplicateValueException;
import com.eldatra.common.util.misc.ReplacementAttemptedException;
import com.eldatra.common.util.misc.TreeMapNoReplacements;

public class VirtualDatabase {
   private TreeMapNoReplacements m_databaseTables = new TreeMapNoReplacements();
   private TreeMapNoReplacements m_testQueries = new TreeMapNoReplacements();
   public VirtualDatabase() {
	   super();
   }
   public void addDatabaseTable(DatabaseTable aDatabaseTable) throws DuplicateValueException {
	   try {
		   m_databaseTables.put(aDatabaseTable.getName(), aDatabaseTable);
	   }catch (ReplacementAttemptedException anException){
		   throw new DuplicateValueException(aDatabaseTable.getName(), "Database Tables");
	   }
   }
   public void addTestQuery(SqlQuery aSqlQuery) throws DuplicateValueException {
	   try {
		   m_testQueries.put(aSqlQuery.getName(), aSqlQuery);
	   }catch (ReplacementAttemptedException anException){
		   throw new DuplicateValueException(aSqlQuery.getName(), "Test Queries");
	   }
   }
   public DatabaseTable getDatabaseTable(String aName) {
	   // The map stores plain Object values, so a cast is needed, and addDatabaseTable is the only
	   // method that puts into this map.
	   Object anObject = m_databaseTables.get(aName);
	   return (DatabaseTable)anObject;
   }
   public SqlQuery getTestQuery(String aName) {
	   Object anObject = m_testQueries.get(aName);
	   return (SqlQuery)anObject;
   }
   
}
