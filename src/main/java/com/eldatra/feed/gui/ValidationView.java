/*
 * Shows a Validation model's list of ItemValidation entries in a three-column Swing table (row
 * number, table name, editable rule text), next to up, down, add and remove buttons that run named
 * actions from the ValidationController. The controller holds the selected ItemValidation, and
 * selection flows both ways. The table's selection listener pushes the chosen row's entry to the
 * controller, and a "SelectedItemValidation" controller event pushes it back into the table
 * selection. A replaced model or a changed item list clears that selection and refreshes the
 * table. After each event the buttons are re-enabled from the selected row's position.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.mvc.Model;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.util.swing.JTables;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.feed.data.DataStorage;
import com.eldatra.feed.data.ItemValidation;
import com.eldatra.feed.data.Validation;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * @see Validation
 * @see ValidationController
 */
public class ValidationView extends View {

	/**
	 * Column headers, indexed by the RULE_TABLE_COLUMN_* constants below. getColumnCount returns
	 * this array's length, so a new column needs a name here and a case in each switch of the
	 * table model.
	 */
	private static final String[] RULE_TABLE_COLUMN_NAMES =
		{ "Id", "Table", "Validation Rule" };
	private static final int RULE_TABLE_COLUMN_ID = 0;
	private static final int RULE_TABLE_COLUMN_TABLE = 1;
	private static final int RULE_TABLE_COLUMN_RULE = 2;

	private ValidationRuleTableModel m_ruleTableModel;
	private JTable m_ruleTable;
	private JButton m_upButton;
	private JButton m_downButton;
	private JButton m_addButton;
	private JButton m_removeButton;


	public ValidationView(Validation model) {
		super(model);
        initialize();
	}

	public Validation getValidation() {
		return (Validation) getModel();
	}

	/**
	 * Returns null when no model is attached; otherwise reaches the storage through the
	 * validation's feed.
	 */
	public DataStorage getDataStorage() {
		if (hasModel()) {
			return getValidation().getFeed().getDataStorage();
		}
		else {
			return null;
		}
	}

	public ValidationController getValidationController() {
		return (ValidationController) getController();
	}

	protected ValidationRuleTableModel getRuleTableModel() {
		return m_ruleTableModel;
	}

