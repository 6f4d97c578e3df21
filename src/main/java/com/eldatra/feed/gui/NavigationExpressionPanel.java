package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.feed.data.NavigationBehavior;
import com.eldatra.feed.data.NavigationExpression;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * <code>NavigationExpressionPanel</code> is the View portion of a
 * Model-View-Controller implementation that manages a form which allows a user
 * to view and edit a single NavigationExpression object.
 * 
 */
public class NavigationExpressionPanel extends View {

	//
	// -- View Variables
	//

	private NavigationBehavior m_navigationBehavior;

	private JComboBox m_leafNodeComboBox;
	private JComboBox m_comparisonComboBox;
	private JTextField m_tableNameTextField;
	private JTextField m_fieldNameTextField;

	/**
	 * Constructs and initializes a <code>NavigationExpressionPanel</code>.
	 * 
	 * @param navigationBehavior The data object which contains the information which is
	 *        (indirectly) presented in this View.
	 * @param model The data object which contains the information which is
	 *        presented in this View.
	 */
	public NavigationExpressionPanel(NavigationBehavior navigationBehavior, 
			NavigationExpression model) {
		// The behavior is assigned after super(model) but before initialize(), so building the
		// child views can already read it.
		super(model);
		m_navigationBehavior = navigationBehavior;
		initialize();
	}

	/**
	 * Returns the data object which contains the information which is presented
	 * in this View.
	 * 
	 * @return The data object which contains the information which is presented
	 *         in this View.
	 */
	public NavigationExpression getNavigationExpression() {
		return (NavigationExpression)getModel();
	}

	/**
	 * Returns the data object which contains the information which is
	 * (indirectly) presented in this View.
	 * 
	 * @return The data object which contains the information which is
	 *         (indirectly) presented in this View.
	 */
	public NavigationBehavior getNavigationBehavior() {
		return m_navigationBehavior;
	}

	/**
	 * Returns the JComboBox in this View which allows the user to choose the
	 * LeafNode part of the NavigationExpression.
	 * 
	 * @return The JComboBox in this View which allows the user to choose the
	 *         LeafNode part of the NavigationExpression.
	 */
	protected JComboBox getLeafNodeComboBox() {
		return m_leafNodeComboBox;
	}

	/**
	 * Returns the JComboBox in this View which allows the user to choose the
	 * Comparison part of the NavigationExpression.
	 * 
	 * @return The JComboBox in this View which allows the user to choose the
	 *         Comparison part of the NavigationExpression.
	 */
	protected JComboBox getComparisonComboBox() {
		return m_comparisonComboBox;
	}

	/**
	 * Returns the JTextField in this View which allows the user to enter the
	 * TableName part of the NavigationExpression.
	 * 
	 * @return The JTextField in this View which allows the user to enter the
	 *         TableName part of the NavigationExpression.
	 */
	protected JTextField getTableNameTextField() {
		return m_tableNameTextField;
	}

	/**
	 * Returns the JTextField in this View which allows the user to enter the
	 * FieldName part of the NavigationExpression.
	 * 
	 * @return The JTextField in this View which allows the user to enter the
	 *         FieldName part of the NavigationExpression.
	 */
	protected JTextField getFieldNameTextField() {
		return m_fieldNameTextField;
	}

	/**
	 * <code>buildController</code> creates and returns the Controller which
	 * will control this View's behavior.
	 * 
	 * @return <code>null</code>.
	 */
	@Override
	protected Controller buildController() {
		// With no Controller, the listeners in this View write edits straight into the
		// NavigationExpression.
		return null;
	}

	/**
	 * <code>buildChildViews</code> is responsible for creating the child
	 * components that are parts of this View.
	 */
	@Override
	protected void buildChildViews() {
		m_leafNodeComboBox = buildLeafNodeComboBox();
		m_comparisonComboBox = buildComparisonComboBox();
		m_tableNameTextField = buildTableNameTextField();
		m_fieldNameTextField = buildFieldNameTextField();

		// The combo boxes are populated before their values are set, so the items to select are
		// already present. setSelectedItem on a non-editable combo box ignores an item it does not
		// contain.
		populateLeafNodeComboBox();
		populateComparisonComboBox();
		
		setValueLeafNodeComboBox();
		setValueComparisonComboBox();
		setValueTableNameTextField();
		setValueFieldNameTextField();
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
				"r:max(40dlu;d), 4dlu, f:d:g",
				"p, 3dlu, p, 3dlu, p, 3dlu, p");
		PanelBuilder builder = new PanelBuilder(layout, this);
		// Adds the standard dialog border, which matters because this panel is shown inside a
		// JOptionPane.
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();

