/*
 * newOperation builds an APPLY_REGULAR_EXPRESSION operation aimed at //Phone. One test checks that
 * every match in a leaf's text is rewritten using the captured groups. The other checks that a
 * pattern that cannot compile surfaces from apply as a FetchRuntimeException carrying the regex
 * library's MalformedPatternException.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import junit.framework.TestCase;

import org.apache.oro.text.regex.MalformedPatternException;

/**
 * REGEX substitutes every match of a Perl 5 expression in a leaf's value, with group references.
 */
public class ApplyRegularExpressionOperationTest extends TestCase {

   private ApplyRegularExpressionOperation newOperation(String regularExpression, String substitution) {
      ApplyRegularExpressionOperation operation = new ApplyRegularExpressionOperation();
      operation.setType(OperationType.getOperationType(OperationType.ID_APPLY_REGULAR_EXPRESSION));
      operation.setNodeRetriever(new XPathNodeRetriever("//Phone"));
      operation.setRegularExpression(regularExpression);
      operation.setSubstitution(substitution);
      return operation;
   }

   public void testEveryMatchIsSubstitutedWithItsGroups() throws Exception {
      // $2/$1 swaps the two groups, so 555-1234 becomes 1234/555. The second number in the same
      // text must change too.
      ApplyRegularExpressionOperation operation = newOperation("(\\d{3})-(\\d{4})", "$2/$1");

      TransformedDocument after = operation.apply(
         new TransformedDocument(Nodes.parse("<Root><Phone>555-1234 or 555-9876</Phone></Root>")), null, null);

      assertEquals("1234/555 or 9876/555",
         after.getXmlDocument().getElementsByTagName("Phone").item(0).getTextContent());
   }

   public void testMalformedExpressionComesBackWrapped() throws Exception {
      // The unclosed group is accepted by the setter inside newOperation and rejected only once
      // apply runs.
      ApplyRegularExpressionOperation operation = newOperation("(\\d{3}", "x");
      try {
         // The two null arguments are enough for apply in both tests here.
         operation.apply(new TransformedDocument(Nodes.parse("<Root><Phone>555</Phone></Root>")), null, null);
         fail("a malformed expression was accepted");
      }
      catch (FetchRuntimeException e) {
         // RepositoryItemFilter tells a bad filter expression from other failures this way.
         assertNotNull(e.getLastWrappedThrowable(MalformedPatternException.class));
      }
   }
}
