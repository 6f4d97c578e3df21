/*
 * Controller for the repository export view: it builds a map from action ids to Swing actions that
 * copy the view's inputs into the RepositoryExporter model and start the export. The check-box
 * actions read the state of the matching check box from the view and write it to the model, and
 * the destination actions set a DestinationTypeEnum value or pick a file. Two list properties hold
 * the nodes highlighted in the view's available and selected lists. The add and remove arrow
 * actions use those lists to change the exporter's node set. Most actions do nothing when no model
 * is attached, because each starts with a hasModel() check.
 */
package com.eldatra.repository.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryExporter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFileChooser;

public class RepositoryExporterController extends Controller
{
    /**
     * Action ids; each one is a key in the map built by buildActionIdToActionMapCustom and is how
     * the view looks up its action.
     */
    public static final String ACTION_CANCEL = "Cancel";
    public static final String ACTION_EXPORT = "Export";
    
    /**
     * Arrow actions that move nodes between the available list and the exporter's selected node
     * set.
     */
    public static final String ACTION_ADD_HIERARCHY_NODES    = "AddHierarchyNodes";
    public static final String ACTION_REMOVE_HIERARCHY_NODES = "RemoveHierarchyNodes";
    
    /**
     * Check-box actions; each copies the box's current state into one include flag of the
     * exporter.
     */
    public static final String ACTION_TOGGLE_INCLUDE_REPOSITORY                         = "ToggleIncludeRepository";
    public static final String ACTION_TOGGLE_INCLUDE_ALL_REPOSITORY_ITEMS               = "ToggleIncludeAllRepositoryItems";
    public static final String ACTION_TOGGLE_INCLUDE_AGENTS_OF_EXPORTED_FEEDS           = "ToggleIncludeAgentsOfExportedFeeds";
    public static final String ACTION_TOGGLE_INCLUDE_TRANSFORMATIONS_OF_EXPORTED_FEEDS  = "ToggleIncludeTransformationsOfExportedFeeds";
    
    /**
     * Destination actions; three choose the destination type and one opens a file chooser for the
     * file destination.
     */
    public static final String ACTION_SELECT_DESTINATION_TYPE_FILE_SYSTEM  = "SelectDestinationTypeFileSystem";
    public static final String ACTION_SELECT_DESTINATION_TYPE_EMAIL        = "SelectDestinationTypeEmail";
    public static final String ACTION_SELECT_DESTINATION_TYPE_FTP          = "SelectDestinationTypeFtp";
    public static final String ACTION_CHOOSE_FILE_DESTINATION              = "ChooseFileDestination";
    
    /**
     * Property names passed to getPropertyValue and setPropertyValue; each value is spelled the
     * same as the backing field declared below.
     */
    public static final String PROPERTY_SELECTED_AVAILABLE_NODES = "m_selectedAvailableNodes";
    public static final String PROPERTY_SELECTED_SELECTED_NODES = "m_selectedSelectedNodes";

    // PROPERTY: selectedAvailableNodes
    private List<HierarchyNode> m_selectedAvailableNodes;
    
    // PROPERTY: selectedSelectedNodes
    private List<HierarchyNode> m_selectedSelectedNodes;
    
    /**
     * Takes the export view that this controller drives; the model is reached later through
     * getModel().
     */
    public RepositoryExporterController(RepositoryExporterView view)
    {
        super(view);
        // Runs after super(view) has returned, so whatever the base constructor set up is already
        // in place.
        initialize();
        
    }
    
    /**
     * Sets both selection lists to new empty lists, so they start out empty rather than null.
     */
    public void preInitializeCustom()
    {
        // Start with empty selection lists
        m_selectedAvailableNodes = new ArrayList<HierarchyNode>();
        m_selectedSelectedNodes = new ArrayList<HierarchyNode>();
    }

    public RepositoryExporter getRepositoryExporter()
    {
        // Casts the generic model; a ClassCastException is thrown if a model of any other type is
        // attached.
        return (RepositoryExporter) getModel();
    }
    
