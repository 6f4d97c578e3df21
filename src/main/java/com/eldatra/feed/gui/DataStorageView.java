/*
 * Shows the tables of a DataStorage in a two-column JTable (name and duplicate strategy). Buttons
 * next to it are wired to controller actions, and a FieldListView shows the fields of the selected
 * table. The selected table is held by the DataStorageController: a row click calls
 * setSelectedTable, and controllerChange answers a "SelectedTable" event by reselecting the row
 * and re-pointing the field list. Model events named "Model" or "tableList" clear that selection
 * and make the JTable reread its rows through TableTableModel, which reads the storage's list
 * afresh on each call and keeps no copy. Both modelChange and controllerChange end by recomputing
 * which buttons are enabled.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.mvc.Model;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.feed.data.DataStorage;
import com.eldatra.feed.data.DuplicateStrategy;
import com.eldatra.feed.data.Table;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DataStorageView
		extends View {
	/**
	 * Column headers, indexed by the COLUMN_* constants; the array length is the table's column
	 * count.
	 */
	private static final String[] COLUMN_NAMES = {"Table", "Duplicate Strategy"};
	
	/**
	 * Column indexes used by TableTableModel's switches; they must match the order of
	 * COLUMN_NAMES.
	 */
	private static final int COLUMN_TABLE_NAME = 0;
	private static final int COLUMN_DUPLICATE_STRATEGY = 1;
	
	private TableTableModel m_tableTableModel;
	private JTable m_tableTable;
	
	private JButton m_upButton;
	private JButton m_downButton;
	private JButton m_addButton;
	private JButton m_removeButton;
	private JButton m_generateFromAgentButton;
	private JButton m_generateFromSampleXmlButton;
	
	/**
	 * Built with no model and re-pointed at the selected table by setValueFieldListView.
	 */
	private FieldListView m_fieldListView;
	
	public DataStorageView(DataStorage model) {
		super(model);
		initialize();
	}
	
	public DataStorage getDataStorage() {
		return (DataStorage) getModel();
	}
	
	public DataStorageController getDataStorageController() {
		return (DataStorageController) getController();
	}
	
	protected TableTableModel getTableTableModel() {
		return m_tableTableModel;
	}
	
	protected JTable getTableTable() {
		return m_tableTable;
	}
	
	protected JButton getUpButton() {
		return m_upButton;
	}
	
	protected JButton getDownButton() {
		return m_downButton;
	}
	
	protected JButton getAddButton() {
		return m_addButton;
	}
	
	protected JButton getRemoveButton() {
		return m_removeButton;
	}
	
	protected JButton getGenerateFromAgentButton() {
		return m_generateFromAgentButton;
	}
	
	protected JButton getGenerateFromSampleXmlButton() {
		return m_generateFromSampleXmlButton;
	}
	
	protected FieldListView getFieldListView() {
		return m_fieldListView;
	}
	
	protected Controller buildController() {
		return new DataStorageController(this);
	}
	
	/**
	 * Order matters here. The JTable is built on the table model, so the model is created first,
	 * and the populate and setValue calls at the end use fields that must already be assigned. The
	 * buttons take their Action from getDataStorageController(), so the controller has to exist by
	 * the time this runs.
	 */
	protected void buildChildViews() {
		m_tableTableModel = buildTableTableModel();
		m_tableTable = buildTableTable();
		m_upButton = buildUpButton();
		m_downButton = buildDownButton();
		m_addButton = buildAddButton();
		m_removeButton = buildRemoveButton();
		m_generateFromAgentButton = buildGenerateFromAgentButton();
		m_generateFromSampleXmlButton = buildGenerateFromSampleXmlButton();
		m_fieldListView = buildFieldListView();
		
		// Starts with no selected table, then syncs the row selection and the field list to that
		// empty selection.
		populateTableTable();
		setValueTableTable();
		setValueFieldListView();
	}
	
	protected TableTableModel buildTableTableModel() {
		return new TableTableModel();
	}
	
	/**
	 * The default renderer for Object covers the name column; the strategy column gets its own
	 * combo-box renderer and editor further down.
	 */
	protected JTable buildTableTable() {
		JTable table = new JTable(getTableTableModel());
		
		TableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
			
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column
			) {
				DefaultTableCellRenderer component = (DefaultTableCellRenderer) super.getTableCellRendererComponent(
						table,
						value,
						isSelected,
						hasFocus,
						row,
						column
				);
	
				String text;
				// Any other value, null included, reaches the else branch and throws, so a cell
				// drawn by this renderer must hold an Integer or a String.
				if(value instanceof Integer) {
					text = ((Integer) value).toString();
				} else if(value instanceof String) {
					text = (String) value;
				} else {
					throw new FetchRuntimeException("Unexpected object type: " + value);
				}
	
				component.setText(text);
				return component;
			}
		};
		table.setDefaultRenderer(Object.class, cellRenderer);
		
		// The renderer and the editor both list the same strategies, taken from
		// DuplicateStrategy.getDuplicateStrategies().
		DuplicateStrategy[] strategies = DuplicateStrategy.getDuplicateStrategies();
		Vector strategiesVector = new Vector(Arrays.asList(strategies));
		
		// renders the duplicate strategy cells as combo boxes
		class ComboBoxRenderer
				extends JComboBox
				implements TableCellRenderer {
			
			public ComboBoxRenderer(Vector items) {
				super(items);
			}
			
			@Override
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column
			) {
	        	// One combo box paints every cell, so its colours are reset on each call to match
	        	// that row's selection state.
	        	if (isSelected) {
	        		setForeground(table.getSelectionForeground());
	        		setBackground(table.getSelectionBackground());
	        	} else {
	        		setForeground(table.getForeground());
	        		setBackground(table.getBackground());
	        	}
				// Only shows the cell's current strategy; committing a change is the editor's job.
				setSelectedItem(value);
				return this;
			}
		}
		TableCellRenderer tcRenderer = new ComboBoxRenderer(strategiesVector);
			
		// A combo box separate from the renderer's. The DuplicateStrategy it commits reaches
		// TableTableModel.setValueAt, which casts it back.
		final JComboBox comboBox = new JComboBox(strategies);
		DefaultCellEditor tcEditor = new DefaultCellEditor(comboBox);
		// start editing on a single click
		tcEditor.setClickCountToStart(1);
		
		// Index 1 is COLUMN_DUPLICATE_STRATEGY.
		TableColumn comboBoxColumn = table.getColumnModel().getColumn(1);
		comboBoxColumn.setCellEditor(tcEditor);
		comboBoxColumn.setCellRenderer(tcRenderer);
		
		return table;
	}
	
	/**
	 * Clears the controller's selection before the list is reread, so no stale row is reselected.
	 * fireTableDataChanged then makes the JTable ask the storage again for row count and cells.
	 */
	protected void populateTableTable() {
		getDataStorageController().setSelectedTable(null);
		getTableTableModel().fireTableDataChanged();
	}
	
	/**
	 * Maps the controller's selected Table to a row by its position in the storage's list; with no
	 * selected table the JTable selection is cleared.
	 */
	protected void setValueTableTable() {
		Table table = getDataStorageController().getSelectedTable();
		if(table == null) {
			getTableTable().getSelectionModel().clearSelection();
		} else {
			// Row numbers equal list positions, since getValueAt reads row n from element n of the
			// list.
			int row = getTableTableModel().indexOf(table);
			getTableTable().getSelectionModel().setSelectionInterval(row, row);
		}
	}
	
	/**
	 * Called from buildChildViews and on each "SelectedTable" controller event, so the field list
	 * follows the selected table.
	 */
	protected void setValueFieldListView() {
		Table table = getDataStorageController().getSelectedTable();
		getFieldListView().setModel(table);
	}
	
	/**
	 * Each button is built from a controller Action looked up by id, so a click runs that
	 * controller Action.
	 */
	protected JButton buildUpButton() {
		Action action = getDataStorageController().getAction("MoveUp");
		return new JButton(action);
	}
	
	protected JButton buildDownButton() {
		Action action = getDataStorageController().getAction("MoveDown");
		return new JButton(action);
	}
	
	protected JButton buildAddButton() {
		Action action = getDataStorageController().getAction("AddTable");
		return new JButton(action);
	}
	
	protected JButton buildRemoveButton() {
		Action action = getDataStorageController().getAction("RemoveTable");
		return new JButton(action);
	}
	
	protected JButton buildGenerateFromAgentButton() {
		Action action = getDataStorageController().getAction("TableGenerateFromAgent");
		return new JButton(action);
	}
	
	protected JButton buildGenerateFromSampleXmlButton() {
		Action action = getDataStorageController().getAction("TableGenerateFromSampleXml");
		return new JButton(action);
	}
	
	protected FieldListView buildFieldListView() {
		return new FieldListView(null);
	}
	
	/**
	 * Column 2 to 5 and rows 3 to 10 hold the table, with the up, down, add and remove buttons
	 * beside it in column 7. Row 10 absorbs extra height there. The two generate buttons sit under
	 * the table in row 12, and the field list fills row 16, which also grows.
	 */
	protected void doChildViewLayout() {
		FormLayout layout = new FormLayout(
			"5dlu, d, 4dlu, d, f:d:g, 4dlu, d", // Columns.
			"p, 2dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, f:p:g, 3dlu, p, 7dlu, p, 2dlu, f:p:g" // Rows.
		);

		PanelBuilder builder = new PanelBuilder(layout, this);
		builder.setDefaultDialogBorder();

		CellConstraints cc = new CellConstraints();

		builder.addSeparator("Tables", cc.xywh(1, 1, 7, 1));
		
		JScrollPane scrollPane = new JScrollPane(getTableTable());
		Windows.setMinMaxPreferredSizes(scrollPane, 5, 2);
		
		builder.add(scrollPane, cc.xywh(2, 3, 4, 8));
		builder.add(getUpButton(), cc.xy(7, 3));
		builder.add(getDownButton(), cc.xy(7, 5));
		builder.add(getAddButton(), cc.xy(7, 7));
		builder.add(getRemoveButton(), cc.xy(7, 9));
		builder.add(getGenerateFromAgentButton(), cc.xy(2, 12));
		builder.add(getGenerateFromSampleXmlButton(), cc.xy(4, 12));
		
		builder.addSeparator("Fields", cc.xywh(1, 14, 7, 1));
		
		builder.add(getFieldListView(), cc.xywh(2, 16, 6, 1));
	}
	
	/**
	 * Both a whole-model swap and a "tableList" change repopulate. "owner" and
	 * "agentWrapperForNewRepository" events skip that but still reach setEnableState, which
	 * refreshes the two generate buttons; any other property only refreshes the enable state.
	 */
	public void modelChange(PropertyEvent evt) {
		if(evt.getPropertyName().equals("Model")) {
			populateTableTable();
			setValueTableTable();
		} else if(
				!evt.getPropertyName().equals("owner") &&
				!evt.getPropertyName().equals("agentWrapperForNewRepository")
		) {
			if(evt.getPropertyName().equals("tableList")) {
				populateTableTable();
				setValueTableTable();
			}
		}
		
		setEnableState();
	}
	
	public void controllerChange(PropertyEvent evt) {
		// The row selection and the field list both follow the controller's selected table,
		// whichever side changed it.
		if(evt.getPropertyName().equals("SelectedTable")) {
			setValueTableTable();
			setValueFieldListView();
		}
		setEnableState();
	}
	
	/**
	 * With a model, remove needs a selected row, up needs one below the first and down one above
	 * the last. For example, with 3 rows and row 2 selected, lastRow is 2, so up is on and down is
	 * off; with nothing selected (-1) remove, up and down are all off. Without a model every
	 * control is disabled.
	 */
	protected void setEnableState() {
		if(hasModel()) {
			getTableTable().setEnabled(true);
			
			// Whether the generate actions apply is decided by the DataStorage.
			getGenerateFromAgentButton().setEnabled(getDataStorage().canGenerateTableListBasedOnAgent());
			getGenerateFromSampleXmlButton().setEnabled(getDataStorage().canGenerateTableListBasedOnSampleXml());
			
			int rowSelected = getTableTable().getSelectedRow();
			int lastRow = getTableTable().getRowCount() - 1;
			
			getAddButton().setEnabled(true);
			getRemoveButton().setEnabled(rowSelected != -1);
			getUpButton().setEnabled(rowSelected > 0);
			getDownButton().setEnabled(rowSelected != -1 && rowSelected < lastRow);
		} else {
			getTableTable().setEnabled(false);
			
			getAddButton().setEnabled(false);
			getRemoveButton().setEnabled(false);
			getUpButton().setEnabled(false);
			getDownButton().setEnabled(false);
			getGenerateFromAgentButton().setEnabled(false);
			getGenerateFromSampleXmlButton().setEnabled(false);
		}
	}
	
	protected void addChildViewListeners() {
		ListSelectionListener listener = new ListSelectionListener() {
			
			// Runs on every selection change, programmatic ones included, and copies the new row
			// into the controller.
			public void valueChanged(ListSelectionEvent e) {
				int row = getTableTable().getSelectedRow();
				if(row == -1) {
					getDataStorageController().setSelectedTable(null);
				} else {
					// Row n maps to element n of the storage's table list, matching getValueAt.
					Table table = (Table) getTableTableModel().getTableList().get(row);
					getDataStorageController().setSelectedTable(table);
				}
				
				setEnableState();
			}
		};
		getTableTable().getSelectionModel().addListSelectionListener(listener);
	}
	
	protected void removeChildViewListeners() {
		// The cast relies on the JTable's default selection model, which is a
		// DefaultListSelectionModel.
		ViewUtils.removeListSelectionListeners(
			(DefaultListSelectionModel) getTableTable().getSelectionModel()
		);
	}
	
	/**
	 * Registers on the storage's feed rather than on the storage itself;
	 * removeModelListenersCustom undoes this for the old model.
	 */
	protected void addModelListenersCustom(Model oldValue, Model newValue) {
		// The feed's "agentWrapperForNewRepository" events refresh the Generate From Agent button.
		if(newValue != null) {
			((DataStorage) newValue).getFeed().addPropertyListener(this);
		}
	}
	
	protected void removeModelListenersCustom(Model oldValue, Model newValue) {
		if(oldValue != null) {
			((DataStorage) oldValue).getFeed().removePropertyListener(this);
		}
	}
	
	/**
	 * Table model listing the tables of the current <tt>DataStorage</tt>.
	 */
	private class TableTableModel
			extends AbstractTableModel {
		
		/**
		 * Read afresh on each call, so rows are never cached; null when the view has no
		 * DataStorage.
		 */
		private List getTableList() {
			DataStorage model = getDataStorage();
			if(model == null) {
				return null;
			}
			return model.getTableList();
		}
		
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}
		
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}
		
		/**
		 * Zero rows without a model, so the JTable asks for no cells then.
		 */
		public int getRowCount() {
			List tableList = getTableList();
			if(tableList == null) {
				return 0;
			}
			return tableList.size();
		}
		
		/**
		 * Both columns are editable; any other index throws.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			switch(columnIndex) {
				case COLUMN_TABLE_NAME: {
					return true;
				}
				case COLUMN_DUPLICATE_STRATEGY: {
					return true;
				}
			}
			throw new FetchRuntimeException("Unexpected column number: " + columnIndex);
		}
		
		public Object getValueAt(int rowIndex, int columnIndex) {
			List tableList = getTableList();
			if(tableList == null) {
				return null;
			}
			
			Table table = (Table) tableList.get(rowIndex);
			
			switch(columnIndex) {
				case COLUMN_TABLE_NAME: {
					return table.getName();
				}
				case COLUMN_DUPLICATE_STRATEGY: {
					return table.getDuplicateStrategy();
				}
			}
			
			throw new FetchRuntimeException("Unexpected column number: " + columnIndex);
		}
		
		/**
		 * Edits are written straight onto the Table object, and with no model the edit is dropped.
		 * The name editor yields a String and the strategy editor a DuplicateStrategy, matching
		 * the casts below.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			List tableList = getTableList();
			if(tableList == null) {
				return;
			}
	
			Table table = (Table) tableList.get(rowIndex);
			
			switch(columnIndex) {
				case COLUMN_TABLE_NAME: {
					table.setName((String) aValue);
					return;
				}
				case COLUMN_DUPLICATE_STRATEGY: {
					table.setDuplicateStrategy((DuplicateStrategy) aValue);
					return;
				}
			}
			
			throw new FetchRuntimeException("Unexpected column number: " + columnIndex);
		}
		
		/**
		 * Returns -1 when there is no model or the table is not in the list.
		 */
		private int indexOf(Table table) {
			List list = getTableList();
			if(list == null) {
				return -1;
			}
			return list.indexOf(table);
		}
	}
}
