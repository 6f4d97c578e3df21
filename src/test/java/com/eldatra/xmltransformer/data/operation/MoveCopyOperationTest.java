package com.eldatra.xmltransformer.data.operation;

import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import junit.framework.TestCase;

/**
 * MOVE_COPY picks each source's destination by DOM relationship, in its order of preference, and
 * falls back to the destination closest by common ancestor.
 */
public class MoveCopyOperationTest extends TestCase {

   public void testMoveChoosesDestinationByRelationshipThenByCommonAncestor() throws Exception {
      // Item a is inside Box, next to that Box's Target; Item b lies two levels under Far, beside
      // no destination.
      String xml = "<Root>"
         + "<Box><Item>a</Item><Target/></Box>"
         + "<Far><Deep><Item>b</Item></Deep><Target/></Far>"
         + "</Root>";
      MoveCopyOperation operation = new MoveCopyOperation();
      operation.setType(OperationType.getOperationType(OperationType.ID_MOVE_COPY));
      operation.setNodeRetriever(new XPathNodeRetriever("//Item"));
      // One retriever with two expressions, so Box and both Targets are all candidate
      // destinations.
      XPathNodeRetriever destinations = new XPathNodeRetriever("//Box");
      destinations.addXPathString("//Target");
      operation.setDestinationNodeRetriever(destinations);
      // Nothing asks for a copy, and the output shows the sources removed, leaving Deep empty.
      operation.setInsertLocation(MoveCopyOperation.LOCATION_LAST_CHILD);

      TransformedDocument after = operation.apply(new TransformedDocument(Nodes.parse(xml)), null, null);

      // Item a is a child of Box (relationship 1), preferred to being Target's preceding sibling
      // (6); Item b stands in no relationship to any destination, and Far/Target shares the closer
      // common ancestor with it.
      assertEquals("<Root>"
         + "<Box><Target/><Item>a</Item></Box>"
         + "<Far><Deep/><Target><Item>b</Item></Target></Far>"
         + "</Root>", Nodes.toStringWithoutFormatting(after.getXmlDocument().getDocumentElement()));
   }
}
