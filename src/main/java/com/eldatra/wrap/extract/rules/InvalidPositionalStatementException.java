package com.eldatra.wrap.extract.rules;

/**
 * Thrown when a positional statement is not valid, e.g. a search statement without matchers.
 */
public class InvalidPositionalStatementException extends DataRuleException {

   /**
    * Fixed message; PositionalStatement.validate raises it when isValid is false.
    */
   public InvalidPositionalStatementException() {
      super("Invalid positional statement.");
   }
}
