/*
 * Controller for a Transformation view that holds one selected wrapper-or-agent object and
 * supplies two actions. The actions set the model's transform-wrapper-output flag to false or
 * true, and each does nothing when no model is set. A change of selection is published as a
 * replace property event so that views can follow it.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.feed.data.Transformation;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class TransformationController extends Controller
{
    public static final String ACTION_CHOOSE_TRANSFORM_AGENT_OUTPUT = "ChooseTransformAgentOutput";
    public static final String ACTION_CHOOSE_TRANSFORM_WRAPPER_OUTPUT = "ChooseTransformWrapperOutput";
    
    public static final String PROPERTY_SELECTED_WRAPPER_OR_AGENT = "SelectedWrapperOrAgent";
    
    private Object m_selectedWrapperOrAgent;
    
    public TransformationController(TransformationView view)
    {
	super(view);
	initialize();
    }
    
    public void initializeCustom()
    {
	// Starts with nothing selected.
	m_selectedWrapperOrAgent = null;
    }
    
    public Transformation getTransformation()
    {
	return ((Transformation) getModel());
    }
    
    public TransformationView getTransformationView()
    {
	return ((TransformationView) getView());
    }
    
    public Object getSelectedWrapperOrAgent()
    {
	return (m_selectedWrapperOrAgent);
    }
    
    public void setSelectedWrapperOrAgent(Object newValue)
    {
	// Compares references, not equals: setting the same object, or null twice, fires nothing,
	// while an equal but distinct object does fire an event.
	if (m_selectedWrapperOrAgent == newValue) return;
	
	Object oldValue = m_selectedWrapperOrAgent;
	m_selectedWrapperOrAgent = newValue;
	fireReplaceObjectPropertyEvent(PROPERTY_SELECTED_WRAPPER_OR_AGENT, oldValue, newValue);
    }
    
    public void modelChange(PropertyEvent evt)
    {
	if (evt.getPropertyName().equals("Model"))
	    {
	    }
	else
	    if (evt.getPropertyName().equals("owner"))
		{
		}
    }
    
    protected Map buildActionIdToIconResourceIdMapCustom()
    {
	// Left empty, so neither action has an icon entry.
	Map map = new HashMap();
	
	return (map);
    }
    
    protected Map buildActionIdToActionMapCustom()
    {
	Map map = new HashMap();
	
	map.put
	    (ACTION_CHOOSE_TRANSFORM_AGENT_OUTPUT,
	     new ActionManager.Action("Transform Agent Output")
	    {
		public void actionPerformedCustom(ActionEvent e)
		{
		    if (hasModel())
			{
			    // Choosing agent output clears the flag; the wrapper action below sets it to true.
			    getTransformation().setTransformWrapperOutput(false);
			}
		}
	    });
	
	map.put
	    (ACTION_CHOOSE_TRANSFORM_WRAPPER_OUTPUT,
	     new ActionManager.Action("Transform Wrapper Output")
	    {
		public void actionPerformedCustom(ActionEvent e)
		{
		    if (hasModel())
			{
			    getTransformation().setTransformWrapperOutput(true);
			}
		}
	    });
	                       
	return (map);
    }
    
}
