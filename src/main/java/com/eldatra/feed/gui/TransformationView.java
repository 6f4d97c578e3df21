/*
 * Edits a Transformation by choosing whether the feed agent's output or one of its wrappers'
 * output is transformed. It then shows that wrapper's initial format and, through a nested
 * TransformationPipelineView, the pipeline that applies: the agent's pipeline in agent mode, or
 * the selected wrapper's pipeline in wrapper mode. The chosen agent or wrapper is held in
 * TransformationController. This view writes it from table selection and from
 * populateWrapperTable, then reads it back to select the table row, set the combo value and pick
 * the pipeline to show. Events from the transformation, from its feed (the view also listens on
 * the feed) and the controller's "SelectedWrapperOrAgent" event all run a refresh chain. The chain
 * repopulates the table, reselects the row, sets the format and swaps the nested view's model. The
 * wrapper table reads the agent live, showing one agent row in agent mode and the agent's ordered
 * wrappers in wrapper mode.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.mvc.Model;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.feed.data.Transformation;
import com.eldatra.feed.data.TransformationPipeline;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Wrapper;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * View for a {@link Transformation}.
 * <p>
 * The main child views are:
 * <ul>
 *  <li> {@code initialFormatComboBox}—combo-box for choosing an initial format.
 *  <li> {@code transformationPipelineView}—view of the pipeline of transformations
 *      to apply.
 * </ul>
 *
 */
public class TransformationView extends View {

    // --------------------------------------------------------------------------
    // Class-level field(s)
    // --------------------------------------------------------------------------

    private static final String[] COLUMN_NAMES = {" "};

    /**
     * The only column; each cell holds a whole Agent or Wrapper object, which the custom renderer
     * turns into display text.
     */
    private static final int COLUMN_AGENT_OR_WRAPPER = 0;

    // --------------------------------------------------------------------------
    // Instance field(s)
    // --------------------------------------------------------------------------

    // Child views

    private JRadioButton m_transformAgentOutputRadioButton;
    /**
     * Both radio buttons go into one ButtonGroup in buildChildViews, so selecting one clears the
     * other.
     */
    private JRadioButton m_transformWrapperOutputRadioButton;

    /**
     * Rows come from getAgent() on every call; nothing is cached.
     */
    private WrapperTableModel m_wrapperTableModel;
    private JTable m_wrapperTable;

    /**
     * Filled once with Transformation.getAvailableInitialFormats(); its selection tracks the
     * selected wrapper's format.
     */
    private JComboBox m_initialFormatComboBox;

    /**
     * Created with no model; setValueTransformationPipelineView gives it the agent's or the
     * selected wrapper's pipeline.
     */
    private TransformationPipelineView m_transformationPipelineView;

    // --------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------

    public TransformationView(Transformation model) {
        // The model may be null; every refresh method checks hasModel() or getAgent() before using
        // it.
        super(model);
        initialize();
    }

    // --------------------------------------------------------------------------
    // Accessor(s)/mutator(s)
    // --------------------------------------------------------------------------

    public Transformation getTransformation() {
        return (Transformation) getModel();
    }

    public TransformationController getTransformationController() {
        return (TransformationController) getController();
    }

    /**
     * Null when there is no model. Otherwise it returns the feed's agent, which may still be null;
     * the table model and setValueWrapperTable treat that as having nothing to show.
     */
    private Agent getAgent() {
        if (!hasModel()) {
            return null;
        }
        return getTransformation().getFeed().getAgent();
    }

    // --------------------------------------------------------------------------
    // Child views
    // --------------------------------------------------------------------------

    protected JRadioButton getTransformAgentOutputRadioButton() {
        return m_transformAgentOutputRadioButton;
    }

    protected JRadioButton getTransformWrapperOutputRadioButton() {
        return m_transformWrapperOutputRadioButton;
    }

    protected WrapperTableModel getWrapperTableModel() {
        return m_wrapperTableModel;
    }

    protected JTable getWrapperTable() {
        return m_wrapperTable;
    }

