/*
 * Supplies the Open and Save actions for a feed view, keyed by ACTION_LOAD_FEED and
 * ACTION_SAVE_FEED, each with an icon resource. Open lets the user pick a repository item and, if
 * it is a feed, makes it the controller's model. Save persists the current feed and then its
 * repository's schedule. modelChange matches three event names but does nothing for any of them.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.ActionManager;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.feed.data.Feed;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryItemChooserModel;
import com.eldatra.repository.gui.RepositoryItemChooser;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Controller for the Feed user interface.
 */
public class FeedController
        extends Controller {
  /**
   * Action ids used as keys in both the icon map and the action map, so each action finds its
   * icon.
   */
  public static final String ACTION_SAVE_FEED = "SaveFeed";
  public static final String ACTION_LOAD_FEED = "LoadFeed";

  public FeedController(FeedView view) {
    super(view);
    initialize();
  }

  public Feed getFeed() {
    return (Feed) getModel();
  }

  public void setFeed(Feed newValue) {
    setModel(newValue);
  }

  public void modelChange(PropertyEvent evt) {
    if (evt.getPropertyName().equals("Model") ||
            evt.getPropertyName().equals("owner") ||
            evt.getPropertyName().equals("agentWrapperForNewRepository")) {
      // Put code here if you need to reset child controller models.
    }
  }

  protected Map buildActionIdToIconResourceIdMapCustom() {
    Map map = new HashMap();
    map.put(ACTION_LOAD_FEED, "images/Open20.gif");
    map.put(ACTION_SAVE_FEED, "images/Save20.gif");
    return map;
  }

  protected Map buildActionIdToActionMapCustom() {
    Map map = new HashMap();

    map.put(ACTION_LOAD_FEED,
    new ActionManager.Action("Open...") {
      public void actionPerformedCustom(ActionEvent e) {
        // When there is a model the chooser opens on the current feed's repository; otherwise
        // nothing is preselected.
        RepositoryItemChooserModel model = new RepositoryItemChooserModel();

        if(hasModel()) {
          Repository repository = getFeed().getRepository();
          model.setSelectedRepository(repository);
        }

        RepositoryItemChooser chooser = new RepositoryItemChooser(model);
        int rc = chooser.showOpenDialog(getView());
        // Only a return code of 0 goes on. The node must also be of type "FEED"; otherwise an
        // invalid-type message is shown and the model is left unchanged.
        if(rc == 0) {
          if(!model.isSelectedNodeOfType("FEED")) {
            chooser.showInvalidTypeMessage(getView(), "FEED");
          } else {
            // Replaces the controller's model with the chosen feed.
            setFeed((Feed) model.getSelectedNode().getItem());
          }
        }
      }
    });

    map.put(ACTION_SAVE_FEED,
    new ActionManager.Action("Save...") {
      public void actionPerformedCustom(ActionEvent e) {
        // Without a model the action does nothing, not even the confirmation message.
        if(hasModel()) {
          getFeed().saveOrUpdate();
          // The feed's job is kept in its repository's schedule.
          if(getFeed().getRepository().getSchedule() != null) {
            getFeed().getRepository().getSchedule().saveOrUpdate();
          }

          JOptionPane.showMessageDialog(getView(), "Feed saved.");
        }
      }
    });

    return map;
  }
}
