package com.eldatra.tokenization.impl;

import com.eldatra.tokenization.api.MatchableToken;
import com.eldatra.tokenization.api.Token;

/**
 * A token made of its text and its offset in the tokenized string. Tokens are equal when their
 * texts are; the comparison ignores case when either token is case-insensitive.
 */
public class BasicToken implements MatchableToken {

   private String m_text;
   private int m_begin;
   private boolean m_caseInsensitive;

   /**
    * Protected so subclasses and factories in this package choose the case rule.
    */
   protected BasicToken(String text, int begin, boolean caseInsensitive) {
      m_text = text;
      m_begin = begin;
      m_caseInsensitive = caseInsensitive;
   }

   /** Returns a case-sensitive token at offset 0. */
   public static BasicToken newInstance(String text) {
      return new BasicToken(text, 0, false);
   }

   /** Returns a token at offset 0. */
   public static BasicToken newInstance(String text, boolean caseInsensitive) {
      return new BasicToken(text, 0, caseInsensitive);
   }

   /** Returns a copy of the token's text and offset (0 if it has none). */
   public static BasicToken newInstance(Token token, boolean caseInsensitive) {
      int begin = (token instanceof MatchableToken) ? ((MatchableToken) token).getBegin() : 0;
      return new BasicToken(token.getText(), begin, caseInsensitive);
   }

   public String getText() {
      return m_text;
   }

   public int getBegin() {
      return m_begin;
   }

   /**
    * The offset is ignored: tokens with the same text are equal wherever they lie, which lets
    * token lists be compared by text alone.
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof BasicToken)) {
         return false;
      }
      BasicToken other = (BasicToken) obj;
      // "Foo" equals "foo" when either side is case-insensitive.
      if (m_caseInsensitive || other.m_caseInsensitive) {
         return m_text.equalsIgnoreCase(other.m_text);
      }
      return m_text.equals(other.m_text);
   }

   /** Ignores case, so that it agrees with equals for case-insensitive tokens. */
   public int hashCode() {
      // Lower-cased so that tokens equal ignoring case share a hash code.
      return m_text.toLowerCase().hashCode();
   }

   public String toString() {
      return m_text;
   }
}
