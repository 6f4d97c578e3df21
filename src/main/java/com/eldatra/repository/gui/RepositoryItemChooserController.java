/*
 * Controller for RepositoryItemChooser, supplying its only action, RefreshRepository, which the
 * view binds to its refresh button. The action reloads the selected repository's hierarchy and
 * then calls back into the view to refill the tree. The action does nothing when no model is
 * attached or no repository is selected.
 */
package com.eldatra.repository.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryItemChooserModel;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/** 
 * Provides the actions of the RepositoryItemChooser.
*/
public class RepositoryItemChooserController extends Controller
{
    /**
     * The view looks this id up to bind the action to its refresh button.
     */
    public static final String ACTION_REFRESH_REPOSITORY  = "RefreshRepository";

    public RepositoryItemChooserController(RepositoryItemChooser view)
    {
        super(view);
        initialize();
        
    }
    
    public RepositoryItemChooserModel getRepositoryItemChooserModel()
    {
        return (RepositoryItemChooserModel) getModel();
    }
    
    public RepositoryItemChooser getRepositoryItemChooser()
    {
        return (RepositoryItemChooser) getView();
    }
    
    public void modelChange(PropertyEvent evt)
    {
        // Model
        if (evt.getPropertyName().equals("Model"))
        {
        }
        // Owner
        else if (evt.getPropertyName().equals("owner"))
        {
        }
        // All other properties
        else
        {
        }
    }
    
    protected Map buildActionIdToIconResourceIdMapCustom()
    {
        Map map = new HashMap();

        // Return
        return map;
    }
    
    protected Map buildActionIdToActionMapCustom()
    {
        // The map holds a single entry, keyed by ACTION_REFRESH_REPOSITORY, whose display text is
        // "Refresh".
        Map map = new HashMap();
        
        // Refresh repository hierarchy
        map.put(ACTION_REFRESH_REPOSITORY, new ActionManager.Action("Refresh")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                if (hasModel())
                {
                    Repository repository = getRepositoryItemChooserModel().getSelectedRepository();
                    // Without a selected repository there is nothing to reload, so the tree is
                    // left as it is.
                    if (repository != null)
                    {
                        // Reloads the hierarchy of the selected repository (the meaning of the two
                        // flags is defined by Repository.refreshHierarchy) and shows it anew.
                        repository.refreshHierarchy(true, false);
                        // The tree has to be refilled after the reload so that it shows the
                        // hierarchy that has just been rebuilt.
                        getRepositoryItemChooser().populateRepositoryTree();
                    }
                }
            }
        });
        
        // Return
        return map;
    }    
}
