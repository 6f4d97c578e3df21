/*
 * Holds which NavigationBehavior is selected for a Navigation model and announces changes to it
 * through a replace-object property event. It defines no actions and does nothing on model events,
 * so the selection is its only state.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.feed.data.Navigation;
import com.eldatra.feed.data.NavigationBehavior;

import java.util.HashMap;
import java.util.Map;

public class NavigationController extends Controller
{
	/**
	 * Property name carried by the event fired when the selection changes.
	 */
	public final static String PROPERTY_SELECTED_NAVIGATION_BEHAVIOR = "SelectedNavigationBehavior";
	
	private NavigationBehavior m_selectedNavigationBehavior;

	public NavigationController( NavigationView navigationView )
	{
		super( navigationView );
		initialize();
	}
	
	public Navigation getNavigation()
	{
		return (Navigation)getModel();
	}
	
	public NavigationView getNavigationView()
	{
		return (NavigationView)getView();
	}
		
	
	public NavigationBehavior getSelectedNavigationBehavior()		
	{
		return m_selectedNavigationBehavior;
	}

	public void setSelectedNavigationBehavior( NavigationBehavior newValue )
	{
		// Compares by reference: setting the same object again fires nothing, while an equal but
		// distinct object still fires an event.
		if ( m_selectedNavigationBehavior == newValue ) {
			return;
		}
		
		Object oldValue = m_selectedNavigationBehavior;
		m_selectedNavigationBehavior = newValue;
		
		fireReplaceObjectPropertyEvent( PROPERTY_SELECTED_NAVIGATION_BEHAVIOR, oldValue, newValue );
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
		
		return map;
	}
}
