package com.eldatra.tokenization.api;

/**
 * A matcher that tests one token.
 */
public interface TokenMatcher extends Matcher {

   /** Returns true if the token matches. */
   boolean matches(MatchableToken token);
}
