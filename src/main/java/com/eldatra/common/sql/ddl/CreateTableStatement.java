package com.eldatra.common.sql.ddl;

import com.eldatra.common.persistence.DatabaseProductDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a CREATE TABLE statement. Column types are given as the type codes of
 * DatabaseProductDescriptor, which turns them into the SQL types of the connected product.
 */
public class CreateTableStatement {

   /**
    * A column of the table.
    */
   private static class Column {
      /**
       * Length and precision default to 0 through the shorter addField overloads.
       */
      String m_name;
      int m_type;
      int m_length;
      int m_precision;
      boolean m_nullable;
   }

   private final String m_tableName;
   /** The columns (Column), in order. */
   private final List m_columns = new ArrayList();

   public CreateTableStatement(String tableName) {
      m_tableName = tableName;
   }

   public void addField(String name, int type, boolean nullable) {
      // Length and precision 0 are still passed to getSqlType; what 0 means is left to the
      // descriptor.
      addField(name, type, 0, 0, nullable);
   }

   public void addField(String name, int type, int length, boolean nullable) {
      addField(name, type, length, 0, nullable);
   }

   public void addField(String name, int type, int length, int precision, boolean nullable) {
      Column column = new Column();
      column.m_name = name;
      column.m_type = type;
      column.m_length = length;
      column.m_precision = precision;
      column.m_nullable = nullable;
      m_columns.add(column);
   }

   /** Returns the statement in the SQL of the described product. */
   public String toString(DatabaseProductDescriptor descriptor) {
      // addField("ID", type, false) gives "CREATE TABLE T (ID <product type> NOT NULL)". Names are
      // inserted without quoting, and no keys or defaults are written.
      StringBuffer sql = new StringBuffer("CREATE TABLE " + m_tableName + " (");
      for (int i = 0; i < m_columns.size(); i++) {
         Column column = (Column)m_columns.get(i);
         if (i > 0) {
            sql.append(", ");
         }
         sql.append(column.m_name).append(' ')
            .append(descriptor.getSqlType(column.m_type, column.m_length, column.m_precision));
         // Nullable columns get no NULL clause and take the product's default.
         if (!column.m_nullable) {
            sql.append(" NOT NULL");
         }
      }
      return sql.append(')').toString();
   }
}
