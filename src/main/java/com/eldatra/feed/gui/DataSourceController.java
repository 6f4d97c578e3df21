/*
 * Supplies the two actions of the data source view. Choose Agent opens a repository chooser on the
 * feed's repository, preselects the hierarchy node of the feed's current agent, and stores the
 * chosen web agent on the feed. Generate Plan runs through a ProgressNotifier process that saves
 * the feed, generates its plan and saves it again, reporting each step as a message.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Throwables;
import com.eldatra.feed.data.Feed;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryItemChooserModel;
import com.eldatra.repository.gui.RepositoryItemChooser;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class DataSourceController extends Controller
{	
	public static final String ACTION_CHOOSE_AGENT = "ChooseAgent";
	public static final String ACTION_GENERATE_PLAN = "GeneratePlan";
	
	public DataSourceController (DataSourceView dataSourceView)
	{
		super (dataSourceView);
		initialize();
	}
	
	public Feed getFeed () { return (Feed)getModel(); }
	
    public void modelChange (PropertyEvent evt)
    {
    	if (evt.getPropertyName().equals ("Model") || evt.getPropertyName().equals ("owner"))
        {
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
		
		// The chooser model is built on the feed's repository first; the current agent is
		// preselected only when there is a model and the feed has an agent wrapper.
		map.put (ACTION_CHOOSE_AGENT, new ActionManager.Action ("...")
		{
			public void actionPerformedCustom (ActionEvent evt)
			{
				Repository repository = getFeed().getRepository();
				RepositoryItemChooserModel itemChooserModel = new RepositoryItemChooserModel();
				itemChooserModel.setSelectedRepository (repository);
				if (hasModel())
				{
					AgentWrapperForNewRepository agentWrapperForNewRepository = getFeed().getAgentWrapperForNewRepository();
					if (agentWrapperForNewRepository != null)
					{
						Key agentKey = agentWrapperForNewRepository.getRelativeKey();
						// The chooser selects hierarchy nodes rather than agents, so the agent's
						// relative key parts are reused under the HierarchyNode class to load the
						// matching node from the repository hierarchy.
						Key agentHierarchyNodeKey = Key.newInstance (HierarchyNode.class, agentKey.getRelativeKeyParts());
						HierarchyNode agentHierarchyNode = (HierarchyNode)Persistence.load (repository.getHierarchy(), agentHierarchyNodeKey);
						itemChooserModel.addSelectedNode (agentHierarchyNode);
					}
				}
				RepositoryItemChooser itemChooser = new RepositoryItemChooser (itemChooserModel);
		        int result = itemChooser.showOpenDialog (getView());
		        // 0 means the user approved the selection
		        // Anything but a web agent is rejected with a message, as FeedController does for feeds.
		        if (result == 0 && !itemChooserModel.isSelectedNodeOfType ("WEBAGENT"))
		        {
		        	itemChooser.showInvalidTypeMessage (getView(), "WEBAGENT");
		        }
		        else if (result == 0)
		        {
		        	HierarchyNode agentHierarchyNode = itemChooserModel.getSelectedNode();
		        	// The type check above has passed by this point, so the node's item is taken
		        	// as the agent wrapper and set on the feed.
		        	AgentWrapperForNewRepository agentWrapperForNewRepository = (AgentWrapperForNewRepository)agentHierarchyNode.getItem();
		        	getFeed().setAgentWrapperForNewRepository (agentWrapperForNewRepository);
		        }
			}
		});
		
		map.put (ACTION_GENERATE_PLAN, new ActionManager.Action ("Generate Plan")
		{
			public void actionPerformedCustom (ActionEvent evt)
			{
				if (hasModel())
				{
					Feed feed = getFeed();
					Agent agent = feed.getAgent();
					// Without an agent nothing runs; the view also disables this button in that
					// case.
					if (agent != null)
					{
						ProgressNotifier.Process process = new ProgressNotifier.Process()
						{
							public void run() throws ProgressCancelledException
							{
								try
								{
									addMessage ("Saving Feed...");
									feed.saveOrUpdate();
									addMessage ("Feed saved.");
									addMessage ("Generating Feed plan...");
									// The running process is handed to plan generation, and the
									// save that follows stores the feed again after the plan is
									// generated.
									feed.generateFeedPlan (this);
									addMessage ("Feed plan generated.");
									addMessage ("Saving Feed...");
									feed.saveOrUpdate();
									addMessage ("Feed saved.");
									addResult ("Plan generated.");
								}
								catch (Throwable t)
								{
									// Any Throwable, including a ProgressCancelledException, ends
									// up here: its stack trace is shown as a message and the
									// throwable becomes the process result instead of propagating.
									addMessage (Throwables.getStackTraceAsString (t));
									addResult (t);
								}
							}
						};
						ProgressNotifier progressNotifier = new ProgressNotifier (process, true, null);
						progressNotifier.start();
					}
				}
			}
		});
		
		return map;
    }
}