    public RepositoryExporterView getRepositoryExporterView()
    {
        return (RepositoryExporterView) getView();
    }
    
    // PROPERTY: selectedAvailableNodes
    public List<HierarchyNode> getSelectedAvailableNodes()
    {
        // Reads through the base-class property lookup by name, not the field directly, with an
        // unchecked cast to the list type.
        return (List<HierarchyNode>) super.getPropertyValue(PROPERTY_SELECTED_AVAILABLE_NODES);
    }
    
    /**
     * Goes through the base class so the change is handled as a named property; returns the
     * boolean that setPropertyValue reports.
     */
    public boolean setSelectedAvailableNodes(List<HierarchyNode> newValue)
    {
        return super.setPropertyValue(PROPERTY_SELECTED_AVAILABLE_NODES, newValue);
    }
    
    // PROPERTY: selectedSelectedNodes
    public List<HierarchyNode> getSelectedSelectedNodes()
    {
        return (List<HierarchyNode>) super.getPropertyValue(PROPERTY_SELECTED_SELECTED_NODES);
    }
    
    /**
     * Stores the nodes highlighted in the selected list; REMOVE_HIERARCHY_NODES reads this value
     * back.
     */
    public boolean setSelectedSelectedNodes(List<HierarchyNode> newValue)
    {
        return super.setPropertyValue(PROPERTY_SELECTED_SELECTED_NODES, newValue);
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
    
    protected Map<String, Action> buildActionIdToActionMapCustom()
    {
        Map<String, Action> map = new HashMap<String, Action>();

        // EXPORT
        map.put(ACTION_EXPORT, new ActionManager.Action(ACTION_EXPORT)
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                // Without a model there is nothing to export, so the action does nothing.
                if (hasModel())
                {
                    getRepositoryExporter().export();
                }
            }
        });
        
        // CANCEL
        map.put(ACTION_CANCEL, new ActionManager.Action(ACTION_CANCEL)
        {
            public void actionPerformedCustom(ActionEvent e)
            {
            }
        });

