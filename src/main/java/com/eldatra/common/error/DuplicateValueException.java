package com.eldatra.common.error;

import com.eldatra.common.util.misc.ReplacementAttemptedException;

/**
 * Thrown when a value that must be unique in a collection is added a second time. It is
 * unchecked, though many methods declare it.
 */
public class DuplicateValueException extends FetchRuntimeException {

   /** Wraps the refusal of a map that does not allow replacements. */
   public DuplicateValueException(ReplacementAttemptedException e) {
      // The refusal's message is reused and the refusal kept as the cause.
      super(e.getMessage(), e);
   }

   public DuplicateValueException(String duplicateValue, String collectionName) {
      // For example, "Duplicate value 'x' in agents".
      super("Duplicate value '" + duplicateValue + "' in " + collectionName);
   }
}
