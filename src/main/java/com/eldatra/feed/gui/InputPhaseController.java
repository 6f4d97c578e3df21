/*
 * Supplies the actions behind the input-phase buttons and tracks which input is selected in the
 * table. Each action reads the selection from the view's input table and changes the InputPhase
 * model through addInput, removeInput or generateInputListBasedOnAgent. The view then redraws from
 * the model's events. The selected input is held as a controller property, so changing it raises a
 * property event that the view reacts to.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.feed.data.Input;
import com.eldatra.feed.data.InputPhase;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class InputPhaseController extends Controller
{
	private Input m_selectedInput;

	public final static String ACTION_INPUT_LIST_GENERATE_FROM_AGENT = "InputsGenerateFromAgent";
	public final static String ACTION_MOVE_UP = "MoveUp";
	public final static String ACTION_MOVE_DOWN = "MoveDown";
	public final static String ACTION_ADD_INPUT = "AddInput";
	public final static String ACTION_REMOVE_INPUT = "RemoveInput";
	public final static String ACTION_REPLACE_INPUT = "ReplaceInput";

	/**
	 * Property name passed to getPropertyValue and setPropertyValue; the view's controllerChange
	 * compares event names against it to tell when the selection moved.
	 */
	public final static String PROPERTY_SELECTED_INPUT = "m_selectedInput";
	
	public InputPhaseController( InputPhaseView inputPhaseView )
	{
		super( inputPhaseView );
		initialize();
	}
	
	public void initializeCustom()
	{
		m_selectedInput = null;
	}
	
	public InputPhase getInputPhase()
	{
		return (InputPhase)getModel();
	}
	
	public InputPhaseView getInputPhaseView()
	{
		return (InputPhaseView)getView();
	}
		
	public Input getSelectedInput()
	{
		return (Input)super.getPropertyValue( PROPERTY_SELECTED_INPUT );
	}
	
	/**
	 * Returns whatever setPropertyValue reports; the view's controllerChange reacts to events
	 * carrying PROPERTY_SELECTED_INPUT.
	 */
	public boolean setSelectedInput( Input newValue )
	{
		return super.setPropertyValue( PROPERTY_SELECTED_INPUT, newValue );
	}
	
	public void modelChange( PropertyEvent evt )
	{
		if ( evt.getPropertyName().equals( "Model" ) ) {
		} else if ( evt.getPropertyName().equals( "owner" ) ) {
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

		ActionManager.Action action = new ActionManager.Action( "Generate From Agent" )
		{
			public void actionPerformedCustom( ActionEvent e )
			{
				// Without a model the generate action does nothing.
				if ( InputPhaseController.this.hasModel() ) {
					getInputPhase().generateInputListBasedOnAgent();
				}
			}
		};
		map.put( InputPhaseController.ACTION_INPUT_LIST_GENERATE_FROM_AGENT, action );
		

		action = new ActionManager.Action( "Move Up" )
		{
			public void actionPerformedCustom( ActionEvent e )
			{
				int selectedRow = getInputPhaseView().getInputTable().getSelectedRow();
				
			}
		};
		map.put( InputPhaseController.ACTION_MOVE_UP, action );


		action = new ActionManager.Action( "Move Down" )
		{
			public void actionPerformedCustom( ActionEvent e )
			{
				int selectedRow = getInputPhaseView().getInputTable().getSelectedRow();
				
				
			}
		};
		map.put( InputPhaseController.ACTION_MOVE_DOWN, action );


		action = new ActionManager.Action( "Add..." )
		{
			public void actionPerformedCustom( ActionEvent e )
			{				
				// The new input goes in at the selected row, pushing that row down; with no
				// selection the row count is used so it is appended, e.g. 4 rows and no selection
				// gives index 4.
				int row = getInputPhaseView().getInputTable().getSelectedRow();
				if ( row == -1 ) {
					row = getInputPhaseView().getInputTable().getRowCount();
				}
				
				String name = 
					JOptionPane.showInputDialog( 
						getInputPhaseView(), 
						"Enter input name" );
				
				// The dialog returns null on cancel, so nothing is added; an empty name is still
				// accepted and added.
				if ( name != null ) {
					Input input = new Input( name );
					
					getInputPhase().addInput( row, input );
				}
			}
		};
		map.put( InputPhaseController.ACTION_ADD_INPUT, action );

		action = new ActionManager.Action( "Remove" )
		{
			public void actionPerformedCustom( ActionEvent e )
			{
				int[] selectedRows =
					getInputPhaseView().getInputTable().getSelectedRows();
	
				// Rows are removed from the highest index down so earlier removals don't shift
				// rows still to be removed; for selected rows 1 and 3, row 3 goes first and row 1
				// is then still at index 1.
				for ( int i = selectedRows.length - 1; i >= 0; i-- ) {
					int row = selectedRows[ i ];
					getInputPhase().removeInput( row );
				}
			}
		};
		map.put( InputPhaseController.ACTION_REMOVE_INPUT, action );

		return map;
	}
}
