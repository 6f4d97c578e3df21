package com.eldatra.wrap.extract.rules;

/**
 * Thrown when a disjunct holds no positional statement.
 */
public class InvalidDisjunctException extends DataRuleException {

   /**
    * Takes no detail; every empty disjunct gets the same message.
    */
   public InvalidDisjunctException() {
      super("Disjunct without positional statements.");
   }
}