    protected JComboBox getInitialFormatComboBox() {
        return m_initialFormatComboBox;
    }

    protected TransformationPipelineView getTransformationPipelineView() {
        return m_transformationPipelineView;
    }

    // --------------------------------------------------------------------------
    // Overridden methods
    // --------------------------------------------------------------------------

    protected Controller buildController() {
        // Supplies the radio-button actions and holds the selected wrapper or agent shared with
        // the table listener.
        return new TransformationController(this);
    }

    protected void buildChildViews() {
        // Both radio buttons run controller actions ("ChooseTransformAgentOutput" and
        // "ChooseTransformWrapperOutput") rather than listeners of their own.
        m_transformAgentOutputRadioButton = buildTransformAgentOutputRadioButton();
        m_transformWrapperOutputRadioButton = buildTransformWrapperOutputRadioButton();

        // Without the group both radio buttons could be selected at once.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(getTransformAgentOutputRadioButton());
        buttonGroup.add(getTransformWrapperOutputRadioButton());

        // The table model comes before the table because buildWrapperTable reads it through
        // getWrapperTableModel.
        m_wrapperTableModel = buildWrapperTableModel();
        m_wrapperTable = buildWrapperTable();

        m_initialFormatComboBox = buildInitialFormatComboBox();

        // Built last among the child views and filled by the first
        // setValueTransformationPipelineView call, not here.
        m_transformationPipelineView = buildTransformationPipelineView();

        // Sets the radio buttons from the model, or with no model the wrapper button selected and
        // the agent button cleared.
        setValueTransformAgentOutputRadioButton();
        setValueTransformWrapperOutputRadioButton();

        // The table is populated before selection because populateWrapperTable also resets the
        // controller's selected wrapper or agent, which setValueWrapperTable then turns into a
        // row.
        populateWrapperTable();
        // Only loads the combo's items; picking the current format is left to
        // setValueInitialFormatComboBox.
        populateInitialFormatComboBox();
        setValueWrapperTable();
    }

    protected void doChildViewLayout() {
        // Column 1 is at least 100dlu for labels and radio buttons, column 3 holds the combo and
        // column 5 grows for the wrapper table. Row 4 is at least 50dlu so the table gets height.
        // The pipeline row starts at the smaller of its preferred size and 100dlu, then grows.
        FormLayout layout = new FormLayout(
                "f:max(d;100dlu), 4dlu, f:d, 4dlu, f:d:g",
                "p, 3dlu, p, f:max(p;50dlu), 7dlu, p, 3dlu, p, 3dlu, "
                + "f:min(p;100dlu):g");
        // Rows 1 and 3 hold the two radio buttons and share one height.
        layout.setRowGroups(new int[][] {{1, 3}});
        PanelBuilder builder = new PanelBuilder(layout, this);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();

        // Organize the transformation source
        builder.add(getTransformAgentOutputRadioButton(), cc.xywh(1, 1, 3, 1));
        builder.add(getTransformWrapperOutputRadioButton(), cc.xywh(1, 3, 3, 1));

        JScrollPane scrollPane = new JScrollPane(getWrapperTable());
        Windows.setMinMaxPreferredSizes(scrollPane, 5, 2);
        // The wrapper table spans rows 1 to 4, so it stands beside both radio buttons and the
        // 50dlu row beneath them.
        builder.add(scrollPane, cc.xywh(5, 1, 1, 4));

        // Organize the initial format
        builder.addLabel("Initial Format",   //$NON-NLS-1$
                cc.xywh(1, 6, 1, 1));
        // The combo spans columns 3 to 5, under the label in column 1.
        builder.add(getInitialFormatComboBox(), cc.xywh(3, 6, 3, 1));

        // Organize the transformations
        builder.addLabel("Transformations",   //$NON-NLS-1$
                cc.xywh(1, 8, 3, 1));
        // The nested pipeline view spans all five columns in the growing last row.
        builder.add(getTransformationPipelineView(), cc.xywh(1, 10, 5, 1));
    }

