/*
 * Keeps two text fields in step with a FeedChooserModel's repository id and feed id. Model events
 * fill the fields: "Model" fills both, while "repositoryId" or "feedId" fills just one. User input
 * goes back to the model only when a field loses focus, not on each keystroke. The fields are
 * enabled only while a model is set, and the view has no controller.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.feed.data.FeedChooserModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * Panel for entering a repository id and a feed id.
 */
public class FeedChooserView
		extends View {

	private JTextField m_repositoryIdTextField;
	private JTextField m_feedIdTextField;
	
	public FeedChooserView(FeedChooserModel model) {
		super(model);
		initialize();
	}
	
	public FeedChooserModel getFeedChooserModel() {
		return (FeedChooserModel) getModel();
	}
	
	protected JTextField getRepositoryIdTextField() {
		return m_repositoryIdTextField;
	}
	
	protected JTextField getFeedIdTextField() {
		return m_feedIdTextField;
	}
	
	protected Controller buildController() {
		return null; // No controller is needed.
	}
	
	/**
	 * The fields must exist before the setValue methods write into them.
	 */
	protected void buildChildViews() {
		m_repositoryIdTextField = buildRepositoryIdTextField();
		m_feedIdTextField = buildFeedIdTextField();
		
		setValueRepositoryIdTextField();
		setValueFeedIdTextField();
	}
	
	protected void doChildViewLayout() {
		// The right-aligned label column is at least 40dlu wide, and the field column grows with
		// the panel.
		FormLayout layout = new FormLayout(
				"5dlu, r:max(40dlu;d), 4dlu, f:d:g", // Columns.
				"p, 3dlu, p" // Rows.
		);
	
		PanelBuilder builder = new PanelBuilder(layout, this);
		builder.setDefaultDialogBorder();
	
		CellConstraints cc = new CellConstraints();
		
		builder.addLabel("Repository", cc.xy(2, 1));
		builder.add(getRepositoryIdTextField(), cc.xy(4, 1));
		
		builder.addLabel("Feed", cc.xy(2, 3));
		builder.add(getFeedIdTextField(), cc.xy(4, 3));
	}
	
	public void modelChange(PropertyEvent evt) {
		if(evt.getPropertyName().equals("Model")) {
			setValueRepositoryIdTextField();
			setValueFeedIdTextField();
		} else if(evt.getPropertyName().equals("repositoryId")) {
			setValueRepositoryIdTextField();
		} else if(evt.getPropertyName().equals("feedId")) {
			setValueFeedIdTextField();
		}

		setEnableState();
	}

	public void controllerChange(PropertyEvent evt) {
		// empty method
	}
	
	protected JTextField buildRepositoryIdTextField() {
		return new JTextField();
	}
	
	protected JTextField buildFeedIdTextField() {
		return new JTextField();
	}
	
	/**
	 * With no model the value stays null, and setText(null) empties the field.
	 */
	protected void setValueRepositoryIdTextField() {
		String value = null;
		if(hasModel()) {
			value = getFeedChooserModel().getRepositoryId();
		}
		getRepositoryIdTextField().setText(value);
	}
	
	protected void setValueFeedIdTextField() {
		String value = null;
		if(hasModel()) {
			value = getFeedChooserModel().getFeedId();
		}
		getFeedIdTextField().setText(value);
	}
	
	protected void setEnableState() {
		if(hasModel()) {
			getRepositoryIdTextField().setEnabled(true);
			getFeedIdTextField().setEnabled(true);
		} else {
			getRepositoryIdTextField().setEnabled(false);
			getFeedIdTextField().setEnabled(false);
		}
	}
	
	protected void addChildViewListeners() {
		FocusAdapter focusAdapter = new FocusAdapter() {

			// One adapter serves both fields and tells them apart by event source. Text typed
			// without a later focus change never reaches the model.
			public void focusLost(FocusEvent evt) {
				if(evt.getSource() == getRepositoryIdTextField()) {
					String repositoryId = getRepositoryIdTextField().getText();
					getFeedChooserModel().setRepositoryId(repositoryId);
				} else if(evt.getSource() == getFeedIdTextField()) {
					String feedId = getFeedIdTextField().getText();
					getFeedChooserModel().setFeedId(feedId);
				}
			}
		};
		getRepositoryIdTextField().addFocusListener(focusAdapter);
		getFeedIdTextField().addFocusListener(focusAdapter);
	}
	
	protected void removeChildViewListeners() {
		ViewUtils.removeFocusListeners(getRepositoryIdTextField());
		ViewUtils.removeFocusListeners(getFeedIdTextField());
	}
}
