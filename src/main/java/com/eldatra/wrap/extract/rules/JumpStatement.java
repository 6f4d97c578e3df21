package com.eldatra.wrap.extract.rules;

/**
 * Moves the cursor by a number of tokens: forward when it is 0 or more, backward when negative.
 */
public class JumpStatement extends PositionalStatement {

   private int m_numberOfTokens;

   /**
    * Any int is accepted; zero counts as a forward jump.
    */
   public JumpStatement(int numberOfTokens) {
      m_numberOfTokens = numberOfTokens;
   }

   public int numberOfTokens() {
      return m_numberOfTokens;
   }

   /**
    * Every jump is valid, so validate never throws for one.
    */
   public boolean isValid() {
      return true;
   }

   public void appendToStringBuffer(StringBuffer sb) {
      sb.append("jump(").append(m_numberOfTokens).append(")");
   }
}
