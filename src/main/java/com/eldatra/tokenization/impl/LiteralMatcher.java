package com.eldatra.tokenization.impl;

import com.eldatra.tokenization.api.MatchableToken;
import com.eldatra.tokenization.api.TokenMatcher;

/**
 * Matches a token whose text equals the given text, case-sensitively.
 */
public class LiteralMatcher implements TokenMatcher {

   private String m_text;

   public LiteralMatcher(String text) {
      m_text = text;
   }

   public String getText() {
      return m_text;
   }

   /**
    * Always case-sensitive, even against case-insensitive tokens; offset and type play no part.
    */
   public boolean matches(MatchableToken token) {
      return m_text.equals(token.getText());
   }
}
