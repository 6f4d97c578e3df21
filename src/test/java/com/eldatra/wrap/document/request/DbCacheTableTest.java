package com.eldatra.wrap.document.request;

import com.eldatra.common.persistence.ConnectionUtils;
import com.eldatra.common.persistence.DbSession;

import java.sql.Connection;
import java.sql.SQLException;

import junit.framework.TestCase;

/**
 * Turns the document cache on against a local PostgreSQL (role eldatra, password eldatra,
 * database eldatra_test on 127.0.0.1, or the system properties pg.url, pg.user, pg.password).
 * Without that server or its JDBC driver the test does nothing.
 */
public class DbCacheTableTest extends TestCase {

   private static final String TABLE = "eldatra_test_document_cache";

   private static final String URL = System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/eldatra_test");
   private static final String USER = System.getProperty("pg.user", "eldatra");
   private static final String PASSWORD = System.getProperty("pg.password", "eldatra");

   private DbSession m_dbSession;

   protected void setUp() throws SQLException {
      try {
         m_dbSession = new DbSession(URL, USER, PASSWORD, "org.postgresql.Driver");
         // Dropping any table left by an earlier run keeps a stale table from making the creation
         // check pass.
         m_dbSession.executeUpdate("DROP TABLE IF EXISTS " + TABLE);
      }
      catch (RuntimeException e) {
         System.err.println("Skipped: no local PostgreSQL (" + e + ")");
         m_dbSession = null;
      }
   }

   protected void tearDown() throws SQLException {
      // The cache setting is static, so it is turned off even after a skipped test, to keep it
      // from reaching other tests.
      AbstractDocumentRetriever.setDbCacheOff();
      if (m_dbSession != null) {
         m_dbSession.executeUpdate("DROP TABLE IF EXISTS " + TABLE);
         m_dbSession.closeSession();
      }
   }

   public void testCacheTableIsCreated() {
      if (m_dbSession == null) {
         return;
      }
      AbstractDocumentRetriever.setDbCacheOn(URL, USER, PASSWORD, "org.postgresql.Driver", TABLE);

      assertTrue(AbstractDocumentRetriever.isDbCacheUsed());
      Connection connection = m_dbSession.getAvailableConnection();
      try {
         assertTrue(ConnectionUtils.doesTableExist(connection, TABLE));
      }
      finally {
         // The connection is released even when the assertion fails.
         m_dbSession.releaseConnection(connection);
      }
      // The second time the table is found and not created again.
      AbstractDocumentRetriever.setDbCacheOn(URL, USER, PASSWORD, "org.postgresql.Driver", TABLE);
   }
}
