/*
 * Controller for the transformation pipeline editor. It keeps the selected transformation wrapper
 * as a property and maps five action ids to actions that work from the view's table selection. Add
 * and replace open a RepositoryItemChooser on the pipeline's repository; when a transformation
 * node is approved, its item is inserted or swapped in at the selected row. Remove deletes every
 * selected row. Table row numbers are passed straight through as indices into the pipeline's list,
 * so the two must stay in the same order.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.data.mvc.KeyPart;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.feed.data.TransformationPipeline;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryItemChooserModel;
import com.eldatra.repository.gui.RepositoryItemChooser;
import com.eldatra.xmltransformer.persistencetransition.TransformationWrapperForNewRepository;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class TransformationPipelineController extends Controller
{
    public static final String ACTION_MOVE_UP = "MoveUp";
    public static final String ACTION_MOVE_DOWN = "MoveDown";
    public static final String ACTION_ADD_TRANSFORMATION = "AddTransformation";
    public static final String ACTION_REMOVE_TRANSFORMATION = "RemoveTransformation";
    public static final String ACTION_REPLACE_TRANSFORMATION = "ReplaceTransformation";
    
    public static final String PROPERTY_SELECTED_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY = "SelectedTransformationWrapperForNewRepository";
    
    private TransformationWrapperForNewRepository m_selectedTransformationWrapperForNewRepository;
    
    public TransformationPipelineController(TransformationPipelineView view)
    {
	super(view);
	initialize();
    }
    
    public void initializeCustom()
    {
	m_selectedTransformationWrapperForNewRepository = null;
    }
    
    public TransformationPipeline getTransformationPipeline()
    {
	return ((TransformationPipeline) getModel());
    }
    
    public TransformationPipelineView getTransformationPipelineView()
    {
	return ((TransformationPipelineView) getView());
    }
    
    public Object getSelectedTransformationWrapperForNewRepository()
    {
	return (m_selectedTransformationWrapperForNewRepository);
    }
    
    public void setSelectedTransformationWrapperForNewRepository(TransformationWrapperForNewRepository newValue)
    {
	// Reference comparison: the same object set again fires no event, while a different but equal
	// one does.
	if (m_selectedTransformationWrapperForNewRepository == newValue) return;
	
	TransformationWrapperForNewRepository oldValue = m_selectedTransformationWrapperForNewRepository;
	m_selectedTransformationWrapperForNewRepository = newValue;
	fireReplaceObjectPropertyEvent(PROPERTY_SELECTED_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY, oldValue, newValue);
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
    
    /**
     * Empty, so none of the actions gets an icon.
     */
    protected Map buildActionIdToIconResourceIdMapCustom()
    {
	Map map = new HashMap();
	
	return (map);
    }
    
    protected Map buildActionIdToActionMapCustom()
    {
	Map map = new HashMap();
	
	map.put
	    (ACTION_MOVE_UP,
	     new ActionManager.Action("Move Up")
	    {
		public void actionPerformedCustom(ActionEvent e)
		{
		    int row = getTransformationPipelineView().getTransformationTable().getSelectedRow();
		}
	    });
	
	map.put
	    (ACTION_MOVE_DOWN,
	     new ActionManager.Action("Move Down")
	    {
		public void actionPerformedCustom(ActionEvent e)
		{
		    int row = getTransformationPipelineView().getTransformationTable().getSelectedRow();
		}
	    });
	
	map.put
	    (ACTION_ADD_TRANSFORMATION,
	     new ActionManager.Action("Add...")
	    {
		public void actionPerformedCustom(ActionEvent e)
		{
		    // The new item is inserted at the selected row and so goes before it. With nothing
		    // selected the row count is used, which appends: with three rows and no selection, the
		    // index is 3.
		    int row = getTransformationPipelineView().getTransformationTable().getSelectedRow();
		    
		    if (row == -1)
			row = getTransformationPipelineView().getTransformationTable().getRowCount ();
		    
		    // A fresh chooser model is used on each call, seeded with the pipeline's repository so
		    // the dialog opens there.
		    RepositoryItemChooserModel model = new RepositoryItemChooserModel();
		    
		    Repository repository = getTransformationPipeline().getRepository();
		    model.setSelectedRepository(repository);
		    
		    RepositoryItemChooser chooser = new RepositoryItemChooser(model);
		    
		    int returnCode = chooser.showOpenDialog(getView());
		    
		    // 0 is taken as the chooser's approve result; cancelling or closing leaves the
		    // pipeline as it was. Anything but a transformation is rejected with a message.
		    if (returnCode == 0 && !model.isSelectedNodeOfType("TRANSFORMATION"))
			chooser.showInvalidTypeMessage(getView(), "TRANSFORMATION");
		    else if (returnCode == 0)
			{
			    HierarchyNode selectedNode = model.getSelectedNode();
			    // The type check above means this cast is reached only for TRANSFORMATION nodes.
			    TransformationWrapperForNewRepository newValue = (TransformationWrapperForNewRepository) selectedNode.getItem();
			    getTransformationPipeline().addTransformationWrapperForNewRepository(row, newValue);
			}
		}
	    });
	
	map.put
	    (ACTION_REPLACE_TRANSFORMATION,
	     new ActionManager.Action("...")
	    {
		public void actionPerformedCustom(ActionEvent e)
		{
		    int row = getTransformationPipelineView().getTransformationTable().getSelectedRow();
		    
		    // Replace needs an existing row; with no selection it does nothing and opens no
		    // dialog.
		    if (row == -1)
			{
			    return;
			}
		    
		    Repository repository = getTransformationPipeline().getRepository();
		    // The current wrapper's relative key parts are rebuilt into a HierarchyNode key and
		    // loaded from the repository hierarchy, so the chooser opens with the current item
		    // already selected.
		    TransformationWrapperForNewRepository oldValue = (TransformationWrapperForNewRepository) getTransformationPipeline().getTransformationWrapperForNewRepositoryList().get(row);
		    KeyPart [] keyParts = oldValue.getRelativeKey().getRelativeKeyParts();
		    Key key = Key.newInstance(HierarchyNode.class, keyParts);
		    HierarchyNode selectedNode;
		    selectedNode = (HierarchyNode) Persistence.load
			(repository.getHierarchy(), key);
		    
		    RepositoryItemChooserModel model = new RepositoryItemChooserModel();
		    
		    model.setSelectedRepository(repository);
		    model.addSelectedNode(selectedNode);
		    
		    RepositoryItemChooser chooser = new RepositoryItemChooser(model);
		    
		    int returnCode = chooser.showOpenDialog(getView());
		    
		    // Same rule as Add: only an approved TRANSFORMATION node changes the pipeline.
		    if (returnCode == 0 && !model.isSelectedNodeOfType("TRANSFORMATION"))
			chooser.showInvalidTypeMessage(getView(), "TRANSFORMATION");
		    else if (returnCode == 0)
			{
			    selectedNode = model.getSelectedNode();
			    TransformationWrapperForNewRepository newValue = (TransformationWrapperForNewRepository) selectedNode.getItem();
			    // The replacement stays at the same row, so the pipeline order is kept.
			    getTransformationPipeline().replaceTransformationWrapperForNewRepository(row, newValue);
			}
		}
	    });
	
	map.put
	    (ACTION_REMOVE_TRANSFORMATION,
	     new ActionManager.Action("Remove")
	    {
		public void actionPerformedCustom(ActionEvent e)
		{
		    // Remove from the last row backwards so the remaining indices stay valid.
		    int [] rows = getTransformationPipelineView().getTransformationTable().getSelectedRows();

		    // For example, with rows 1 and 3 selected, row 3 goes first and then row 1; going
		    // forward would shift the old row 3 to index 2. An empty selection skips the loop.
		    for (int i = rows.length - 1; i >= 0; i--)
			{
			    int row = rows[i];
			    getTransformationPipeline().removeTransformationWrapperForNewRepository(row);
			}
		}
	    });
	
	return (map);
    }
}