    // --------------------------------------------------------------------------
    // AbstractModelViews methods
    // --------------------------------------------------------------------------

    @Override
    public void modelChange(PropertyEvent evt) {
        // "Model" and "transformWrapperOutput" refresh everything, radio buttons included;
        // "agentWrapperForNewRepository" refreshes all but the radio buttons. In each branch the
        // table is repopulated first, because that resets the controller's selection, and the
        // later steps read that selection.
        if (evt.getPropertyName().equals("Model")) {
            setValueTransformAgentOutputRadioButton();
            setValueTransformWrapperOutputRadioButton();
            populateWrapperTable();
            setValueWrapperTable();
            setValueInitialFormatComboBox();
            setValueTransformationPipelineView();
        }
        else if (evt.getPropertyName().equals("owner")) {
            // Owner changes need no update
        }
        else if (evt.getPropertyName().equals(
                "agentWrapperForNewRepository")) {
            populateWrapperTable();
            setValueWrapperTable();
            setValueInitialFormatComboBox();
            setValueTransformationPipelineView();
        }
        else if (evt.getPropertyName().equals(
                "transformWrapperOutput")) {
            // A mode switch changes the table's rows (one agent or many wrappers), so every
            // dependent control is rebuilt.
            setValueTransformAgentOutputRadioButton();
            setValueTransformWrapperOutputRadioButton();
            populateWrapperTable();
            setValueWrapperTable();
            setValueInitialFormatComboBox();
            setValueTransformationPipelineView();
        }

        // Runs for every event so the combo's enabled state follows the mode and the selection.
        setEnableState();
    }

    @Override
    public void controllerChange(PropertyEvent evt) {
        // The rows themselves did not change, so the table is not repopulated; only its selection,
        // the format and the nested pipeline follow the new choice.
        if (evt.getPropertyName().equals(
                "SelectedWrapperOrAgent")) {
            setValueWrapperTable();
            setValueInitialFormatComboBox();
            setValueTransformationPipelineView();
        }

        setEnableState();
    }

    // --------------------------------------------------------------------------
    // Own methods
    // --------------------------------------------------------------------------

    /**
     * Builds the radio button for choosing whether to transform agent output.
     *
     * @return  the radio button.
     */
    protected JRadioButton buildTransformAgentOutputRadioButton() {
        // getController() returns the same TransformationController that holds the selected
        // wrapper or agent.
        Action action = getController().getAction(
                "ChooseTransformAgentOutput");
        return new JRadioButton(action);
    }

    /**
     * Builds the radio button for choosing whether to transform wrapper output.
     *
     * @return  the radio button.
     */
    protected JRadioButton buildTransformWrapperOutputRadioButton() {
        Action action = getController().getAction(
                "ChooseTransformWrapperOutput");
        return new JRadioButton(action);
    }

    /**
     * Builds the table model of the wrapper table.
     *
     * @return  the table model.
     */
    protected WrapperTableModel buildWrapperTableModel() {
        return new WrapperTableModel();
    }

    /**
     * Builds the wrapper table.
     *
     * @return  the table.
     */
    protected JTable buildWrapperTable() {
        // Custom renderer
        TableCellRenderer renderer = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {

                DefaultTableCellRenderer component =
                    (DefaultTableCellRenderer)super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                String name;
                if (value instanceof Agent) {
                    name = ((Agent)value).toDisplayString();
                }
                else if (value instanceof Wrapper) {
                    name = ((Wrapper)value).toDisplayString();
                }
                else {
                    throw new FetchRuntimeException(
                            "Unexpected object type: " + value);
                }

                component.setText(name);
                return component;
            }
        };

        JTable table = new JTable(getWrapperTableModel());
        table.setDefaultRenderer(Object.class, renderer);

