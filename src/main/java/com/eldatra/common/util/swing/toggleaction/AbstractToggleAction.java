package com.eldatra.common.util.swing.toggleaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * An action with an on/off state (Action.SELECTED_KEY) that each performance toggles; toggle
 * buttons and check boxes built on it show the state. Subclasses call super.actionPerformed.
 */
public abstract class AbstractToggleAction extends AbstractAction
{
   /**
    * Builds the action, off, with the given name.
    */
   public AbstractToggleAction(String name)
   {
      super(name);
      putValue(Action.SELECTED_KEY, Boolean.FALSE);
   }

   /**
    * Toggles the state; from a toggling button, takes the button's state (which it already toggled).
    */
   public void actionPerformed(ActionEvent e)
   {
      boolean selected;
      // A toggle button bound to this action has already flipped its own model; flipping the state
      // again would undo the click.
      if (e != null && e.getSource() instanceof AbstractButton
         && ((AbstractButton) e.getSource()).getAction() == this
         && ((AbstractButton) e.getSource()).getModel() instanceof JToggleButton.ToggleButtonModel)
      {
         selected = ((AbstractButton) e.getSource()).isSelected();
      }
      else
      {
         // A missing or non-Boolean state counts as off, so the first toggle turns it on.
         selected = !Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
      }
      putValue(Action.SELECTED_KEY, Boolean.valueOf(selected));
   }
}
