/*
 * setUp writes a synonyms file and a candidate list into a fresh temp folder and serves
 * LINKED_ARTICLE from a loopback HttpServer. It then builds a TRANSFORMATION element whose
 * operations read those files and that URL, and loads it through the factory's buildObjectCustom.
 * That transformation runs once over a Listing of three Show elements, and the three output shows
 * are kept in fields for the tests to read. STRING_TO_XML is placed between each extractor and its
 * date normalizer on the same XPath, so every normalizer acts on what the previous operation left
 * there. tearDown stops the server and deletes the folder's files and then the folder.
 */
package com.eldatra.xmltransformer.data.apply;

import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformationFactory;
import com.eldatra.xmltransformer.data.TransformedDocument;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The text operations (FORMAT_HTML_TEXT, ENTITY_EXTRACTOR with CUSTOM_DATE_NORMALIZER_1,
 * EXTRACT_NEWS_FROM_HTML, NORMALIZE_TERM, RULE_BASED_ENTITY_EXTRACTOR with
 * CUSTOM_DATE_NORMALIZER_2) in one transformation, loaded by TransformationFactory and applied
 * by Transformer to a listing of two shows.
 */
public class TextOperationsTransformationTest extends TestCase {

   /**
    * Carries author and published-time metas plus a title with a site suffix. The expected results
    * take the title from the h1, the date from the meta, and the body from the middle div only,
    * leaving out the navigation and footer divs.
    */
   private static final String ARTICLE = "<html><head><title>Border talks | Daily</title>"
         + "<meta name=\"author\" content=\"Jane Doe\"><meta property=\"article:published_time\" content=\"2008-09-21\">"
         + "</head><body><div><p>Home</p><p>World</p></div><div><h1>Border talks resume</h1>"
         + "<p>Talks between the two countries resumed on Sunday.</p><p>Officials met at the crossing.</p></div>"
         + "<div><p>Copyright 2008</p></div></body></html>";
   /**
    * Has no metas and no h1. It is served at /quake for the second show, so its byline and date
    * must be found in the page text.
    */
   private static final String LINKED_ARTICLE = "<html><head><title>Quake</title></head><body>"
         + "<div>By John Smith</div><div>Published Oct 2, 2008</div>"
         + "<div><p>A strong quake shook the region.</p><p>No damage was reported.</p></div></body></html>";

   /**
    * Holds synonyms.xml and countries.xml; their paths are written into the NORMALIZE_TERM
    * configuration.
    */
   private File m_folder;
   private HttpServer m_server;
   /**
    * Output shows in listing order, filled by setUp and read by every test.
    */
   private Element m_show1;
   private Element m_show2;
   private Element m_show3;

