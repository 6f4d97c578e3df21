package com.eldatra.wrap.extract.rules;

/**
 * Thrown when a rule has no begin or end disjunct, or its text cannot be parsed.
 */
public class InvalidRuleException extends DataRuleException {

   public InvalidRuleException() {
      super("Invalid rule.");
   }

   public InvalidRuleException(String message) {
      super(message);
   }

   /**
    * Passes on another failure, such as rule text that could not be parsed.
    */
   public InvalidRuleException(Exception cause) {
      super(cause);
   }
}