        return table;
    }

    /**
     * Builds the initial-format combo-box.
     *
     * @return  the combo-box.
     */
    protected JComboBox buildInitialFormatComboBox() {
        return new JComboBox();
    }

    /**
     * Sets the value for the "transform agent output" radio button.
     */
    protected void setValueTransformAgentOutputRadioButton() {
        // Selected only when a model exists and is in agent mode, the opposite of the wrapper
        // button below.
        boolean selected = false;
        if (hasModel()) {
            selected = !getTransformation().isTransformWrapperOutput();
        }

        getTransformAgentOutputRadioButton().setSelected(selected);
    }

    /**
     * Sets the value for the "transform wrapper output" radio button.
     */
    protected void setValueTransformWrapperOutputRadioButton() {
        // Defaults to true, so with no model the group shows wrapper output chosen.
        boolean selected = true;
        if (hasModel()) {
            selected = getTransformation().isTransformWrapperOutput();
        }

        getTransformWrapperOutputRadioButton().setSelected(selected);
    }

    /**
     * Populates the wrapper table.
     */
    protected void populateWrapperTable() {
        // After the refresh, wrapper mode clears the controller's choice so a wrapper must be
        // picked in the table, and agent mode selects the feed's agent, which may be null.
        getWrapperTableModel().fireTableDataChanged();

        // Update the controller's selected wrapper or agent
        if (hasModel()) {
            if (getTransformation().isTransformWrapperOutput()) {
                getTransformationController().setSelectedWrapperOrAgent(
                        null);
            }
            else {
                getTransformationController().setSelectedWrapperOrAgent(
                        getAgent());
            }
        }
    }

    /**
     * Populates the initial format combo-box.
     */
    protected void populateInitialFormatComboBox() {
        Transformation transformation = getTransformation();
        // The format list is static and does not depend on the model, so buildChildViews fills the
        // combo once.
        Object[] items = Transformation.getAvailableInitialFormats();
        ComboBoxModel model = new DefaultComboBoxModel(items);
        getInitialFormatComboBox().setModel(model);
    }

    /**
     * Builds the transformation pipeline view.
     *
     * @return  the view.
     */
    protected TransformationPipelineView buildTransformationPipelineView() {
        // A null model keeps the nested view empty and its controls disabled until a pipeline is
        // assigned.
        return new TransformationPipelineView(null);
    }

    /**
     * Sets the value of the wrapper table.
     */
    protected void setValueWrapperTable() {
        // Can't do anything if the agent hasn't been set yet.
        Agent agent = getAgent();
        // Also covers the no-model case, since getAgent() returns null then; past this point
        // getTransformation() is non-null.
        if (agent == null) {
            return;
        }

        // -1 means no row. Agent mode selects row 0, the agent's only row. Wrapper mode looks up
        // the controller's wrapper: with ordered wrappers [A, B, C] and B held, row becomes 1.
        // With no wrapper held or one not found, it stays -1 and the selection is cleared.
        int row = -1;
        if (!getTransformation().isTransformWrapperOutput()) {
            // Select the agent
            row = 0;
        }
        else {
            // Select the correct wrapper or agent
            Object wrapperOrAgent =
                    getTransformationController().getSelectedWrapperOrAgent();
            // Reads the choice that populateWrapperTable or the table listener left in the
            // controller.
            if (wrapperOrAgent != null) {
                row = getWrapperTableModel().indexOf(wrapperOrAgent);
            }
        }

        if (row == -1) {
            // Clearing also fires the table's selection listener, which in wrapper mode sets the
            // controller's choice to null.
            getWrapperTable().getSelectionModel().clearSelection();
        }
        else {
            // Make the change
            getWrapperTable().getSelectionModel().setSelectionInterval(row, row);
        }
    }

    /**
     * Sets the value of the initial-format combo-box.
     */
    protected void setValueInitialFormatComboBox() {
        // Can't set the initial format if we aren't transforming a wrapper.
        String initialFormat = null;
        // A format exists only in wrapper mode with a wrapper chosen; otherwise null clears the
        // combo's selection.
        if (hasModel() && getTransformation().isTransformWrapperOutput()) {
            Wrapper wrapper = (Wrapper)getTransformationController(
                    ).getSelectedWrapperOrAgent();
            if (wrapper != null) {
                initialFormat = getTransformation(
                        ).getWrapperInitialFormat(wrapper.getId());
            }
        }

        // Swing's setSelectedItem also fires the combo's action event, so in wrapper mode the
        // listener added in addChildViewListeners stores this same value for the selected wrapper.
        getInitialFormatComboBox().setSelectedItem(initialFormat);
    }

    /**
     * Sets the value of the transformation-pipeline view.
     */
    protected void setValueTransformationPipelineView() {
        // Stays null with no model or in wrapper mode with no wrapper chosen, which leaves the
        // nested view empty.
        TransformationPipeline transformationPipeline = null;
        if (hasModel()) {
            if (!getTransformation().isTransformWrapperOutput()) {
                transformationPipeline = getTransformation(
                        ).getAgentTransformationPipeline();
            }
            else {
                Wrapper wrapper = (Wrapper)getTransformationController(
                        ).getSelectedWrapperOrAgent();
                if (wrapper != null) {
                    transformationPipeline = getTransformation(
                            ).getWrapperTransformationPipeline(wrapper.getId());
                }
            }
        }

        // Setting the nested view's model is the only way this view changes what that view shows.
        getTransformationPipelineView().setModel(transformationPipeline);
    }

    /**
     * Sets the enabled state of the controls on the view.
     */
    protected void setEnableState() {
        // With a model, the radio buttons and table are always enabled. The combo is enabled only
        // in wrapper mode with a wrapper chosen, the same case in which
        // setValueInitialFormatComboBox shows a format.
        if (hasModel()) {
            getTransformAgentOutputRadioButton().setEnabled(true);

            getTransformWrapperOutputRadioButton().setEnabled(true);

            getWrapperTable().setEnabled(true);
            boolean hasTransformWrapperOutputSelection =
                getTransformation().isTransformWrapperOutput()
                && (getTransformationController(
                        ).getSelectedWrapperOrAgent() != null);
            getInitialFormatComboBox().setEnabled(
                    hasTransformWrapperOutputSelection);
        }
        else {
            getTransformAgentOutputRadioButton().setEnabled(false);
            getTransformWrapperOutputRadioButton().setEnabled(false);

            getWrapperTable().setEnabled(false);
            getInitialFormatComboBox().setEnabled(false);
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
        // Listener for wrapper/agent selection changes
        ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // In agent mode the agent stays selected in the controller regardless of table
                // clicks. With no model set, only the enabled state is updated.
                if (hasModel() && getTransformation().isTransformWrapperOutput()) {
                    // Update the controller's wrapper or agent
                    int row = getWrapperTable().getSelectedRow();
                    // No row selected means no wrapper, which also disables the combo and empties
                    // the pipeline view through the controller's change event.
                    if (row == -1) {
                        getTransformationController().setSelectedWrapperOrAgent(
                                null);
                    }
                    else {
                        // In wrapper mode getValueAt returns the Wrapper at this index of the
                        // ordered list.
                        Object wrapperOrAgent =
                                getWrapperTableModel().getValueAt(row, 0);
                        getTransformationController().setSelectedWrapperOrAgent(
                                wrapperOrAgent);
                    }
                }

                setEnableState();
            }
        };

        getWrapperTable().getSelectionModel().addListSelectionListener(
                listener);

        // Listener for combo-box selection changes
        Action action = new AbstractAction() {
            // Stores the combo's choice as the initial format of the wrapper currently chosen in
            // the controller; in agent mode or with no wrapper nothing is stored.
            public void actionPerformed(ActionEvent e) {
                if (hasModel() && getTransformation().isTransformWrapperOutput()) {
                    // Update the transformation's initial format
                    Wrapper wrapper = (Wrapper)
                            getTransformationController().getSelectedWrapperOrAgent();
                    if (wrapper != null) {
                        // May be null after setValueInitialFormatComboBox cleared the selection,
                        // in which case null is stored.
                        String initialFormat = (String)
                                getInitialFormatComboBox().getSelectedItem();
                        getTransformation().putWrapperInitialFormat(
                                wrapper.getId(), initialFormat);
                    }
                }

                setEnableState();
            }
        };

        // An Action is also an ActionListener, so it is notified on each combo selection.
        getInitialFormatComboBox().addActionListener(action);
    }

    /**
     * Removes listeners for the child views.
     * <p>
     * Descendent views should override this if they override {@link #addChildViewListeners}.
     */
    @Override
    protected void removeChildViewListeners() {
        // Undoes addChildViewListeners for both child views, the table's selection model and the
        // combo's action listeners.
        ViewUtils.removeListSelectionListeners(
                (DefaultListSelectionModel)getWrapperTable().getSelectionModel());

        ViewUtils.removeActionListeners(getInitialFormatComboBox());
    }

    // --------------------------------------------------------------------------
    // Overridden model listener methods
    // --------------------------------------------------------------------------

    /**
     * Adds listeners to the model's feed.
     *
     * @param originalModel  the original model.
     * @param model          the new model.
     */
    @Override
    protected void addModelListenersCustom(Model originalModel,
            Model model) {
        // Registers on the transformation's feed so that feed property events also reach
        // modelChange; a null new model adds nothing.
        if (model != null) {
            Transformation transformation = (Transformation)model;
            transformation.getFeed().addPropertyListener(this);
        }
    }

    /**
     * Removes listeners from the model's feed.
     *
     * @param originalModel  the original model.
     * @param model          the new model.
     */
    @Override
    protected void removeModelListenersCustom(Model originalModel,
            Model model) {
        // Detaches from the previous model's feed so the view no longer gets events from a
        // transformation it stopped showing.
        if (originalModel != null) {
            Transformation transformation = (Transformation)originalModel;
            transformation.getFeed().removePropertyListener(this);
        }
    }

    // --------------------------------------------------------------------------
    // Private inner class(es)
    // --------------------------------------------------------------------------

    private class WrapperTableModel extends AbstractTableModel {
        /**
         * Gives the row index for the controller's choice. In wrapper mode it is the position in
         * the ordered wrapper list, or -1 if absent or there is no agent. In agent mode it is 0
         * only when the object equals the agent.
         */
        private int indexOf(Object wrapperOrAgent) {
            if (getTransformation().isTransformWrapperOutput()) {
                List wrappers = getWrappers();
                if (wrappers == null) {
                    return -1;
                }

                return wrappers.indexOf((Wrapper)wrapperOrAgent);
            }
            else {
                if (getAgent().equals((Agent)wrapperOrAgent)) {
                    return 0;
                }
                else {
                    return -1;
                }
            }
        }

        /**
         * getRowCount, getValueAt and indexOf all use this ordered list, so a row index maps to
         * the same wrapper in each.
         */
        private List getWrappers() {
            Agent agent = getAgent();
            if (agent == null) {
                return null;
            }
            return Wrapper.getWrappersOrdered(agent.getWrappers());
        }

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
            // No agent gives zero rows, wrapper mode gives the agent's wrapper count and agent
            // mode gives exactly one row.
            Agent agent = getAgent();
            if (agent == null) {
                // If the agent isn't set, there are no wrappers.
                return 0;
            }

            if (getTransformation().isTransformWrapperOutput()) {
                // Return the number of wrappers.
                return getWrappers().size();
            }
            else {
                // Return 1 for the agent.
                return 1;
            }
        }

        @Override
		public Object getValueAt(int rowIndex, int columnIndex) {
            // With no agent getRowCount is 0, so the table never asks for a value and the renderer
            // never sees this null.
            Agent agent = getAgent();
            if (agent == null) {
                return null;
            }

            // Build the value depending on what's being transformed
            if (getTransformation().isTransformWrapperOutput()) {
                // Find the rowIndex-th item in the wrapper list.
                List wrappers = getWrappers();
                // rowIndex stays below getRowCount, which is the size of this same ordered list.
                return wrappers.get(rowIndex);
            }
            else {
                // Always return the agent.
                return agent;
            }
        }
    }

}
