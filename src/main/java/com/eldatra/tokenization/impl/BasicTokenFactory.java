package com.eldatra.tokenization.impl;

import com.eldatra.tokenization.api.TokenFactory;

/**
 * The "Basic" token factory: creates case-sensitive {@link BasicToken}s; the type is dropped.
 */
public class BasicTokenFactory implements TokenFactory {

   /**
    * Every token is case-sensitive; the type is dropped.
    */
   public Object createToken(String text, int type, int begin) {
      return new BasicToken(text, begin, false);
   }
}
