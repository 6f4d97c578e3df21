package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.feed.data.NavigationBehavior;
import com.eldatra.feed.data.NavigationExpression;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * <code>NavigationExpressionListController</code> is the Controller portion of
 * a Model-View-Controller implementation that manages a form which allows a
 * user to view and edit a list of NavigationExpression objects.
 * 
 */
@SuppressWarnings("serial")
public class NavigationExpressionListController extends Controller {

	/**
	 * Action identifier which identifies the action to move a
	 * NavigationExpression up in a list.
	 */
	public static final String ACTION_MOVE_UP = "MoveUp";

	/**
	 * Action identifier which identifies the action to move a
	 * NavigationExpression down in a list.
	 */
	public static final String ACTION_MOVE_DOWN = "MoveDown";

	/**
	 * Action identifier which identifies the action to add a NavigationExpression to
	 * a list.
	 */
	public static final String ACTION_ADD = "Add";

	/**
	 * Action identifier which identifies the action to remove a
	 * NavigationExpression from a list.
	 */
	public static final String ACTION_REMOVE = "Remove";

	/**
	 * Property identifier for the bound property which identifies the
	 * currently-selected NavigationExpression in the list.
	 */
	public static final String PROPERTY_SELECTED_NAVIGATION_EXPRESSION = "SelectedNavigationExpression";

	//
	// -- Controller Variables
	//

	private NavigationExpression m_selectedExpression;

	/**
	 * Constructs and initializes a <code>NavigationExpressionListController</code>.
	 * 
	 * @param view The View for which the new NavigationExpressionListController holds
	 *             Controller duties.
	 */
	public NavigationExpressionListController(NavigationExpressionListView view) {
		super(view);
		initialize();
	}

	/**
	 * Returns the data object which contains the information which is presented
	 * in this Controller's View.
	 * 
	 * @return The data object which contains the information which is presented
	 *         in this Controller's View.
	 */
	public NavigationBehavior getNavigationBehavior() {
		return (NavigationBehavior)getModel();
	}

	/**
	 * Returns this Controller's View.
	 * 
	 * @return This Controller's View.
	 */
	public NavigationExpressionListView getNavigationExpressionListView() {
		return (NavigationExpressionListView)getView();
	}

	/**
	 * Returns the currently-selected NavigationExpression in the list.
	 * 
	 * @return The currently-selected NavigationExpression in the list.
	 */
	public NavigationExpression getSelectedNavigationExpression() {
		return m_selectedExpression;
	}

	/**
	 * Sets the currently-selected NavigationExpression in the list.
	 * 
	 * @param newValue The new currently-selected NavigationExpression in the list.
	 */
	public void setSelectedNavigationExpression(NavigationExpression newValue) {
		// Identity comparison, so reselecting the same object fires no event and does not set off
		// another round of selection updates in the View.
		if (m_selectedExpression == newValue)
			return;

		NavigationExpression oldValue = m_selectedExpression;
		m_selectedExpression = newValue;
		// The View's controllerChange receives this event and moves the table selection to match
		// the new value.
		fireReplaceObjectPropertyEvent(PROPERTY_SELECTED_NAVIGATION_EXPRESSION, oldValue, newValue);
	}

	/**
	 * <code>modelChange</code> is called when the Model for which this
	 * Controller is controller fires a PropertyEvent event. The View which is
	 * being controlled by this Controller performs actions as necessary to keep
	 * itself in sync with the Model of this Controller.
	 * 
	 * @param evt The PropertyEvent which is fired by this Controller's Model.
	 */
	@Override
	public void modelChange(PropertyEvent evt) {
		if (evt.getPropertyName().equals("Model") ||
			evt.getPropertyName().equals("owner")) {
		}
	}

