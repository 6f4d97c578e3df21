package com.eldatra.tokenization.tokenizers.basic;

import com.eldatra.tokenization.api.Token;
import com.eldatra.tokenization.api.TokenFactory;
import com.eldatra.tokenization.impl.AbstractTokenizer;
import com.eldatra.tokenization.impl.BasicTokenList;

/**
 * The "Basic" tokenizer. Tokens are runs of letters and digits and single other characters;
 * whitespace separates tokens. Tokens have no type (0). It knows no wildcards, only the
 * matchers registered with it.
 */
public class BasicTokenizer extends AbstractTokenizer {

   public String getId() {
      return "Basic";
   }

   public String getVersionString() {
      return "1.0";
   }

   protected void scan(String text, TokenFactory factory, BasicTokenList list) {
      int n = text.length();
      int i = 0;
      while (i < n) {
         // A character that is not a letter or digit is a token by itself: "ab, 12" gives "ab",
         // "," and "12".
         int end = i + 1;
         if (Character.isLetterOrDigit(text.charAt(i))) {
            while (end < n && Character.isLetterOrDigit(text.charAt(end))) {
               end++;
            }
         }
         // Whitespace is skipped one character at a time.
         if (!Character.isWhitespace(text.charAt(i))) {
            list.addToken((Token) factory.createToken(text.substring(i, end), 0, i));
         }
         i = end;
      }
   }
}