		// Labels sit in the right-aligned first column, which is at least 40dlu wide; the editors
		// fill the growing third column.
		builder.addLabel("Extracted Data", cc.xy(1, 1));
		builder.add(getLeafNodeComboBox(), cc.xy(3, 1));

		builder.addLabel("Comparison", cc.xy(1, 3));
		builder.add(getComparisonComboBox(), cc.xy(3, 3));

		builder.addLabel("Database Table", cc.xy(1, 5));
		builder.add(getTableNameTextField(), cc.xy(3, 5));

		builder.addLabel("Database Field", cc.xy(1, 7));
		builder.add(getFieldNameTextField(), cc.xy(3, 7));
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
		// NavigationExpression data object that is acting as this View's Model has
		// been set to a new value.  Make sure to set the new values for the components
		// contained in this View.
		//
		if (evt.getPropertyName().equals("Model")) {
			// Only the leaf node list is rebuilt on a Model change; the comparison strings come
			// from NavigationExpression and do not depend on the Model.
			populateLeafNodeComboBox();
			setValueLeafNodeComboBox();
			setValueComparisonComboBox();
			setValueTableNameTextField();
			setValueFieldNameTextField();
		} else

		//
		// A change of the "owner" property needs no update of this View.
		//
		if (evt.getPropertyName().equals("owner")) {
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
		// Make sure that all of the GUI components controlled by this View are
		// in their correct enabled state
		setEnableState();
	}

	/**
	 * Builds the JComboBox which allows the user to choose the LeafNode
	 * part of the NavigationExpression.
	 * 
	 * @return The new JComboBox which allows the user to choose the LeafNode
	 *         part of the NavigationExpression.
	 */
	protected JComboBox buildLeafNodeComboBox() {
		JComboBox comboBox = new JComboBox();
		comboBox.setEditable(false);
		// Shows at most 10 entries in the popup before scrolling.
		comboBox.setMaximumRowCount(10);
		return comboBox;
	}

	/**
	 * <code>populateLeafNodeComboBox</code> is meant to populate the JComboBox
	 * which allows the user to choose the LeafNode part of the
	 * NavigationExpression; it currently leaves the combo box unchanged.
	 */
	protected void populateLeafNodeComboBox() {
	}

	/**
	 * <code>setValueLeafNodeComboBox</code> causes the current value of
	 * the LeafNode part of the NavigationExpression in this View to be
	 * selected in the associated JComboBox of this View.
	 */
	protected void setValueLeafNodeComboBox() {
		// Without a Model the empty name is selected instead.
		String leafNodeName = "";
		if (hasModel())
			leafNodeName = getNavigationExpression().getLeafNodeName();
		getLeafNodeComboBox().setSelectedItem(leafNodeName);
	}

	/**
	 * Builds the JComboBox which allows the user to choose the Comparison
	 * part of the NavigationExpression.
	 * 
	 * @return The new JComboBox which allows the user to choose the Comparison
	 *         part of the NavigationExpression.
	 */
	protected JComboBox buildComparisonComboBox() {
		JComboBox comboBox = new JComboBox();
		comboBox.setEditable(false);
		comboBox.setMaximumRowCount(10);
		return comboBox;
	}

	/**
	 * <code>populateComparisonComboBox</code> populates the JComboBox which
	 * allows the user to choose the Comparison part of the NavigationExpression
	 * with text descriptions of NavigationExpression Comparison objects.
	 */
	protected void populateComparisonComboBox() {
		getComparisonComboBox().removeAllItems();
		String[] comparisonsAsStrings = NavigationExpression
			.getComparisonsAsStringArray();
		for (int i = 0; i < comparisonsAsStrings.length; i++) {
			String comparisonAsString = comparisonsAsStrings[i];
			getComparisonComboBox().addItem(comparisonAsString);
		}
	}

	/**
	 * <code>setValueComparisonComboBox</code> causes the Comparison part
	 * of the current NavigationExpression in this View to be selected in
	 * the associated JComboBox of this View.
	 */
	protected void setValueComparisonComboBox() {
		// Without a Model, comparison code 0 is shown.
		int comparison = 0;
		if (hasModel())
			comparison = getNavigationExpression().getComparison();
		getComparisonComboBox().setSelectedItem(
			NavigationExpression.getComparisonAsString(comparison));
	}

