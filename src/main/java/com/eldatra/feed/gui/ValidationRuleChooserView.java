package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.feed.data.DataStorage;
import com.eldatra.feed.data.NonAggregateRuleCondition;
import com.eldatra.feed.data.Table;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.StringUtils;

/**
 * The ValidationRuleChooserView.
 * <P>
 */
public class ValidationRuleChooserView extends View {
    private JList m_tableNameList;
    private JList m_columnNameList;
    private JList m_comparisonList;
    private JTextField m_valueTextField;

    /**
     * Create a ValidationRuleChooserView.
     * <P>
     * @param model The model.
     */
    public ValidationRuleChooserView(DataStorage model) {
        super(model);
        initialize();
    }

    /**
     * Get the DataStorage model.
     * <br>
     * @precondition none
     * <br>
     * @postcondition none
     * <br>
     * @return the DataStorage model, or null if there isn't one.
     */
    public DataStorage getDataStorage() {
        DataStorage result = null;
        if (hasModel()) {
            result = (DataStorage) getModel();
        }
        return result;
    }

    /**
     * Get the controller for this editor.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition none
     * <BR>
     * @return The controller for this editor.
     */
    public ValidationRuleChooserController getValidationRuleChooserController() {
        return (ValidationRuleChooserController) getController();
    }

    /**
     * Get the table list component.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition The table list has been returned.
     * <BR>
     * @return The table list.
     */
    protected JList getTableList() {
        return m_tableNameList;
    }

    /**
     * Get the column list component.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition The column list has been returned.
     * <BR>
     * @return The column list.
     */
    protected JList getColumnList() {
        return m_columnNameList;
    }

    /**
     * Get the comparison list component.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition The comparison list has been returned.
     * <BR>
     * @return The comparison list.
     */
    protected JList getComparisonList() {
        return m_comparisonList;
    }

    /**
     * Get the value text field component.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition The value text field has been returned.
     * <BR>
     * @return The value text field.
     */
    protected JTextField getValueTextField() {
        return m_valueTextField;
    }

    /**
     * Build the controller.
     * <br>
     * @precondition The view is not visible and the model has not been set.
     * <br>
     * @postcondition The controller has been built.
     * <br>
     * @return The constructed controller.
     */
    @Override
	protected Controller buildController() {
        return new ValidationRuleChooserController(this);
    }

    /**
     * Build the sub-views.
     * <P>
     * @precondition The view is not visible and the model has not been set.
     * <BR>
     * @postcondition The sub-views have been built.
     * <BR>
     */
    @Override
	protected void buildChildViews() {
        // The table list must be built first: it sets the controller's selected table, which
        // populateColumnList() and populateComparisonList() read.
        m_tableNameList = buildTableList();
        m_columnNameList = buildColumnList();
        m_comparisonList = buildComparisonList();
        m_valueTextField = buildValueTextField();
        // Column list is filled before the comparison list, which reads the selected field name it
        // sets.
        populateColumnList();
        populateComparisonList();
    }

    /**
     * Layout and initialize the sub-views.
     * <P>
     * @precondition The sub-views have been built.
     * <BR>
     * @postcondition The sub-views have been layed out and initialized.
     * <BR>
     */
    @Override
	protected void doChildViewLayout() {
        FormLayout layout = null;
        PanelBuilder builder = null;
        CellConstraints cc = null;
        JScrollPane scrollPane = null;

        layout = new FormLayout("f:165dlu, 4dlu, f:110dlu, 4dlu, f:100dlu",
                "p, 3dlu, f:p, 8dlu, p, 3dlu, p");
        builder = new PanelBuilder(layout, this);
        builder.setDefaultDialogBorder();
        Windows.setMinMaxPreferredSizes(this, 4, 2);
        cc = new CellConstraints();

        String tableLabel = "Tables";
        builder.addLabel(tableLabel, cc.xywh(1, 1, 1, 1));
        scrollPane = new JScrollPane(getTableList());
        builder.add(scrollPane, cc.xywh(1, 3, 1, 1));

        String columnLabel = "Columns";
        builder.addLabel(columnLabel, cc.xywh(3, 1, 1, 1));
        scrollPane = new JScrollPane(getColumnList());
        builder.add(scrollPane, cc.xywh(3, 3, 1, 1));

        String comparisonLabel = "Comparisons";
        builder.addLabel(comparisonLabel, cc.xywh(5, 1, 1, 1));
        getComparisonList().setVisibleRowCount(19);
        scrollPane = new JScrollPane(getComparisonList());
        builder.add(scrollPane, cc.xywh(5, 3, 1, 1));

        String valueLabel = "Value";
        builder.addLabel(valueLabel, cc.xywh(1, 5, 1, 1));
        builder.add(getValueTextField(), cc.xywh(1, 7, 5, 1));

    }

