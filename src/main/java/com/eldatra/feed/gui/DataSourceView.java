/*
 * Shows a feed's data source as a text field holding the current agent, a button to choose an
 * agent from the repository and a button to generate the feed plan. Both buttons are bound to
 * DataSourceController actions. The text field is refreshed when the model or the feed's agent
 * wrapper changes, and after every model event the enable state is recomputed, so plan generation
 * is offered only when the feed has an agent. Typing an id and leaving the field loads that agent
 * wrapper from the feed's repository and sets it on the feed.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.feed.data.Feed;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

public class DataSourceView extends View
{
	private JTextField m_agentIdTextField;
	private JButton m_chooseAgentButton;
	private JButton m_generatePlanButton;
	
	public DataSourceView (Feed feed)
	{
		super (feed);
		initialize();
	}

	public Feed getFeed () { return (Feed)getModel(); }
	public DataSourceController getDataSourceController () { return (DataSourceController)getController(); }
	
	protected JTextField getAgentIdTextField () { return m_agentIdTextField; }
	protected JButton getChooseAgentButton () { return m_chooseAgentButton; }
	protected JButton getGeneratePlanButton () { return m_generatePlanButton; }
	
	protected Controller buildController () { return new DataSourceController (this); }

	protected void buildChildViews()
	{
		// The buttons take their actions from the controller, so the controller must exist by the
		// time the child views are built.
		m_agentIdTextField = buildAgentIdTextField();
		m_chooseAgentButton = buildChooseAgentButton();
		m_generatePlanButton = buildGeneratePlanButton();
		setValueAgentIdTextField();
	}
	
	protected void doChildViewLayout()
	{
		// Six columns: left margin, right-aligned label at least 40dlu wide, gap, growing field,
		// gap, button; the seven rows hold a separator, a gap, the agent row, a wider gap, a
		// second separator, a gap and the button row.
		FormLayout layout = new FormLayout ("5dlu, r:max(40dlu;d), 4dlu, f:d:g, 4dlu, f:d", "p, 2dlu, p, 7dlu, p, 2dlu, p"); // Columns, Rows.
        PanelBuilder builder = new PanelBuilder (layout, this); // Load the layout to this panel.
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();

        // The separators span all six columns, while the label, field and buttons sit in columns
        // 2, 4 and 6.
        builder.addSeparator ("Data Source", cc.xywh (1, 1, 6, 1));
        builder.addLabel ("Agent", cc.xy (2, 3));
        builder.add (getAgentIdTextField(), cc.xy (4, 3));
        builder.add (getChooseAgentButton(), cc.xy (6, 3));

        builder.addSeparator ("Plan Generation", cc.xywh (1, 5, 6, 1));
        builder.add (getGeneratePlanButton(), cc.xy (4, 7));
	}
	
    public void modelChange (PropertyEvent evt)
    {
        if (evt.getPropertyName().equals ("Model"))
        {
            setValueAgentIdTextField();
        }
        else if (evt.getPropertyName().equals ("owner"))
        {
        }
        else if (evt.getPropertyName().equals ("agentWrapperForNewRepository"))
        {
            setValueAgentIdTextField();
        }
        setEnableState();
    }
    
    public void controllerChange (PropertyEvent evt)
    {
    }
    
    protected JTextField buildAgentIdTextField ()
    {
    	return new JTextField();
    }
    
    protected void setValueAgentIdTextField ()
    {
    	// With no model or no agent the text stays null, which clears the field.
    	String value = null;
    	if (hasModel())
    	{
	    	Agent agent = getFeed().getAgent();
	    	if (agent != null)
	    	{
	    		value = agent.toDisplayString();
	    	}
    	}
    	getAgentIdTextField().setText (value);
    }
    
    protected JButton buildChooseAgentButton ()
    {
    	Action action = getController().getAction (DataSourceController.ACTION_CHOOSE_AGENT);
    	return new JButton (action);
    }
    
    protected JButton buildGeneratePlanButton ()
    {
    	Action action = getController().getAction (DataSourceController.ACTION_GENERATE_PLAN);
    	return new JButton (action);
    }
    
    protected void setEnableState ()
    {
    	if (hasModel())
    	{
    		getAgentIdTextField().setEnabled (true);
    		getChooseAgentButton().setEnabled (true);
    		// Matches the controller's own agent check, so Generate Plan can only be clicked when
    		// it would run.
    		boolean hasAgent = getFeed().getAgent() != null;
    		getGeneratePlanButton().setEnabled (hasAgent);
    	}
    	else
    	{
    		getAgentIdTextField().setEnabled (false);
    		getChooseAgentButton().setEnabled (false);
    		getGeneratePlanButton().setEnabled (false);
    	}
    }
    
	protected void addChildViewListeners ()
	{
		FocusAdapter focusAdapter = new FocusAdapter()
		{
			@Override
			public void focusLost (FocusEvent e)
			{
				// Losing focus commits a typed id: the agent wrapper is loaded by that id and set
				// on the feed. An unchanged id keeps the feed's agent, which may belong to another
				// repository than the feed.
				Agent agent = getFeed().getAgent();
				// An empty string is compared when there is no agent, so leaving a blank field
				// loads nothing; e.g. changing the field to id2 loads the
				// AgentWrapperForNewRepository keyed id2.
				String shownId = (agent == null) ? "" : agent.toDisplayString();
				if (e.getSource() == getAgentIdTextField() && !getAgentIdTextField().getText().equals (shownId))
				{
					String agentId = getAgentIdTextField().getText();
					Key agentKey = Key.newInstance (AgentWrapperForNewRepository.class, agentId);
					AgentWrapperForNewRepository agentWrapperForNewRepository = (AgentWrapperForNewRepository)Persistence.load (getFeed().getRepository(), agentKey);
					getFeed().setAgentWrapperForNewRepository (agentWrapperForNewRepository);
				}
			}
		};
		getAgentIdTextField().addFocusListener (focusAdapter);
	}
	
	protected void removeChildViewListeners ()
	{
   		// Undoes addChildViewListeners and also detaches the actions from both buttons.
   		ViewUtils.removeFocusListeners (getAgentIdTextField());
    	ViewUtils.removeActions (getChooseAgentButton());
    	ViewUtils.removeActions (getGeneratePlanButton());
	}
}
