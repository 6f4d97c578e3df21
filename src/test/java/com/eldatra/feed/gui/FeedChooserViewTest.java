package com.eldatra.feed.gui;

import com.eldatra.feed.data.FeedChooserModel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import junit.framework.TestCase;

/**
 * The feed chooser view over its model: it shows the model's values, follows property changes,
 * writes edits back on focus loss, and follows a model swap.
 */
public class FeedChooserViewTest extends TestCase
{
   public void testViewFollowsModelAndWritesBack()
   {
      FeedChooserModel model = new FeedChooserModel();
      model.setRepositoryId("agents/sampleuser");
      model.setFeedId("news");
      // The view takes the model's values when it is built.
      FeedChooserView view = new FeedChooserView(model);

      assertEquals("agents/sampleuser", view.getRepositoryIdTextField().getText());
      assertEquals("news", view.getFeedIdTextField().getText());
      assertTrue(view.getFeedIdTextField().isEnabled());

      // A property change reaches only the field it names.
      assertTrue(model.setFeedId("weather"));
      // Setting the same value again reports no change.
      assertFalse(model.setFeedId("weather"));
      assertEquals("weather", view.getFeedIdTextField().getText());

      // An edit is written to the model when the field loses the focus.
      JTextField field = view.getRepositoryIdTextField();
      field.setText("agents/other");
      // Focus loss is fired by hand because no window is shown.
      FocusListener[] listeners = field.getFocusListeners();
      for (int i = 0; i < listeners.length; i++)
      {
         listeners[i].focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
      }
      assertEquals("agents/other", model.getRepositoryId());

      // A swapped model refreshes both fields; the old one no longer drives the view.
      FeedChooserModel other = new FeedChooserModel();
      other.setRepositoryId("r2");
      other.setFeedId("f2");
      view.setModel(other);
      assertEquals("r2", view.getRepositoryIdTextField().getText());
      assertEquals("f2", view.getFeedIdTextField().getText());
      // After the swap, changes on the old model must not reach the view.
      model.setFeedId("stale");
      assertEquals("f2", view.getFeedIdTextField().getText());

      // Without a model the fields are emptied and disabled.
      view.setModel(null);
      // A null model empties the fields rather than failing.
      assertEquals("", view.getFeedIdTextField().getText());
      assertFalse(view.getFeedIdTextField().isEnabled());
   }
}
