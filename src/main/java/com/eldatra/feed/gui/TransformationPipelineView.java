/*
 * Shows the ordered transformations of a TransformationPipeline in a three-column table and puts
 * move-up, move-down, add and remove buttons beside it. The three columns are a one-based sequence
 * number, the transformation's display text and a replace button. The table model keeps no copy of
 * the data and reads the pipeline's list on every call, so a model or list change only needs
 * fireTableDataChanged to refresh the rows. Each button and the replace cell run a named action
 * taken from the controller, so the builders need getController() to return a controller already.
 * Button enablement is recomputed from the current selection and row count after every model
 * event, every controller event and every table selection change.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.mvc.Model;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.gui.util.table.ButtonCellEditor;
import com.eldatra.common.gui.util.table.ButtonCellRenderer;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.feed.data.TransformationPipeline;
import com.eldatra.xmltransformer.persistencetransition.TransformationWrapperForNewRepository;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * View for {@link TransformationPipeline}.
 * <p>
 * The main child views are:
 * <ul>
 *  <li> {@code transformationTable}—table that displays the transformations to
 *      apply.
 * </ul>
 *
 */
public class TransformationPipelineView extends View {

    // --------------------------------------------------------------------------
    // Class-level field(s)
    // --------------------------------------------------------------------------

    private static final String[] COLUMN_NAMES = {"Sequence",
            "Transformation", "Replace..."};

    /**
     * These indexes must match the positions in COLUMN_NAMES: isCellEditable and getValueAt switch
     * on them and throw for any other index.
     */
    private static final int COLUMN_SEQUENCE = 0;
    private static final int COLUMN_TRANSFORMATION = 1;
    private static final int COLUMN_REPLACE_BUTTON = 2;

    // --------------------------------------------------------------------------
    // Instance field(s)
    // --------------------------------------------------------------------------

    // Child views

    private TransformationTableModel m_transformationTableModel;
    /**
     * Built over m_transformationTableModel, so the table model has to exist first;
     * buildChildViews keeps that order.
     */
    private JTable m_transformationTable;

    /**
     * Each button wraps a controller action; only setEnableState turns them on or off.
     */
    private JButton m_upButton;
    private JButton m_downButton;
    private JButton m_addButton;
    private JButton m_removeButton;

    // --------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------

    public TransformationPipelineView(TransformationPipeline model) {
        // The model may be null, as when TransformationView builds this view before giving it a
        // pipeline; hasModel() then reports false and the table shows no rows.
        super(model);
        initialize();
    }

    // --------------------------------------------------------------------------
    // Accessor(s)/mutator(s)
    // --------------------------------------------------------------------------

    public TransformationPipeline getTransformationPipeline() {
        // Callers that can run with no model check hasModel() before using this.
        return (TransformationPipeline) getModel();
    }

    public TransformationPipelineController getTransformationPipelineController() {
        return (TransformationPipelineController) getController();
    }

    // --------------------------------------------------------------------------
    // Child views
    // --------------------------------------------------------------------------

    protected TransformationTableModel getTransformationTableModel() {
        return m_transformationTableModel;
    }

