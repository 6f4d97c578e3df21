/*
 * Keeps the field-list view's selected field and supplies the actions its four buttons use: move
 * up, move down, add and remove. The selection is shared with FieldListView through a property
 * event: the view pushes table selections in with setSelectedField and redraws its selection when
 * that event fires back. Add and Remove read the view's table selection to decide which positions
 * of the bound Table to change.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.feed.data.Field;
import com.eldatra.feed.data.Table;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class FieldListController extends Controller
{
   /**
    * Action ids; FieldListView looks up each button's action by these keys.
    */
   public static final String ACTION_MOVE_UP = "ColumnMoveUp";
   public static final String ACTION_MOVE_DOWN = "ColumnMoveDown";
   public static final String ACTION_ADD = "Add";
   public static final String ACTION_REMOVE = "Remove";

   /**
    * Fired when the selected field changes; FieldListView.controllerChange listens for this name.
    */
   public static final String PROPERTY_SELECTED_FIELD = "SelectedField";

   /**
    * Null means no field is selected.
    */
   private Field m_selectedField;

   public FieldListController(FieldListView view)
   {
      super(view);
      
      initialize();
   }

   public Table getTable()
   {
      return (Table)getModel();
   }

   public FieldListView getFieldListView()
   {
      return (FieldListView)getView();
   }

   public Field getSelectedField()
   {
      return m_selectedField;
   }

   public void setSelectedField(Field selectedField)
   {
      Field newValue = selectedField;

      // Identity comparison; setting the same object fires nothing, which ends the loop where the
      // view's selection listener and its controllerChange handler call each other.
      if (m_selectedField == newValue) return;

      Object oldValue = m_selectedField;

      m_selectedField = newValue;

      fireReplaceObjectPropertyEvent(PROPERTY_SELECTED_FIELD, oldValue, newValue);
   }

   public void modelChange(PropertyEvent evt)
   {
      if (evt.getPropertyName().equals("Model") || evt.getPropertyName().equals("owner"))
      {
         // Do nothing.
      }
   }

   protected Map buildActionIdToIconResourceIdMapCustom()
   {
      // No action has an icon, so the map stays empty.
      Map map = new HashMap();

      return map;
   }

   protected Map buildActionIdToActionMapCustom()
   {
      Map map = new HashMap();

      map.put(ACTION_MOVE_UP, new ActionManager.Action("Move Up")
      {
         public void actionPerformedCustom(ActionEvent evt)
         {
            int selectedRow = getFieldListView().getFieldTable().getSelectedRow();
         }
      });

      map.put(ACTION_MOVE_DOWN, new ActionManager.Action("Move Down")
      {
         public void actionPerformedCustom(ActionEvent evt)
         {
            int selectedRow = getFieldListView().getFieldTable().getSelectedRow();
         }
      });

      map.put(ACTION_ADD, new ActionManager.Action("Add...")
      {
         public void actionPerformedCustom(ActionEvent evt)
         {
            // The new field's index is the selected row, or the row count when nothing is
            // selected; with three rows and no selection, 3 is passed.
            int row = getFieldListView().getFieldTable().getSelectedRow();
            
            if (row == -1)
            {
               row = getFieldListView().getFieldTable().getRowCount();
            }
            
            String fieldName = JOptionPane.showInputDialog(getFieldListView(), "Enter field name");
            
            // Cancelling the dialog returns null, and nothing is added; an empty name still
            // creates a field.
            if (fieldName != null)
            {
               Field field = new Field(fieldName);
               getTable().addField(row, field);
            }
         }
      });

      map.put(ACTION_REMOVE, new ActionManager.Action("Remove")
      {
         public void actionPerformedCustom(ActionEvent evt)
         {
            // JTable returns selected rows in ascending order; for rows {1, 3}, row 3 goes first,
            // whereas removing row 1 first would shift the old row 3 to index 2.
            int[] selectedRows = getFieldListView().getFieldTable().getSelectedRows();

            // Remove from the end so the remaining indices stay valid
            for (int i = selectedRows.length -1; i >= 0; i--)
            {
               int row = selectedRows[i];
               getTable().removeField(row);
            }
         }
      });

      return map;
   }
}
