package com.eldatra.tokenization.impl;

import com.eldatra.tokenization.api.TokenFactory;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.api.Tokenizer;
import com.eldatra.tokenization.tokenizers.stalker.StalkerTokenFactory;
import com.eldatra.tokenization.utils.TokenizationUtils;

/**
 * A tokenizer paired with the factory that creates its tokens.
 */
public class TokenizationContext {

   private Tokenizer m_tokenizer;
   private TokenFactory m_tokenFactory;

   private TokenizationContext(Tokenizer tokenizer, TokenFactory tokenFactory) {
      m_tokenizer = tokenizer;
      m_tokenFactory = tokenFactory;
   }

   /**
    * Returns a context for the tokenizer and token factory with the given ids, "Stalker" or
    * "Basic".
    */
   public static TokenizationContext newInstance(String tokenizerId, String tokenFactoryId) {
      TokenFactory tokenFactory;
      // Ids are matched exactly, case included; null or any other id throws.
      if ("Stalker".equals(tokenFactoryId)) {
         tokenFactory = new StalkerTokenFactory();
      }
      else if ("Basic".equals(tokenFactoryId)) {
         tokenFactory = new BasicTokenFactory();
      }
      else {
         throw new IllegalArgumentException("Unknown token factory id: " + tokenFactoryId);
      }
      return newInstance(tokenizerId, tokenFactory);
   }

   public static TokenizationContext newInstance(String tokenizerId, TokenFactory tokenFactory) {
      // Any tokenizer may pair with any factory: the Basic tokenizer with the Stalker factory
      // gives StalkerTokens of type 0, that is kind NUMBER with no flags.
      return new TokenizationContext(TokenizationUtils.getTokenizer(tokenizerId), tokenFactory);
   }

   public Tokenizer getTokenizer() {
      return m_tokenizer;
   }

   /** Tokenizes the text; the result is a {@link BasicTokenList}. */
   public TokenList tokenize(String text) {
      // Each call returns a new list.
      return m_tokenizer.tokenize(text, m_tokenFactory);
   }
}