	/**
	 * <code>buildActionIdToIconResourceIdMapCustom</code> is responsible for
	 * building the Map which associates an Action identifier with the resource
	 * identifier of the Icon used to represent the Action in this
	 * NavigationExpressionListController.
	 * 
	 * @return A Map which associates an Action identifier with the resource
	 *         identifier of the Icon used to represent the Action in this
	 *         NavigationExpressionListController.
	 */
	@Override
	protected Map buildActionIdToIconResourceIdMapCustom() {
		Map map = new HashMap();
		return map;
	}

	/**
	 * <code>buildActionIdToActionMapCustom</code> is responsible for building
	 * the Map which associates an Action identifier with an Action code object
	 * used to perform the Action.
	 * 
	 * @return A Map which associates an Action identifier with an Action code
	 *         object used to perform the Action.
	 */
	@Override
	protected Map buildActionIdToActionMapCustom() {
		Map map = new HashMap();

		/////////////////////////////////////////////////////////////////////////
		// ACTION_MOVE_UP
		/////////////////////////////////////////////////////////////////////////
		map.put(ACTION_MOVE_UP, new ActionManager.Action("Move Up") {
			public void actionPerformedCustom(ActionEvent e) {
				int row = getNavigationExpressionListView().getNavigationExpressionTable()
					.getSelectedRow();
			}
		}
		);

		/////////////////////////////////////////////////////////////////////////
		// ACTION_MOVE_DOWN
		/////////////////////////////////////////////////////////////////////////
		map.put(ACTION_MOVE_DOWN, new ActionManager.Action("Move Down") {
			public void actionPerformedCustom(ActionEvent e) {
				int row = getNavigationExpressionListView().getNavigationExpressionTable()
					.getSelectedRow();
			}
		}
		);

		/////////////////////////////////////////////////////////////////////////
		// ACTION_ADD
		/////////////////////////////////////////////////////////////////////////
		map.put(ACTION_ADD, new ActionManager.Action("Add...") {
			public void actionPerformedCustom(ActionEvent e) {
				// getSelectedRow returns the first selected row, so with several rows selected the
				// new expression is inserted before the topmost one.
				int row = getNavigationExpressionListView().getNavigationExpressionTable()
					.getSelectedRow();
				// With no selection the insert index becomes the row count, which equals the list
				// size, so the new expression is appended at the end.
				if (row == -1)
					row = getNavigationExpressionListView()
						.getNavigationExpressionTable().getRowCount();

				// The expression is edited in the dialog before it is placed in the list, so
				// cancelling leaves the NavigationBehavior untouched.
				NavigationExpression expression = new NavigationExpression();

				NavigationExpressionPanel expressionPanel =
					new NavigationExpressionPanel(getNavigationBehavior(),
							expression);

				NavigationExpressionListView owner = getNavigationExpressionListView();
				String title = "Stop Navigation Expression";
				// With null options and OK_CANCEL_OPTION, JOptionPane returns 0 for OK, 2 for
				// Cancel and -1 when the dialog is closed; only OK adds the expression.
				int option = JOptionPane.showOptionDialog(owner, expressionPanel,
					title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
					null, null, null);
				if (option == 0) {
					// The owner is set before insertion, so the expression already belongs to the
					// behavior when the list change is reported.
					expression.setOwner(getNavigationBehavior());
					getNavigationBehavior().addExpression(row, expression);
				}
			}
		}
		);

		/////////////////////////////////////////////////////////////////////////
		// ACTION_REMOVE
		/////////////////////////////////////////////////////////////////////////
		map.put(ACTION_REMOVE, new ActionManager.Action("Remove") {
			public void actionPerformedCustom(ActionEvent e) {
				int[] rows = getNavigationExpressionListView().getNavigationExpressionTable()
					.getSelectedRows();
				// Rows are removed from the highest index down so that each removal leaves the
				// indices still to be removed unchanged. For example, with rows {1, 3}, removing 3
				// and then 1 works; removing 1 first would shift the old row 3 to row 2. An empty
				// selection skips the loop.
				for (int r = rows.length - 1; r >= 0; r--) {
					int row = rows[r];
					getNavigationBehavior().removeExpression(row);
				}
			}
		}
		);

		return map;
	}

}