	protected JTable getRuleTable() {
		return m_ruleTable;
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

	protected Controller buildController() {
		return new ValidationController(this);
	}

	/**
	 * The table model must be built before the table, because buildRuleTable wraps
	 * getRuleTableModel(). Each button fetches its Action from getValidationController(), so the
	 * controller must already exist when this runs.
	 */
	protected void buildChildViews() {
		m_ruleTableModel = buildRuleTableModel();
		m_ruleTable = buildRuleTable();
		m_upButton = buildUpButton();
		m_downButton = buildDownButton();
		m_addButton = buildAddButton();
		m_removeButton = buildRemoveButton();
        // populateRuleTable clears the controller selection, and setValueRuleTable then mirrors
        // that empty selection into the table.
        populateRuleTable();
        setValueRuleTable();
	}

	protected void doChildViewLayout() {
		// Columns are a 5dlu indent, the growing table column, a 4dlu gap and the button column.
		// Rows are the separator, four button rows with gaps between them, and a last row that
		// grows.
		FormLayout layout = new FormLayout(
			"5dlu, f:d:g, 4dlu, d",
			"p, 2dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, f:p:g");

		PanelBuilder builder = new PanelBuilder(layout, this);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();

		builder.addSeparator("Validation Rules", cc.xywh(1, 1, 4, 1));
		JScrollPane scrollPane = new JScrollPane(getRuleTable());
		Windows.setMinMaxPreferredSizes(scrollPane, 5, 2);
		// The scroll pane spans rows 3 through 10, so it reaches the growing last row and takes
		// any extra height while the buttons keep their preferred size.
		builder.add(scrollPane, cc.xywh(2, 3, 1, 8));
		builder.add(getUpButton(), cc.xy(4,3));
		builder.add(getDownButton(), cc.xy(4,5));
		builder.add(getAddButton(), cc.xy(4,7));
		builder.add(getRemoveButton(), cc.xy(4,9));
	}

	/**
	 * A replaced model ("Model") and a changed rule list both reload the table and reset the
	 * selection. Any other property only refreshes the button states.
	 */
	public void modelChange(PropertyEvent evt) {
        if (evt.getPropertyName().equals("Model")) {
			populateRuleTable();
			setValueRuleTable();
        }
        else if (evt.getPropertyName().equals("itemValidationList")) {
            populateRuleTable();
            setValueRuleTable();
        }

  		setEnableState();
	}

	/**
	 * Only a selection change needs the table selection redrawn from the controller, but every
	 * controller event recomputes enablement.
	 */
	public void controllerChange(PropertyEvent evt) {
		if (evt.getPropertyName().equals("SelectedItemValidation")) {
			setValueRuleTable();
		}

		setEnableState();
	}

	protected void setEnableState() {
        if (hasModel()) {
			getRuleTable().setEnabled(true);
			// Example with three rows, so lastRow is 2. With row 0 selected, remove and down are
			// enabled but not up; with row 2 selected, remove and up are enabled but not down.
			// With no selection (-1), only add stays enabled.
			int rowSelected = getRuleTable().getSelectedRow();
			int lastRow = getRuleTable().getRowCount() - 1;
			getAddButton().setEnabled(true);
			getRemoveButton().setEnabled(rowSelected != -1);
			getUpButton().setEnabled(rowSelected > 0);
			getDownButton().setEnabled(rowSelected != -1 && rowSelected < lastRow);
		}
		else {
			getRuleTable().setEnabled(false);
			getAddButton().setEnabled(false);
			getRemoveButton().setEnabled(false);
			getUpButton().setEnabled(false);
			getDownButton().setEnabled(false);
		}
	}

	protected ValidationRuleTableModel buildRuleTableModel() {
		return new ValidationRuleTableModel();
	}

	protected JTable buildRuleTable() {
		JTable table = new JTable(getRuleTableModel());

		// use jtextarea to allow word wrap
		// and override row height to 2 rows high
		class MyCellRenderer extends JTextArea implements TableCellRenderer {
			public MyCellRenderer() {
				// Line wrap lets long rule text break across lines instead of being cut off at the
				// cell edge.
				setLineWrap(true);
			}

			public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
				// Values other than Integer or String, including null, render as empty text.
				String text = "";

				if (value instanceof Integer) {
					text = ((Integer) value).toString();
				}
				else if (value instanceof String) {
					text = (String) value;
				}

				setText(text);
				// Two rows make the preferred height at least two lines of text, and the check
				// below grows the row to that height.
				setRows(2);
				// The height only grows, to the tallest cell of the row, because setRowHeight
				// triggers a repaint that would call this renderer again without end.
				if (table.getRowHeight(row) < getPreferredSize().height) {
					table.setRowHeight(row, getPreferredSize().height);
				}

				return this;
			}
		}

		table.setDefaultRenderer(Object.class, new MyCellRenderer());
		JTables.setEasyEditing(table);

		// adjust column widths
		TableColumnModel aColumnModel = table.getColumnModel();

		TableColumn idColumn = aColumnModel.getColumn(RULE_TABLE_COLUMN_ID);
		// Capping the row-number column leaves spare width to the table name and rule columns.
		idColumn.setMaxWidth(45);

		TableColumn tableColumn =
			aColumnModel.getColumn(RULE_TABLE_COLUMN_TABLE);
		tableColumn.setPreferredWidth(80);
		
		TableColumn ruleColumn = aColumnModel.getColumn(RULE_TABLE_COLUMN_RULE);
		ruleColumn.setPreferredWidth(270);

		return table;
	}

	protected JButton buildUpButton() {
		Action action = getValidationController().getAction("MoveUp");
		return new JButton(action);
	}

	protected JButton buildDownButton() {
		Action action = getValidationController().getAction("MoveDown");
		return new JButton(action);
	}

	protected JButton buildAddButton() {
		Action action = getValidationController().getAction("AddRule");
		return new JButton(action);
	}

	protected JButton buildRemoveButton() {
		Action action = getValidationController().getAction("RemoveRule");
		return new JButton(action);
	}

	/**
	 * The controller's selection is reset first, so the following setValueRuleTable clears the
	 * table selection instead of looking up an entry from the previous list. fireTableDataChanged
	 * then makes the table re-read its row count and values.
	 */
	protected void populateRuleTable() {

		getValidationController().setSelectedItemValidation(null);
		getRuleTableModel().fireTableDataChanged();
	}

	protected void setValueRuleTable() {
        ItemValidation itemValidation = getValidationController().getSelectedItemValidation();

		if (itemValidation == null) {
			getRuleTable().getSelectionModel().clearSelection();
		}
		else {
			// Selects the row whose list index matches the controller's entry.
			int row = getRuleTableModel().indexOf(itemValidation);
			getRuleTable().getSelectionModel().setSelectionInterval(row, row);
		}
	}

