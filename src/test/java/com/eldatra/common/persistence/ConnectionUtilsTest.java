package com.eldatra.common.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import junit.framework.TestCase;

/**
 * Needs a local PostgreSQL (role eldatra, password eldatra, database eldatra_test on 127.0.0.1,
 * or the system properties pg.url, pg.user, pg.password) and its JDBC driver on the class path;
 * without them the test does nothing.
 */
public class ConnectionUtilsTest extends TestCase {

   private DbSession m_dbSession;

   protected void setUp() {
      m_dbSession = openLocalPostgreSql();
   }

   protected void tearDown() throws SQLException {
      if (m_dbSession != null) {
         m_dbSession.executeUpdate("DROP TABLE IF EXISTS Feed_Mixed_Case");
         m_dbSession.closeSession();
      }
   }

   /** PostgreSQL folds the unquoted name to lower case; the name is still found as given. */
   public void testTableFoundWhateverCaseTheDatabaseStored() throws SQLException {
      if (m_dbSession == null) {
         return;
      }
      m_dbSession.executeUpdate("CREATE TABLE Feed_Mixed_Case (recordId VARCHAR(50))");
      Connection connection = m_dbSession.getAvailableConnection();
      try {
         assertTrue(ConnectionUtils.doesTableExist(connection, "Feed_Mixed_Case"));
         // '_' is a wildcard in metadata patterns, but only the exact name counts.
         assertFalse(ConnectionUtils.doesTableExist(connection, "Feed_Mixed_CaseX"));
         assertFalse(ConnectionUtils.doesTableExist(connection, "FeedXMixed_Case"));
      }
      finally {
         m_dbSession.releaseConnection(connection);
      }
   }

   /**
    * Returns a session with the local test database, or null (with a note) when none answers.
    */
   static DbSession openLocalPostgreSql() {
      try {
         DbSession dbSession = new DbSession(System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/eldatra_test"),
            System.getProperty("pg.user", "eldatra"), System.getProperty("pg.password", "eldatra"), "org.postgresql.Driver");
         dbSession.releaseConnection(dbSession.getAvailableConnection());
         return dbSession;
      }
      catch (RuntimeException e) {
         System.err.println("Skipped: no local PostgreSQL (" + e + ")");
         return null;
      }
   }
}
