package com.eldatra.common.persistence;

import com.eldatra.common.error.FetchRuntimeException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC connection helpers.
 */
public class ConnectionUtils {

   private ConnectionUtils() {
   }

   /**
    * Tells whether the connection's current schema holds a table of that name. Case is ignored,
    * since the database may have folded an unquoted name (PostgreSQL stores it lower-case).
    */
   public static boolean doesTableExist(Connection connection, String tableName) {
      try {
         DatabaseMetaData metaData = connection.getMetaData();
         String namePattern = tableName;
         // The name is passed in the case the database stores, so that getTables matches a folded
         // name. A mixed-case store gets the name as given.
         if (metaData.storesLowerCaseIdentifiers()) {
            namePattern = tableName.toLowerCase();
         }
         else if (metaData.storesUpperCaseIdentifiers()) {
            namePattern = tableName.toUpperCase();
         }
         // Only tables are listed, not views.
         ResultSet rs = metaData.getTables(connection.getCatalog(), connection.getSchema(), namePattern, new String[] { "TABLE" });
         try {
            // The pattern treats '_' as a wildcard, so each name found is compared.
            while (rs.next()) {
               if (rs.getString("TABLE_NAME").equalsIgnoreCase(tableName)) {
                  return true;
               }
            }
            return false;
         }
         finally {
            // The result set is closed even when a match returns early.
            rs.close();
         }
      }
      catch (SQLException e) {
         // SQLExceptions reach callers unchecked.
         throw new FetchRuntimeException(e);
      }
   }
}