	/**
	 * Builds the JTextField which allows the user to enter the TableName
	 * part of the NavigationExpression.
	 * 
	 * @return The new JTextField which allows the user to enter the TableName
	 *         part of the NavigationExpression.
	 */
	protected JTextField buildTableNameTextField() {
		return new JTextField();
	}

	/**
	 * <code>setValueTableNameTextField</code> causes the current value of
	 * the TableName part of the NavigationExpression in this View to be
	 * displayed in the associated JTextField of this View.
	 */
	protected void setValueTableNameTextField() {
		// JTextField.setText(null) clears the field, so having no Model shows empty text.
		String tableName = null;
		if (hasModel())
			tableName = getNavigationExpression().getTableName();
		getTableNameTextField().setText(tableName);
	}

	/**
	 * Builds the JTextField which allows the user to enter the FieldName
	 * part of the NavigationExpression.
	 * 
	 * @return The new JTextField which allows the user to enter the FieldName
	 *         part of the NavigationExpression.
	 */
	protected JTextField buildFieldNameTextField() {
		return new JTextField();
	}

	/**
	 * <code>setValueFieldNameTextField</code> causes the current value of
	 * the FieldName part of the NavigationExpression in this View to be
	 * displayed in the associated JTextField of this View.
	 */
	protected void setValueFieldNameTextField() {
		String fieldName = null;
		if (hasModel())
			fieldName = getNavigationExpression().getFieldName();
		getFieldNameTextField().setText(fieldName);
	}

	/**
	 * <code>setEnableState</code> sets the enabled state of all of the
	 * GUI components controlled by this View.
	 */
	@Override
	protected void setEnableState() {
		
		if (hasModel()) {
			getLeafNodeComboBox().setEnabled(true);
			getComparisonComboBox().setEnabled(true);
			getTableNameTextField().setEnabled(true);
			getFieldNameTextField().setEnabled(true);
		} else {
			getLeafNodeComboBox().setEnabled(false);
			getComparisonComboBox().setEnabled(false);
			getTableNameTextField().setEnabled(false);
			getFieldNameTextField().setEnabled(false);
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
		// Define an action listener for the combo boxes which contain the
		// NavigationExpression fields.  For each ActionEvent, we need
		// to set the value of the corresponding field in the
		// NavigationExpression.
		//
		AbstractAction action = new AbstractAction() {
			// One shared Action serves both combo boxes; the event source decides which field of
			// the expression is updated.
			public void actionPerformed(ActionEvent evt) {
				if (evt.getSource() == getLeafNodeComboBox()) {
					String leafNodeName = (String)getLeafNodeComboBox().getSelectedItem();
					getNavigationExpression().setLeafNodeName(leafNodeName);
				} else if (evt.getSource() == getComparisonComboBox()) {
					String comparisonAsString = (String)getComparisonComboBox().getSelectedItem();
					// The displayed string is converted back to its comparison code through
					// NavigationExpression, so the combo box items must be the strings that
					// getComparisonsAsStringArray produces.
					int comparison = NavigationExpression.getComparisonFromString(
						comparisonAsString);
					getNavigationExpression().setComparison(comparison);
				}
			}
		};
		getLeafNodeComboBox().addActionListener(action);
		getComparisonComboBox().addActionListener(action);


		//
		// Define a FocusListener for the text fields which contain the
		// NavigationExpression fields.  For each FocusEvent, we need
		// to set the value of the corresponding field in the
		// NavigationExpression.
		//
		FocusAdapter focusAdapter = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent evt) {
				// Text edits reach the expression only when the field loses focus, and are trimmed
				// first; typing alone does not change the Model.
				if (evt.getSource() == getTableNameTextField()) {
					getNavigationExpression().setTableName(getTableNameTextField()
						.getText().trim());
				} else if (evt.getSource() == getFieldNameTextField()) {
					getNavigationExpression().setFieldName(getFieldNameTextField()
						.getText().trim());
				}
			}
		};
		// The same FocusAdapter serves both text fields, and the event source decides which field
		// of the expression is updated.
		getTableNameTextField().addFocusListener(focusAdapter);
		getFieldNameTextField().addFocusListener(focusAdapter);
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
		// Removes all listeners of each type from these components, not only the ones added in
		// addChildViewListeners.
		ViewUtils.removeActionListeners(getLeafNodeComboBox());
		ViewUtils.removeActionListeners(getComparisonComboBox());
		ViewUtils.removeFocusListeners(getTableNameTextField());
		ViewUtils.removeFocusListeners(getFieldNameTextField());
	}

}
