package com.eldatra.tokenization.api;

import java.util.Iterator;

/**
 * An ordered list of tokens.
 */
public interface TokenList {

   /** Returns the number of tokens. */
   int size();

   /** Returns the token at the given index. */
   Token getToken(int index);

   /** Returns an iterator over the tokens, in order. */
   Iterator iterator();
}
