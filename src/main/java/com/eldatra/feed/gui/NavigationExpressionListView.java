package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.feed.data.NavigationBehavior;
import com.eldatra.feed.data.NavigationExpression;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <code>NavigationExpressionListView</code> is the View portion of a
 * Model-View-Controller implementation that manages a form which allows a user
 * to view and edit a list of NavigationExpression objects.
 * 
 */
public class NavigationExpressionListView extends View {
	/**
	 * The array order must match the COLUMN_ constants below, because those constants index into
	 * it.
	 */
	private static final String[] COLUMN_NAMES = 
			{ "Extracted Data", "Comparison", "Database Table", "Database Field" };
	private static final int COLUMN_LEAF_NODE = 0;
	private static final int COLUMN_COMPARISON = 1;
	private static final int COLUMN_DATABASE_TABLE = 2;
	private static final int COLUMN_DATABASE_FIELD = 3;
	
	//
	// -- View Variables
	//

	private NavigationExpressionTableModel m_expressionTableModel;
	private JTable m_expressionTable;
	private JButton m_upButton;
	private JButton m_downButton;
	private JButton m_addButton;
	private JButton m_removeButton;

	/**
	 * Constructs and initializes a <code>NavigationExpressionListView</code>.
	 * 
	 * @param model The data object which contains the information which is
	 *        presented in this View.
	 */
	public NavigationExpressionListView(NavigationBehavior model) {
		super(model);
		initialize();
	}

	/**
	 * Returns the data object which contains the information which is presented
	 * in this View.
	 * 
	 * @return The data object which contains the information which is presented
	 *         in this View.
	 */
	public NavigationBehavior getNavigationBehavior() {
		return (NavigationBehavior)getModel();
	}

	/**
	 * Returns this View's Controller.
	 * 
	 * @return This View's Controller.
	 */
	public NavigationExpressionListController getNavigationExpressionListController() {
		return (NavigationExpressionListController)getController();
	}

	/**
	 * Returns the NavigationExpressionTableModel which is used to populate
	 * the JTable which appears in this View.
	 * 
	 * @return The NavigationExpressionTableModel which is used to populate
	 *         the JTable which appears in this View.
	 */
	protected NavigationExpressionTableModel getNavigationExpressionTableModel() {
		return m_expressionTableModel;
	}

	/**
	 * Returns the JTable which appears in this View.
	 * 
	 * @return The JTable which appears in this View.
	 */
	protected JTable getNavigationExpressionTable() {
		return m_expressionTable;
	}

	/**
	 * Returns the JButton which is used to invoke an action to move a
	 * NavigationExpression up in the list.
	 * 
	 * @return The JButton which is used to invoke an action to move a
	 *         NavigationExpression up in the list.
	 */
	protected JButton getUpButton() {
		return m_upButton;
	}

	/**
	 * Returns the JButton which is used to invoke an action to move a
	 * NavigationExpression down in the list.
	 * 
	 * @return The JButton which is used to invoke an action to move a
	 *         NavigationExpression down in the list.
	 */
	protected JButton getDownButton() {
		return m_downButton;
	}

	/**
	 * Returns the JButton which is used to invoke an action to add a
	 * NavigationExpression to the list.
	 * 
	 * @return The JButton which is used to invoke an action to add a
	 *         NavigationExpression to the list.
	 */
	protected JButton getAddButton() {
		return m_addButton;
	}

	/**
	 * Returns the JButton which is used to invoke an action to remove a
	 * NavigationExpression from the list.
	 * 
	 * @return The JButton which is used to invoke an action to remove a
	 *         NavigationExpression from the list.
	 */
	protected JButton getRemoveButton() {
		return m_removeButton;
	}

	/**
	 * <code>buildController</code> creates and returns the Controller which
	 * will control this View's behavior.
	 * 
	 * @return The new Controller.
	 */
	@Override
	protected Controller buildController() {
		return new NavigationExpressionListController(this);
	}

	/**
	 * <code>buildChildViews</code> is responsible for creating the child
	 * components that are parts of this View.
	 */
	@Override
	protected void buildChildViews() {
		// The table model must exist before the table is built, because
		// buildNavigationExpressionTable reads it through getNavigationExpressionTableModel. The
		// buttons take their Actions from the Controller, so it must already be available at this
		// point.
		m_expressionTableModel = buildNavigationExpressionTableModel();
		m_expressionTable = buildNavigationExpressionTable();
		m_upButton = buildUpButton();
		m_downButton = buildDownButton();
		m_addButton = buildAddButton();
		m_removeButton = buildRemoveButton();
	}

