package com.eldatra.wrap.extract.rules;

/**
 * Thrown when no disjunct of a rule carries the identifier looked for.
 */
public class DisjunctNotFoundException extends DataRuleException {

   public DisjunctNotFoundException() {
      super("Disjunct not found.");
   }

   /**
    * @param side 1 when the begin disjuncts were searched, 2 for the end disjuncts
    */
   public DisjunctNotFoundException(String message, int side) {
      // Any side other than 1 is reported as the end disjuncts.
      super(message + (side == 1 ? " (begin disjuncts)" : " (end disjuncts)"));
   }
}
