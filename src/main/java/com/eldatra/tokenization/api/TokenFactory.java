package com.eldatra.tokenization.api;

/**
 * Creates the tokens a tokenizer finds.
 */
public interface TokenFactory {

   /**
    * Returns a new token.
    *
    * @param text the exact text of the token
    * @param type the tokenizer's type code of the token, with its flags
    * @param begin the character offset of the token in the tokenized string
    */
   Object createToken(String text, int type, int begin);
}
