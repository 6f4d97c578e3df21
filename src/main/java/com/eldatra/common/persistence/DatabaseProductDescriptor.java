package com.eldatra.common.persistence;

import com.eldatra.common.error.FetchRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang.ArrayUtils;

/**
 * Describes what the connected database product can do: its index limits and the column type it
 * uses for each type code. PostgreSQL and MariaDB (or MySQL) are supported.
 * <p>
 * The type codes are those of feed.data.Field and CreateTableStatement: an index into
 * {@link #getJavaTypeNames()}.
 */
public class DatabaseProductDescriptor {

   /** Type code of binary content (byte[]). */
   private static final int TYPE_BINARY = 0;
   /** Type code of character data with a length. */
   private static final int TYPE_STRING = 1;
   /** Type code of decimal numbers with a length (digits) and a precision (digits after the point). */
   private static final int TYPE_DECIMAL = 2;
   /** Type code of integers. */
   private static final int TYPE_INTEGER = 3;
   /** Type code of date and time values. */
   private static final int TYPE_DATE = 4;

   /**
    * The index of each name is its type code, and the code constants above depend on this order.
    * Reordering the names changes the meaning of every code.
    */
   private static final String[] s_javaTypeNames = { "Binary", "String", "Decimal", "Integer", "Date" };

   private final boolean m_isPostgreSql;
   private final int m_maxIndexLength;

   private DatabaseProductDescriptor(boolean isPostgreSql) {
      m_isPostgreSql = isPostgreSql;
      // MariaDB checks the declared key length, at 4 bytes a character (utf8mb4), against its
      // 3072-byte limit. PostgreSQL checks only the stored values against its 2704-byte b-tree
      // entry limit.
      m_maxIndexLength = isPostgreSql ? 2704 : 768;
   }

   /**
    * Returns the descriptor of the database product that the session connects to.
    */
   public static DatabaseProductDescriptor getInstance(DbSession dbSession) {
      Connection connection = dbSession.getAvailableConnection();
      try {
         String productName = connection.getMetaData().getDatabaseProductName();
         // Product names are compared without case. Any other product throws below.
         if (productName.equalsIgnoreCase("PostgreSQL")) {
            return new DatabaseProductDescriptor(true);
         }
         if (productName.equalsIgnoreCase("MariaDB") || productName.equalsIgnoreCase("MySQL")) {
            return new DatabaseProductDescriptor(false);
         }
         throw new FetchRuntimeException("Unsupported database product: '" + productName + "'");
      }
      catch (SQLException e) {
         throw new FetchRuntimeException(e);
      }
      finally {
         // The connection goes back to the session even when the product is unsupported.
         dbSession.releaseConnection(connection);
      }
   }

   /**
    * Returns the type code of a display name, or -1 if the name is unknown.
    */
   public static int getJavaType(String displayName) {
      // The comparison is case-sensitive, so "string" gives -1.
      return ArrayUtils.indexOf(s_javaTypeNames, displayName);
   }

   public static String getJavaTypeName(int type) {
      // A code outside 0 to 4 throws ArrayIndexOutOfBoundsException.
      return s_javaTypeNames[type];
   }

   /**
    * Returns the display names of all type codes, in code order (the shared array).
    */
   public static String[] getJavaTypeNames() {
      return s_javaTypeNames;
   }

   /**
    * Returns the longest index key (the sum of its columns' lengths) that the product accepts.
    */
   public int maxIndexLength() {
      return m_maxIndexLength;
   }

   /**
    * Tells whether an index may cover only the first characters of a column (MariaDB: col(n)).
    */
   public boolean supportsPartialColumnIndexes() {
      return !m_isPostgreSql;
   }

   /**
    * Returns the column type of this product for a type code, e.g. VARCHAR(50) for
    * (TYPE_STRING, 50, 0).
    */
   public String getSqlType(int type, int length, int precision) {
      switch (type) {
         case TYPE_BINARY:
            return m_isPostgreSql ? "BYTEA" : "LONGBLOB";
         case TYPE_STRING:
            // MariaDB counts the full length of every VARCHAR against its 65535-byte row limit.
            if (!m_isPostgreSql && length > 1000) {
               return "LONGTEXT";
            }
            return "VARCHAR(" + length + ")";
         case TYPE_DECIMAL:
            // (TYPE_DECIMAL, 10, 2) gives NUMERIC(10,2). A length of 0 or less gives a plain
            // NUMERIC, and the precision is then ignored.
            return length > 0 ? "NUMERIC(" + length + "," + precision + ")" : "NUMERIC";
         case TYPE_INTEGER:
            return "INTEGER";
         case TYPE_DATE:
            return m_isPostgreSql ? "TIMESTAMP" : "DATETIME";
         default:
            throw new FetchRuntimeException("Unknown type code: " + type);
      }
   }
}