    /**
     * Set the enable state of the View.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition The subviews are enabled according to whether the view
     *                has a model.
     * <BR>
     */
    @Override
	protected void setEnableState() {
        if (hasModel()) {
            getTableList().setEnabled(true);
            getColumnList().setEnabled(true);
            getComparisonList().setEnabled(true);
            getValueTextField().setEnabled(true);
        } else {
            getTableList().setEnabled(false);
            getColumnList().setEnabled(false);
            getComparisonList().setEnabled(false);
            getValueTextField().setEnabled(false);
        }
    }

    /**
     * Handle property edit events from the controller.
     * <BR>
     * @precondition none
     * <BR>
     * @postcondition The enable state of the view is set.
     * <BR>
     * @param evt The property change event.
     */
    @Override
	public void controllerChange(PropertyEvent evt) {
        if (evt.getPropertyName().equals(ValidationRuleChooserController.PROPERTY_SELECTED_TABLE)) {
            populateColumnList();
        }
        setEnableState();
    }

    /**
     * Handle a change to the model.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition none
     * <BR>
     * @param evt The property change event.
     */
    @Override
	public void modelChange(PropertyEvent evt) {
    }

    /**
     * Add listeners to the sub-views.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition The listeners have been added to sub-views.
     * <BR>
     */
    @Override
	protected void addChildViewListeners() {
        ListSelectionListener tableListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // The index is mapped straight into getTableListThatHaveUserField(), so the JList
                // must keep the order that buildTableList() used.
                int row = getTableList().getSelectedIndex();
                if (row == -1) {
                    getValidationRuleChooserController().setSelectedTable(null);
                } else {
                    List tables = getDataStorage().getTableListThatHaveUserField();
                    Table table = (Table) tables.get(row);
                    getValidationRuleChooserController().setSelectedTable(table);
                }
                setEnableState();
            }
        };
        getTableList().addListSelectionListener(tableListener);

        ListSelectionListener fieldListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                String selectedField = (String) getColumnList().getSelectedValue();
                // A blank or empty selection falls back to the first column, so the controller
                // always receives a field name while the list has entries.
                if (StringUtils.isBlank(selectedField)) {
                    getColumnList().setSelectedIndex(0);
                    selectedField = (String) getColumnList().getSelectedValue();
                }
                getValidationRuleChooserController().setSelectedFieldName(selectedField);
                setEnableState();
            }
        };
        getColumnList().addListSelectionListener(fieldListener);

        ListSelectionListener comparisonListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                NonAggregateRuleCondition ruleCondition = (NonAggregateRuleCondition) getComparisonList().getSelectedValue();
                getValidationRuleChooserController().setSelectedCondition(ruleCondition);
                setEnableState();
            }
        };
        getComparisonList().addListSelectionListener(comparisonListener);

        FocusAdapter focusAdapter = new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent evt) {
                // The value reaches the controller when the text field loses focus; text
                // typed without leaving the field is stored when the dialog closes.
                if (evt.getSource() == getValueTextField()) {
                    String value = getValueTextField().getText();
                    getValidationRuleChooserController().setValue(value);
                }
            }
        };

        getValueTextField().addFocusListener(focusAdapter);

    }

    /**
     * Remove listeners from the sub-views.
     * <P>
     * @precondition none
     */
    @Override
	protected void removeChildViewListeners() {
        // The casts assume each JList still uses a DefaultListSelectionModel, the JList default.
        ViewUtils.removeListSelectionListeners((DefaultListSelectionModel) getTableList().getSelectionModel());
        ViewUtils.removeListSelectionListeners((DefaultListSelectionModel) getColumnList().getSelectionModel());
        ViewUtils.removeListSelectionListeners((DefaultListSelectionModel) getComparisonList().getSelectionModel());
        ViewUtils.removeFocusListeners(getValueTextField());
    }

    /**
     * Build the table list.
     * <br>
     * @precondition none
     * <br>
     * @postcondition The table list has been built.
     * <br>
     * @return The built table list.
     */
    protected JList buildTableList() {
        List tableNames = new ArrayList();
        for (int i = 0; i < getDataStorage().getTableListThatHaveUserField().size(); i++) {
            Table table = (Table) getDataStorage().getTableListThatHaveUserField().get(i);
            tableNames.add(table.getName());
        }

        JList list = new JList(tableNames.toArray());
        list.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        // Row 0 is selected and the matching Table is set on the controller here, so both start on
        // the first table; an empty table list throws.
        list.setSelectedIndex(0);

        Table defaultTable = (Table) getDataStorage().getTableListThatHaveUserField().get(0);
        getValidationRuleChooserController().setSelectedTable(defaultTable);

        return list;
    }

    /**
     * Build the columns list.
     * <br>
     * @precondition none
     * <br>
     * @postcondition The columns list has been built.
     * <br>
     * @return The built columns list.
     */
    protected JList buildColumnList() {
        JList list = new JList();
        return list;
    }

    /**
     * Build the comparison list.
     * <br>
     * @precondition none
     * <br>
     * @postcondition The comparison list has been built.
     * <br>
     * @return The built comparison list.
     */
    protected JList buildComparisonList() {
        JList list = new JList();
        return list;
    }

    /**
     * Build the value text field.
     * <br>
     * @precondition none
     * <br>
     * @postcondition The value text field has been built.
     * <br>
     * @return The built value text field.
     */
    protected JTextField buildValueTextField() {
        JTextField value = new JTextField();
        return value;
    }

    /**
     * Populate the fields list.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition The fields list has been populated.
     * <BR>
     */
    protected void populateColumnList() {
        Table selectedTable = getValidationRuleChooserController().getSelectedTable();
        if (selectedTable == null) {
            // With no selected table the first table is used, so the list is never empty at this
            // point when the dialog opens through ValidationController.
            selectedTable = (Table) getDataStorage().getTableListThatHaveUserField().get(0);
        }
        List columNames = selectedTable.getUserFieldNameList();
        getColumnList().setListData(columNames.toArray());
        getColumnList().setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        getColumnList().setSelectedIndex(0);

        // Update the controller selected field name
        getValidationRuleChooserController().setSelectedFieldName((String) columNames.get(0));
    }

    /**
     * Populate the comparison list.
     * <P>
     * @precondition none
     * <BR>
     * @postcondition The comparison list has been populated.
     * <BR>
     */
    protected void populateComparisonList() {
        Table selectedTable = getValidationRuleChooserController().getSelectedTable();
        if (selectedTable == null) {
            selectedTable = (Table) getDataStorage().getTableListThatHaveUserField().get(0);
        }
        String colName = getValidationRuleChooserController().getSelectedFieldName();
        // The returned field is not used; the condition list is the same for every column.
        selectedTable.getField(colName);

        NonAggregateRuleCondition[] conditions = NonAggregateRuleCondition.getNonAggregateRuleConditions();
        getComparisonList().setListData(conditions);
        getComparisonList().setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        getComparisonList().setSelectedIndex(0);

        // Keeps the controller in step with the preselected first row, since setSelectedIndex
        // fires before the listeners are added.
        getValidationRuleChooserController().setSelectedCondition(conditions[0]);
    }
    
    /**
     * Display the validation rule chooser dialog and return the selected option.
     * <br>
     * @precondition the view has been constructed.
     * <br>
     * @postcondition the dialog has been displayed.
     * <br>
     * @param parent the parent component.
     * @param title the dialog title.
     * @return the selected option.
     */
    public int showDialog(Component parent, String title) {
        // Returns JOptionPane.OK_OPTION, CANCEL_OPTION or CLOSED_OPTION; callers act only on
        // OK_OPTION.
        int result = JOptionPane.showOptionDialog(parent, this, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, null, null);
        getValidationRuleChooserController().setValue(getValueTextField().getText());
        return result;
    }
}
