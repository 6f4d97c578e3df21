package com.eldatra.common.gui.mvc;

import com.eldatra.common.data.mvc.Model;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.data.object.PropertyListener;

import javax.swing.JPanel;

/**
 * A panel that shows a Model. Subclass constructors call initialize(), which builds the
 * controller, the child components and their layout, then listens to the model and to the
 * controller. Model events reach modelChange, controller events controllerChange; replacing
 * the model sends a "Model" event to both the controller and the view.
 */
public abstract class View extends JPanel implements PropertyListener
{
   /** The name of the event sent when the model is replaced. */
   private static final String PROPERTY_MODEL = "Model";

   /** The shown model, may be null. */
   private Model m_model;

   /** The controller, may be null. */
   private Controller m_controller;

   /** Passes the controller's events to controllerChange. */
   private PropertyListener m_controllerListener;

   /**
    * Builds the view of the model (which may be null).
    */
   public View(Model model)
   {
      m_model = model;
   }

   /**
    * Builds the controller and the children, lays them out, adds the listeners and sets the
    * enable state.
    */
   public void initialize()
   {
      // The controller is built first because addModelListeners registers it on the model and the
      // later steps may use it.
      m_controller = buildController();
      buildChildViews();
      doChildViewLayout();
      addChildViewListeners();
      // An old model of null marks the first attachment for addModelListenersCustom.
      addModelListeners(null, m_model);
      if (m_controller != null)
      {
         // A separate listener, so controller events reach controllerChange rather than this
         // view's modelChange, which handles model events.
         m_controllerListener = new PropertyListener()
         {
            public void modelChange(PropertyEvent evt)
            {
               controllerChange(evt);
            }
         };
         m_controller.addPropertyListener(m_controllerListener);
      }
      // Runs last, once the children, the controller and the listeners all exist.
      setEnableState();
   }

   /**
    * Returns the model, or null.
    */
   public Model getModel()
   {
      return m_model;
   }

   /**
    * Tells whether the view has a model.
    */
   public boolean hasModel()
   {
      return m_model != null;
   }

   /**
    * Replaces the model and sends a "Model" event to the controller and to the view.
    */
   public void setModel(Model model)
   {
      Model oldModel = m_model;
      // The same model, including null to null, changes no listeners and sends no event.
      if (oldModel == model)
      {
         return;
      }
      // Listeners leave the old model before the field changes and join the new one after, so the
      // view is never registered on two models and the hooks see both.
      removeModelListeners(oldModel, model);
      m_model = model;
      addModelListeners(oldModel, model);

      // The controller hears first, so its state is already current when the view's modelChange
      // runs.
      PropertyEvent evt = new PropertyEvent(this, PROPERTY_MODEL);
      if (m_controller != null)
      {
         m_controller.modelChange(evt);
      }
      modelChange(evt);
   }

   /**
    * Returns the controller, or null.
    */
   public Controller getController()
   {
      return m_controller;
   }

   /**
    * Registers the controller and the view on the new model, then runs addModelListenersCustom.
    */
   private void addModelListeners(Model oldModel, Model newModel)
   {
      // With a null model only the custom hook runs.
      if (newModel != null)
      {
         if (m_controller != null)
         {
            newModel.addPropertyListener(m_controller);
         }
         newModel.addPropertyListener(this);
      }
      addModelListenersCustom(oldModel, newModel);
   }

   /**
    * Unregisters the controller and the view from the old model, then runs
    * removeModelListenersCustom.
    */
   private void removeModelListeners(Model oldModel, Model newModel)
   {
      if (oldModel != null)
      {
         if (m_controller != null)
         {
            oldModel.removePropertyListener(m_controller);
         }
         oldModel.removePropertyListener(this);
      }
      removeModelListenersCustom(oldModel, newModel);
   }

   /**
    * Returns the controller of this view (or null).
    */
   protected abstract Controller buildController();

   /**
    * Builds the child components and fills them from the model.
    */
   protected abstract void buildChildViews();

   /**
    * Lays the child components out on this panel.
    */
   protected abstract void doChildViewLayout();

   /**
    * Adds the listeners of the child components.
    */
   protected abstract void addChildViewListeners();

   /**
    * Removes the listeners of the child components.
    */
   protected abstract void removeChildViewListeners();

   /**
    * Enables and disables the child components after the state.
    */
   protected abstract void setEnableState();

   /**
    * Called after a property of the controller changed.
    */
   public abstract void controllerChange(PropertyEvent evt);

   /**
    * Hook for listening to objects related to the new model.
    */
   protected void addModelListenersCustom(Model oldModel, Model newModel)
   {
   }

   /**
    * Hook for no longer listening to objects related to the old model.
    */
   protected void removeModelListenersCustom(Model oldModel, Model newModel)
   {
   }
}
