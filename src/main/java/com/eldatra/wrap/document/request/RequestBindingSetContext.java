package com.eldatra.wrap.document.request;

/**
 * Type of object that groups 
 * {@link com.eldatra.wrap.document.request.RequestBindingSet}
 * instances in such a way that correct hierarchical (i.e.,
 *  parent/child) binding set relationships can be derived.
 * 
 * @see com.eldatra.wrap.document.request.RequestBindingSet
 */
public interface RequestBindingSetContext
{
   /**
    * Indicates if the specified 
    * <code>com.eldatra.wrap.document.request.RequestBindingSet</code>
    * object is a "more link" binding set within the current
    * context.
    * 
    * @param bindingSet The binding set to examine 
    * @return If <code>true</code>, indicates that the set is 
    *         a "more link" binding set; <code>false</code> indicates that
    *         the set is a normal binding set
    */
   boolean isMoreLink
   (
      RequestBindingSet bindingSet
   );
}
