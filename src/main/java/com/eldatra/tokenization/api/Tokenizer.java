package com.eldatra.tokenization.api;

import java.util.List;

/**
 * Splits text into tokens, and reads and writes the matcher syntax of rules.
 * <p>
 * Matcher text: plain text is literal and is tokenized the same way as pages, giving one literal
 * matcher a token. A backslash escapes the next character: <code>\n \r \t \_</code> (space),
 * <code>\\</code> and <code>\)</code> are literal characters; any other escaped character names
 * a registered matcher, for example <code>\$</code> for the matcher registered as "$".
 */
public interface Tokenizer {

   /** Returns the id of the tokenizer, such as "Stalker" or "Basic". */
   String getId();

   /** Returns the version of the tokenizer. */
   String getVersionString();

   /**
    * Tokenizes the text; the factory creates the tokens.
    *
    * @return a list of the created tokens, in order
    */
   TokenList tokenize(String text, TokenFactory factory);

   /**
    * Returns the list of {@link Matcher}s the matcher text describes.
    *
    * @throws IllegalArgumentException if the text names no known matcher or ends with a
    *    single backslash
    */
   List parseMatchers(String text);

   /** Returns the matcher text of a list of matchers; the inverse of {@link #parseMatchers}. */
   String matchersToString(List matchers);

   /** Registers a matcher under a one-character name, written <code>\name</code>. */
   void registerMatcher(String name, Matcher matcher);
}
