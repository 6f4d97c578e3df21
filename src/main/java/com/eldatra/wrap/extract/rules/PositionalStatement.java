package com.eldatra.wrap.extract.rules;

/**
 * One step of a disjunct: a search for matchers or a jump over tokens.
 */
public abstract class PositionalStatement {

   /**
    * Tells whether the statement can be applied.
    */
   public abstract boolean isValid();

   /**
    * Appends the rule text of the statement, e.g. forward(...) or jump(2).
    */
   public abstract void appendToStringBuffer(StringBuffer sb);

   /**
    * @throws InvalidPositionalStatementException if the statement is not valid
    */
   protected void validate() throws InvalidPositionalStatementException {
      // Turns a false isValid into an exception for callers that need one.
      if (!isValid()) {
         throw new InvalidPositionalStatementException();
      }
   }

   public String toString() {
      // Subclasses write their rule text once, in appendToStringBuffer, and toString reuses it.
      StringBuffer sb = new StringBuffer();
      appendToStringBuffer(sb);
      return sb.toString();
   }
}
