package com.eldatra.common.gui.util.table;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a table cell as a button labelled with the cell's value.
 */
public class ButtonCellRenderer extends JButton implements TableCellRenderer
{
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column)
   {
      // One button is reused for every cell; only its text changes, and null shows as empty.
      setText(value == null ? "" : value.toString());
      return this;
   }
}