        // TOGGLE_INCLUDE_REPOSITORY
        map.put(ACTION_TOGGLE_INCLUDE_REPOSITORY, new ActionManager.Action("Repository Object")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                if (hasModel())
                {
                  // Copies the check box's current state instead of flipping the model flag, so
                  // the model always ends up matching what the box shows.
                  getRepositoryExporter().setIncludeRepositoryObject(getRepositoryExporterView().getIncludeRepositoryCheckBox().isSelected());
                }
            }
        });

        // TOGGLE_ALL_REPOSITORY_ITEMS
        map.put(ACTION_TOGGLE_INCLUDE_ALL_REPOSITORY_ITEMS, new ActionManager.Action("All Repository Items")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                if (hasModel())
                {
                    getRepositoryExporter().setIncludeAllRepositoryItems(getRepositoryExporterView().getIncludeAllRepositoryItemsCheckBox().isSelected());
                }
            }
        });
        
        // TOGGLE_AGENTS_OF_EXPORTED_FEEDS
        map.put(ACTION_TOGGLE_INCLUDE_AGENTS_OF_EXPORTED_FEEDS, new ActionManager.Action("Agents Of Exported Feeds")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                if (hasModel())
                {
                    getRepositoryExporter().setIncludeAgentsOfExportedFeeds(getRepositoryExporterView().getIncludeAgentsOfExportedFeedsCheckBox().isSelected());
                }
            }
        });
        
        // TOGGLE_TRANSFORMATIONS_OF_EXPORTED_FEEDS
        map.put(ACTION_TOGGLE_INCLUDE_TRANSFORMATIONS_OF_EXPORTED_FEEDS, new ActionManager.Action("Transformations Of Exported Feeds")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                if (hasModel())
                {
                    getRepositoryExporter().setIncludeTransformationsOfExportedFeeds(getRepositoryExporterView().getIncludeTransformationsOfExportedFeedsCheckBox().isSelected());
                }
            }
        });

        // ADD_HIERARCHY_NODES
        map.put(ACTION_ADD_HIERARCHY_NODES, new ActionManager.Action("-->")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                // The exporter's current node set; it is used as a membership check so that a node
                // already chosen is not added a second time.
                Set<HierarchyNode> selectedNodes = getRepositoryExporter().getNodes();
                List<HierarchyNode> selectedAvailableNodes = getSelectedAvailableNodes();
                // Each node highlighted in the available list is handled in order. For example, if
                // available {A, B} is highlighted and the exporter already holds {B}, only A is
                // added.
                for (HierarchyNode hierarchyNode : selectedAvailableNodes)
                {
                    // Add if not already added
                    if ( ! selectedNodes.contains(hierarchyNode))
                    {
                        getRepositoryExporter().addNode(hierarchyNode);
                    }                    
                }
            }
        });

        // REMOVE_HIERARCHY_NODES
        map.put(ACTION_REMOVE_HIERARCHY_NODES, new ActionManager.Action("<--")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                // Iterates over a HashSet copy rather than the property list itself, so the loop
                // does not depend on the selection list staying the same while nodes are removed.
                // The copy also drops duplicates, so each node is removed once.
                Set<HierarchyNode> selectedSelectedNodesCopy = new HashSet(getSelectedSelectedNodes());
                
                for (HierarchyNode selectedNode : selectedSelectedNodesCopy)
                {
                    getRepositoryExporter().removeNode(selectedNode);
                }
            }
        });
        
        // SELECT_DESTINATION_TYPE_FILE_SYSTEM
        map.put(ACTION_SELECT_DESTINATION_TYPE_FILE_SYSTEM, new ActionManager.Action("File")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                if (hasModel())
                {
                    getRepositoryExporter().setDestinationType(RepositoryExporter.DestinationTypeEnum.FILE_SYSTEM);
                }
            }
        });
        
        // SELECT_DESTINATION_TYPE_EMAIL
        map.put(ACTION_SELECT_DESTINATION_TYPE_EMAIL, new ActionManager.Action("E-mail")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                if (hasModel())
                {
                    getRepositoryExporter().setDestinationType(RepositoryExporter.DestinationTypeEnum.E_MAIL);
                }
            }
        });
        
        // SELECT_DESTINATION_TYPE_FTP
        map.put(ACTION_SELECT_DESTINATION_TYPE_FTP, new ActionManager.Action("FTP")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                if (hasModel())
                {
                    getRepositoryExporter().setDestinationType(RepositoryExporter.DestinationTypeEnum.FTP);
                }
            }
        });
        
        // CHOOSE_FILE_DESTINATION
        map.put(ACTION_CHOOSE_FILE_DESTINATION, new ActionManager.Action("...")
        {
            public void actionPerformedCustom(ActionEvent e)
            {
                if (hasModel())
                {
                    File file = getRepositoryExporter().getFileDestination();
                    // Opens the chooser at the current destination; with a null file, JFileChooser
                    // starts in the user's default directory.
                    JFileChooser fc = new JFileChooser(file); 
                    int returnVal = fc.showOpenDialog(getRepositoryExporterView());
                    // Only an approved choice changes the destination. Cancel or a dialog error
                    // leaves the previous file in place.
                    if (returnVal == JFileChooser.APPROVE_OPTION) 
                    {
                        file = fc.getSelectedFile();
                        getRepositoryExporter().setFileDestination(file);
                    }
                }
            }
        });

        // Return
        return map;
    }    


    /**
     * Builds a new list holding only the exporter's root repository, so its size is always 1. That
     * entry is null if the exporter has no repository.
     */
    public List<Repository> getAllRepositories()
    {
        List<Repository> repositoryList = new ArrayList<Repository>();
        Repository rootRepository = getRepositoryExporter().getRepository();
        repositoryList.add(rootRepository);
        return repositoryList;
    }
    
}
