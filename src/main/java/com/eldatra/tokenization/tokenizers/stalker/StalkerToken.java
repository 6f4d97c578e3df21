package com.eldatra.tokenization.tokenizers.stalker;

import com.eldatra.tokenization.impl.BasicToken;

/**
 * A token of the "Stalker" tokenizer. Its type holds the kind of the token in the low four bits
 * and the run flags above them.
 */
public class StalkerToken extends BasicToken {

   /** Kinds. */
   public static final int NUMBER = 0;
   public static final int ALL_CAPS = 1;
   public static final int INITIAL_CAP = 2;
   public static final int ALL_LOWER_CASE = 3;
   public static final int OTHER_ALPHANUMERIC = 4;
   public static final int PUNCTUATION = 6;
   public static final int HTML_TAG = 7;

   /** Flags: first and last token of a run, and a run of HTML tags rather than text. */
   public static final int FIRST_OF_RUN = 16;
   public static final int LAST_OF_RUN = 32;
   public static final int HTML_RUN = 64;

   /**
    * Keeps bits 0 to 3; the flags start at 16, so kinds and flags never overlap.
    */
   private static final int s_kindMask = 15;

   private int m_type;

   private StalkerToken(String text, int type, int begin) {
      // Stalker tokens are always case-sensitive.
      super(text, begin, false);
      m_type = type;
   }

   /** @param type the kind of the token and its flags */
   public static StalkerToken newInstance(String text, int type, int begin) {
      return new StalkerToken(text, type, begin);
   }

   /** Returns true if the token is of the given kind. */
   public boolean isType(int kind) {
      // For type 87 (7 | 16 | 64), isType(HTML_TAG) is true.
      return (m_type & s_kindMask) == kind;
   }

   /** Returns true if the token has the given flag. */
   public boolean hasFlag(int flag) {
      // A mask of several flags gives true if any one of them is set.
      return (m_type & flag) != 0;
   }
}
