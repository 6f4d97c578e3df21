package com.eldatra.wrap.agent;

import com.eldatra.other.dom.Nodes;

import junit.framework.TestCase;

import org.w3c.dom.Document;

/**
 * The content rules of a wrapper.xml, parsed as the agent loader parses it and read child by
 * child into the ProcessingRule of an extraction node.
 */
public class ProcessingRuleFactoryTest extends TestCase {

   public void testContentRulesReadIntoProcessingRule() {
      // Rule 6 is present but unchecked; only rule 15 carries a pattern.
      Document xmlDoc = Nodes.parse("<CRULES>"
         + "<CRULE id=\"1\" checked=\"yes\"/>"
         + "<CRULE id=\"6\" checked=\"no\"/>"
         + "<CRULE id=\"15\" checked=\"yes\"><Pattern>a+</Pattern><Subst/></CRULE>"
         + "</CRULES>");

      // The factory is given the CRULES element itself, not the document.
      ProcessingRule rule = (ProcessingRule)new ProcessingRuleFactory().buildObjectCustom(xmlDoc.getDocumentElement());

      // Rule 1 is a validation rule and is skipped; an empty Subst element reads as "".
      assertFalse(rule.shouldStripHtml());
      // The checked rule 15 turns on the regular expression, with its Pattern text kept unchanged.
      assertTrue(rule.shouldApplyRegExpr());
      assertEquals("a+", rule.getRegExprPattern());
      assertEquals("", rule.getRegExprSubst());
   }
}