	/**
	 * Builds the NavigationExpressionTableModel which is used to populate
	 * the JTable which appears in this View.
	 * 
	 * @return The new NavigationExpressionTableModel.
	 */
	protected NavigationExpressionTableModel buildNavigationExpressionTableModel() {
		return new NavigationExpressionTableModel();
	}

	/**
	 * Builds the JTable which appears in this View.
	 * 
	 * @return The new JTable.
	 */
	protected JTable buildNavigationExpressionTable() {

		// Build and return the JTable
		JTable table = new JTable(getNavigationExpressionTableModel());

		//
		// Define a TableCellRenderer class to render the table cells which
		// contain String values.
		//
		class MyTableCellRenderer extends DefaultTableCellRenderer {
			/**
			 * This renderer is installed for Object.class, and the model reports String for every
			 * column, so all four columns reach it.
			 */
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {

				// Cause the parent class to perform the basic rendering
				DefaultTableCellRenderer component = 
					(DefaultTableCellRenderer)super.getTableCellRendererComponent(
						table, value, isSelected, hasFocus, row, column);

				//
				// -- Do some post-processing on the JLabel.  This is fairly
				//    simple here, but you might want to set the value based
				//    on the value's type, etc.

				String text = null;
				switch (column) {
				case COLUMN_LEAF_NODE:
					// A null leaf node is shown as empty text rather than the string "null".
					if (value == null)
						text = "";
					else
						text = (String)value;
					break;
				case COLUMN_COMPARISON:
				case COLUMN_DATABASE_TABLE:
				case COLUMN_DATABASE_FIELD:
					// Text columns are shown as their raw String value; null shows as blank.
					text = (String)value;
					break;
				default:
					// Column indices outside the four defined columns fail loudly rather than
					// rendering stale text.
					throw new FetchRuntimeException(
						"Unexpected column number: " + column);
				}
				component.setText(text);

				return component;
			}
		}

		// Install the TableCellRenderer as the default renderer for Object
		// values
		table.setDefaultRenderer(java.lang.Object.class, 
			new MyTableCellRenderer());

		// Return the JTable
		return table;
	}

	/**
	 * <code>populateNavigationExpressionTable</code> populates the JTable of
	 * this View with text descriptions of NavigationExpression objects.
	 */
	protected void populateNavigationExpressionTable() {
		// Clearing the Controller's selection first means the View does not keep pointing at an
		// expression that may no longer be in the list once the data is refreshed.
		getNavigationExpressionListController().setSelectedNavigationExpression(null);
		// fireTableDataChanged also makes the JTable drop its row selection, so after a repopulate
		// nothing is selected until the user chooses a row.
		getNavigationExpressionTableModel().fireTableDataChanged();
	}

	/**
	 * <code>setValueNavigationExpressionTable</code> causes the current
	 * NavigationExpression in this View to be selected in the NavigationExpression
	 * table.
	 */
	protected void setValueNavigationExpressionTable() {
		NavigationExpression expression =
			getNavigationExpressionListController().getSelectedNavigationExpression();
		// A null selection in the Controller clears the table selection.
		if (expression == null) {
			getNavigationExpressionTable().getSelectionModel().clearSelection();
		} else {
			// indexOf returns -1 when the expression is absent; DefaultListSelectionModel ignores
			// a -1 interval, which leaves the current selection as it is.
			int row = getNavigationExpressionTableModel().indexOf(expression);
			getNavigationExpressionTable().getSelectionModel()
				.setSelectionInterval(row, row);
		}
	}

	/**
	 * Builds the JButton which is used to invoke an action to move a
	 * NavigationExpression up in the list.
	 * 
	 * @return The new JButton which is used to invoke an action to move a
	 *         NavigationExpression up in the list.
	 */
	protected JButton buildUpButton() {
		Action action = getNavigationExpressionListController().getAction(
				NavigationExpressionListController.ACTION_MOVE_UP);
		return new JButton(action);
	}

	/**
	 * Builds the JButton which is used to invoke an action to move a
	 * NavigationExpression down in the list.
	 * 
	 * @return The new JButton which is used to invoke an action to move a
	 *         NavigationExpression down in the list.
	 */
	protected JButton buildDownButton() {
		Action action = getNavigationExpressionListController().getAction(
				NavigationExpressionListController.ACTION_MOVE_DOWN);
		return new JButton(action);
	}

