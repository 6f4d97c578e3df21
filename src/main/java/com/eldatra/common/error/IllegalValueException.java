package com.eldatra.common.error;

/**
 * Thrown when a variable has a value it may not take.
 */
public class IllegalValueException extends FetchCheckedException {

   public IllegalValueException(String variableName, String expectation, String actualValue) {
      // Example: ("port", "Must be positive.", "-1") gives "Illegal value for port: '-1'. Must be
      // positive."
      super("Illegal value for " + variableName + ": '" + actualValue + "'. " + expectation);
   }
}
