package com.eldatra.common.gui.mvc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Holds the Action type that controllers build their actions from.
 */
public class ActionManager
{
   /**
    * A named Swing action whose work is done by actionPerformedCustom.
    */
   public abstract static class Action extends AbstractAction
   {
      /**
       * Builds the action with the given name, which buttons show as their label.
       */
      public Action(String name)
      {
         // The name is stored as the action's NAME value.
         super(name);
      }

      /**
       * Runs actionPerformedCustom.
       */
      public void actionPerformed(ActionEvent e)
      {
         // Subclasses put their work in actionPerformedCustom instead of overriding this method.
         actionPerformedCustom(e);
      }

      /**
       * The work of the action.
       */
      public abstract void actionPerformedCustom(ActionEvent e);
   }
}
