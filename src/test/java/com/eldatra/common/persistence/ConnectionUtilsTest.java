package com.eldatra.common.persistence;

import com.eldatra.feed.data.Table;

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

   /**
    * PostgreSQL folds the unquoted name of a feed table to lower case; the table is still found
    * under its own name, so it is created once only.
    */
   public void testFeedTableFoundWhateverCaseTheDatabaseStored() throws SQLException {
      if (m_dbSession == null) {
         return;
      }
      m_dbSession.executeUpdate("DROP TABLE IF EXISTS Feed_Mixed_Case");
      Table table = new Table("Feed_Mixed_Case");
      DatabaseProductDescriptor descriptor = DatabaseProductDescriptor.getInstance(m_dbSession);

      assertTrue(table.createDatabaseTableIfNeeded(m_dbSession, descriptor));
      assertFalse(table.createDatabaseTableIfNeeded(m_dbSession, descriptor));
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