	/**
	 * Builds the JButton which is used to invoke an action to add a
	 * NavigationExpression to the list.
	 * 
	 * @return The new JButton which is used to invoke an action to add a
	 *         NavigationExpression to the list.
	 */
	protected JButton buildAddButton() {
		Action action = getNavigationExpressionListController().getAction(
				NavigationExpressionListController.ACTION_ADD);
		return new JButton(action);
	}

	/**
	 * Builds the JButton which is used to invoke an action to remove a
	 * NavigationExpression from the list.
	 * 
	 * @return The new JButton which is used to invoke an action to remove a
	 *         NavigationExpression from the list.
	 */
	protected JButton buildRemoveButton() {
		Action action = getNavigationExpressionListController().getAction(
				NavigationExpressionListController.ACTION_REMOVE);
		return new JButton(action);
	}

	/**
	 * <code>doChildViewLayout</code> is responsible for laying out the child
	 * components that appear in this View.
	 */
	@Override
	protected void doChildViewLayout() {

		//
		// Layout the child components that appear on this panel
		//
		FormLayout layout = new FormLayout(
				"f:d:g, 4dlu, d",
				"p, 3dlu, p, 3dlu, p, 3dlu, p, f:p:g");
		// Column layout: the table column grows, followed by a 4dlu gap and the button column at
		// its default width. Row layout: four button rows separated by 3dlu, plus a final growing
		// row.
		PanelBuilder builder = new PanelBuilder(layout, this);
		CellConstraints cc = new CellConstraints();

		//
		// Layout the table
		//
		JScrollPane scrollPane = new JScrollPane(getNavigationExpressionTable());
		Windows.setMinMaxPreferredSizes(scrollPane, 5, 2);
		// The scroll pane spans all eight rows, including the growing last row, so the buttons
		// stay packed at the top while the table takes any extra height.
		builder.add(scrollPane, cc.xywh(1, 1, 1, 8));

		//
		// Layout the buttons
		//
		builder.add(getUpButton(), cc.xy(3, 1));
		builder.add(getDownButton(), cc.xy(3, 3));
		builder.add(getAddButton(), cc.xy(3, 5));
		builder.add(getRemoveButton(), cc.xy(3, 7));
	}

	/**
	 * <code>modelChange</code> is called when this View's Model fires a
	 * PropertyEvent.
	 * 
	 * @param evt The PropertyEvent that was fired.
	 */
	@Override
	public void modelChange(PropertyEvent evt) {

		//
		// If the property identifier is "Model", the
		// NavigationBehavior object that is acting as this View's Model has
		// been set to a new value.
		//
		if (evt.getPropertyName().equals("Model")) {
			// When the whole Model is replaced, the table is repopulated first and the selection
			// is synced afterwards, so the sync runs against the new rows.
			populateNavigationExpressionTable();
			setValueNavigationExpressionTable();
		} else

		//
		// A change of the "owner" property needs no update of this View.
		//
		if (evt.getPropertyName().equals("owner")) {
		} else

		//
		// If the property identifier is "expressionList", the
		// NavigationBehavior's list of NavigationExpression objects has
		// changed, so repopulate the table.
		//
		if (evt.getPropertyName().equals("expressionList")) {
			// Any change to the expression list, such as an add or a remove from the Controller,
			// rebuilds the table the same way as a Model change.
			populateNavigationExpressionTable();
			setValueNavigationExpressionTable();
		}

		// Make sure that all of the GUI components controlled by this View are
		// in their correct enabled state
		setEnableState();
	}

	/**
	 * <code>controllerChange</code> is called when this View's Controller
	 * fires a PropertyEvent.
	 * 
	 * @param evt The PropertyEvent that was fired.
	 */
	@Override
	public void controllerChange(PropertyEvent evt) {

		// If the Controller fired a SelectedNavigationExpression property event,
		// set the value of the NavigationExpressionTable to physically select
		// the current NavigationExpression model in the JTable.
		if (evt.getPropertyName().equals(
			NavigationExpressionListController.PROPERTY_SELECTED_NAVIGATION_EXPRESSION))
			setValueNavigationExpressionTable();

		// Make sure that all of the GUI components controlled by this View are
		// in their correct enabled state
		setEnableState();
	}

