package com.eldatra.common.sql.ddl;

import com.eldatra.common.persistence.DatabaseProductDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a CREATE INDEX statement over columns of a table, each whole or by its first characters.
 */
public class CreateIndexStatement {

   private final String m_indexName;
   private final String m_tableName;
   private final List m_columns = new ArrayList();
   /** The partial length of each column (Integer), 0 for the whole column. */
   private final List m_partialLengths = new ArrayList();

   public CreateIndexStatement(String indexName, String tableName) {
      m_indexName = indexName;
      m_tableName = tableName;
   }

   public void addField(String column) {
      addField(column, 0);
   }

   /** Indexes only the first partialLength characters of the column, where the product allows it. */
   public void addField(String column, int partialLength) {
      m_columns.add(column);
      // This list is kept parallel to m_columns: entry i holds the length for column i.
      m_partialLengths.add(Integer.valueOf(partialLength));
   }

   /** Returns the statement in the SQL of the described product. */
   public String toString(DatabaseProductDescriptor descriptor) {
      // Names are inserted as given, without quoting. With no columns the result ends in "()".
      StringBuffer sql = new StringBuffer("CREATE INDEX " + m_indexName + " ON " + m_tableName + " (");
      for (int i = 0; i < m_columns.size(); i++) {
         int partialLength = ((Integer)m_partialLengths.get(i)).intValue();
         if (i > 0) {
            sql.append(", ");
         }
         sql.append(m_columns.get(i));
         // addField("name", 10) gives "name(10)" where the product supports it. Otherwise the
         // length is dropped and the whole column is indexed. A length of 0 or below always means
         // the whole column.
         if (partialLength > 0 && descriptor.supportsPartialColumnIndexes()) {
            sql.append('(').append(partialLength).append(')');
         }
      }
      return sql.append(')').toString();
   }
}
