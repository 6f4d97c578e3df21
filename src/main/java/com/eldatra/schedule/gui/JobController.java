package com.eldatra.schedule.gui;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.schedule.data.Job;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/******************************************************************************
 * The Controller of the Job model object.
 *
 */
public class JobController
    extends Controller
{
    /**
     * Key of the Choose Feed action; JobView looks it up under this key to build its button.
     */
    public static final String ACTION_CHOOSE_FEED = "ChooseFeed";



    /**************************************************************************
     * Constructor.
     * 
     * @param view the associated View.
     * 
     */
    public JobController(JobView view)
    {
        // The View's own Controller is passed to super before initialize() builds the action map.
        super(view);
        initialize();
    }
    
    
    
    public Job getJob()
    {
        return (Job)getModel();
    }
    
    
    
    /**************************************************************************
     * Called when a change to the Model occurs.
     * 
     */
    public void modelChange(PropertyEvent evt)
    {
        // The View already reacts to these two properties, so the Controller ignores them.
        if (evt.getPropertyName().equals("Model") || 
            evt.getPropertyName().equals("owner"))
        {
            // Do nothing
            return;
        }
    }



    /**************************************************************************
     * Builds the Map of Action IDs to icon resource IDs for use with buildIcon()
     * in the initialize() method. Override in subclasses if necessary.
     * 
     */
    protected Map buildActionIdToIconResourceIdMapCustom()
    {
        Map map = new HashMap();
        return map;
    }
    
    
    
    /**************************************************************************
     * Builds the custom Map of Actions for the Controller. Called from initialize() 
     * to build the final Map. Override in subclasses.
     * 
     */
    protected Map buildActionIdToActionMapCustom()
    {
        Map map = new HashMap();
        
        // Clicking Choose Feed prompts for a feed id as text, prefilled with the current
        // executable id when there is one. Cancel leaves the Job unchanged.
        map.put(ACTION_CHOOSE_FEED,
                new ActionManager.Action("...")
                {
                    public void actionPerformedCustom(ActionEvent e)
                    {
                        // Stays null when there is no Model or no executable id, so the dialog
                        // then opens with an empty field.
                        String feedIdAsString = null;
                        if (hasModel())
                        {
                            HierarchicalId feedId = getJob().getExecutableId();
                            if (feedId != null)
                                feedIdAsString = feedId.toDisplayString();
                        }
                        feedIdAsString = JOptionPane.showInputDialog(getView(), "Select Feed", feedIdAsString);
                        // A null result means the dialog was cancelled; any other text, even
                        // empty, is parsed into a new id and set on the Job.
                        if (feedIdAsString != null)
                            getJob().setExecutableId(HierarchicalId.newInstance(feedIdAsString));                   
                    }
                });
        
        return map;
    }

    

}
