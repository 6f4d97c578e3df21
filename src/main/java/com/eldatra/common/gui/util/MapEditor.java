package com.eldatra.common.gui.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A modal dialog that edits the values of a map of text options; OK writes them back.
 */
public class MapEditor
{
   /** The edited map. */
   private Map m_map;

   /** The title of the dialog. */
   private String m_title;

   /**
    * Builds the editor of the map.
    */
   public MapEditor(Map map, String title)
   {
      m_map = map;
      m_title = title;
   }

   /**
    * Shows the map as a table of names and values; on OK the edited values go into the map (an
    * emptied value becomes null).
    */
   public void showDialog()
   {
      // Keys are sorted, so they must be mutually comparable; a null key or a mix of types throws
      // here.
      List keys = new ArrayList(m_map.keySet());
      Collections.sort(keys);
      DefaultTableModel tableModel = new DefaultTableModel(new Object[] { "Name", "Value" }, 0)
      {
         public boolean isCellEditable(int row, int column)
         {
            // Only values are editable; names stay fixed because on OK rows are matched back to
            // keys by index.
            return column == 1;
         }
      };
      for (int i = 0; i < keys.size(); i++)
      {
         Object value = m_map.get(keys.get(i));
         // A null value shows as an empty cell, which OK turns back into null.
         tableModel.addRow(new Object[] { keys.get(i), value == null ? "" : value.toString() });
      }
      JTable table = new JTable(tableModel);
      // Ends an edit when focus leaves the table, for example to the OK button, so typed text is
      // kept.
      table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
      JScrollPane scrollPane = new JScrollPane(table);
      // The height grows 20 pixels per row: 5 keys give 400 by 120.
      scrollPane.setPreferredSize(new java.awt.Dimension(400, 20 + 20 * keys.size()));

      int answer = JOptionPane.showConfirmDialog(null, scrollPane, m_title,
         JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      // Commits an edit still open when the dialog closed, so its text reaches the table model
      // before it is read.
      if (table.isEditing())
      {
         table.getCellEditor().stopCellEditing();
      }
      if (answer == JOptionPane.OK_OPTION)
      {
         for (int i = 0; i < keys.size(); i++)
         {
            String value = (String) tableModel.getValueAt(i, 1);
            // Values go back as strings whatever their type was before; an empty string becomes
            // null.
            m_map.put(keys.get(i), value.length() == 0 ? null : value);
         }
      }
   }
}
