package com.eldatra.common.util.misc;

import com.eldatra.common.error.FetchRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * Static helpers for Perl 5 regular expressions (Jakarta ORO). A malformed expression comes back
 * as a FetchRuntimeException wrapping ORO's MalformedPatternException.
 */
public class RegExps {

   private RegExps() {
   }

   /** Compiles a case-sensitive pattern that may be shared between threads. */
   public static Pattern compilePattern(String regex) {
      try {
         // READ_ONLY_MASK lets threads share the Pattern. The String overloads compile again on
         // every call; compile once for repeated use.
         return new Perl5Compiler().compile(regex, Perl5Compiler.READ_ONLY_MASK);
      }
      catch (MalformedPatternException e) {
         throw new FetchRuntimeException("Malformed regular expression: '" + regex + "'", e);
      }
   }

   /** Tells whether some part of the text matches. */
   public static boolean contains(String text, String regex) {
      // A new Perl5Matcher for each call, because a matcher holds the state of its last match.
      return new Perl5Matcher().contains(text, compilePattern(regex));
   }

   /** Tells whether the whole text matches. */
   public static boolean exactlyMatches(String text, String regex) {
      return new Perl5Matcher().matches(text, compilePattern(regex));
   }

   /** Returns each match in the text, left to right, as a String. */
   public static List getAllMatches(String text, String regex) {
      List matches = new ArrayList();
      Pattern pattern = compilePattern(regex);
      Perl5Matcher matcher = new Perl5Matcher();
      // The input keeps its offset, so each contains() below resumes after the previous match.
      PatternMatcherInput input = new PatternMatcherInput(text);
      while (matcher.contains(input, pattern)) {
         matches.add(matcher.getMatch().toString());
      }
      return matches;
   }

   /** Replaces every match; the substitution may name groups as $1, $2, ... */
   public static String substituteAllMatches(String text, String regex, String substitution) {
      return substituteAllMatches(text, compilePattern(regex), new Perl5Substitution(substitution));
   }

   public static String substituteAllMatches(String text, Pattern pattern, Perl5Substitution substitution) {
      // SUBSTITUTE_ALL puts no limit on the number of matches replaced.
      return Util.substitute(new Perl5Matcher(), pattern, substitution, text, Util.SUBSTITUTE_ALL);
   }

   /** Replaces the first match only. */
   public static String substituteFirstMatch(String text, String regex, String substitution) {
      // The limit 1 replaces at most one match, the leftmost.
      return Util.substitute(new Perl5Matcher(), compilePattern(regex), new Perl5Substitution(substitution), text, 1);
   }
}
