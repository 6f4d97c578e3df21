/*
 * These tests check that operations are loaded from their stored XML and applied correctly. Each
 * test builds the XML for one or more operations as a string with the operation, retriever and
 * moveCopy helpers. It then either runs them through transform, which loads them with load and
 * applies them with Transformer, or calls Operation.apply directly to inspect the affected nodes.
 * Results are compared as unformatted XML strings. The last test also saves a loaded
 * transformation and reloads it before running it.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformationFactory;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.apply.Transformer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Operations loaded by TransformationFactory from their stored XML and applied by Transformer.
 */
public class OperationsTransformationTest extends TestCase {

   public void testXslStepTransformsTheDocument() {
      String xsl = "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
            + "<xsl:template match=\"/\"><Count><xsl:value-of select=\"count(//Row)\"/></Count></xsl:template>"
            + "</xsl:stylesheet>";
      // Escaping each "<" makes the stylesheet plain text inside XslString rather than child
      // elements of it; ">" may stay as is in XML text.
      String operation = operation("XSL", "/", "<XslString>" + xsl.replaceAll("<", "&lt;") + "</XslString>");

      // The output is the stylesheet's result rather than the input: count(//Row) over the two Row
      // elements gives 2.
      assertEquals("<Count>2</Count>", transform(operation, "<Root><Row/><Row/></Root>"));
   }

   public void testStringUtilsDeletesWhitespace() {
      // The argument elements are left empty because this function needs none.
      String operation = operation("STRINGUTILS", "//Code", "<StrFunction>" + StringUtilsOperation.FN_DELETE_WHITE_SPACE
            + "</StrFunction><Arg1/><Arg2/><Arg3/>"
            + "<ApplyToNodeName>false</ApplyToNodeName><NewNodeForResult>false</NewNodeForResult>");

      // " A B 1 2 " becomes "AB12", so leading, trailing and inner spaces are all removed.
      assertEquals("<Root><Code>AB12</Code></Root>", transform(operation, "<Root><Code> A B 1 2 </Code></Root>"));
   }

   public void testRowsWithoutKeyAreComparedByTheirOwnValue() {
      // The concatenated operations run in document order, duplicates first and then sort; with
      // empty keys each Row is compared by its own text.
      String operations = operation("REMOVE_DUPLICATE", "//List", "<DuplicateKey/>")
            + operation("SORT", "//List", "<SortKey/><OrderByNode/><OrderByKey/><SortType>0</SortType>");

      // Trace: c,a,c,b loses its second c to give c,a,b, which the sort turns into a,b,c.
      assertEquals("<Root><List><Row>a</Row><Row>b</Row><Row>c</Row></List></Root>",
            transform(operations, "<Root><List><Row>c</Row><Row>a</Row><Row>c</Row><Row>b</Row></List></Root>"));
   }

   public void testMoveAsParentGivesEachSourceItsOwnDestination() {
      String operation = moveCopy("//Item", "//Customer", MoveCopyOperation.LOCATION_PARENT);

      // The single Customer is moved into every Item, so each Item ends up holding its own
      // Customer.
      assertEquals("<Root><Order><Item>2<Customer>c</Customer></Item><Item>1<Customer>c</Customer></Item></Order></Root>",
            transform(operation, "<Root><Order><Customer>c</Customer><Item>1</Item><Item>2</Item></Order></Root>"));
   }

   public void testMoveAsParentOfAllSiblingsMarksTheMovedSiblings() throws Exception {
      // The operation is applied directly instead of through Transformer so that the set of nodes
      // affected after the move can be read.
      Operation operation = (Operation)load(moveCopy("//Group", "//B", MoveCopyOperation.LOCATION_PARENT_OF_ALL_SIBLINGS))
            .getOperations().get(0);
      // A LinkedHashSet keeps insertion order, which makes the names' toString comparison below
      // deterministic.
      Set nodesAffectedAfter = new LinkedHashSet();

      // The second argument is an empty set; the third collects the affected nodes.
      operation.apply(new TransformedDocument(Nodes.parse("<Root><Group/><List><B>1</B><C>2</C></List></Root>")),
            new LinkedHashSet(), nodesAffectedAfter);

      Set names = new LinkedHashSet();
      for (Iterator i = nodesAffectedAfter.iterator(); i.hasNext();) {
         names.add(((Node)i.next()).getNodeName());
      }
      // Group is expected first, then both siblings B and C, not only the matched B.
      assertEquals("[Group, B, C]", names.toString());
   }