	protected void addChildViewListeners() {
		ListSelectionListener listener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// A row of -1 means nothing is selected, which the controller records as a null
				// entry.
				int row =
					getRuleTable().getSelectedRow();
				if (row == -1) {
					getValidationController().setSelectedItemValidation(null);
				}
				else {
					// The selected row is used directly as an index into the same item list the
					// table model reads from.
					ItemValidation itemValidation =
                            (ItemValidation) getRuleTableModel().getItemValidationList().
						get(row);
					getValidationController().setSelectedItemValidation(
                        itemValidation);
				}

				setEnableState();
			}
		};
		getRuleTable().getSelectionModel().addListSelectionListener(listener);
	}

	protected void removeChildViewListeners() {
		// Removes the selection listeners, including the one added in addChildViewListeners. The
		// cast relies on the table still using a DefaultListSelectionModel, which is the model a
		// JTable creates by default.
		ViewUtils.removeListSelectionListeners((DefaultListSelectionModel)
			getRuleTable().getSelectionModel());
	}

	protected void addModelListenersCustom(Model oldValue, Model newValue) {
		// no custom listeners
	}

	protected void removeModelListenersCustom(Model oldValue, Model newValue) {
		// no custom listeners
	}

	/**
	 * Reads the current Validation's item list on every call and keeps no copy, so after the list
	 * changes, fireTableDataChanged is enough to refresh the table.
	 */
	private class ValidationRuleTableModel extends AbstractTableModel {

		/**
		 * Returns null when no Validation is attached, which the other methods treat as an empty
		 * table.
		 */
		private List getItemValidationList() {
			Validation validation = getValidation();
			if (validation == null) {
				return null;
			}
			else {
				return validation.getItemValidationList();
			}
		}

		public int getColumnCount() {
			return RULE_TABLE_COLUMN_NAMES.length;
		}

		public String getColumnName(int column) {
			return RULE_TABLE_COLUMN_NAMES[column];
		}

		/**
		 * Any index outside the three columns throws, here and in the other switch-based methods.
		 */
		public Class getColumnClass(int columnIndex) {
			switch(columnIndex) {
				case RULE_TABLE_COLUMN_ID:
					return Integer.class;

				case RULE_TABLE_COLUMN_TABLE:
					return String.class;

				case RULE_TABLE_COLUMN_RULE:
					return String.class;

				default:
					throw new FetchRuntimeException("Unexpected column number: "
						+ columnIndex);
			}
		}

		public int getRowCount() {
			List list = getItemValidationList();
			if (list == null) {
				return 0;
			}
			else {
				return list.size();
			}
		}

		/**
		 * Only the rule text is editable; the row number and table name are display-only, so the
		 * table only passes the rule column to setValueAt.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			boolean editable = false;

			switch(columnIndex) {
				case RULE_TABLE_COLUMN_ID:
				case RULE_TABLE_COLUMN_TABLE:
					editable = false;
					break;

				case RULE_TABLE_COLUMN_RULE:
					editable = true;
					break;

				default:
					throw new FetchRuntimeException("Unexpected column number: "
						+ columnIndex);
			}

			return editable;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Object value = null;

			List list = getItemValidationList();
			if (list != null) {
				ItemValidation itemValidation = (ItemValidation) list.get(rowIndex);
				switch(columnIndex) {
					case RULE_TABLE_COLUMN_ID:
						// The row number shown is the 1-based position, and the entry's id is
						// rewritten whenever the two differ. For example, after an entry moves
						// from index 2 to index 1, the next read of this cell changes its id from
						// 3 to 2.
						value = new Integer(rowIndex + 1);
						if (itemValidation.getId() != (rowIndex + 1)) {
							itemValidation.setId(rowIndex + 1);
						}
						break;

					case RULE_TABLE_COLUMN_TABLE:
						String table = itemValidation.getTableName();
                        value = table;
						break;

					case RULE_TABLE_COLUMN_RULE:
						value = itemValidation.getRule();
						break;

					default:
						throw new FetchRuntimeException("Unexpected column number: "
							+ columnIndex);
				}

			}

			return value;
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			List list = getItemValidationList();
			if (list != null) {
				ItemValidation itemValidation = (ItemValidation) list.get(rowIndex);
				switch(columnIndex) {
					case RULE_TABLE_COLUMN_RULE:
						// The String cast matches the String class this model reports for the rule
						// column.
						itemValidation.setRule((String) aValue);
						break;

					default:
						throw new FetchRuntimeException("Unexpected column number: "
							+ columnIndex);
				}
			}
		}

		/**
		 * Returns -1 when there is no list or the entry is not in it, as List.indexOf does.
		 */
		private int indexOf(ItemValidation itemValidation) {
			int index = -1;

			List list = getItemValidationList();
			if (list != null) {
				index = list.indexOf(itemValidation);
			}

			return index;
		}
	}

}
