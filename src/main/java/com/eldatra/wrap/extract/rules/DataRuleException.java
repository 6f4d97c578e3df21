package com.eldatra.wrap.extract.rules;

import com.eldatra.common.error.FetchCheckedException;

/**
 * Thrown when a data rule cannot be built or applied.
 */
public class DataRuleException extends FetchCheckedException {

   public DataRuleException(String message) {
      super(message);
   }

   /**
    * Passes a failure raised elsewhere on to the superclass as it is.
    */
   public DataRuleException(Throwable wrapped) {
      super(wrapped);
   }
}