   protected void setUp() throws Exception {
      // createTempFile reserves a unique name; deleting that file and then calling mkdir reuses
      // the name as a directory.
      m_folder = File.createTempFile("textops", "");
      m_folder.delete();
      m_folder.mkdir();
      File synonyms = new File(m_folder, "synonyms.xml");
      // Groups Afghanistan with Afghan and Pakistan with Pak under the set name country, which
      // NORMALIZE_TERM selects through SynonymsNames.
      Files.replaceContents(synonyms, "<SetOfSynonymGroupsMatchingSets><SynonymGroupsMatchingSet name=\"country\">"
            + "<SynonymGroup><Synonym>Afghanistan</Synonym><Synonym>Afghan</Synonym></SynonymGroup>"
            + "<SynonymGroup><Synonym>Pakistan</Synonym><Synonym>Pak</Synonym></SynonymGroup>"
            + "</SynonymGroupsMatchingSet></SetOfSynonymGroupsMatchingSets>");
      File candidates = new File(m_folder, "countries.xml");
      // Pakistan and Pak are separate candidates with codes PK and PAK. A term from their synonym
      // group therefore matches two candidates.
      Files.replaceContents(candidates, "<countries><object><name>Afghanistan</name><code>AF</code></object>"
            + "<object><name>Pakistan</name><code>PK</code></object><object><name>Pak</name><code>PAK</code></object>"
            + "</countries>");

      // Port 0 picks a free port, which setUp reads back from getAddress to build show 2's link.
      m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      m_server.createContext("/quake", new HttpHandler() {
         public void handle(HttpExchange exchange) throws IOException {
            byte[] page = LINKED_ARTICLE.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            // Passing the exact byte length makes the server send a fixed Content-Length before
            // the body is written.
            exchange.sendResponseHeaders(200, page.length);
            OutputStream out = exchange.getResponseBody();
            out.write(page);
            out.close();
         }
      });
      m_server.start();

      // With NewNodeForResult false, each result replaces the matched node's content, as the When
      // and Posted assertions show. EXTRACT_NEWS_FROM_HTML matches each Show and takes HTML from
      // its Page child and the URL from its Link child. NORMALIZE_TERM with Copy true writes the
      // matched code into a new CountryCode node.
      String transformationXml = "<TRANSFORMATION><Version>41</Version><OutputEncoding>UTF-8</OutputEncoding>"
            + "<Samples/><Operations>"
            + operation("FORMAT_HTML_TEXT", "//Description",
                  "<BeginFormatTags>[</BeginFormatTags><EndFormatTags>]</EndFormatTags><NewNodeForResult>false</NewNodeForResult>")
            + operation("ENTITY_EXTRACTOR", "//When", "<NewNodeForResult>false</NewNodeForResult>")
            + operation("STRING_TO_XML", "//When", "<NewNodeForResult>false</NewNodeForResult>")
            + operation("CUSTOM_DATE_NORMALIZER_1", "//When", "<DateExpansionLimitValue>6</DateExpansionLimitValue>"
                  + "<DateExpansionLimitTimeUnit>2</DateExpansionLimitTimeUnit><NewNodeForResult>false</NewNodeForResult>")
            + operation("EXTRACT_NEWS_FROM_HTML", "//Show", "<Html>" + retriever("Page") + "</Html><Url>"
                  + retriever("Link") + "</Url><ExtractAuthor>true</ExtractAuthor><ExtractBody>true</ExtractBody>"
                  + "<ExtractDate>true</ExtractDate><ExtractTitle>true</ExtractTitle>")
            + operation("NORMALIZE_TERM", "//Country", "<CandidatePath>" + candidates.getPath() + "</CandidatePath>"
                  + "<CandidateObjectIdentifier>//countries/object</CandidateObjectIdentifier>"
                  + "<CandidateAttributeNames>name</CandidateAttributeNames>"
                  + "<CandidateTransferAttributeNames>code</CandidateTransferAttributeNames>"
                  + "<SynonymsPath>" + synonyms.getPath() + "</SynonymsPath><SynonymsNames>country</SynonymsNames>"
                  + "<Copy>true</Copy><NewNodeName>CountryCode</NewNodeName>")
            + operation("RULE_BASED_ENTITY_EXTRACTOR", "//Posted", "<Language>ENGLISH_US</Language><NewNodeForResult>false</NewNodeForResult>")
            + operation("STRING_TO_XML", "//Posted", "<NewNodeForResult>false</NewNodeForResult>")
            + operation("CUSTOM_DATE_NORMALIZER_2", "//Posted", "<Language>ENGLISH_US</Language><NewNodeForResult>false</NewNodeForResult>")
            + "</Operations></TRANSFORMATION>";
      Map data = new HashMap();
      // buildObjectCustom finds the parsed TRANSFORMATION element under this key.
      data.put(TransformationFactory.TRANSFORMATION, Nodes.parse(transformationXml).getDocumentElement());
      Transformation transformation =
            (Transformation)ObjectFactory.getFactory(Transformation.class).buildObjectCustom(data);

      Document listing = Nodes.newDocument();
      listing.appendChild(listing.createElement("Listing"));
      // Show 1 has a formatted description, a three-day range with a time range, the synonym
      // Afghan, a posted time with no zone, and its article inline as Page.
      addShow(listing, "<p><b>Jazz Night</b> at the <i>Blue Room</i></p><p>Doors open at 6pm.</p>",
            "Sep 21 - 23, 2008 from 7pm - 10pm", "Afghan", "Posted on 21 September 2008 at 10:30 am", "Page", ARTICLE);
      // Show 2 has a single date at noon, the unknown country Atlantis, a posted time with a GMT+5
      // offset, and only a Link to the local server.
      addShow(listing, "Poetry reading", "Saturday, Oct 4, 2008 at noon", "Atlantis", "Oct 2, 2008 18:45 GMT+5",
            "Link", "http://127.0.0.1:" + m_server.getAddress().getPort() + "/quake");
      // With every other value null, show 3 has only a Country child, which exercises the
      // multiple-match case.
      addShow(listing, null, null, "Pak", null, null, null);

      // Runs inside setUp, which JUnit 3 calls before each test, so the whole transformation,
      // including the HTTP fetch, repeats per test.
      Document output = Transformer.getCurrent().transform(new TransformedDocument(listing), transformation)
            .getOutput().getXmlDocument();
      // getElementsByTagName returns elements in document order, so items 0 to 2 match the order
      // of the addShow calls.
      m_show1 = (Element)output.getDocumentElement().getElementsByTagName("Show").item(0);
      m_show2 = (Element)output.getDocumentElement().getElementsByTagName("Show").item(1);
      m_show3 = (Element)output.getDocumentElement().getElementsByTagName("Show").item(2);
   }

   protected void tearDown() throws Exception {
      m_server.stop(0);
      // The folder holds only the two files, so deleting them first lets the folder delete
      // succeed.
      File[] files = m_folder.listFiles();
      for (int i = 0; i < files.length; i++) {
         files[i].delete();
      }
      m_folder.delete();
   }

   public void testFormatHtmlTextRendersTextWithFormattedRunsMarked() {
      // Each bold or italic run is wrapped in the [ and ] format tags, and the paragraph break
      // becomes a newline.
      assertEquals("[Jazz Night] at the [Blue Room]\nDoors open at 6pm.", text(m_show1, "Description"));
   }

