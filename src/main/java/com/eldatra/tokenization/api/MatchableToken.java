package com.eldatra.tokenization.api;

/**
 * A token that knows where it lies in the tokenized string, so that matchers can be applied to
 * it and text can be cut from the source around it.
 */
public interface MatchableToken extends Token {

   /** Returns the character offset of the token in the tokenized string. */
   int getBegin();
}
