package com.eldatra.schedule.gui;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.repository.data.RepositoryItemType;
import com.eldatra.schedule.data.Job;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/******************************************************************************
 * The View of the Job model object.
 *
 */
public class JobView
    extends View
{
    // UI components
    private JTextField m_cronExpressionTextField;
    private JComboBox m_executableTypeComboBox;
    private JTextField m_executableIdTextField;
    private JButton m_chooseFeedButton;
    private JComboBox m_inputSetNameComboBox;


    /**************************************************************************
     * Constructor.
     * 
     * @param model the Model being viewed.
     * 
     */
    public JobView(Job model)
    {
        super(model);
        initialize();
    }
    
    
    
    public Job getJob()
    {
        return (Job)getModel();
    }
    
    public JobController getJobController()
    {
        return (JobController)getController();
    }
    
    
    
    protected JTextField getCronExpressionTextField()
    {
        return m_cronExpressionTextField;
    }
    
    protected JComboBox getExecutableTypeComboBox()
    {
        return m_executableTypeComboBox;
    }
    
    protected JTextField getExecutableIdTextField()
    {
        return m_executableIdTextField;
    }
    
    protected JButton getChooseFeedButton()
    {
        return m_chooseFeedButton;
    }
    
    protected JComboBox getInputSetNameComboBox()
    {
        return m_inputSetNameComboBox;
    }
    
    

    /**************************************************************************
     * Called to create the Controller for this View.
     * 
     * @return the Controller for this View
     * 
     */
    protected Controller buildController()
    {
        return new JobController(this);
    }



    /**************************************************************************
     * Called by initialize() to build the child Views of this View, and to set
     * up initial data in the widgets just built. Override in subclasses.
     * 
     */
    protected void buildChildViews()
    {
        m_cronExpressionTextField = buildCronExpressionTextField();
        m_executableTypeComboBox = buildExecutableTypeComboBox();
        m_executableIdTextField = buildExecutableIdTextField();
        m_chooseFeedButton = buildChooseFeedButton();
        // All widgets must exist before the population and setValue steps below, which reach them
        // through the getters.
        m_inputSetNameComboBox = buildInputSetNameComboBox();

        // Set up initial data in the widgets
        populateExecutableTypeComboBox();
        // The combo boxes are filled before their selection is set, because setSelectedItem only
        // selects an item already in the list.
        populateInputSetNameComboBox();
        setValueCronExpressionTextField();
        setValueExecutableTypeComboBox();
        setValueExecutableIdTextField();
        setValueInputSetNameComboBox();
    }

    
    /**************************************************************************
     * Called by initialize() to lay out child Views.
     * 
     */
    protected void doChildViewLayout()
    {
        // Six columns: left indent, right-aligned labels at least 40dlu wide, a growing field
        // column, and a last column that holds the Choose Feed button on the Id row. Odd rows hold
        // content and even rows are gaps.
        FormLayout layout = new FormLayout(
                "5dlu, r:max(40dlu;d), 4dlu, f:d:g, 4dlu, f:d",
                "p, 2dlu, p, 3dlu, p, 3dlu, p, 7dlu, p, 2dlu, p");
        
        PanelBuilder builder = new PanelBuilder(layout, this);
        builder.setDefaultDialogBorder();
        
        CellConstraints cc = new CellConstraints();

        builder.addSeparator("Executable", cc.xywh(1, 1, 6, 1));
        builder.addLabel("Type", cc.xy(2, 3));
        // Spanning columns 4 to 6 lines the combo box up with the Id field plus its button.
        builder.add(getExecutableTypeComboBox(), cc.xywh(4, 3, 3, 1));
        builder.addLabel("Id", cc.xy(2, 5));
        builder.add(getExecutableIdTextField(), cc.xy(4, 5));
        builder.add(getChooseFeedButton(), cc.xy(6, 5));
        builder.addLabel("Input Set", cc.xy(2, 7));
        builder.add(getInputSetNameComboBox(), cc.xywh(4, 7, 3, 1));
        
        builder.addSeparator("Frequency", cc.xywh(1, 9, 6, 1));
        builder.addLabel("Cron Expression", cc.xy(2, 11));
        builder.add(getCronExpressionTextField(), cc.xywh(4, 11, 3, 1));
    }

    
    
    /**************************************************************************
     * Called when a change to the Model occurs.
     * 
     */
    public void modelChange(PropertyEvent evt)
    {
        // Handle specific property happenings.
        if (evt.getPropertyName().equals("Model"))
        {
            // When the whole Model is replaced, every widget is refreshed. The input set list is
            // refilled before its selection is set.
            setValueExecutableTypeComboBox();
            setValueExecutableIdTextField();
            // The input set list is rebuilt when the Model, executable type or executable id
            // changes, so its items follow the current executable.
            populateInputSetNameComboBox();
            setValueInputSetNameComboBox();
            setValueCronExpressionTextField();
        }
        else if (evt.getPropertyName().equals("owner"))
        {
            // Do nothing.
        }
        else
        {
            if (evt.getPropertyName().equals("cronExpression"))
            {
                setValueCronExpressionTextField();
            }
            else if (evt.getPropertyName().equals("executableType"))
            {
                // Changing the type refreshes the id and input set too, as the input sets shown
                // depend on the executable.
                setValueExecutableTypeComboBox();
                setValueExecutableIdTextField();
                populateInputSetNameComboBox();
                setValueInputSetNameComboBox();
            }
            else if (evt.getPropertyName().equals("executableId"))
            {
                setValueExecutableIdTextField();
                populateInputSetNameComboBox();
                setValueInputSetNameComboBox();
            }
            else if (evt.getPropertyName().equals("inputSetName"))
            {
                setValueInputSetNameComboBox();
            }
        }
        
        // Runs after every event, including owner changes, so widgets turn on and off as the Model
        // comes and goes.
        setEnableState();
    }
    
    
    
    /**************************************************************************
     * Called when a change to the Controller occurs.
     * 
     */
    public void controllerChange(PropertyEvent evt)
    {
        // Not used
    }
    

    
    
    /**************************************************************************
     * Builds the Cron Expression text field and sets up some of its properties. 
     * 
     * @return the new field
     * 
     */
    protected JTextField buildCronExpressionTextField()
    {
        return new JTextField();
    }
    

    
    /**************************************************************************
     * Sets up the initial Cron Expression text field value.
     * 
     */
    protected void setValueCronExpressionTextField()
    {
        String value = null;
        if (hasModel())
        {
            value = getJob().getCronExpression();
        }
        getCronExpressionTextField().setText(value);
    }

    
    
    /**************************************************************************
     * Builds the Executable type combo box and sets up some of its properties.
     * 
     * @return the new combo box.
     * 
     */
    protected JComboBox buildExecutableTypeComboBox()
    {
        JComboBox comboBox = new JComboBox();
        // Make the combo box non-editable.
        comboBox.setEditable(false);
        // Show up to 10 items in the dropdown list.
        comboBox.setMaximumRowCount(10);
        return comboBox;
    }
    
    
    
    /**************************************************************************
     * Builds the Executable Id text field.
     * 
     * @return the new field
     * 
     */
    protected JTextField buildExecutableIdTextField()
    {
        return new JTextField();
    }
    

    
    /**************************************************************************
     * Sets up the initial Executable Id text field value.
     * 
     */
    protected void setValueExecutableIdTextField()
    {
        String value = null;
        if (hasModel())
        {
            HierarchicalId executableId = getJob().getExecutableId();
            if (executableId != null)
                value = executableId.toDisplayString();
        }
        getExecutableIdTextField().setText(value);
    }

    
    
    /**************************************************************************
     * Builds the Choose Feed button.
     * 
     * @return the new button.
     * 
     */
    protected JButton buildChooseFeedButton()
    {
        // The button shares the Controller's Action, so its text, enabled state and handler come
        // from JobController.ACTION_CHOOSE_FEED.
        Action action = getController().getAction(JobController.ACTION_CHOOSE_FEED);
        return new JButton(action);
    }
    
    
    
    /**************************************************************************
     * Builds the Input Set Name combo box.
     * 
     * @return the new combo box.
     * 
     */
    protected JComboBox buildInputSetNameComboBox()
    {
        JComboBox comboBox = new JComboBox();
        // Make the combo box non-editable.
        comboBox.setEditable(false);
        // Show up to 10 items in the dropdown list.
        comboBox.setMaximumRowCount(10);
        return comboBox;
    }
    
    
    
    /****************************************************************************
     * Populates the Executable type combo box.
     * 
     */
    protected void populateExecutableTypeComboBox()
    {
        // Clearing first keeps the list from growing when this is called again.
        getExecutableTypeComboBox().removeAllItems(); // Remove existing items
        
        List executableTypes = Job.getExecutableTypes();

        for (Iterator i = executableTypes.iterator(); i.hasNext(); )
        {
            getExecutableTypeComboBox().addItem(i.next());
        }
    }

    

    /**************************************************************************
     * Sets up the initial Executable type combo box value.
     * 
     */
    protected void setValueExecutableTypeComboBox()
    {
        RepositoryItemType value = null;
        if (hasModel())
        {
            value = getJob().getExecutableType();
        }
        // With no Model, or a type not in the list, this selects nothing.
        getExecutableTypeComboBox().setSelectedItem(value);
    }

    
    /**************************************************************************
     * Populates the Input Set Name combo box.
     * 
     */
    protected void populateInputSetNameComboBox()
    {
        // Remove existing items
        getInputSetNameComboBox().removeAllItems(); 
        
        
        // Without a Model the list stays empty.
        List value = null;
        if (hasModel())
        {
            // The items are fixed names and do not come from the Job or its executable.
            String[] names = new String[] {"Dummy Input Set 1", "Dummy Input Set 2", "Dummy Input Set 3"};
            value = Arrays.asList(names);
            for (Iterator i = value.iterator(); i.hasNext(); )
            {
                getInputSetNameComboBox().addItem(i.next());
            }
        }
    }

    
    /**************************************************************************
     * Sets up the initial Input Set Name combo box value.
     * 
     */
    protected void setValueInputSetNameComboBox()
    {
        String value = null;
        if (hasModel())
        {
            value = getJob().getInputSetName();
        }
        // A null name, or one not in the list, leaves nothing selected.
        getInputSetNameComboBox().setSelectedItem(value);
    }

    
    
    /**************************************************************************
     * Sets the enable state of the widgets. Override in subclasses if
     * necessary.
     * 
     */
    protected void setEnableState()
    {
        if (hasModel())
        {
            getCronExpressionTextField().setEnabled(true);
            getExecutableTypeComboBox().setEnabled(true);
            getExecutableIdTextField().setEnabled(true);
            getChooseFeedButton().setEnabled(true);
            getInputSetNameComboBox().setEnabled(true);
        }
        else
        {
            getCronExpressionTextField().setEnabled(false);
            getExecutableTypeComboBox().setEnabled(false);
            getExecutableIdTextField().setEnabled(false);
            getChooseFeedButton().setEnabled(false);
            getInputSetNameComboBox().setEnabled(false);
        }
    }


    
    /**************************************************************************
     * Adds listeners for all of the child view widgets.
     * 
     */
    protected void addChildViewListeners()
    {
        // Text fields are written to the Job only when they lose focus, not on each keystroke.
        FocusAdapter focusAdapter = new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent evt)
            {
                if (evt.getSource() == getCronExpressionTextField())
                {
                    getJob().setCronExpression(
                            getCronExpressionTextField().getText());
                }
                else if (evt.getSource() == getExecutableIdTextField())
                {
                    // Any text, empty included, is parsed into a HierarchicalId and replaces the
                    // Job's executable id.
                    HierarchicalId executableId = 
                        HierarchicalId.newInstance(getExecutableIdTextField().getText());
                    getJob().setExecutableId(executableId);
                }
            }
        };
        getCronExpressionTextField().addFocusListener(focusAdapter);
        getExecutableIdTextField().addFocusListener(focusAdapter);

        
        // One handler serves both combo boxes and tells them apart by the event source.
        AbstractAction action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                if (evt.getSource() == getExecutableTypeComboBox())
                {
                    // Also fires when the combo box selection is set from code, which writes the
                    // shown value back to the Job.
                    getJob().setExecutableType((RepositoryItemType)getExecutableTypeComboBox().getSelectedItem());
                }
                else if (evt.getSource() == getInputSetNameComboBox())
                {
                    getJob().setInputSetName((String)getInputSetNameComboBox().getSelectedItem());
                }
            }
        };

        getExecutableTypeComboBox().addActionListener(action);
        getInputSetNameComboBox().addActionListener(action);
    }


    
    /**************************************************************************
     * Removes the listeners for all of the child view widgets.
     * 
     */
    protected void removeChildViewListeners()
    {
        // Clears every focus and action listener on these widgets, not just the ones added above.
        ViewUtils.removeFocusListeners(getCronExpressionTextField());
        ViewUtils.removeFocusListeners(getExecutableIdTextField());
        ViewUtils.removeActionListeners(getExecutableTypeComboBox());
        ViewUtils.removeActionListeners(getInputSetNameComboBox());
    }

    
}
