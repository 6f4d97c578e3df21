package com.eldatra.common.persistence;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.Fetch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A session with one database: it opens JDBC connections as they are needed and keeps released
 * ones for reuse until the session is closed.
 * <p>
 * The data source connection name is a JDBC URL (jdbc:postgresql://127.0.0.1/db,
 * jdbc:mariadb://127.0.0.1/db) or the name of a Fetch property that holds one.
 */
public class DbSession {

   private final String m_url;
   private final String m_user;
   private final String m_password;
   /** Every connection opened and not yet closed. */
   private final List m_connections = new ArrayList();
   /** The released connections, ready for reuse. */
   private final List m_availableConnections = new ArrayList();

   public DbSession(String dataSourceConnectionName, String user, String password) {
      this(dataSourceConnectionName, user, password, null);
   }

   /**
    * @param driverClassName  the JDBC driver to load first, or null when the driver registers
    *                         itself
    */
   public DbSession(String dataSourceConnectionName, String user, String password, String driverClassName) {
      if (driverClassName != null) {
         try {
            // The driver is loaded before the URL is resolved, so a missing driver fails first.
            Class.forName(driverClassName);
         }
         catch (ClassNotFoundException e) {
            throw new FetchRuntimeException(e);
         }
      }
      // A name that starts with "jdbc:" is the URL itself. Any other name is looked up as a Fetch
      // property, and a missing property throws below.
      m_url = dataSourceConnectionName.startsWith("jdbc:") ? dataSourceConnectionName : Fetch.getFetchProperty(dataSourceConnectionName);
      if (m_url == null) {
         throw new FetchRuntimeException("No JDBC URL for data source connection name '" + dataSourceConnectionName + "'");
      }
      m_user = user;
      m_password = password;
   }

   /**
    * Returns a released connection, or a new one if none is free. Give it back with
    * releaseConnection.
    */
   public synchronized Connection getAvailableConnection() {
      if (!m_availableConnections.isEmpty()) {
         // The most recently released connection is reused first.
         return (Connection)m_availableConnections.remove(m_availableConnections.size() - 1);
      }
      try {
         Connection connection = DriverManager.getConnection(m_url, m_user, m_password);
         // Every opened connection is tracked, so closeSession closes it even if it was never
         // released.
         m_connections.add(connection);
         return connection;
      }
      catch (SQLException e) {
         throw new FetchRuntimeException("Cannot connect to " + m_url, e);
      }
   }

   public synchronized void releaseConnection(Connection connection) {
      // Release each connection once. A second release lists it twice, and two callers would then
      // get the same connection.
      m_availableConnections.add(connection);
   }

   /**
    * Prepares sql on a connection of the session; closePreparedStatement gives the connection
    * back.
    */
   public PreparedStatement getPreparedStatement(String sql) throws SQLException {
      Connection connection = getAvailableConnection();
      try {
         return connection.prepareStatement(sql);
      }
      catch (SQLException e) {
         // The connection is released here because the caller gets no statement to pass to
         // closePreparedStatement.
         releaseConnection(connection);
         throw e;
      }
   }

   /**
    * Closes the statement and releases its connection. A null statement (not prepared) is
    * ignored.
    */
   public void closePreparedStatement(PreparedStatement preparedStatement) throws SQLException {
      if (preparedStatement == null) {
         return;
      }
      // The connection is read before close, because JDBC may throw when getConnection is called
      // on a closed statement.
      Connection connection = preparedStatement.getConnection();
      try {
         preparedStatement.close();
      }
      finally {
         // The connection is released even when close throws.
         releaseConnection(connection);
      }
   }

   /**
    * Runs an INSERT, UPDATE, DELETE or DDL statement.
    */
   public void executeUpdate(String sql) throws SQLException {
      Connection connection = getAvailableConnection();
      try {
         Statement statement = connection.createStatement();
         try {
            statement.executeUpdate(sql);
         }
         finally {
            statement.close();
         }
      }
      finally {
         releaseConnection(connection);
      }
   }

   /**
    * Closes every connection that the session opened.
    */
   public synchronized void closeSession() {
      // Closing goes on past a failure. Only the last failure is thrown, and only after both lists
      // are cleared.
      SQLException failure = null;
      Iterator i = m_connections.iterator();
      while (i.hasNext()) {
         try {
            ((Connection)i.next()).close();
         }
         catch (SQLException e) {
            failure = e;
         }
      }
      // After clearing, the session opens fresh connections if it is used again.
      m_connections.clear();
      m_availableConnections.clear();
      if (failure != null) {
         throw new FetchRuntimeException(failure);
      }
   }
}
