package com.eldatra.tokenization.tokenizers.stalker;

import com.eldatra.tokenization.api.Token;
import com.eldatra.tokenization.api.TokenFactory;
import com.eldatra.tokenization.impl.AbstractTokenizer;
import com.eldatra.tokenization.impl.BasicTokenList;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Stalker" tokenizer. Tokens are HTML tags (and comments), runs of letters and digits, and
 * single punctuation characters; whitespace separates tokens. A run is a longest sequence of
 * HTML tags, or of other tokens; its first and last tokens are flagged.
 * <p>
 * Wildcards: <code>\d</code> number, <code>&#92;u</code> all caps, <code>\c</code> initial capital,
 * <code>\l</code> lower case, <code>\a</code> alphabetic, <code>\w</code> word,
 * <code>\+</code> punctuation, <code>\&lt;</code> HTML tag, <code>\@</code> word or
 * punctuation, <code>\.</code> any token; <code>\[ \]</code> first and last of a run of HTML
 * tags, <code>\1 \9</code> first and last of a run of text.
 */
public class StalkerTokenizer extends AbstractTokenizer {

   public StalkerTokenizer() {
      // Each kind becomes bit 1 << kind, so words is 1 | 2 | 4 | 8 | 16 = 31.
      int words = kinds(new int[] {StalkerToken.NUMBER, StalkerToken.ALL_CAPS,
         StalkerToken.INITIAL_CAP, StalkerToken.ALL_LOWER_CASE, StalkerToken.OTHER_ALPHANUMERIC});
      registerMatcher("d", new StalkerWildcard(kinds(new int[] {StalkerToken.NUMBER})));
      registerMatcher("u", new StalkerWildcard(kinds(new int[] {StalkerToken.ALL_CAPS})));
      registerMatcher("c", new StalkerWildcard(kinds(new int[] {StalkerToken.INITIAL_CAP})));
      registerMatcher("l", new StalkerWildcard(kinds(new int[] {StalkerToken.ALL_LOWER_CASE})));
      registerMatcher("a", new StalkerWildcard(kinds(new int[] {StalkerToken.ALL_CAPS,
         StalkerToken.INITIAL_CAP, StalkerToken.ALL_LOWER_CASE})));
      registerMatcher("w", new StalkerWildcard(words));
      registerMatcher("+", new StalkerWildcard(kinds(new int[] {StalkerToken.PUNCTUATION})));
      registerMatcher("<", new StalkerWildcard(kinds(new int[] {StalkerToken.HTML_TAG})));
      // Words and punctuation: 31 | 64 = 95.
      registerMatcher("@", new StalkerWildcard(words | kinds(new int[] {StalkerToken.PUNCTUATION})));
      // -1 has every bit set.
      registerMatcher(".", new StalkerWildcard(-1));
      // Same flag as \1; only the boolean argument sets the two apart.
      registerMatcher("[", new StalkerWildcard(StalkerToken.FIRST_OF_RUN, true));
      registerMatcher("]", new StalkerWildcard(StalkerToken.LAST_OF_RUN, true));
      registerMatcher("1", new StalkerWildcard(StalkerToken.FIRST_OF_RUN, false));
      registerMatcher("9", new StalkerWildcard(StalkerToken.LAST_OF_RUN, false));
   }

   private static int kinds(int[] kinds) {
      int set = 0;
      for (int i = 0; i < kinds.length; i++) {
         set |= 1 << kinds[i];
      }
      return set;
   }

   public String getId() {
      return "Stalker";
   }

   public String getVersionString() {
      return "1.0";
   }

