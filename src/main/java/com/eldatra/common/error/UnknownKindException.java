package com.eldatra.common.error;

/**
 * Thrown when an int code names no known kind.
 */
public class UnknownKindException extends FetchCheckedException {

   public UnknownKindException(String variableName, String allowedValues, int actualValue) {
      // Example: ("mode", "0, 1", 7) gives "Unknown kind for mode: 7 (allowed: 0, 1)".
      super("Unknown kind for " + variableName + ": " + actualValue + " (allowed: " + allowedValues + ")");
   }
}
