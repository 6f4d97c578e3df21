package com.eldatra.common.data.object;

/**
 * Listens to the property changes of a model (views and controllers).
 */
public interface PropertyListener
{
   /**
    * Called after a property of the model changed.
    */
   void modelChange(PropertyEvent evt);
}