   protected void scan(String text, TokenFactory factory, BasicTokenList list) {
      // Each span is {begin, end, kind}; flags need the neighbours, so tokens are made after.
      List spans = new ArrayList();
      int n = text.length();
      int i = 0;
      while (i < n) {
         char c = text.charAt(i);
         // Whitespace makes no token and does not end a run, so "a b" is one run of text.
         if (Character.isWhitespace(c)) {
            i++;
            continue;
         }
         // Tags are tried first; a '<' that starts no tag becomes punctuation.
         int end = tagEnd(text, i);
         int kind = StalkerToken.HTML_TAG;
         if (end < 0) {
            end = i + 1;
            if (Character.isLetterOrDigit(c)) {
               while (end < n && Character.isLetterOrDigit(text.charAt(end))) {
                  end++;
               }
               kind = wordKind(text, i, end);
            }
            else {
               kind = StalkerToken.PUNCTUATION;
            }
         }
         spans.add(new int[] {i, end, kind});
         i = end;
      }
      for (int k = 0; k < spans.size(); k++) {
         int[] span = (int[]) spans.get(k);
         boolean html = isHtml(spans, k);
         int type = span[2];
         // A run ends where HTML-ness changes: in "<p><b>Hi there", <p> and Hi are first, <b> and
         // there last; a lone token gets both flags, and <p> gets type 7 | 16 | 64 = 87.
         if (k == 0 || isHtml(spans, k - 1) != html) {
            type |= StalkerToken.FIRST_OF_RUN;
         }
         if (k == spans.size() - 1 || isHtml(spans, k + 1) != html) {
            type |= StalkerToken.LAST_OF_RUN;
         }
         if (html) {
            type |= StalkerToken.HTML_RUN;
         }
         list.addToken((Token) factory.createToken(text.substring(span[0], span[1]), type, span[0]));
      }
   }

   private static boolean isHtml(List spans, int k) {
      return ((int[]) spans.get(k))[2] == StalkerToken.HTML_TAG;
   }

   /**
    * Returns the end of the HTML tag or comment that begins at i, or -1 if none does: a tag is
    * '&lt;' followed by a letter, '/', '!' or '?', up to the next '&gt;' with no '&lt;' before it.
    */
   private static int tagEnd(String text, int i) {
      // A '<' at the end of the text starts no tag.
      if (text.charAt(i) != '<' || i + 1 >= text.length()) {
         return -1;
      }
      char c = text.charAt(i + 1);
      // So "a < b" and "<3" hold no tag.
      if (!Character.isLetter(c) && c != '/' && c != '!' && c != '?') {
         return -1;
      }
      int end;
      if (text.startsWith("<!--", i)) {
         // A comment ends at the first "-->" after "<!--", so "<!-->" does not close itself.
         end = text.indexOf("-->", i + 4);
         return (end < 0) ? -1 : end + 3;
      }
      end = text.indexOf('>', i + 1);
      int next = text.indexOf('<', i + 1);
      // In "<b <i>" the first '<' fails because another '<' comes before '>', giving "<", "b" and
      // "<i>".
      return (end < 0 || (next >= 0 && next < end)) ? -1 : end + 1;
   }

   /** Returns the kind of the run of letters and digits from begin to end. */
   private static int wordKind(String text, int begin, int end) {
      // Characters that are neither digits nor cased letters count only in the length, which
      // leaves OTHER_ALPHANUMERIC.
      int digits = 0;
      int upper = 0;
      int lower = 0;
      for (int i = begin; i < end; i++) {
         char c = text.charAt(i);
         if (Character.isDigit(c)) {
            digits++;
         }
         else if (Character.isUpperCase(c)) {
            upper++;
         }
         else if (Character.isLowerCase(c)) {
            lower++;
         }
      }
      int length = end - begin;
      if (digits == length) {
         return StalkerToken.NUMBER;
      }
      // A single capital such as "A" is ALL_CAPS, being tested before INITIAL_CAP.
      if (upper == length) {
         return StalkerToken.ALL_CAPS;
      }
      if (lower == length) {
         return StalkerToken.ALL_LOWER_CASE;
      }
      // "Hello" has upper 1 and lower 4 of 5; "iPhone" fails the first-letter test and is
      // OTHER_ALPHANUMERIC.
      if (upper == 1 && lower == length - 1 && Character.isUpperCase(text.charAt(begin))) {
         return StalkerToken.INITIAL_CAP;
      }
      return StalkerToken.OTHER_ALPHANUMERIC;
   }
}
