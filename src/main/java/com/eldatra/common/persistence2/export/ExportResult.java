package com.eldatra.common.persistence2.export;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an export: the keys of the objects written and the number of archive entries.
 */
public class ExportResult
{
   /** The keys of the exported objects, in export order. */
   private final List m_exportedKeys;

   /** The number of archive entries written. */
   private final int m_entryCount;

   public ExportResult(List exportedKeys, int entryCount)
   {
      // The list is copied, so later changes to the caller's list do not show here.
      m_exportedKeys = new ArrayList(exportedKeys);
      m_entryCount = entryCount;
   }

   public String toString()
   {
      // Every key is listed, so the text grows with the size of the export.
      return "Exported " + m_exportedKeys.size() + " objects in " + m_entryCount + " entries: " + m_exportedKeys;
   }
}
