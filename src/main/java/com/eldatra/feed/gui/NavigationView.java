/*
 * Shows a Navigation's behaviors in a read-only two-column table, with an expression list view
 * below it for whichever behavior is selected. The selection is stored in the
 * NavigationController. The table's selection listener writes it there, and controllerChange reads
 * it back to highlight the matching row and point the expression view at that behavior. Model
 * events named Model, agentWrapperForNewRepository or behaviorList clear the selection and reload
 * the rows. The table model keeps no copy of the data and reads the list from the current
 * Navigation on every call.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.mvc.Model;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.feed.data.Navigation;
import com.eldatra.feed.data.NavigationBehavior;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class NavigationView extends View
{
    /**
     * Header labels indexed by COLUMN_WRAPPER and COLUMN_CONNECTOR; the array length is also the
     * table's column count, so the constants must stay in step with it.
     */
    private static final String s_columnNames [] = {
        "Wrapper", "Connector"
    };
    
    private static final int COLUMN_WRAPPER    = 0;
    private static final int COLUMN_CONNECTOR  = 1;
    
    /**
     * These three are created in buildChildViews and stay null until then, so the getters below
     * can only be used after that step.
     */
    private NavigationBehaviorTableModel m_behaviorTableModel;
    private JTable m_behaviorTable;
    private NavigationExpressionListView m_expressionListView;
    
    public NavigationView(Navigation model)
    {
	super(model);
	initialize();
    }
    
    public Navigation getNavigation()
    {
	return ((Navigation) getModel());
    }
    
    public NavigationController getNavigationController()
    {
	return ((NavigationController) getController());
    }
    
    protected NavigationBehaviorTableModel getBehaviorTableModel()
    {
	return m_behaviorTableModel;
    }
    
    protected JTable getBehaviorTable()
    {
	return m_behaviorTable;
    }
    
    protected NavigationExpressionListView getExpressionListView()
    {
	return m_expressionListView;
    }
    
    protected Controller buildController()
    {
	return (new NavigationController(this));
    }
    
    protected void buildChildViews()
    {
	// The table model must exist before the table that wraps it, and both must exist before the
	// populate and setValue calls, which reach them through the getters.
	m_behaviorTableModel = buildBehaviorTableModel();
	m_behaviorTable = buildBehaviorTable();
	m_expressionListView = buildExpressionListView();
	
	populateBehaviorTable();
	setValueBehaviorTable();
	setValueExpressionListView();
    }
    
    protected NavigationBehaviorTableModel buildBehaviorTableModel()
    {
	return (new NavigationBehaviorTableModel());
    }
    
    protected JTable buildBehaviorTable()
    {
	JTable table = new JTable(getBehaviorTableModel());
	
	return table;
    }
    
    protected void populateBehaviorTable()
    {
	// The controller's selection is dropped before the rows are reloaded, so a behavior from the
	// previous list is never looked up in the new one.
	getNavigationController().setSelectedNavigationBehavior(null);
	
	// Makes the JTable query getRowCount and getValueAt again, which read the current Navigation's
	// list directly.
	getBehaviorTableModel().fireTableDataChanged();
    }
    
    protected void setValueBehaviorTable()
    {
	NavigationBehavior behavior = getNavigationController().getSelectedNavigationBehavior();
	
	// With no behavior selected, no row is highlighted.
	if (behavior == null)
	    {
		getBehaviorTable().getSelectionModel().clearSelection();
	    }
	else
	    {
		// indexOf gives -1 when there is no model or when the behavior is not in the list.
		int row = getBehaviorTableModel().indexOf(behavior);
		
		// Selecting the single row from row to row changes the selection model, so the listener
		// added in addChildViewListeners also runs.
		getBehaviorTable().getSelectionModel().setSelectionInterval(row, row);
	    }
    }
    
    protected NavigationExpressionListView buildExpressionListView()
    {
	// Starts without a model; setValueExpressionListView later hands it the selected behavior.
	return (new NavigationExpressionListView(null));
    }
    
    protected void setValueExpressionListView()
    {
	NavigationBehavior behavior = getNavigationController().getSelectedNavigationBehavior();
	
	// The behavior may be null, which leaves the expression view with no model.
	getExpressionListView().setModel(behavior);
    }
    
    protected void doChildViewLayout()
    {
	// One column at default width. In the rows, the table grows and fills, a 7dlu gap follows, and
	// the expression view takes its preferred height.
	FormLayout layout = new FormLayout
	    ("d",
	     "f:p:g, 7dlu, f:p");
	PanelBuilder builder = new PanelBuilder(layout, this);
	builder.setDefaultDialogBorder();
	
	CellConstraints cc = new CellConstraints();
	
	JScrollPane scrollPane = new JScrollPane(getBehaviorTable());
	Windows.setMinMaxPreferredSizes(scrollPane, 5, 2);
	builder.add(scrollPane, cc.xy(1, 1));
	builder.add(getExpressionListView(), cc.xy(1, 3));
    }
    
    public void modelChange(PropertyEvent evt)
    {
	// The events named Model, agentWrapperForNewRepository and behaviorList all reload the rows
	// and then re-sync the selection. The owner event changes no data, but every path still
	// reaches setEnableState.
	if (evt.getPropertyName().equals("Model"))
	    {
		populateBehaviorTable();
		setValueBehaviorTable();
	    }
	else
	    if (evt.getPropertyName().equals("owner"))
		{
		}
	    else
		if (evt.getPropertyName().equals("agentWrapperForNewRepository"))
		    {
			populateBehaviorTable();
			setValueBehaviorTable();
		    }
		else
		    if (evt.getPropertyName().equals("behaviorList"))
			{
			    populateBehaviorTable();
			    setValueBehaviorTable();
			}
	
	setEnableState();
    }
    
    public void controllerChange(PropertyEvent evt)
    {
	// Only a change of the selected behavior re-syncs the table row and the expression view.
	if (evt.getPropertyName().equals("SelectedNavigationBehavior"))
	    {
		setValueBehaviorTable();
		setValueExpressionListView();
	    }
	
	setEnableState();
    }
    
    protected void setEnableState()
    {
	// The table is disabled whenever no Navigation is set.
	if (hasModel())
	    {
		getBehaviorTable().setEnabled(true);
	    }
	else
	    {
		getBehaviorTable().setEnabled(false);
	    }
    }
    
    protected void addChildViewListeners()
    {
	ListSelectionListener listener;
	
	listener = new ListSelectionListener()
	    {
		public void valueChanged(ListSelectionEvent e)
		{
		    int row = getBehaviorTable().getSelectedRow();
		    
		    // -1 means no row is selected, so the controller selection is cleared.
		    if (row == -1)
			{
			    getNavigationController().setSelectedNavigationBehavior(null);
			}
		    else
			{
			    // The view row is used as an index into the behavior list, which holds only
			    // because no sorter or filter is set on this table.
			    NavigationBehavior behavior = (NavigationBehavior) getBehaviorTableModel().getBehaviorList().get(row);
			    
			    getNavigationController().setSelectedNavigationBehavior(behavior);
			}
		    
		    setEnableState();
		}
	    };
	
	getBehaviorTable().getSelectionModel().addListSelectionListener(listener);
    }
    
    protected void removeChildViewListeners()
    {
	// The cast assumes the table still uses JTable's default selection model.
	ViewUtils.removeListSelectionListeners((DefaultListSelectionModel) getBehaviorTable().getSelectionModel());
    }
    
    protected void addModelListenersCustom(Model oldValue, Model newValue)
    {
	// Also listens to the navigation's feed, so its property events reach modelChange;
	// removeModelListenersCustom detaches from the old model's feed.
	if (newValue != null)
	    {
		((Navigation) newValue).getFeed().addPropertyListener(this);
	    }
    }
    
    protected void removeModelListenersCustom(Model oldValue, Model newValue)
    {
	if (oldValue != null)
	    {
		((Navigation) oldValue).getFeed().removePropertyListener(this);
	    }
    }
    
    /**
     * Reads through getNavigation on every call, so a model swap takes effect as soon as the table
     * is told its data changed.
     */
    private class NavigationBehaviorTableModel extends AbstractTableModel
    {
	private List getBehaviorList()
	{
	    Navigation model = getNavigation();
	    
	    if (model == null)
		{
		    return null;
		}
	    else
		return (model.getBehaviorList());
	}
	
	public int getColumnCount()
	{
	    return (s_columnNames.length);
	}
	
	public String getColumnName(int column)
	{
	    return (s_columnNames[column]);
	}
	
	public Class getColumnClass(int columnIndex)
	{
	    switch (columnIndex)
		{
		case COLUMN_WRAPPER: return (String.class);
		case COLUMN_CONNECTOR: return (String.class);
		// Only the two column indices are valid; any other index throws.
		default: throw new FetchRuntimeException ("Unexpected column number: " + columnIndex);
		}
	}
	
	public int getRowCount()
	{
	    List behaviorList = getBehaviorList();
	    
	    // With no model the table shows zero rows rather than failing.
	    if (behaviorList == null)
		{
		    return (0);
		}
	    else
		return (behaviorList.size());
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
	    switch (columnIndex)
		{
		case COLUMN_WRAPPER: return (false);
		case COLUMN_CONNECTOR: return (false);
		default: throw new FetchRuntimeException ("Unexpected column number: " + columnIndex);
		}
	}
	
	public Object getValueAt(int rowIndex, int columnIndex)
	{
	    List behaviorList = getBehaviorList();
	    
	    if (behaviorList == null)
		{
		    return (null);
		}
	    else
		{
		    NavigationBehavior behavior = (NavigationBehavior) behaviorList.get(rowIndex);
		    
		    switch (columnIndex)
			{
			// The wrapper column shows the behavior's wrapper name, and the connector column shows
			// its connector name.
			case COLUMN_WRAPPER: return (behavior.getWrapperName());
			case COLUMN_CONNECTOR: return (behavior.getConnectorName());
			default: throw new FetchRuntimeException ("Unexpected column number: " + columnIndex);
			}
		}
	}
	
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	    // do nothing
	}
	
	/**
	 * Uses List.indexOf, so matching follows the behavior's equals; returns -1 when there is no
	 * model.
	 */
	private int indexOf(NavigationBehavior behavior)
	{
	    List list = getBehaviorList();
	    
	    if (list == null)
		{
		    return -1;
		}
	    else
		return (list.indexOf(behavior));
	}
    }
}