	/**
	 * <code>setEnableState</code> sets the enabled state of all of the
	 * GUI components controlled by this View.
	 */
	@Override
	protected void setEnableState() {

		// Without a Model every control is disabled, including Add, because there is no
		// NavigationBehavior to insert into.
		if (hasModel()) {

			// What is selected?
			int rowSelected = getNavigationExpressionTable().getSelectedRow();

			int lastRow = getNavigationExpressionTable().getRowCount() - 1;

			// We MUST have a model, so everything that doesn't require a model is always enabled
			getNavigationExpressionTable().setEnabled(true);
			getAddButton().setEnabled(true);
			getRemoveButton().setEnabled(rowSelected != -1);
			// Up requires a selected row that is not the first row (-1 and 0 both disable it).
			// Down requires a selected row before the last one. For example, with 3 rows lastRow
			// is 2, so selecting row 2 disables Down. Only the first selected row counts.
			getUpButton().setEnabled(rowSelected > 0);
			getDownButton().setEnabled(rowSelected != -1 && rowSelected < lastRow);

		} // No model

		else {
			getNavigationExpressionTable().setEnabled(false);
			getAddButton().setEnabled(false);
			getRemoveButton().setEnabled(false);
			getUpButton().setEnabled(false);
			getDownButton().setEnabled(false);
		}
	}

	/**
	 * This method is available to allow a derived class to listen for events
	 * which have been fired by the child components which have been created
	 * and maintained by this View. It is intended that each listener which
	 * is registered in this method be unregistered in the removeChildViewListeners
	 * method.
	 */
	@Override
	protected void addChildViewListeners() {

		//
		// Define an event listener for the NavigationExpressionTable of this
		// View.  For each ListSelectionEvent, we need to perform the following
		// actions:
		//
		// -- Update the SelectedNavigationExpression property in the
		//    NavigationExpressionListController to cause the table in this
		//    NavigationExpressionList to appear in the correct selected state.
		// -- Cause the enabled state of views controlled by this view to
		//    be set up correctly
		//
		ListSelectionListener listener = new ListSelectionListener() {
			// Runs for every selection event, including those raised while a selection is still
			// being adjusted, and always mirrors the current first selected row into the
			// Controller.
			public void valueChanged(ListSelectionEvent e) {

				// Get the selected row
				int row = getNavigationExpressionTable().getSelectedRow();

				// Determine which NavigationExpression, if any is now selected
				if (row == -1)
					getNavigationExpressionListController()
						.setSelectedNavigationExpression(null);
				else {
					// The view row is used directly as a list index, so table rows and list
					// positions must stay in the same order.
					NavigationExpression expression = (NavigationExpression)
						getNavigationExpressionTableModel().getExpressionList().get(row);
					getNavigationExpressionListController()
						.setSelectedNavigationExpression(expression);
				}

				// Cause the enable state to be set up correctly
				setEnableState();
			}
		};

		// Add the ListSelectionListener to the JTable of this View
		getNavigationExpressionTable().getSelectionModel()
			.addListSelectionListener(listener);
	}

	/**
	 * This method is available to allow a derived class to stop listening for events
	 * which have been fired by the child components which have been created
	 * and maintained by this View. Use this method in conjunction with the
	 * addChildViewListeners method to turn on and off the event listeners created
	 * by this View.
	 */
	@Override
	protected void removeChildViewListeners() {
		// Removes every ListSelectionListener on the selection model, not only the one added
		// above. The cast relies on JTable's default DefaultListSelectionModel.
		ViewUtils.removeListSelectionListeners((DefaultListSelectionModel)
			getNavigationExpressionTable().getSelectionModel());
	}

	//
	// -- NavigationExpressionTableModel
	//

	/**
	 * <code>NavigationExpressionTableModel</code> is a TableModel class which
	 * is responsible for providing the data which appears in the
	 * expressions table of the Navigation Behavior panel
	 * 
	 */
	private class NavigationExpressionTableModel extends AbstractTableModel {

		/**
		 * Returns null when there is no NavigationBehavior; every caller treats that as an empty
		 * table.
		 */
		private List getExpressionList() {
			NavigationBehavior navigationBehavior = getNavigationBehavior();
			if (navigationBehavior == null) 
				return null;
			return navigationBehavior.getExpressionList();
		}

		/**
		 * Returns the number of columns in the table model.
		 * 
		 * @return The number of columns in the table model.
		 */
		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		/**
		 * Returns the name of the specified column in the table model.
		 * 
		 * @param column The column number.
		 * @return The name of the specified column in the table model.
		 */
		@Override
		public String getColumnName(int column) {
			// column must be within 0 to 3, otherwise the array access throws.
			return COLUMN_NAMES[column];
		}

