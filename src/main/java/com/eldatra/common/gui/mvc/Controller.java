package com.eldatra.common.gui.mvc;

import com.eldatra.common.data.mvc.Model;
import com.eldatra.common.data.object.PropertyListener;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * The controller of a View: it holds the view's actions and the selection state of the view.
 * Its own properties (get/setPropertyValue, fireReplaceObjectPropertyEvent) reach the view's
 * controllerChange; the events of the view's model reach modelChange.
 */
public abstract class Controller extends Model implements PropertyListener
{
   /** The view this controller belongs to. */
   private View m_view;

   /** Action id to Action. */
   private Map m_actionMap;

   /**
    * Builds the controller of the view. Subclass constructors then call initialize().
    */
   public Controller(View view)
   {
      super(false);
      m_view = view;
      // Starts empty so that getAction returns null rather than failing before initialize() runs.
      m_actionMap = new HashMap();
   }

   /**
    * Runs preInitializeCustom, builds the actions and their icons, and runs initializeCustom.
    */
   public void initialize()
   {
      preInitializeCustom();
      // Replaces the whole map, so actions exist only from here on; icons are attached next
      // because they are looked up in this map.
      m_actionMap = buildActionIdToActionMapCustom();
      Map iconMap = buildActionIdToIconResourceIdMapCustom();
      for (Iterator i = iconMap.entrySet().iterator(); i.hasNext();)
      {
         Map.Entry entry = (Map.Entry) i.next();
         Action action = getAction((String) entry.getKey());
         // The resource resolves against the subclass's class, so a relative path is relative to
         // that subclass's package.
         URL url = getClass().getResource((String) entry.getValue());
         // An id without an action, or a resource that is not found, is skipped without error.
         if (action != null && url != null)
         {
            action.putValue(Action.SMALL_ICON, new ImageIcon(url));
         }
      }
      initializeCustom();
   }

   /**
    * Hook run first by initialize(), before the actions are built.
    */
   public void preInitializeCustom()
   {
   }

   /**
    * Hook run last by initialize(), where subclasses reset their state.
    */
   public void initializeCustom()
   {
   }

   /**
    * Returns the map of action id to ActionManager.Action of this controller.
    */
   protected Map buildActionIdToActionMapCustom()
   {
      return new HashMap();
   }

   /**
    * Returns the map of action id to icon resource, relative to the controller's class.
    */
   protected Map buildActionIdToIconResourceIdMapCustom()
   {
      return new HashMap();
   }

   /**
    * Returns the action of the given id, or null.
    */
   public Action getAction(String actionId)
   {
      // Returns null for an unknown id, and for every id before initialize().
      return (Action) m_actionMap.get(actionId);
   }

   /**
    * Returns the view.
    */
   public View getView()
   {
      return m_view;
   }

   /**
    * Returns the view's model.
    */
   public Model getModel()
   {
      return m_view.getModel();
   }

   /**
    * Replaces the view's model.
    */
   public void setModel(Model model)
   {
      m_view.setModel(model);
   }

   /**
    * Tells whether the view has a model.
    */
   public boolean hasModel()
   {
      return getModel() != null;
   }

   /**
    * Tells the view that the named controller property was replaced.
    */
   public void fireReplaceObjectPropertyEvent(String propertyName, Object oldValue, Object newValue)
   {
      // Old and new values are not passed on; listeners get only the property name.
      firePropertyEvent(propertyName);
   }
}
