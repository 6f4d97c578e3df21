package com.eldatra.tokenization.tokenizers.stalker;

import com.eldatra.tokenization.api.TokenFactory;

/**
 * The "Stalker" token factory: creates {@link StalkerToken}s.
 */
public class StalkerTokenFactory implements TokenFactory {

   public Object createToken(String text, int type, int begin) {
      // The type is kept whole, kind and flags together.
      return StalkerToken.newInstance(text, type, begin);
   }
}