    protected JTable getTransformationTable() {
        return m_transformationTable;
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

    // --------------------------------------------------------------------------
    // Overridden methods
    // --------------------------------------------------------------------------

    protected Controller buildController() {
        // This controller supplies the actions looked up by name in the build methods ("MoveUp",
        // "MoveDown", "AddTransformation", "RemoveTransformation", "ReplaceTransformation").
        return new TransformationPipelineController(this);
    }

    protected void buildChildViews() {
        // The table model is built before the table because buildTransformationTable reads it
        // through getTransformationTableModel and needs its three columns to find the button
        // column.
        m_transformationTableModel = buildTransformationTableModel();
        m_transformationTable = buildTransformationTable();
        m_upButton = buildUpButton();
        m_downButton = buildDownButton();
        m_addButton = buildAddButton();
        m_removeButton = buildRemoveButton();

        // Refreshes the rows from the current model; setValueTransformationTable has an empty body
        // here.
        populateTransformationTable();
        setValueTransformationTable();
    }

    protected void doChildViewLayout() {
        // Column 1 grows to hold the table and column 3 holds the buttons; the buttons sit in rows
        // 1, 3, 5 and 7 with 3dlu gaps, and row 8 grows so the table takes the extra height.
        FormLayout layout = new FormLayout("f:d:g, 4dlu, f:d",
                "p, 3dlu, p, 3dlu, p, 3dlu, p, f:p:g");
        PanelBuilder builder = new PanelBuilder(layout, this);
        CellConstraints cc = new CellConstraints();

        JScrollPane scrollPane = new JScrollPane(getTransformationTable());
        Windows.setMinMaxPreferredSizes(scrollPane, 5, 3);
        // The scroll pane spans all eight rows so it stands beside the whole button column.
        builder.add(scrollPane, cc.xywh(1, 1, 1, 8));
        builder.add(getUpButton(), cc.xy(3, 1));
        builder.add(getDownButton(), cc.xy(3, 3));
        builder.add(getAddButton(), cc.xy(3, 5));
        builder.add(getRemoveButton(), cc.xy(3, 7));
    }

    // --------------------------------------------------------------------------
    // AbstractModelViews methods
    // --------------------------------------------------------------------------

    @Override
    public void modelChange(PropertyEvent evt) {
        // "Model" means the pipeline was replaced and "transformationWrapperForNewRepositoryList"
        // means its list changed; both only need the rows re-read, and "owner" is ignored.
        if (evt.getPropertyName().equals("Model")) {
            populateTransformationTable();
            setValueTransformationTable();
        }
        else if (evt.getPropertyName().equals("owner")) {
            // Owner changes need no update
        }
        else if (evt.getPropertyName().equals(
                "transformationWrapperForNewRepositoryList")) {
            populateTransformationTable();
            setValueTransformationTable();
        }

        // Runs for every event, including names not matched above, so the buttons always reflect
        // the latest row count.
        setEnableState();
    }

    @Override
    public void controllerChange(PropertyEvent evt) {
        if (evt.getPropertyName().equals(
                "SelectedTransformationWrapperForNewRepository")) {
            setValueTransformationTable();
        }

        setEnableState();
    }

    // --------------------------------------------------------------------------
    // Own methods
    // --------------------------------------------------------------------------

    /**
     * Builds the table model for the transformation table.
     *
     * @return  the table model for the table.
     */
    protected TransformationTableModel buildTransformationTableModel() {
        return new TransformationTableModel();
    }

    /**
     * Builds the transformation table.
     *
     * @return  the table.
     */
    protected JTable buildTransformationTable() {
        // AbstractTableModel reports Object.class for every column, so this default renderer
        // serves every column that has no renderer of its own.
        JTable table = new JTable(getTransformationTableModel());

        // Cell rendering
        class MyTableCellRenderer extends DefaultTableCellRenderer {
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {

                // Calling super keeps the selection and focus colours; only the text is replaced
                // below.
                DefaultTableCellRenderer component =
                    (DefaultTableCellRenderer)super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);

                String text;
                // Integers come from the sequence column and wrappers from the transformation
                // column. The button column's "..." never reaches this code because that column
                // has its own renderer. Any other value, null included, throws.
                if (value instanceof Integer) {
                    text = ((Integer)value).toString();
                }
                else if (value instanceof TransformationWrapperForNewRepository) {
                    text = ((TransformationWrapperForNewRepository)value
                            ).getTransformation().toDisplayString();
                }
                else {
                    throw new FetchRuntimeException(
                            "Unexpected object type: " + value);
                }

                component.setText(text);
                return component;
            }
        }
        // Installed for Object.class so it serves the sequence and transformation columns.
        table.setDefaultRenderer(Object.class, new MyTableCellRenderer());

        // Custom cell editing
        TableColumn buttonColumn = table.getColumnModel().getColumn(
        		COLUMN_REPLACE_BUTTON);
        // A single ReplaceTransformation action is shared by the editor of every row in the button
        // column.
        Action buttonAction = getTransformationPipelineController().getAction(
                "ReplaceTransformation");
        // A renderer and editor set on the column take precedence over the table's default
        // renderer for that column.
        buttonColumn.setCellRenderer(new ButtonCellRenderer());
        buttonColumn.setCellEditor(new ButtonCellEditor(buttonAction));

        return table;
    }

    /**
     * Builds the button for changing the selected transformation's position.
     *
     * @return  the button.
     */
    protected JButton buildUpButton() {
        // The MoveUp action is bound as is; setEnableState decides when the button can be pressed.
        Action action =
            getTransformationPipelineController().getAction(
                "MoveUp");
        return new JButton(action);
    }

    /**
     * Builds the button for changing the selected transformation's position.
     *
     * @return  the button.
     */
    protected JButton buildDownButton() {
        Action action =
            getTransformationPipelineController().getAction(
                "MoveDown");
        return new JButton(action);
    }

    /**
     * Builds the button for adding a transformation.
     *
     * @return  the button.
     */
    protected JButton buildAddButton() {
        Action action =
            getTransformationPipelineController().getAction(
                "AddTransformation");
        return new JButton(action);
    }

    /**
     * Builds the button for removing a transformation.
     *
     * @return  the button.
     */
    protected JButton buildRemoveButton() {
        Action action =
            getTransformationPipelineController().getAction(
                "RemoveTransformation");
        return new JButton(action);
    }

    /**
     * Populates the transformation table.
     */
    protected void populateTransformationTable() {
        // The table model caches nothing, so announcing a full data change makes JTable re-read
        // the row count and every cell from the pipeline list.
        getTransformationTableModel().fireTableDataChanged();
    }

    /**
     * Sets the transformation table's value.
     */
    protected void setValueTransformationTable() {
    }

