/*
 * Shows an InputPhase as a form: an editable table of its inputs with buttons beside it, a text
 * area for its SQL statement and a nested view for its transformation pipeline. Buttons are bound
 * to actions from InputPhaseController, so clicks go to the controller, which edits the model.
 * Model events come back through modelChange and refresh only the part that changed. Table
 * selection is mirrored into the controller's selected-input property and back again through
 * controllerChange. After each of these, the enable state of the controls is recomputed from
 * whether there is a model and which row is selected.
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
import com.eldatra.feed.data.Input;
import com.eldatra.feed.data.InputPhase;
import com.eldatra.feed.data.TransformationPipeline;
import com.eldatra.wrap.agent.Agent;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class InputPhaseView extends View
{
	/**
	 * Header texts indexed by the COLUMN_ constants below; the order here must match them.
	 */
	private final static String[] COLUMN_NAMES = new String[] {
			"Name", "Type", "Source", "Value" };
	
	private final static int COLUMN_NAME = 0;
	private final static int COLUMN_TYPE = 1;	
	private final static int COLUMN_SOURCE = 2;
	private final static int COLUMN_VALUE = 3;	

	private InputTableModel m_inputTableModel;
	private JTable m_inputTable;
	private JButton m_upButton;
	private JButton m_downButton;
	private JButton m_addButton;
	private JButton m_removeButton;
	private JButton m_generateFromAgentButton;
	private JTextArea m_sqlStatementTextArea;
	private TransformationPipelineView m_transformationPipelineView;
	
	
	public InputPhaseView( InputPhase model )
	{
		super( model );
		initialize();
	}
	
	public InputPhase getInputPhase()
	{
		return (InputPhase)getModel();
	}
	
	public InputPhaseController getInputPhaseController()
	{
		return (InputPhaseController)getController();
	}
	
	/**
	 * Reaches the agent through the phase's feed; returns null when no model is set.
	 */
	private Agent getAgent()
	{
		if ( ! hasModel() ) {
			return null;
		} else {
			return getInputPhase().getFeed().getAgent();
		}
	}

	protected InputTableModel getInputTableModel()
	{
		return m_inputTableModel;
	}

	protected JTable getInputTable()
	{
		return m_inputTable;
	}

	protected JButton getUpButton()
	{
		return m_upButton;
	}

	protected JButton getDownButton()
	{
		return m_downButton;
	}

	protected JButton getAddButton()
	{
		return m_addButton;
	}

	protected JButton getRemoveButton()
	{
		return m_removeButton;
	}
	protected JButton getGenerateFromAgentButton()
	{
		return m_generateFromAgentButton;
	}

	protected JTextArea getSqlStatementTextArea()
	{
		return m_sqlStatementTextArea;
	}

	protected TransformationPipelineView getTransformationPipelineView()
	{
		return m_transformationPipelineView;
	}
	
	
	protected Controller buildController()
	{
		return new InputPhaseController( this );
	}

	/**
	 * The table model is built before the table, which reads it through getInputTableModel.
	 * Buttons take their actions from the controller. The table is then refreshed and its
	 * selection matched to the controller.
	 */
	protected void buildChildViews()
	{
		m_inputTableModel = buildInputTableModel();
		m_inputTable = buildInputTable();
		m_upButton = buildUpButton();
		m_downButton = buildDownButton();
		m_addButton = buildAddButton();
		m_removeButton = buildRemoveButton();
		m_generateFromAgentButton = buildGenerateFromAgentButton();
		m_sqlStatementTextArea = buildSqlStatementTextArea();
		m_transformationPipelineView = buildTransformationPipelineView();
		
		populateInputTable();
		setValueInputTable();
	}
	
	protected void doChildViewLayout()
	{
		// Column 1 is an indent, columns 2 and 3 hold the table and column 5 the side buttons; odd
		// rows hold content and even rows are gaps. The table spans rows 3 to 10, so the four
		// buttons sit on rows 3, 5, 7 and 9 while growing row 10 takes the extra height.
		FormLayout layout = new FormLayout(
            "5dlu, d, f:d:g, 4dlu, f:d", 
            "p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, f:p:g, 3dlu" +
            ", p, 7dlu, p, 3dlu, f:min(p;200dlu):g, 7dlu, p, 3dlu, f:p:g" );
        
        PanelBuilder builder = new PanelBuilder( layout, this );
        builder.setDefaultDialogBorder();
        
        CellConstraints cc = new CellConstraints();
        int row = 1;
        
        builder.addSeparator( "Feed Inputs", cc.xywh( 1, row, 5, 1 ) );
        row += 2;
        
        JScrollPane inputTableScrollPane = new JScrollPane( getInputTable() );
        Windows.setMinMaxPreferredSizes( inputTableScrollPane, 5, 2 );
        builder.add( inputTableScrollPane, cc.xywh( 2, row, 2, 8 ) );
        builder.add( getUpButton(), cc.xy( 5, row ) );
        row += 2;
        builder.add( getDownButton(), cc.xy( 5, row ) );
        row += 2;
        builder.add( getAddButton(), cc.xy( 5, row ) );
        row += 2;
        builder.add( getRemoveButton(), cc.xy( 5, row ) );
        // Steps past the table's last row, 10, to row 12 so the generate button sits under the
        // table.
        row += 3;

        builder.add( getGenerateFromAgentButton(), cc.xy( 2, row ) );
        row += 2;
        
        builder.addSeparator( "Sql Statement", cc.xywh( 1, row, 5, 1 ) );
        row += 2;
        
        // Row 16 starts at the area's preferred height, capped at 200dlu, and grows with the
        // window.
        builder.add( getSqlStatementTextArea(), cc.xywh( 2, row, 4, 1 ) );
        row += 2;
        
        builder.addSeparator( "Transformations", cc.xywh( 1, row, 5, 1 ) );
        row += 2;
        
        // Row 20 also grows, so extra height is shared between it and the SQL row.
        builder.add( getTransformationPipelineView(), cc.xywh( 2, row, 4, 1 ) );
	}
	
	/**
	 * A new model refreshes every part; inputList and sqlStatement refresh only their own part.
	 * Enable state is recomputed for every event, including names not matched here.
	 */
	public void modelChange( PropertyEvent evt )
	{
		if ( evt.getPropertyName().equals( "Model" ) ) {
			populateInputTable();
			setValueInputTable();
			setValueSqlStatementTextArea();
			setValueTransformationPipelineView();
		} else if ( evt.getPropertyName().equals( "owner" ) ) {   
		} else if ( evt.getPropertyName().equals( "inputList" ) ) {
			populateInputTable();
			setValueInputTable();
		} else if ( evt.getPropertyName().equals( "sqlStatement" ) ) {
			setValueSqlStatementTextArea();
		}
		
		setEnableState();
	}
	
	public void controllerChange( PropertyEvent evt )
	{
		// Selection changes made in the controller are copied back to the table rows.
		if ( evt.getPropertyName().equals( InputPhaseController.PROPERTY_SELECTED_INPUT ) ) {
			setValueInputTable();
		}
		
		setEnableState();
	}

	
	protected InputTableModel buildInputTableModel()
	{
		return new InputTableModel();
	}
	
	protected JTable buildInputTable()
	{
		final JTable table = new JTable( getInputTableModel() );

		// Renders Integer and String cell values as text and throws for any other type, so every
		// value shown in the table must be one of these.
		class MyTableCellRenderer extends DefaultTableCellRenderer
		{
			public Component getTableCellRendererComponent( 
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
			{
				DefaultTableCellRenderer component = 
					(DefaultTableCellRenderer)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

				String text;
				if ( value instanceof Integer ) {
					text = ( (Integer)value ).toString();
				} else if ( value instanceof String ) {
					text = (String)value;
				} else {
					throw new FetchRuntimeException( 
						"Unexpected object type: " + value );
				}
				
				component.setText( text );

				return component;
			}
		}
		
		// Applies to all columns, since each column reports String.class and String has no
		// renderer of its own, so the lookup falls back to Object.
		table.setDefaultRenderer( Object.class, new MyTableCellRenderer() );		
		JTables.setEasyEditing( table );
		
		// Combo box editors listing the display names of the type and source values.

		TableColumn column = table.getColumnModel().getColumn( COLUMN_TYPE );
		// The choices are display names, which setValueAt turns back into codes with
		// getTypeFromDisplayName and getSourceFromDisplayName.
		JComboBox comboBox = new JComboBox(
				Input.getTypeDisplayNames() );
		column.setCellEditor( new DefaultCellEditor( comboBox ) );

		column = table.getColumnModel().getColumn( COLUMN_SOURCE );
		comboBox = new JComboBox(
				Input.getSourceDisplayNames() );
		column.setCellEditor( new DefaultCellEditor( comboBox ) );

		return table;
	}

	/**
	 * Clearing the selected input first means no stale Input stays selected after the list is
	 * replaced. fireTableDataChanged also makes JTable clear its row selection, which fires the
	 * selection listener.
	 */
	protected void populateInputTable()
	{
		getInputPhaseController().setSelectedInput( null );
		// list selection listener handles calling set enable state
		
		getInputTableModel().fireTableDataChanged();
	}

	/**
	 * Selects the row that holds the controller's selected input, found with list indexOf, or
	 * clears the selection when there is none.
	 */
	protected void setValueInputTable()
	{
		Input input = getInputPhaseController().getSelectedInput();
		if ( input == null ) {
			getInputTable().getSelectionModel().clearSelection();
		} else {
			int row = getInputTableModel().indexOf( input );
			getInputTable().getSelectionModel().setSelectionInterval( row, row );
		}
	}

	/**
	 * Reads and writes cells directly on the phase's input list each time, so row indices are list
	 * indices and edits are applied to the Input objects in that list.
	 */
	private class InputTableModel extends AbstractTableModel
	{
		/**
		 * Null when the view has no model; callers treat that as zero rows.
		 */
		private List getInputList()
		{
			InputPhase inputPhase = getInputPhase();
			
			if ( inputPhase == null ) {
				return null;
			} else {
				return inputPhase.getInputList();
			}			
		}
		public int getColumnCount()
		{	
			return COLUMN_NAMES.length;
		}
	
		public String getColumnName( int column )
		{
			return COLUMN_NAMES[ column ];
		}
	
		/**
		 * Every column is text, including type and source, which are shown as display names.
		 */
		public Class getColumnClass( int columnIndex )
		{
			switch ( columnIndex ) {
				case COLUMN_NAME :
					return String.class;
				case COLUMN_TYPE :
					return String.class;
				case COLUMN_SOURCE :
					return String.class;
				case COLUMN_VALUE :
					return String.class;
			}
			
			throw new FetchRuntimeException(
				"Unexpected column number: " + columnIndex );
		}
		
		public int getRowCount()
		{
			List list = getInputList();
			if ( list == null ) {
				return 0;
			} else {
				return list.size();
			}
		}
	
		/**
		 * All four columns are editable; any other index throws.
		 */
		public boolean isCellEditable( int rowIndex, int columnIndex )
		{
			boolean editable = false;
			
			switch ( columnIndex ) {
				case COLUMN_NAME :
					editable = true;
					break;
				case COLUMN_TYPE :
					editable = true;
					break;
				case COLUMN_SOURCE :
					editable = true;
					break;					
				case COLUMN_VALUE :
					editable = true;
					break;		
				default :
					throw new FetchRuntimeException(
						"Unexpected column number: " + columnIndex );
			}	
			
			return editable;
		}
		
		public Object getValueAt( int rowIndex, int columnIndex )
		{
			Object value = null;
			
			List list = getInputList();
			if ( list != null ) {
				Input input = (Input)list.get( rowIndex );
		
				switch ( columnIndex ) {
					case COLUMN_NAME :
						value = input.getName();
						break;
					case COLUMN_TYPE :
						value = input.getTypeAsDisplayName();
						break;
					case COLUMN_SOURCE :
						value = input.getSourceAsDisplayName();
						break;
					case COLUMN_VALUE :
						value = input.getValue();
						break;
					default :
						throw new FetchRuntimeException(
							"Unexpected column number: " + columnIndex );
				}
			}
			
			return value;
		}
		
		public void setValueAt( Object aValue, int rowIndex, int columnIndex )
		{
			List list = getInputList();
			if ( list != null ) {
				Input input = (Input)list.get( rowIndex );
		
				switch ( columnIndex ) {
					case COLUMN_NAME :
						input.setName( (String)aValue );
						break;
					case COLUMN_TYPE : {
						// The combo editor hands back a display name, which is turned back into
						// the int type code.
						int type = Input.getTypeFromDisplayName( (String)aValue );
						input.setType( type );
						break;
					}
					case COLUMN_SOURCE : {
						int source = Input.getSourceFromDisplayName( (String)aValue );
						input.setSource( source );
						break;
					}					
					case COLUMN_VALUE :
						input.setValue( (String)aValue );
						break;	
					default :
						throw new FetchRuntimeException(
							"Unexpected column number: " + columnIndex );
				}
			}
		}
		
		/**
		 * Returns -1 when there is no list or the input isn't in it; list indexOf matches by
		 * equals.
		 */
		private int indexOf( Input input )
		{			
			int index = -1;
			
			List list = getInputList();
			if ( list != null ) {
				index = list.indexOf( input );
			}
			
			return index;
		}
	}

	/**
	 * Each button is built from the controller action with the matching id and takes its text from
	 * that action.
	 */
	protected JButton buildUpButton()
	{
		Action action = getInputPhaseController().getAction( 
			InputPhaseController.ACTION_MOVE_UP );
		return new JButton( action );
	}
	
	protected JButton buildDownButton()
	{
		Action action = getInputPhaseController().getAction( 
			InputPhaseController.ACTION_MOVE_DOWN );
		return new JButton( action );
	}
	
	protected JButton buildAddButton()
	{
		Action action = getInputPhaseController().getAction( 
			InputPhaseController.ACTION_ADD_INPUT );
		return new JButton( action );
	}
	
	protected JButton buildRemoveButton()
	{
		Action action = getInputPhaseController().getAction( 
			InputPhaseController.ACTION_REMOVE_INPUT );
		return new JButton( action );
	}

	protected JButton buildGenerateFromAgentButton()
	{
		Action action = getInputPhaseController().getAction( 
			InputPhaseController.ACTION_INPUT_LIST_GENERATE_FROM_AGENT );
		return new JButton( action );
	}

	/**
	 * Wraps long statements onto new lines instead of extending sideways.
	 */
	protected JTextArea buildSqlStatementTextArea()
	{
		JTextArea textArea = new JTextArea();
		textArea.setMargin( new Insets( 1, 1, 1, 1 ) );
		Border border = BorderFactory.createLineBorder( Color.DARK_GRAY );
		textArea.setBorder( border );
        textArea.setLineWrap( true );
	
		return textArea;
	}

	/**
	 * Built with no model; setValueTransformationPipelineView hands it the phase's pipeline when a
	 * model arrives.
	 */
	protected TransformationPipelineView buildTransformationPipelineView()
	{
		return new TransformationPipelineView( null );
	}

	/**
	 * With no model the text is set to null, which empties the area.
	 */
	protected void setValueSqlStatementTextArea()
	{
		String sqlStatement = null;
		if ( hasModel() ) {
			sqlStatement = getInputPhase().getSqlStatement();
		} 
		
		getSqlStatementTextArea().setText( sqlStatement );
	}
	
	protected void setValueTransformationPipelineView()
	{
		TransformationPipeline transformationPipeline = null;
		if ( hasModel() ) {
			transformationPipeline = getInputPhase().getTransformationPipeline();
		} 
		
		getTransformationPipelineView().setModel( transformationPipeline );
	}
	
	/**
	 * Up needs a row above the selection and Down needs one below it. With 3 rows (maxRowIndex 2),
	 * selecting row 0 enables Down only, row 2 enables Up only, and no selection (-1) disables Up,
	 * Down and Remove.
	 */
	protected void setEnableState()
	{
		if ( hasModel() ) {
			getInputTable().setEnabled( true );
			// Generate is enabled only when the model reports that it can generate from the agent.
			getGenerateFromAgentButton().setEnabled( 
				getInputPhase().canGenerateInputListBasedOnAgent() );
			

			int selectedRowIndex = getInputTable().getSelectedRow();
			int maxRowIndex = getInputTable().getRowCount() -1;
			
			getAddButton().setEnabled( true );
			getRemoveButton().setEnabled( selectedRowIndex != -1 );
			getUpButton().setEnabled( selectedRowIndex > 0 );
			getDownButton().setEnabled( selectedRowIndex != -1 && selectedRowIndex < maxRowIndex );
			
			getSqlStatementTextArea().setEnabled( true );
			getTransformationPipelineView().setEnabled( true );

		} else {
			getInputTable().setEnabled( false );
			getAddButton().setEnabled( false );
			getRemoveButton().setEnabled( false );
			getUpButton().setEnabled( false );
			getDownButton().setEnabled( false );
			getGenerateFromAgentButton().setEnabled( false );
			
			getSqlStatementTextArea().setEnabled( false );
			getTransformationPipelineView().setEnabled( false );
		}
	}
	
	protected void addChildViewListeners()
	{
		// Copies the table's selected row into the controller as the Input at the same list index,
		// or as null when nothing is selected.
		ListSelectionListener listener = new ListSelectionListener()
		{
			public void valueChanged( ListSelectionEvent e )
			{
				int selectionIndex = getInputTable().getSelectedRow();
				
				if ( selectionIndex == -1 ) {
					getInputPhaseController().setSelectedInput( null );
				} else {
					Input input = (Input)getInputTableModel().getInputList().get( selectionIndex );	
					getInputPhaseController().setSelectedInput( input );
				}
				
				setEnableState();
			}
		};
		
		getInputTable().getSelectionModel().addListSelectionListener( listener );

		
		// SQL edits are written to the model only when the text area loses focus, not on each
		// keystroke.
		FocusAdapter focusAdapter = new FocusAdapter()
		{
            public void focusLost( FocusEvent evt )
            {
                if ( evt.getSource() == getSqlStatementTextArea() ) {
					String sqlStatement = getSqlStatementTextArea().getText();
					getInputPhase().setSqlStatement( sqlStatement );
				}
            }
        };

		getSqlStatementTextArea().addFocusListener( focusAdapter );
	}

	protected void removeChildViewListeners()
	{
		// The cast holds because a JTable's default selection model is a
		// DefaultListSelectionModel.
		ViewUtils.removeListSelectionListeners(
			(DefaultListSelectionModel)getInputTable().getSelectionModel() );
		ViewUtils.removeFocusListeners( getSqlStatementTextArea() );
	}

	/**
	 * Also registers the view with the new phase's feed, so the view hears the feed's property
	 * events as well.
	 */
	protected void addModelListenersCustom( Model oldValue, Model newValue )
	{
		if ( newValue != null ) {	
			((InputPhase)newValue).getFeed().addPropertyListener( this );
		}
	}
	
	/**
	 * Detaches from the old phase's feed, pairing with addModelListenersCustom.
	 */
	protected void removeModelListenersCustom( Model oldValue, Model newValue )
	{
		if ( oldValue != null ) {	
			((InputPhase)oldValue).getFeed().removePropertyListener( this );
		}
	}
	
}
