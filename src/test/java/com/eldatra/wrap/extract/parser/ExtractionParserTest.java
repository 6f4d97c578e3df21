/*
 * Checks how ExtractionParser reads rule text: malformed rules are refused, backslash escapes
 * reach the matchers, jump accepts padded numbers, and a negative begin jump is flagged as a
 * compatibility problem.
 */
package com.eldatra.wrap.extract.parser;

import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.extract.rules.InvalidRuleException;
import com.eldatra.wrap.extract.rules.Rule;

import junit.framework.TestCase;

/**
 * Rule text read by the two lexers and the committed RuleParser.
 */
public class ExtractionParserTest extends TestCase {

   private TokenizationContext m_ctx = TokenizationContext.newInstance("Stalker", "Stalker");

   public void testMalformedRuleIsRefused() {
      String rule = "begin [ forward(<td>) ] end [ forward(</td>) ]";
      // Square brackets instead of braces: tryCreateRule must throw InvalidRuleException, while
      // createRule returns null for this text and for an unclosed rule.
      try {
         ExtractionParser.tryCreateRule(rule, m_ctx);
         fail("rule accepted");
      }
      catch (InvalidRuleException e) {
         // expected
      }
      assertNull(ExtractionParser.createRule(rule, m_ctx));
      assertNull(ExtractionParser.createRule("begin { forward(<td>) } end { forward(</td>", m_ctx));
   }

   public void testEscapedContentReachesMatchers() throws Exception {
      Rule rule = (Rule) ExtractionParser.tryCreateRule(
         "begin { forward(f(x\\)) } end { forward(\\w) }", m_ctx);
      // The escaped parenthesis stays in the matcher's content as "\)" and the first unescaped )
      // ends it; toString prints blocks in square brackets, one command per line.
      assertEquals("begin [\nforward(f ( x \\))\n] end [\nforward(\\w)\n]", rule.toString());
   }

   public void testJumpContentMayHaveSpaces() throws Exception {
      Rule rule = (Rule) ExtractionParser.tryCreateRule("begin { forward(<b>) } end { forward(</b>) jump( -1 ) }", m_ctx);
      assertTrue(rule.toString(), rule.toString().indexOf("jump(-1)") > 0);
   }

   public void testNegativeJumpMakesBackwardBeginRule() {
      // Only the negative begin jump is flagged; the same end with a positive begin jump is not.
      assertTrue(ExtractionParser.has20aCompatibilityProblem("begin { jump(-2) } end { jump(1) }", m_ctx));
      assertFalse(ExtractionParser.has20aCompatibilityProblem("begin { jump(2) } end { jump(1) }", m_ctx));
   }
}