    /**
     * Sets the enabled state of the controls on the view.
     */
    protected void setEnableState() {
        // Example with three rows: lastRow is 2. With row 0 selected, remove and down are on and
        // up is off. With row 2 selected, up is on and down is off. With no selection (-1), only
        // add is on. With one row, lastRow is 0, so up and down both stay off.
        if (hasModel()) {
            getTransformationTable().setEnabled(true);

            // getSelectedRow returns -1 when nothing is selected; the comparisons below depend on
            // that value.
            int rowSelected = getTransformationTable().getSelectedRow();
            int lastRow = getTransformationTableModel().getRowCount() - 1;

            getAddButton().setEnabled(true);
            getRemoveButton().setEnabled(rowSelected != -1);
            getUpButton().setEnabled(rowSelected > 0);
            getDownButton().setEnabled(
                    rowSelected != -1 && rowSelected < lastRow);
        }
        else {
            getTransformationTable().setEnabled(false);
            getAddButton().setEnabled(false);
            getRemoveButton().setEnabled(false);
            getUpButton().setEnabled(false);
            getDownButton().setEnabled(false);
        }
    }

    // --------------------------------------------------------------------------
    // Overridden child-view listener methods
    // --------------------------------------------------------------------------

    /**
     * Adds listeners for the child views.
     * <p>
     * Descendent views should override this method if they have other child-view
     * listeners.
     */
    @Override
    protected void addChildViewListeners() {
        // Listener for table selection changes
        ListSelectionListener listener = new ListSelectionListener() {
            // A selection change only re-evaluates the buttons; it does not send the selection to
            // the controller.
            public void valueChanged(ListSelectionEvent e) {
            	setEnableState();
            }
        };
        getTransformationTable().getSelectionModel().addListSelectionListener(
            listener);
    }

    /**
     * Removes listeners for the child views.
     * <p>
     * Descendent views should override this if they override {@link #addChildViewListeners}.
     */
    @Override
    protected void removeChildViewListeners() {
        // The cast relies on JTable's default selection model, which Swing creates as a
        // DefaultListSelectionModel.
        ViewUtils.removeListSelectionListeners(
                (DefaultListSelectionModel)getTransformationTable().getSelectionModel());
    }

    // --------------------------------------------------------------------------
    // Overridden model listener methods
    // --------------------------------------------------------------------------

    /**
     * Adds listeners to the model (or descendent classes of the model).
     *
     * @param originalModel  the original model.
     * @param model          the new model.
     */
    @Override
    protected void addModelListenersCustom(Model originalModel,
            Model model) {
    }

    /**
     * Removes listeners from the model (or descendent classes of the model).
     *
     * @param originalModel  the original model.
     * @param model          the new model.
     */
    @Override
    protected void removeModelListenersCustom(Model originalModel,
            Model model) {
    }

    // --------------------------------------------------------------------------
    // Private inner class(es)
    // --------------------------------------------------------------------------

    /**
     * The table model for transformations.
     */
    private class TransformationTableModel extends AbstractTableModel {
        /**
         * Three columns, taken from COLUMN_NAMES.
         */
        @Override
		public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
		public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
		public int getRowCount() {
            // With no pipeline the table reports zero rows, so no cell values are requested and
            // nothing throws.
            if (hasModel()) {
                return getTransformationPipeline(
                        ).getTransformationWrapperForNewRepositoryList(
                        ).size();
            }
            else {
                return 0;
            }
        }

        @Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
            boolean editable;

            switch (columnIndex) {
                // Only the button column is editable, which is what lets ButtonCellEditor receive
                // clicks.
                case COLUMN_SEQUENCE
                     : {
                    editable = false;
                    break;
                }
                case COLUMN_TRANSFORMATION
                     : {
                	editable = false;
                    break;
                }
                case COLUMN_REPLACE_BUTTON
                    : {
                	editable = true;
                	break;
                }
                default: {
                    // Reached only for an index outside the three defined columns.
                    throw new FetchRuntimeException("Unexpected column number: " +
                            columnIndex);
                }
            }

            return editable;
        }

        @Override
		public Object getValueAt(int rowIndex, int columnIndex) {
            Object value;

            switch (columnIndex) {
                case COLUMN_SEQUENCE
                     : {
                    // Sequence numbers are one-based row indexes
                    value = Numbers.newInteger(rowIndex + 1);
                    break;
                }
                case COLUMN_TRANSFORMATION
                     : {
                    // Returns the wrapper object itself; MyTableCellRenderer turns it into the
                    // transformation's display string. rowIndex stays below getRowCount, which is
                    // the size of this same list.
                    value = getTransformationPipeline(
                    		).getTransformationWrapperForNewRepositoryList(
                    		).get(rowIndex);
                    break;
                }
                case COLUMN_REPLACE_BUTTON
                    : {
                	// Placeholder value only: ButtonCellRenderer paints this column.
                	value = "...";
                	break;
                }
                default: {
                    throw new FetchRuntimeException("Unexpected column number: " +
                            columnIndex);
                }
            }

            return value;
        }
    }

}
