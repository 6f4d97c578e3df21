package com.eldatra.common.persistence;

import com.eldatra.feed.data.Field;
import com.eldatra.feed.data.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
      // Null when no database answers; each test then returns at once.
      m_dbSession = openLocalPostgreSql();
   }

   protected void tearDown() throws SQLException {
      if (m_dbSession != null) {
         // Also runs after a failed test, so the next run starts without the table.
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
      // Dropped first in case an earlier run left the table behind.
      m_dbSession.executeUpdate("DROP TABLE IF EXISTS Feed_Mixed_Case");
      Table table = new Table("Feed_Mixed_Case");
      DatabaseProductDescriptor descriptor = DatabaseProductDescriptor.getInstance(m_dbSession);

      // true means the table was created; the second call must find it under its lower-case name
      // and return false.
      assertTrue(table.createDatabaseTableIfNeeded(m_dbSession, descriptor));
      assertFalse(table.createDatabaseTableIfNeeded(m_dbSession, descriptor));
   }

   /**
    * Each column of a feed table allows nulls as its field does; the four fields every feed table
    * starts with allow none.
    */
   public void testFeedTableColumnsAllowNullsAsTheirFieldsDo() throws SQLException {
      if (m_dbSession == null) {
         return;
      }
      m_dbSession.executeUpdate("DROP TABLE IF EXISTS Feed_Mixed_Case");
      Table table = new Table("Feed_Mixed_Case");
      table.addField(new Field("title", 1, 200, 0, true));
      table.createDatabaseTableIfNeeded(m_dbSession, DatabaseProductDescriptor.getInstance(m_dbSession));

      PreparedStatement statement = m_dbSession.getPreparedStatement("SELECT column_name, is_nullable FROM information_schema.columns"
         + " WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position");
      StringBuffer columns = new StringBuffer();
      try {
         // Lower case, as PostgreSQL stores the unquoted name.
         statement.setString(1, "feed_mixed_case");
         ResultSet resultSet = statement.executeQuery();
         while (resultSet.next()) {
            columns.append(resultSet.getString(1)).append(' ').append(resultSet.getString(2)).append(';');
         }
      }
      finally {
         m_dbSession.closePreparedStatement(statement);
      }
      // The four columns every feed table starts with, in ordinal order, allow no nulls; title,
      // added after them, does.
      assertEquals("recordid NO;executionid NO;connectorexecutionid NO;rownumber NO;title YES;", columns.toString());
   }

   /**
    * Returns a session with the local test database, or null (with a note) when none answers.
    */
   static DbSession openLocalPostgreSql() {
      try {
         DbSession dbSession = new DbSession(System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/eldatra_test"),
            System.getProperty("pg.user", "eldatra"), System.getProperty("pg.password", "eldatra"), "org.postgresql.Driver");
         // Takes and returns one connection so an unreachable server fails here and not inside a
         // test.
         dbSession.releaseConnection(dbSession.getAvailableConnection());
         return dbSession;
      }
      catch (RuntimeException e) {
         System.err.println("Skipped: no local PostgreSQL (" + e + ")");
         return null;
      }
   }
}
