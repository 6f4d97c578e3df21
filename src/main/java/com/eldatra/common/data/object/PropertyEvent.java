package com.eldatra.common.data.object;

import java.util.EventObject;

/**
 * Tells a listener that a property of its source changed. The property name is that of the
 * property, or "Model" when a view's model was replaced.
 */
public class PropertyEvent extends EventObject
{
   /** The name of the changed property. */
   private String m_propertyName;

   /**
    * Builds the event for the property of the given name of the source.
    */
   public PropertyEvent(Object source, String propertyName)
   {
      // EventObject refuses a null source with IllegalArgumentException, so every event names the
      // model or view it came from.
      super(source);
      m_propertyName = propertyName;
   }

   /**
    * Returns the name of the changed property.
    */
   public String getPropertyName()
   {
      return m_propertyName;
   }
}
