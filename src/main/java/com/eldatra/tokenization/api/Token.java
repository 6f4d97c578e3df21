package com.eldatra.tokenization.api;

/**
 * A piece of tokenized text.
 */
public interface Token {

   /** Returns the exact text of the token, as found in the tokenized string. */
   String getText();
}
