package com.eldatra.tokenization.utils;

import com.eldatra.tokenization.api.Matcher;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.api.Tokenizer;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.tokenization.tokenizers.basic.BasicTokenizer;
import com.eldatra.tokenization.tokenizers.stalker.StalkerTokenizer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The available tokenizers, "Stalker" and "Basic", one shared instance each.
 */
public class TokenizationUtils {

   /**
    * Insertion-ordered, so registering a matcher visits the Stalker tokenizer before the Basic
    * one.
    */
   private static Map s_tokenizers = new LinkedHashMap();

   static {
      Tokenizer stalker = new StalkerTokenizer();
      Tokenizer basic = new BasicTokenizer();
      // A tokenizer whose id repeated an earlier one's would replace it here, leaving only one of
      // them reachable.
      s_tokenizers.put(stalker.getId(), stalker);
      s_tokenizers.put(basic.getId(), basic);
   }

   private TokenizationUtils() {
   }

   /** Returns the tokenizer with the given id. */
   public static Tokenizer getTokenizer(String id) {
      // An unknown id, null included, throws here instead of handing back a null tokenizer.
      Tokenizer tokenizer = (Tokenizer) s_tokenizers.get(id);
      if (tokenizer == null) {
         throw new IllegalArgumentException("Unknown tokenizer id: " + id);
      }
      return tokenizer;
   }

   /** Registers the matcher under the name with every tokenizer. */
   public static void registerMatcherForAllAvailableTokenizers(String name, Matcher matcher) {
      // Every tokenizer gets the same matcher instance under the same name.
      Iterator i = s_tokenizers.values().iterator();
      while (i.hasNext()) {
         ((Tokenizer) i.next()).registerMatcher(name, matcher);
      }
   }

   /** Tokenizes the text with the "Stalker" tokenizer into basic tokens. */
   public static TokenList buildTokenList(String text) {
      return TokenizationContext.newInstance("Stalker", "Basic").tokenize(text);
   }
}
