package com.eldatra.tokenization.tokenizers.stalker;

import com.eldatra.tokenization.api.MatchableToken;
import com.eldatra.tokenization.api.TokenMatcher;

/**
 * Matches {@link StalkerToken}s of some kinds, or the first or last token of a run of HTML tags
 * or of text.
 */
public class StalkerWildcard implements TokenMatcher {

   private int m_kinds;
   private int m_runFlag;
   private boolean m_htmlRun;

   /** Matches tokens whose kind is in the bit set kinds (bit k for kind k). */
   StalkerWildcard(int kinds) {
      m_kinds = kinds;
   }

   /** Matches tokens with the run flag, in a run of HTML tags or of text. */
   StalkerWildcard(int runFlag, boolean htmlRun) {
      // All kind bits are set, so with a run flag of zero this matches every kind from 0 through
      // HTML_TAG.
      m_kinds = -1;
      m_runFlag = runFlag;
      m_htmlRun = htmlRun;
   }

   public boolean matches(MatchableToken token) {
      if (!(token instanceof StalkerToken)) {
         return false;
      }
      StalkerToken stalkerToken = (StalkerToken) token;
      // A non-zero run flag decides alone, and the kind bits are not consulted.
      if (m_runFlag != 0) {
         return stalkerToken.hasFlag(m_runFlag)
            && stalkerToken.hasFlag(StalkerToken.HTML_RUN) == m_htmlRun;
      }
      // Only kinds 0 through HTML_TAG are tested, so any higher bits in the kinds set are ignored.
      for (int kind = 0; kind <= StalkerToken.HTML_TAG; kind++) {
         if ((m_kinds & (1 << kind)) != 0 && stalkerToken.isType(kind)) {
            return true;
         }
      }
      return false;
   }
}
