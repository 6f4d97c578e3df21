package com.eldatra.wrap.extract.core;

import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.extract.parser.ExtractionParser;

import junit.framework.TestCase;

/**
 * Leaf rules parsed by ExtractionParser and run by ExtractionAlgorithm, as the extractors run
 * them, on the paths that once went wrong.
 */
public class ExtractionAlgorithmSlipsTest extends TestCase {

   private static final String PAGE = "<html><body><p>City: <b>Boston</b> now</p></body></html>";

   /** "$" is known without wrap.extract.Extractor, and matches at the end of the parent range. */
   public void testEndOfParentAnchor() throws Exception {
      // forward(\$) matches at the very end, so the value runs to the end of the page.
      assertEquals("Boston</b> now</p></body></html>",
         extract("begin { forward(<b>) } end { forward(\\$) }", PAGE));
      // Searching backward from the end, the value stops before the matched "</body></html>".
      assertEquals("Boston</b> now</p>",
         extract("begin { forward(<b>) } end { backward(</body></html>\\$) }", PAGE));
   }

   public void testEmptyValueAtEndOfPage() throws Exception {
      // Begin lands at the end of the page. jump(0) must then give an empty value, not an error.
      assertEquals("", extract("begin { forward(</html>) } end { jump(0) }", PAGE));
   }

   /** The XPath reaches the plug-in without the backslash that escapes ")" in rule text. */
   public void testEscapedParenthesisInGenericRule() throws Exception {
      String xml = "<rss><item><title>First</title></item><item><title>Second</title></item></rss>";
      // Without the backslash, ")" would close xpath(...). The plug-in must receive
      // "//item[last()]/title".
      assertEquals("Second", extract("extractfromxml { xpath(//item[last(\\)]/title) }", xml));
   }

   /**
    * Runs one leaf rule over the whole tokenized page, with no ExtractionContext.
    */
   static String extract(String rule, String page) throws Exception {
      TokenizationContext ctx = TokenizationContext.newInstance("Stalker", "Stalker");
      LeafEctNode leaf = new LeafEctNode();
      leaf.setName("Leaf");
      leaf.setItemExtraction(ExtractionParser.tryCreateRule(rule, ctx));
      Range range = new Range(ctx.tokenize(page));
      return ExtractionAlgorithm.extractIdtFromRoot(null, leaf, range, page).getExtractedContent();
   }
}
