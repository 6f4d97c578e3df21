/*
 * Runs extraction rules over a fixed HTML page tokenized by the Stalker tokenizer, and checks the
 * Basic tokenizer's subsequence matcher. extract parses the rule with the same tokenization
 * context that tokenizes the page and puts it on a single leaf node. It runs that node over one
 * Range covering the whole token list and returns the extracted content. positions prints an
 * IntList space-separated so that match positions compare as strings.
 */
package com.eldatra.tokenization;

import com.eldatra.common.util.misc.IntList;
import com.eldatra.tokenization.impl.BasicTokenList;
import com.eldatra.tokenization.impl.BasicTokenListSubsequenceMatcher;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.extract.core.ExtractionAlgorithm;
import com.eldatra.wrap.extract.core.LeafEctNode;
import com.eldatra.wrap.extract.core.Range;
import com.eldatra.wrap.extract.parser.ExtractionParser;

import java.util.Iterator;

import junit.framework.TestCase;

/**
 * Pages tokenized by the Stalker tokenizer and searched with rules through ExtractionAlgorithm.
 */
public class StalkerExtractionTest extends TestCase {

   /**
    * The double space in "Ada  Lovelace" is expected back unchanged, so the extracted content is
    * the page text between the matched tokens.
    */
   private static final String PAGE = "<html><body>\n<p>Name: <b>Ada  Lovelace</b>, born 1815.</p>\n"
      + "<table><tr><td class=\"year\">1843</td></tr></table></body></html>";

   public void testExtractsBoldText() throws Exception {
      // The begin rule moves forward past <b> and the end rule moves back to </b>, leaving the
      // bold text.
      assertEquals("Ada  Lovelace", extract("begin { forward(<b>) } end { backward(</b>) }"));
   }

   /** Token kinds, run flags, and a tag with attributes as one literal token. */
   public void testWildcardsAndTagLiterals() throws Exception {
      assertEquals("born 1815.", extract("begin { forward(</b> \\+) } end { forward(\\l \\d \\9) }"));
      assertEquals("1843", extract("begin { forward(<td class=\"year\">) } end { forward(\\d) }"));
   }

   public void testSubsequenceMatcherFindsCommonRunsInBothLists() {
      TokenizationContext ctx = TokenizationContext.newInstance("Basic", "Basic");
      BasicTokenList driving = (BasicTokenList) ctx.tokenize("a b c d e");
      // Tokens of the lookup list by position: x 0, a 1, b 2, c 3, y 4, d 5, e 6, a 7, b 8, c 9.
      BasicTokenList lookup = (BasicTokenList) ctx.tokenize("x a b c y d e a b c");
      Iterator i = new BasicTokenListSubsequenceMatcher(driving, lookup, 2).getMatches().iterator();
      BasicTokenListSubsequenceMatcher.Match abc = (BasicTokenListSubsequenceMatcher.Match) i.next();
      BasicTokenListSubsequenceMatcher.Match de = (BasicTokenListSubsequenceMatcher.Match) i.next();
      // Exactly two matches: "a b c" and "d e".
      assertFalse(i.hasNext());
      assertEquals(driving.tokenSubList(0, 3), abc.getList());
      assertEquals("0", positions(abc.getDrivingPositions()));
      // "a b c" occurs twice in the lookup list, at tokens 1 and 7.
      assertEquals("1 7", positions(abc.getLookupPositions()));
      assertEquals(driving.tokenSubList(3, 5), de.getList());
      assertEquals("3", positions(de.getDrivingPositions()));
      // "d e" starts at token 3 in the driving list and at token 5 in the lookup list.
      assertEquals("5", positions(de.getLookupPositions()));
   }

   private static String extract(String rule) throws Exception {
      TokenizationContext ctx = TokenizationContext.newInstance("Stalker", "Stalker");
      LeafEctNode leaf = new LeafEctNode();
      leaf.setName("Leaf");
      // The rule is parsed with the same context that tokenizes the page, so its literals are
      // Stalker tokens too.
      leaf.setItemExtraction(ExtractionParser.tryCreateRule(rule, ctx));
      Range range = new Range(ctx.tokenize(PAGE));
      // The page text is passed with the range, and the extracted content is cut from it.
      return ExtractionAlgorithm.extractIdt(null, leaf, range, PAGE).getExtractedContent();
   }

   private static String positions(IntList list) {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < list.size(); i++) {
         // A space goes before every element but the first, so an empty list gives "".
         b.append(i > 0 ? " " : "").append(list.get(i));
      }
      return b.toString();
   }
}
