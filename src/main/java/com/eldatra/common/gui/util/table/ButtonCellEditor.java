package com.eldatra.common.gui.util.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a table cell as a button labelled with the cell's value: a click on it ends the edit and
 * runs the action (after the table selected the cell's row), with the table as the source.
 */
public class ButtonCellEditor extends AbstractCellEditor implements TableCellEditor
{
   /** The action run by the button. */
   private Action m_action;

   /** The button shown while editing. */
   private JButton m_button;

   /** The table of the cell being edited. */
   private JTable m_table;

   /** The value of the cell being edited. */
   private Object m_value;

   /**
    * Builds the editor that runs the action.
    */
   public ButtonCellEditor(Action action)
   {
      m_action = action;
      m_button = new JButton();
      m_button.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The edit ends before the action runs, so the action sees the table out of editing
            // mode.
            fireEditingStopped();
            // A disabled action ignores the click.
            if (m_action != null && m_action.isEnabled())
            {
               // The table, not the button, is the source, so the action can read the selected
               // row; the command is the action's ACTION_COMMAND_KEY, which may be null.
               m_action.actionPerformed(new ActionEvent(m_table, ActionEvent.ACTION_PERFORMED,
                  (String) m_action.getValue(Action.ACTION_COMMAND_KEY)));
            }
         }
      });
   }

   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column)
   {
      // Kept as the event source for the click handler.
      m_table = table;
      m_value = value;
      m_button.setText(value == null ? "" : value.toString());
      return m_button;
   }

   /**
    * Returns the cell's value unchanged.
    */
   public Object getCellEditorValue()
   {
      // The button never changes the value, so the cell keeps it.
      return m_value;
   }
}
