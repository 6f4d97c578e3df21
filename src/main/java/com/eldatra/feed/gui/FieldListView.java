/*
 * Edits the field list of one Table as a grid with seven columns, plus Up, Down, Add and Remove
 * buttons bound to FieldListController actions. The inner FieldTableModel keeps no copy of the
 * fields: each call reads the list from the currently bound Table, turns Field properties into
 * cell values and writes edits back into the Field. System fields are drawn disabled, cannot be
 * edited and disable the buttons when selected. Selection travels both ways: the table's selection
 * listener passes the selected Field to the controller, and the controller's selection event sets
 * the table's selection again. Model events for "Model" or "fieldList" reload the grid, clear the
 * selection and recompute which buttons are enabled.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.swing.JTables;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.feed.data.Field;
import com.eldatra.feed.data.Table;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class FieldListView extends View
{
   /**
    * Column headers; the COLUMN_ index constants below are positions in this array.
    */
   private static final String[] COLUMN_NAMES = {
      "Sequence",             // 0
      "Field",                // 1
      "Key Index",            // 2
      "Type",                 // 3
      "Length",               // 4
      "Precision",            // 5
      "Allow Nulls"           // 6
   };

   // The indices of the columns.  The order of these must match the order of COLUMN_NAMES.
   private static final int COLUMN_SEQUENCE = 0;
   private static final int COLUMN_FIELD = 1;
   private static final int COLUMN_KEY_INDEX = 2;
   private static final int COLUMN_TYPE = 3;
   private static final int COLUMN_LENGTH = 4;
   private static final int COLUMN_PRECISION = 5;
   private static final int COLUMN_ALLOW_NULLS = 6;

   /**
    * Reads through getTable on every call, so rebinding the view changes the rows without
    * rebuilding the model.
    */
   private FieldTableModel m_fieldTableModel; // TableModel for fieldTable
   private JTable m_fieldTable; // The table that lists the fields of the table
   private JButton m_upButton;
   private JButton m_downButton;
   private JButton m_addButton;
   private JButton m_removeButton;

   public FieldListView(Table model)
   {
      super(model);

      initialize();
   }

   public Table getTable()
   {
      return (Table)getModel();
   }

   public FieldListController getFieldListController()
   {
      return (FieldListController)getController();
   }

   protected FieldTableModel getFieldTableModel()
   {
      return m_fieldTableModel;
   }

   protected JTable getFieldTable()
   {
      return m_fieldTable;
   }

   protected JButton getUpButton()
   {
      return m_upButton;
   }

   protected JButton getDownButton()
   {
      return m_downButton;
   }

   protected JButton getAddButton()
   {
      return m_addButton;
   }

   protected JButton getRemoveButton()
   {
      return m_removeButton;
   }

   /**********************************************************************************************
    * Build the <code>Controller</code>.  If you do not want to use the default controller
    * then override this method and return your controller.
    *
    * @return built <code>Controller</code>.
    **********************************************************************************************/
   protected Controller buildController()
   {
      return new FieldListController(this);
   }

   protected void buildChildViews()
   {
      m_fieldTableModel = buildFieldTableModel();
      m_fieldTable = buildFieldTable();

      m_upButton = buildUpButton();
      m_downButton = buildDownButton();
      m_addButton = buildAddButton();
      m_removeButton = buildRemoveButton();
   }

   protected FieldTableModel buildFieldTableModel()
   {
      return new FieldTableModel();
   }

   protected JTable buildFieldTable()
   {
      // The table model must already be built, as buildChildViews ensures by building it first.
      JTable table = new JTable(getFieldTableModel());

      // Shows system fields as disabled
      class MyTableCellRenderer extends DefaultTableCellRenderer
      {
         public Component getTableCellRendererComponent(
                     JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
         {
            DefaultTableCellRenderer component = (DefaultTableCellRenderer)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Rows holding a system field are drawn disabled so they stand out as read-only.
            boolean isSystemField = getFieldTableModel().isSystemField(row);
            component.setEnabled(!isSystemField);
            return component;
         }
      }

      // Registered for Object, so it applies to the String columns; JTable keeps its own renderers
      // for the Integer sequence and Boolean allow-nulls columns.
      table.setDefaultRenderer(Object.class, new MyTableCellRenderer());

      JTables.setEasyEditing(table);

      // Set up the editor for the type cells.
      TableColumn typeColumn = table.getColumnModel().getColumn(COLUMN_TYPE);
      // The combo box offers Field's display names; setValueAt turns the chosen name back into a
      // type code.
      final String[] typeArray = Field.getTypeDisplayNames();
      JComboBox comboBox = new JComboBox(typeArray);
      typeColumn.setCellEditor(new DefaultCellEditor(comboBox));

      return table;
   }

   protected void populateFieldTable()
   {
      // Clearing the controller's selection first means the following setValueFieldTable clears
      // the table selection, instead of selecting a row from stale data.
      getFieldListController().setSelectedField(null);
      getFieldTableModel().fireTableDataChanged();
   }

   /**
    * PRECONDITION:  populateFieldTable() has already been called successfully.
    */
   protected void setValueFieldTable()
   {
      Field field = getFieldListController().getSelectedField();

      if (field == null)
      {
         getFieldTable().getSelectionModel().clearSelection();
      }
      else
      {
         // The row comes from the field's position in the current list, found with List.indexOf.
         int row = getFieldTableModel().indexOf(field);
         getFieldTable().getSelectionModel().setSelectionInterval(row, row);
      }
   }

   protected JButton buildUpButton()
   {
      Action action = getFieldListController().getAction(FieldListController.ACTION_MOVE_UP);
      // Each button takes its text, enabled state and behavior from the controller action with the
      // matching id.
      return new JButton(action);
   }

   protected JButton buildDownButton()
   {
      Action action = getFieldListController().getAction(FieldListController.ACTION_MOVE_DOWN);
      return new JButton(action);
   }

   protected JButton buildAddButton()
   {
      Action action = getFieldListController().getAction(FieldListController.ACTION_ADD);
      return new JButton(action);
   }

   protected JButton buildRemoveButton()
   {
      Action action = getFieldListController().getAction(FieldListController.ACTION_REMOVE);
      return new JButton(action);
   }

   protected void doChildViewLayout()
   {
      // Column 1 holds the table and grows, then a 4dlu gap, then buttons at default width; four
      // button rows with 3dlu gaps, and a last row that grows.
      FormLayout layout = new FormLayout("f:d:g, 4dlu, d",
                                         "p, 3dlu, p, 3dlu, p, 3dlu, p, f:p:g");

      PanelBuilder builder = new PanelBuilder(layout, this);
      CellConstraints cc = new CellConstraints();
      JScrollPane scrollPane = new JScrollPane(getFieldTable());
      Windows.setMinMaxPreferredSizes(scrollPane, 5, 2);
      // The scroll pane spans column 1 across all eight rows, so the table runs beside the whole
      // button stack.
      builder.add(scrollPane, cc.xywh(1,1,1,8));
      builder.add(getUpButton(), cc.xy(3,1));
      builder.add(getDownButton(), cc.xy(3,3));
      builder.add(getAddButton(), cc.xy(3,5));
      builder.add(getRemoveButton(), cc.xy(3,7));
   }
   
   public void modelChange(PropertyEvent evt)
   {
      if (evt.getPropertyName().equals("Model"))
      {
         // A replaced model and a changed field list are handled alike: reload the rows, then
         // reapply the now-cleared selection.
         populateFieldTable();
         setValueFieldTable();
      }
      else if (evt.getPropertyName().equals("owner"))
      {
         // Do nothing.  Avoid the call to "else" below.
      }
      else if (evt.getPropertyName().equals("fieldList"))
      {
         populateFieldTable();
         setValueFieldTable();
      }

      // Runs for every model event, including "owner".
      setEnableState();
   }

   public void controllerChange(PropertyEvent evt)
   {
      // Only the selected-field event moves the table selection, but every controller event
      // refreshes the buttons.
      if (evt.getPropertyName().equals(FieldListController.PROPERTY_SELECTED_FIELD))
      {
         setValueFieldTable();
      }

      setEnableState();
   }

   protected void setEnableState()
   {
      if (hasModel())
      {
         getFieldTable().setEnabled(true);
         // Is -1 for an empty table.
         int lastRow = getFieldTable().getRowCount() - 1;
         int rowSelected = getFieldTable().getSelectedRow();
         // isSystemField returns false for -1, so no selection does not count as a system field.
         boolean isSystemField = getFieldTableModel().isSystemField(rowSelected);

         getAddButton().setEnabled(true);
         getRemoveButton().setEnabled(rowSelected != -1 && !isSystemField);
         // With four rows and row 3 selected, lastRow is 3, so Up is enabled (3 > 0) and Down is
         // not (3 < 3 is false).
         getUpButton().setEnabled(rowSelected != -1 && rowSelected > 0 && !isSystemField);
         getDownButton().setEnabled(rowSelected != -1 && rowSelected < lastRow && !isSystemField);
      }
      else
      {
         getFieldTable().setEnabled(false);
         getAddButton().setEnabled(false);
         getRemoveButton().setEnabled(false);
         getUpButton().setEnabled(false);
         getDownButton().setEnabled(false);
      }
   }
   
   protected void addChildViewListeners()
   {
      ListSelectionListener listener = new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent evt)
         {
            // getSelectedRow gives the lowest selected index, so with several rows selected only
            // the first becomes the controller's selected field.
            int row = getFieldTable().getSelectedRow();
            
            if (row == -1)
            {
               getFieldListController().setSelectedField(null);
            }
            else
            {
               Field field = (Field)getFieldTableModel().getFieldList().get(row);
               // Setting the field fires the controller event, which sets this same selection
               // again; the controller's identity check ends that cycle.
               getFieldListController().setSelectedField(field);
            }

            setEnableState();
         }
      };
      
      getFieldTable().getSelectionModel().addListSelectionListener(listener);
   }
   
   protected void removeChildViewListeners()
   {
      // The cast relies on the table still using Swing's default selection model, which JTable
      // creates.
      ViewUtils.removeListSelectionListeners(
                        (DefaultListSelectionModel)getFieldTable().getSelectionModel());
   }
   

   private class FieldTableModel extends AbstractTableModel
   {
      /**
       * Returns null when no Table is bound; getRowCount, getValueAt, setValueAt and indexOf check
       * for that null.
       */
      private List getFieldList()
      {
         Table table = getTable();
         
         if (table == null)
         {
            return null;
         }
         
         return table.getFieldList();
      }

      public int getColumnCount()
      {
         return COLUMN_NAMES.length;
      }

      public String getColumnName(int column)
      {
         return COLUMN_NAMES[column];
      }

      public Class getColumnClass(int columnIndex)
      {
         // Integer and Boolean classes make JTable use its number renderer and its checkbox
         // renderer and editor for those columns.
         switch(columnIndex)
         {
            case COLUMN_SEQUENCE: return Integer.class;
            case COLUMN_FIELD: return String.class;
            case COLUMN_KEY_INDEX: return String.class;
            case COLUMN_TYPE: return String.class;
            case COLUMN_LENGTH: return String.class;
            case COLUMN_PRECISION: return String.class;
            case COLUMN_ALLOW_NULLS: return Boolean.class;
         }

         // Any index outside 0 to 6 throws instead of returning a class.
         throw new FetchRuntimeException("Unexpected column number: " + columnIndex);
      }

      public int getRowCount()
      {
         List fieldList = getFieldList();

         if (fieldList == null)
         {
            return 0;
         }
         
         return fieldList.size();
      }
      
      private boolean isSystemField(int rowIndex)
      {
         boolean isSystemField = false;

         Table table = getTable();
         
         List fieldList = getFieldList();

         // The range check makes -1 and any row past the end count as non-system.
         if (rowIndex >= 0 && rowIndex < fieldList.size())
         {
            isSystemField = Table.isSystemField((Field)fieldList.get(rowIndex));
         }

         return isSystemField;
      }

      public boolean isCellEditable(int rowIndex, int columnIndex)
      {
         boolean editable = false;

         // A system field is read-only in every column.
         if (isSystemField(rowIndex))
         {
            editable = false;
         }
         else
         {
            switch(columnIndex)
            {
               // The sequence is computed from the row position, so it is never editable.
               case COLUMN_SEQUENCE: editable = false;
                                     break;

               case COLUMN_FIELD: editable = true;
                                  break;

               case COLUMN_KEY_INDEX: editable = true;
                                      break;

               case COLUMN_TYPE: editable = true;
                                 break;

               case COLUMN_LENGTH: editable = true;
                                   break;

               case COLUMN_PRECISION: editable = true;
                                      break;

               case COLUMN_ALLOW_NULLS: editable = true;
                                        break;

               default: throw new FetchRuntimeException("Unexpected column number: " + columnIndex);
            }
         }

         return editable;
      }

      public Object getValueAt(int rowIndex, int columnIndex)
      {
         Object value = null;
         List fieldList = getFieldList();
         
         if (fieldList == null) return null;

         // Each cell is read straight from the Field at that row; nothing is cached.
         Field field = (Field)fieldList.get(rowIndex);

         switch(columnIndex)
         {
            // The sequence is the 1-based row position: row 0 shows 1.
            case COLUMN_SEQUENCE: value = Numbers.newInteger(rowIndex + 1);
                                  break;

            case COLUMN_FIELD: value = field.getName();
                               break;

            case COLUMN_KEY_INDEX:  int keyIndex = field.getKeyIndex();
                                    // A key index of -1 means none and shows as an empty cell.
                                    if (keyIndex != -1)
                                    {
                                       value = String.valueOf(keyIndex);
                                    }
                                    break;

            case COLUMN_TYPE: value = field.getTypeAsDisplayName();
                              break;

            case COLUMN_LENGTH:  int length = field.getLength();
                                 // A length of 0 or less shows as empty; precision below follows
                                 // the same rule.
                                 if (length > 0)
                                 {
                                    value = String.valueOf(length);
                                 }
                                 break;

            case COLUMN_PRECISION: int precision = field.getPrecision();
                                   if (precision > 0)
                                   {
                                      value = String.valueOf(precision);
                                   }
                                   break;

            // Wrapped as Boolean to match the column class, so it shows as a checkbox.
            case COLUMN_ALLOW_NULLS: value = new Boolean(field.isAllowNulls());
                                     break;

            default: throw new FetchRuntimeException("Unexpected column number: " + columnIndex);
         }

         return value;
      }

      public void setValueAt(Object aValue, int rowIndex, int columnIndex)
      {
         List fieldList = getFieldList();
         
         if (fieldList == null) return;

         Field field = (Field)fieldList.get(rowIndex);

         switch (columnIndex)
         {
            // Sequence is derived, so writes throw; isCellEditable keeps the editor from reaching
            // here.
            case COLUMN_SEQUENCE: throw new FetchRuntimeException("Can not change value of Sequence column.");

            case COLUMN_FIELD: field.setName((String)aValue);
                               break;

            case COLUMN_KEY_INDEX: String keyIndexAsString = ((String)aValue).trim();

                                   // Blank input, after trimming, resets the key index to -1,
                                   // which getValueAt shows as empty.
                                   if (keyIndexAsString.equals(""))
                                   {
                                      field.setKeyIndex(-1);
                                   }
                                   else
                                   {
                                      // Input " 2 " is trimmed to "2" and sets key index 2; when
                                      // getNumber returns null, the key index stays unchanged.
                                      Number keyIndex = Numbers.getNumber(keyIndexAsString);

                                      if (keyIndex != null) 
                                      {
                                         field.setKeyIndex(keyIndex.intValue());
                                      }
                                   }
                                   break;

            // The combo box supplies a display name, and it is mapped back to Field's type code.
            case COLUMN_TYPE: int fieldType = Field.getTypeFromDisplayName((String)aValue);
                              field.setType(fieldType);
                              break;

            case COLUMN_LENGTH: Number length = Numbers.getNumber((String)aValue);
                                
                                // When getNumber returns null, the length is left unchanged; there
                                // is no blank-to-reset rule as for the key index.
                                if (length != null) 
                                {
                                   field.setLength(length.intValue());
                                }
                                break;

            case COLUMN_PRECISION: Number precision = Numbers.getNumber((String)aValue);

                                   if (precision != null) 
                                   {
                                      field.setPrecision(precision.intValue());
                                   }
                                   break;

            // The checkbox editor delivers a Boolean.
            case COLUMN_ALLOW_NULLS: field.setAllowNulls(((Boolean)aValue).booleanValue());
                                     break;

            default: throw new FetchRuntimeException("Unexpected column number: " + columnIndex);
         }
      }

      /**
       * Returns -1 if the field is not found.  If field is found its index is returned.
       */
      private int indexOf(Field field)
      {
         int index = -1;
         List list = getFieldList();

         if (list != null)
         {
            // List.indexOf matches with equals, returning the first matching position.
            index = list.indexOf(field);
         }

         return index;
      }
   }
}