   public void testMoveOfAttributeTakesItFromItsOwner() {
      String operation = moveCopy("//Item/@id", "//Target", MoveCopyOperation.LOCATION_LAST_CHILD);

      // The id attribute leaves Item and appears on Target, not on both.
      assertEquals("<Root><Item/><Target id=\"1\"/></Root>", transform(operation, "<Root><Item id=\"1\"/><Target/></Root>"));
   }

   public void testLookupOfEmptyElementGivesItTheNotFoundValue() {
      // TableType and TableLocation are empty, so the table is given inline with one entry, A to
      // Alpha.
      String operation = operation("LOOKUP_VALUE", "//Code", "<TableType/><TableLocation/><LookupTable><Entry><Key>A</Key>"
            + "<Value>Alpha</Value></Entry></LookupTable><ReplaceWithNotFoundValueIfNotFound>true"
            + "</ReplaceWithNotFoundValueIfNotFound><NotFoundValue>?</NotFoundValue>");

      // "A" finds its key; the empty Code finds none and gets the not-found value "?".
      assertEquals("<Root><Code>Alpha</Code><Code>?</Code></Root>", transform(operation, "<Root><Code>A</Code><Code/></Root>"));
   }

   public void testInsertAsParentOfAllSiblingsWrapsMatchingSiblingsOnce() {
      String operation = operation("INSERT", "//Item", "<NodeType>" + InsertOperation.TYPE_ELEMENT + "</NodeType><InsertLocation>"
            + InsertOperation.LOCATION_PARENT_INCLUDE_SIBLINGS + "</InsertLocation><NewName>Items</NewName><NewValue/>");

      // Both Items are wrapped in a single Items element rather than one wrapper each.
      assertEquals("<Root><List><Items><Item>1</Item><Item>2</Item></Items></List></Root>",
            transform(operation, "<Root><List><Item>1</Item><Item>2</Item></List></Root>"));
   }

   public void testCountReplacesRowsWithTheirNumber() {
      String operation = operation("AGGREGATE", "//Row", "<AggregateFunction>" + AggregateOperation.FUNCTION_COUNT
            + "</AggregateFunction>");

      // The two Row elements collapse into one Row holding their count, 2.
      assertEquals("<Root><List><Row>2</Row></List></Root>",
            transform(operation, "<Root><List><Row><Name>a</Name></Row><Row><Name>b</Name></Row></List></Root>"));
   }

   public void testSplitOfAttributeAddsItsPartsToTheOwner() {
      String operation = operation("SPLIT", "//Person/@names", "<SplitExpression>,</SplitExpression>"
            + "<OutputNodeNames>Name</OutputNodeNames><ShouldCopy>false</ShouldCopy>"
            + "<ShouldUniquelyNameOutputNodes>false</ShouldUniquelyNameOutputNodes>");

      // "a,b" is split on the comma into two Name elements added after Age, and the names
      // attribute is gone.
      assertEquals("<Root><Person><Age>3</Age><Name>a</Name><Name>b</Name></Person></Root>",
            transform(operation, "<Root><Person names=\"a,b\"><Age>3</Age></Person></Root>"));
   }

   public void testFullOuterJoinWithEmptyListKeepsTheRows() {
      // JoinWithNode uses ../Names, a path relative to each matched Prices element.
      String operation = operation("JOIN", "//Prices", "<SourceKey>" + retriever("Id") + "</SourceKey><JoinWithNode>"
            + retriever("../Names") + "</JoinWithNode><JoinWithKey>" + retriever("Id") + "</JoinWithKey>"
            + "<JoinType>" + JoinOperation.TYPE_FULL_OUTER + "</JoinType><NewNodeForResult>false</NewNodeForResult>");
      String input = "<Root><Prices><Row><Id>1</Id><P>5</P></Row></Prices><Names/></Root>";

      // The empty Names list must leave the input unchanged.
      assertEquals(input, transform(operation, input));
   }

