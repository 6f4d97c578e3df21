/*
 * Provides the actions for editing a DataStorage's table list from the view's table, and keeps the
 * controller's selected table as a property that fires a change event. Add and Remove read row
 * indices from the view's JTable and pass them straight to DataStorage as list positions. They
 * therefore rely on the view's rows being in the same order as the stored tables.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.feed.data.DataStorage;
import com.eldatra.feed.data.Table;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTable;

public class DataStorageController extends Controller
{
	public static final String ACTION_TABLE_GENERATE_FROM_AGENT = "TableGenerateFromAgent";
	public static final String ACTION_TABLE_GENERATE_FROM_SAMPLE_XML = "TableGenerateFromSampleXml";
	public static final String ACTION_MOVE_UP = "MoveUp";
	public static final String ACTION_MOVE_DOWN = "MoveDown";
	public static final String ACTION_ADD_TABLE = "AddTable";
	public static final String ACTION_REMOVE_TABLE = "RemoveTable";
	public static final String ACTION_REPLACE_TABLE = "ReplaceTable";
	
	public static final String PROPERTY_SELECTED_TABLE = "SelectedTable";

	private Table m_selectedTable;
	
	public DataStorageController (DataStorageView dataStorageView)
	{
		super (dataStorageView);
		initialize();
	}
	
	public DataStorage getDataStorage () { return (DataStorage)getModel(); }
	public DataStorageView getDataStorageView () { return (DataStorageView)getView(); }
	
	public Table getSelectedTable () { return m_selectedTable; }
	/**
	 * Compares by identity, so selecting the same Table again, or null twice, fires no event;
	 * otherwise listeners get the old and the new table.
	 */
	public void setSelectedTable (Table newValue)
	{
		if (m_selectedTable == newValue) return;
		Object oldValue = m_selectedTable;
		m_selectedTable = newValue;
		fireReplaceObjectPropertyEvent (PROPERTY_SELECTED_TABLE, oldValue, newValue);
	}
	
    public void modelChange (PropertyEvent evt)
    {
    	if (evt.getPropertyName().equals ("Model") || evt.getPropertyName().equals ("owner"))
        {
        }
     }
	
	protected Map buildActionIdToIconResourceIdMapCustom()
    {
    	Map map = new HashMap();
    	
    	return map;
    }
    
    protected Map buildActionIdToActionMapCustom()
    {
    	Map map = new HashMap();
		
    	map.put (ACTION_TABLE_GENERATE_FROM_AGENT, new ActionManager.Action ("Generate From Agent")
		{
			public void actionPerformedCustom (ActionEvent evt)
			{
				if (hasModel())
				{
					// List generation is left to DataStorage; nothing happens without a model.
					getDataStorage().generateTableListBasedOnAgent();
				}
			}
		});

    	map.put (ACTION_TABLE_GENERATE_FROM_SAMPLE_XML, new ActionManager.Action ("Generate From Sample XML")
		{
			public void actionPerformedCustom (ActionEvent evt)
			{
				if (hasModel())
				{
				}
			}
		});

    	map.put (ACTION_MOVE_UP, new ActionManager.Action ("Move Up")
		{
			public void actionPerformedCustom (ActionEvent evt)
			{
				JTable tableTable = getDataStorageView().getTableTable();
				int selectedRow = tableTable.getSelectedRow();
			}
		});

    	map.put (ACTION_MOVE_DOWN, new ActionManager.Action ("Move Down")
		{
			public void actionPerformedCustom (ActionEvent evt)
			{
				JTable tableTable = getDataStorageView().getTableTable();
				int selectedRow = tableTable.getSelectedRow();
			}
		});
    	
    	map.put (ACTION_ADD_TABLE, new ActionManager.Action ("Add...")
		{
			public void actionPerformedCustom (ActionEvent evt)
			{
				JTable tableTable = getDataStorageView().getTableTable();
				int selectedRow = tableTable.getSelectedRow();
				// Uses the selected row as the position, or the row count when nothing is
				// selected; e.g. no selection in a 3-row table gives 3.
				int insertionRow = (selectedRow != -1 ? selectedRow : tableTable.getRowCount());
				String tableId = JOptionPane.showInputDialog (getDataStorageView(), "Enter table name");
				// A cancelled dialog returns null and adds nothing; an empty name is still
				// accepted.
				if (tableId != null)
				{
					Table table = new Table (tableId);
					getDataStorage().addTable (insertionRow, table);
				}
			}
		});

    	map.put (ACTION_REMOVE_TABLE, new ActionManager.Action ("Remove")
		{
			public void actionPerformedCustom (ActionEvent evt)
			{
				JTable tableTable = getDataStorageView().getTableTable();
				int [] selectedRows = tableTable.getSelectedRows();
				// Removes from the highest selected index down, since JTable reports selected rows
				// in ascending order; with rows 1 and 3 selected, removing 1 first would move the
				// old row 3 to index 2 and remove the wrong table.
				for (int i = selectedRows.length - 1; i >= 0; i--)
				{
					int selectedRow = selectedRows[i];
					getDataStorage().removeTable (selectedRow);
				}
			}
		});
    	
		return map;
    }
}
