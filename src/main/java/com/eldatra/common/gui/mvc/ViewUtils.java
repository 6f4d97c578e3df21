package com.eldatra.common.gui.mvc;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;

/**
 * Removes the listeners that a view added to its child components. The listeners of Swing
 * itself (look and feel, caret, tree and list internals) are left in place.
 */
public class ViewUtils
{
   /**
    * Tells whether the listener belongs to Swing or AWT rather than to the application.
    */
   private static boolean isToolkitListener(EventListener listener)
   {
      // Decides by the class name prefix, so an anonymous or inner listener counts by its outer
      // class's package, and any class in these packages is kept.
      String name = listener.getClass().getName();
      return name.startsWith("javax.") || name.startsWith("java.")
         || name.startsWith("sun.") || name.startsWith("com.sun.");
   }

   /**
    * Removes the action listeners of the combo box.
    */
   public static void removeActionListeners(JComboBox comboBox)
   {
      // Iterates over the array returned before any removal, so the removals do not shift it.
      ActionListener[] listeners = comboBox.getActionListeners();
      for (int i = 0; i < listeners.length; i++)
      {
         if (!isToolkitListener(listeners[i]))
         {
            comboBox.removeActionListener(listeners[i]);
         }
      }
   }

   /**
    * Removes the Action and the action listeners of the button.
    */
   public static void removeActions(AbstractButton button)
   {
      // The Action is detached first, so it is not among the listeners scanned next.
      button.setAction(null);
      ActionListener[] listeners = button.getActionListeners();
      for (int i = 0; i < listeners.length; i++)
      {
         if (!isToolkitListener(listeners[i]))
         {
            button.removeActionListener(listeners[i]);
         }
      }
   }

   /**
    * Removes the focus listeners of the component.
    */
   public static void removeFocusListeners(JComponent component)
   {
      FocusListener[] listeners = component.getFocusListeners();
      for (int i = 0; i < listeners.length; i++)
      {
         if (!isToolkitListener(listeners[i]))
         {
            component.removeFocusListener(listeners[i]);
         }
      }
   }

   /**
    * Removes the key listeners of the component.
    */
   public static void removeKeyListeners(JComponent component)
   {
      KeyListener[] listeners = component.getKeyListeners();
      for (int i = 0; i < listeners.length; i++)
      {
         if (!isToolkitListener(listeners[i]))
         {
            component.removeKeyListener(listeners[i]);
         }
      }
   }

   /**
    * Removes the list selection listeners of the selection model.
    */
   public static void removeListSelectionListeners(DefaultListSelectionModel selectionModel)
   {
      // Takes DefaultListSelectionModel because the ListSelectionModel interface offers no way to
      // list its listeners.
      ListSelectionListener[] listeners = selectionModel.getListSelectionListeners();
      for (int i = 0; i < listeners.length; i++)
      {
         if (!isToolkitListener(listeners[i]))
         {
            selectionModel.removeListSelectionListener(listeners[i]);
         }
      }
   }

   /**
    * Removes the tree selection listeners of the tree.
    */
   public static void removeTreeSelectionListeners(JTree tree)
   {
      TreeSelectionListener[] listeners = tree.getTreeSelectionListeners();
      for (int i = 0; i < listeners.length; i++)
      {
         if (!isToolkitListener(listeners[i]))
         {
            tree.removeTreeSelectionListener(listeners[i]);
         }
      }
   }
}