   public void testSavedTransformationKeepsDateFormatAndRenderedHtml() {
      String operations = operation("ENTITY_EXTRACTOR", "//When", "<NewNodeForResult>false</NewNodeForResult>")
            + operation("STRING_TO_XML", "//When", "<NewNodeForResult>false</NewNodeForResult>")
            + operation("CUSTOM_DATE_NORMALIZER_1", "//When", "<DateExpansionLimitValue>6</DateExpansionLimitValue>"
                  + "<DateExpansionLimitTimeUnit>2</DateExpansionLimitTimeUnit><InputDateFormat>1</InputDateFormat>"
                  + "<NewNodeForResult>false</NewNodeForResult>")
            + operation("EXTRACT_NEWS_FROM_HTML", "//Show", "<Html>" + retriever("Page") + "</Html><Url/>"
                  + "<ExtractAuthor>false</ExtractAuthor><ExtractBody>false</ExtractBody><ExtractDate>false</ExtractDate>"
                  + "<ExtractTitle>false</ExtractTitle><ExtractRenderedHtml>true</ExtractRenderedHtml>");
      // The cast exposes buildPersistentDataCustom, which the generic factory type does not
      // declare here.
      TransformationFactory factory = (TransformationFactory)ObjectFactory.getFactory(Transformation.class);
      // Saving and then rebuilding makes the assertions check that each operation's settings
      // survive a save and load.
      Document saved = (Document)factory.buildPersistentDataCustom(load(operations));
      Map data = new HashMap();
      data.put(TransformationFactory.TRANSFORMATION, saved.getDocumentElement());
      Transformation reloaded = (Transformation)factory.buildObjectCustom(data);
      Document input = Nodes.parse("<Show><When>Opens 05/09/2008</When><Page>x</Page></Show>");
      // The HTML is set after parsing, so its tags stay as text in Page instead of becoming
      // elements.
      Nodes.getChildNode(input.getDocumentElement(), "Page").getFirstChild()
            .setNodeValue("<html><body><p>Talks resumed on <b>Sunday</b>.</p></body></html>");

      Document output = Transformer.getCurrent().transform(new TransformedDocument(input), reloaded).getOutput()
            .getXmlDocument();

      // European format: day first.
      assertEquals("2008/09/05", output.getElementsByTagName("StartDate").item(0).getTextContent());
      // The rendered HTML keeps the paragraph but drops the inner b tags.
      assertEquals("<p>Talks resumed on Sunday.</p>", output.getElementsByTagName("RenderedHtml").item(0).getTextContent());
   }

   /**
    * Every move uses the same fixed settings: MultipleNodeBehavior 1, descendants included and no
    * copy, so only the paths and insert location vary.
    */
   private static String moveCopy(String sources, String destinations, int insertLocation) {
      return operation("MOVE_COPY", sources, retriever(destinations) + "<InsertLocation>" + insertLocation
            + "</InsertLocation><MultipleNodeBehavior>1</MultipleNodeBehavior><IncludeDescendents>true</IncludeDescendents>"
            + "<Copy>false</Copy>");
   }

   /**
    * The type, XPath retriever and type-specific SubclassData make up one stored operation;
    * callers concatenate several to run them in order.
    */
   private static String operation(String type, String xpath, String subclassData) {
      return "<OPERATION><Type>" + type + "</Type>" + retriever(xpath) + "<SubclassData>" + subclassData
            + "</SubclassData></OPERATION>";
   }

   /**
    * Wraps a single XPath in the retriever markup; the same form is used for operation targets and
    * for keys inside SubclassData.
    */
   private static String retriever(String xpath) {
      return "<NODE_RETRIEVER><XPATHEXPRESSIONS><XPathExpression>" + xpath
            + "</XPathExpression></XPATHEXPRESSIONS></NODE_RETRIEVER>";
   }

   private static Transformation load(String operations) {
      Map data = new HashMap();
      // The operations are wrapped in a full TRANSFORMATION element with an output encoding and
      // empty samples.
      data.put(TransformationFactory.TRANSFORMATION, Nodes.parse("<TRANSFORMATION><Version>41</Version>"
            + "<OutputEncoding>UTF-8</OutputEncoding><Samples/><Operations>" + operations + "</Operations></TRANSFORMATION>")
            .getDocumentElement());
      // The factory reads the root element stored under the TRANSFORMATION key.
      return (Transformation)ObjectFactory.getFactory(Transformation.class).buildObjectCustom(data);
   }

   private static String transform(String operations, String inputXml) {
      // The output is serialised without formatting, so the expected strings carry no indentation
      // or line breaks.
      return Nodes.toStringWithoutFormatting(Transformer.getCurrent().transform(
            new TransformedDocument(Nodes.parse(inputXml)), load(operations)).getOutput().getXmlDocument());
   }
}
