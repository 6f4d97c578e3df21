/*
 * Turns matcher text with backslash escapes into a list of matchers, and writes such a list back
 * as text. Named matchers live in a per-instance map that registerMatcher fills. parseMatchers
 * looks names up in that map by one character, and matchersToString searches it by identity.
 * Literal text between escapes is split into tokens by the subclass's own scan, through tokenize.
 */
package com.eldatra.tokenization.impl;

import com.eldatra.tokenization.api.Matcher;
import com.eldatra.tokenization.api.Token;
import com.eldatra.tokenization.api.TokenFactory;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.api.Tokenizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The matcher syntax shared by the tokenizers (see {@link Tokenizer}). Subclasses split text
 * into tokens.
 */
public abstract class AbstractTokenizer implements Tokenizer {

   /** Escaped characters that stand for literal characters, and the characters they stand for. */
   private static final String s_literalEscapes = "nrt_\\)";
   /**
    * Paired with s_literalEscapes by index, so an escaped '_' at index 3 gives a space; both
    * strings must keep the same length and order.
    */
   private static final String s_literalCharacters = "\n\r\t \\)";

   private Map m_namedMatchers = new HashMap();

   /** Adds the tokens found in text to the list; the factory creates them. */
   protected abstract void scan(String text, TokenFactory factory, BasicTokenList list);

   public TokenList tokenize(String text, TokenFactory factory) {
      BasicTokenList list = new BasicTokenList();
      scan(text, factory, list);
      return list;
   }

   /**
    * A second registration under the same name replaces the first; only one-character names can be
    * reached from matcher text.
    */
   public void registerMatcher(String name, Matcher matcher) {
      m_namedMatchers.put(name, matcher);
   }

   public List parseMatchers(String text) {
      List matchers = new ArrayList();
      StringBuffer literal = new StringBuffer();
      int n = text.length();
      // Literal characters collect in the buffer until a named matcher or the end flushes them, so
      // "ab\dc" gives literal ab, the d matcher, then literal c.
      for (int i = 0; i < n; i++) {
         char c = text.charAt(i);
         if (c != '\\') {
            literal.append(c);
            continue;
         }
         if (++i == n) {
            throw new IllegalArgumentException("Matcher text ends with a backslash: " + text);
         }
         c = text.charAt(i);
         // Literal escapes are tried first, so a matcher registered as n, r, t or _ is never
         // reached here.
         int index = s_literalEscapes.indexOf(c);
         if (index >= 0) {
            literal.append(s_literalCharacters.charAt(index));
            continue;
         }
         Matcher matcher = (Matcher) m_namedMatchers.get(String.valueOf(c));
         if (matcher == null) {
            throw new IllegalArgumentException("Unknown matcher \\" + c + " in: " + text);
         }
         addLiteralMatchers(literal.toString(), matchers);
         literal.setLength(0);
         matchers.add(matcher);
      }
      addLiteralMatchers(literal.toString(), matchers);
      return matchers;
   }

   /** Adds one literal matcher for each token of the text, tokenized as pages are. */
   private void addLiteralMatchers(String text, List matchers) {
      // Literal text is tokenized as pages are, so an escaped space still separates literals; the
      // token type is dropped because literals compare text only.
      Iterator i = tokenize(text, new BasicTokenFactory()).iterator();
      while (i.hasNext()) {
         matchers.add(new LiteralMatcher(((Token) i.next()).getText()));
      }
   }

   public String matchersToString(List matchers) {
      StringBuffer b = new StringBuffer();
      Iterator i = matchers.iterator();
      while (i.hasNext()) {
         Matcher matcher = (Matcher) i.next();
         // The separating space is tokenized away on reparsing, so literals a and b print as "a
         // b".
         if (b.length() > 0) {
            b.append(' ');
         }
         if (matcher instanceof LiteralMatcher) {
            appendEscaped(((LiteralMatcher) matcher).getText(), b);
         }
         else {
            b.append('\\').append(nameOf(matcher));
         }
      }
      return b.toString();
   }

   private static void appendEscaped(String text, StringBuffer b) {
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         int index = s_literalCharacters.indexOf(c);
         if (index >= 0) {
            b.append('\\').append(s_literalEscapes.charAt(index));
         }
         else {
            b.append(c);
         }
      }
   }

   /**
    * Compares by identity; if one matcher is registered under several names, whichever the map
    * yields first is used.
    */
   private String nameOf(Matcher matcher) {
      Iterator i = m_namedMatchers.entrySet().iterator();
      while (i.hasNext()) {
         Map.Entry entry = (Map.Entry) i.next();
         if (entry.getValue() == matcher) {
            return (String) entry.getKey();
         }
      }
      throw new IllegalArgumentException("Matcher not registered with tokenizer " + getId()
         + ": " + matcher);
   }
}
