package com.eldatra.common.util.misc;

import com.eldatra.common.error.FetchRuntimeException;

/**
 * Thrown by TreeMapNoReplacements when a key that is already in the map is put again. It is
 * unchecked: callers that know their keys are unique put without a try.
 */
public class ReplacementAttemptedException extends FetchRuntimeException {

   /**
    * As a FetchRuntimeException, a duplicate key is also caught by handlers of that type.
    */
   public ReplacementAttemptedException(String message) {
      super(message);
   }
}
