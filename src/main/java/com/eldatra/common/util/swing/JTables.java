package com.eldatra.common.util.swing;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Helpers for tables.
 */
public class JTables
{
   /**
    * Makes the table easy to edit: one click starts editing, typing goes to the editor, and an
    * edit is kept when the table loses the focus.
    */
   public static void setEasyEditing(JTable table)
   {
      // Typing into a cell moves the focus into the editor, so the keystroke reaches it.
      table.setSurrendersFocusOnKeystroke(true);
      // JTable reads this client property and commits the edit when the focus leaves the table.
      table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
      Class[] classes = { Object.class, Number.class, Boolean.class };
      for (int i = 0; i < classes.length; i++)
      {
         // Only a DefaultCellEditor has a click count to set; other editors keep theirs.
         TableCellEditor editor = table.getDefaultEditor(classes[i]);
         if (editor instanceof DefaultCellEditor)
         {
            ((DefaultCellEditor) editor).setClickCountToStart(1);
         }
      }
   }
}