   public void testEntityExtractorFeedsTheEventsOfDateNormalizer1() {
      // A date range recurs daily, each day with the time range.
      assertEquals("<When><Event><EventName/><VenueName/><StartDate>2008/09/21</StartDate><EndDate/>"
            + "<StartTime>7pm</StartTime><EndTime>10pm</EndTime></Event>"
            + "<Event><EventName/><VenueName/><StartDate>2008/09/22</StartDate><EndDate/>"
            + "<StartTime>7pm</StartTime><EndTime>10pm</EndTime></Event>"
            + "<Event><EventName/><VenueName/><StartDate>2008/09/23</StartDate><EndDate/>"
            + "<StartTime>7pm</StartTime><EndTime>10pm</EndTime></Event></When>",
            Nodes.toStringWithoutFormatting(child(m_show1, "When")));
      // A single date with noon gives one event with StartTime 12:00pm and an empty EndTime.
      assertEquals("<When><Event><EventName/><VenueName/><StartDate>2008/10/04</StartDate><EndDate/>"
            + "<StartTime>12:00pm</StartTime><EndTime/></Event></When>",
            Nodes.toStringWithoutFormatting(child(m_show2, "When")));
   }

   public void testExtractNewsFromHtmlOrFromTheLinkedPage() {
      // The h1 text wins over the <title>, which carries the " | Daily" suffix.
      assertEquals("Border talks resume", text(m_show1, "Title"));
      assertEquals("Jane Doe", text(m_show1, "Author"));
      assertEquals("2008-09-21", text(m_show1, "Date"));
      // The body's paragraphs are joined with a blank line.
      assertEquals("Talks between the two countries resumed on Sunday.\n\nOfficials met at the crossing.",
            text(m_show1, "Body"));
      // No HTML: the page is fetched from the link; no metas, so title, byline and date come from the text.
      assertEquals("Quake", text(m_show2, "Title"));
      assertEquals("John Smith", text(m_show2, "Author"));
      assertEquals("Oct 2, 2008", text(m_show2, "Date"));
      assertEquals("A strong quake shook the region.\n\nNo damage was reported.", text(m_show2, "Body"));
   }

   public void testNormalizeTermMatchesThroughSynonyms() {
      // Afghan reaches Afghanistan through its synonym group and matches only that candidate, so
      // its code AF is copied.
      assertEquals("AF", text(m_show1, "CountryCode"));
      // Atlantis is in neither file, so the placeholder _NO_MATCHES_ is written instead of a code.
      assertEquals("_NO_MATCHES_", text(m_show2, "CountryCode"));
      // "Pak" and "Pakistan" are one group, so both candidates match.
      assertEquals("_MULTIPLE_MATCHES_", text(m_show3, "CountryCode"));
   }

   public void testRuleBasedEntityExtractorFeedsDateNormalizer2() {
      // No zone appears in the posted text, so TimeZone stays empty and 10:30 am becomes 10:30:00.
      assertEquals("<Posted><Date>2008/09/21</Date><Time>10:30:00</Time><TimeZone/></Posted>",
            Nodes.toStringWithoutFormatting(child(m_show1, "Posted")));
      // The GMT+5 offset is kept as the TimeZone, and 18:45 becomes 18:45:00.
      assertEquals("<Posted><Date>2008/10/02</Date><Time>18:45:00</Time><TimeZone>GMT+5</TimeZone></Posted>",
            Nodes.toStringWithoutFormatting(child(m_show2, "Posted")));
   }

   /**
    * Values are concatenated without escaping, so xpath and subclassData must already be valid
    * inside XML.
    */
   private static String operation(String type, String xpath, String subclassData) {
      return "<OPERATION><Type>" + type + "</Type>" + retriever(xpath) + "<SubclassData>" + subclassData
            + "</SubclassData></OPERATION>";
   }

   /**
    * Besides operation targets, this also builds the Html and Url sources of
    * EXTRACT_NEWS_FROM_HTML.
    */
   private static String retriever(String xpath) {
      return "<NODE_RETRIEVER><XPATHEXPRESSIONS><XPathExpression>" + xpath
            + "</XPathExpression></XPATHEXPRESSIONS></NODE_RETRIEVER>";
   }

   /** Adds a show with the given children; a null value leaves that child out. */
   private static void addShow(Document listing, String description, String when, String country,
         String posted, String pageName, String page) {
      // The last name is pageName, so a show gets a Page or a Link child. Show 3 passes null for
      // both, and the null value skips that slot.
      String[] names = {"Description", "When", "Country", "Posted", pageName};
      String[] values = {description, when, country, posted, page};
      Element show = Nodes.newElement(listing, "Show");
      for (int i = 0; i < names.length; i++) {
         if (values[i] != null) {
            show.appendChild(Nodes.newElement(listing, names[i], values[i]));
         }
      }
      listing.getDocumentElement().appendChild(show);
   }

   private static Node child(Element show, String name) {
      // Using the name as the message makes a missing child fail with that name rather than a
      // NullPointerException later.
      Node child = Nodes.getChildNode(show, name);
      assertNotNull(name, child);
      return child;
   }

   private static String text(Element show, String name) {
      return child(show, name).getTextContent();
   }
}