		/**
		 * Returns the java.util.Class object which describes the data in
		 * the specified column in the table model.
		 * 
		 * @param columnIndex The column number.
		 * @return The java.util.Class object which describes the data in
		 *         the specified column in the table model. 
		 */
		@Override
		public Class getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case COLUMN_LEAF_NODE:
				return String.class;
			case COLUMN_COMPARISON:
			case COLUMN_DATABASE_TABLE:
			case COLUMN_DATABASE_FIELD:
				return String.class;
			default:
				throw new FetchRuntimeException(
					"Unexpected column number: " + columnIndex);
			}	
		}

		/**
		 * Returns the number of rows in the table model.
		 * 
		 * @return The number of rows in the table model.
		 */
		@Override
		public int getRowCount() {
			List expressionList = getExpressionList();
			if (expressionList == null)
				return 0;
			else
				return expressionList.size();
		}

		/**
		 * <code>isCellEditable</code> returns true if the cell at the specified
		 * column-row is editable.
		 * 
		 * @param rowIndex The row number.
		 * @param columnIndex The column number.
		 * 
		 * @return true if the cell at the specified column-row is editable;
		 *         false otherwise.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// All four columns are editable; edits are written back to the expression in
			// setValueAt.
			switch (columnIndex) {
			case COLUMN_LEAF_NODE:
			case COLUMN_COMPARISON:
			case COLUMN_DATABASE_TABLE:
			case COLUMN_DATABASE_FIELD:
				return true;
			default:
				throw new FetchRuntimeException(
					"Unexpected column number: " + columnIndex);
			}	
		}

		/**
		 * Returns the value at the specified column-row.
		 * 
		 * @param rowIndex The row number.
		 * @param columnIndex The column number.
		 * 
		 * @return The value at the specified column-row.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// A missing behavior yields null cells rather than an exception.
			List expressionList = getExpressionList();
			if (expressionList == null)
				return null;

			NavigationExpression expression =
				(NavigationExpression)expressionList.get(rowIndex);
			switch (columnIndex) {
			case COLUMN_LEAF_NODE:
				return expression.getLeafNodeName();
			case COLUMN_COMPARISON:
				return expression.getComparisonAsString();
			case COLUMN_DATABASE_TABLE:
				return expression.getTableName();
			case COLUMN_DATABASE_FIELD:
				return expression.getFieldName();
			default:
				throw new FetchRuntimeException(
					"Unexpected column number: " + columnIndex);
			}	
		}

		/**
		 * Sets the value at the specified column-row.
		 * 
		 * @param aValue The new value for the specified column-row.
		 * @param rowIndex The row number.
		 * @param columnIndex The column number.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			List expressionList = getExpressionList();
			if (expressionList == null)
				return;

			String valueAsString;
			NavigationExpression expression =
				(NavigationExpression)expressionList.get(rowIndex);
			switch (columnIndex) {
			case COLUMN_LEAF_NODE:
				// The leaf node is stored by name as a String, not as a LeafNode object.
				expression.setLeafNodeName((String)aValue);
				break;
			case COLUMN_COMPARISON:
				// Text values are trimmed before being stored, so surrounding whitespace from an
				// edit is not kept.
				valueAsString = ((String)aValue).trim();
				expression.setComparison(NavigationExpression.getComparisonFromString(
					valueAsString));
				break;
			case COLUMN_DATABASE_TABLE:
				valueAsString = ((String)aValue).trim();
				expression.setTableName(valueAsString);
				break;
			case COLUMN_DATABASE_FIELD:
				valueAsString = ((String)aValue).trim();
				expression.setFieldName(valueAsString);
				break;
			default:
				throw new FetchRuntimeException(
					"Unexpected column number: " + columnIndex);
			}	
		}

		/**
		 * <code>indexOf</code> returns the row index of the NavigationExpression
		 * represented in this table model.  If the expression is not found in
		 * the data, -1 is returned.
		 * 
		 * @param expression The NavigationExpression to search for in the data.
		 * 
		 * @return The row index of the NavigationExpression represented in this
		 *         table model.  If the expression is not found in the data, -1
		 *         is returned.
		 */
		private int indexOf(NavigationExpression expression) {
			// List.indexOf matches with equals, so the result is the first expression equal to the
			// argument.
			List expressionList = getExpressionList();
			if (expressionList == null) 
				return -1;

			return expressionList.indexOf(expression);
		}
	}

}
