package com.eldatra.wrap.document.request;

import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.repository.gui.RepositoryExporterViewTest;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.main.StreamingDocument;
import com.eldatra.wrap.document.request.history.HttpTransactionHistoryFrame;

import java.awt.Frame;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JTable;
import javax.swing.JTree;

import junit.framework.TestCase;

import org.w3c.dom.Element;

/**
 * Rules of document requests that jobs rest on: charset and streaming of fetched documents,
 * robots.txt, POST query strings and their history, form-less requests, features, expired cookies,
 * and requests written to XML and read back. Pages come from a local HTTP server.
 */
public class DocumentRequestDetailsTest extends TestCase {

   private static final String CAFE = "<html>caf\u00e9</html>";

   private LocalHttpServer m_server;

   protected void setUp() throws Exception {
      m_server = new LocalHttpServer();
   }

   protected void tearDown() {
      m_server.stop();
   }

   /** A charset parameter may be a quoted string (charset="UTF-8"). */
   public void testQuotedCharsetDecodesContent() throws Exception {
      m_server.putPage("/quoted", CAFE.getBytes("UTF-8"), "text/html; charset=\"UTF-8\"");

      Document document = RequestDeclaration.newInstance(m_server.url("/quoted")).makeRequest().getDocument();

      assertEquals("UTF-8", document.getCharset());
      assertEquals(CAFE, document.getContent());
   }

   /** Without a charset in the header, the streaming document's stream is still left unread. */
   public void testStreamingDocumentLeavesItsStreamToTheCaller() throws Exception {
      m_server.putPage("/nocharset", "<html>page</html>".getBytes("UTF-8"), "text/html");

      StreamingDocument document =
         RequestDeclaration.newInstance(m_server.url("/nocharset")).makeRequest().getStreamingDocument(true, null);

      InputStream in = document.lockInputStream();
      StringBuffer read = new StringBuffer();
      for (int b = in.read(); b != -1; b = in.read()) {
         read.append((char) b);
      }
      assertEquals("<html>page</html>", read.toString());
   }

   /** A cached streaming document's content is read once and decoded with its charset. */
   public void testStreamingDocumentContentDecodedWithItsCharset() throws Exception {
      m_server.putPage("/latin", CAFE.getBytes("ISO-8859-1"), "text/html; charset=ISO-8859-1");

      StreamingDocument document =
         RequestDeclaration.newInstance(m_server.url("/latin")).makeRequest().getStreamingDocument(true, null);

      assertEquals(CAFE, document.getContent());
   }

   /** robots.txt paths match URL paths written in other case too. */
   public void testRobotsTxtDisallowsMixedCasePath() throws Exception {
      m_server.putPage("/robots.txt", "User-agent: *\nDisallow: /Private/\n");
      m_server.putPage("/Private/a.html", "<html>a</html>");
      DocumentRequestContext context = new DefaultDocumentRequestContext();
      context.setRobotsTxtManager(new RobotsTxtManager("Fetch", true));

      try {
         new DocumentRequest(RequestDeclaration.newInstance(m_server.url("/Private/a.html")), context).getDocument();
         fail("robots.txt disallows /Private/");
      }
      catch (RobotsTxtException expected) {
      }
   }

   /** A "*" block without rules does not take the rules of the next robot's block. */
   public void testRobotsTxtOtherRobotsRulesNotApplied() throws Exception {
      m_server.putPage("/robots.txt", "User-agent: *\nCrawl-delay: 1\n\nUser-agent: BadBot\nDisallow: /\n");
      m_server.putPage("/a.html", "<html>a</html>");
      DocumentRequestContext context = new DefaultDocumentRequestContext();
      context.setRobotsTxtManager(new RobotsTxtManager("Fetch", true));

      Document document = new DocumentRequest(RequestDeclaration.newInstance(m_server.url("/a.html")), context).getDocument();

      assertEquals("<html>a</html>", document.getContent());
   }

   /** The query string of a POST declaration is URL-encoded already, and is sent as it is. */
   public void testPostQueryStringSentAsGiven() throws Exception {
      RequestDeclaration declaration = RequestDeclaration.newInstance(m_server.url("/echo"), "q=a+b&r=x%2By");

      assertEquals("POST null q=a+b&r=x%2By", declaration.makeRequest().getDocument().getContent());
   }

   /** The HTTP transaction history window lists a POST as POST (a GUI test, run under xvfb-run). */
   public void testHistoryWindowListsPostAsPost() throws Exception {
      DefaultDocumentRetriever.setHttpTransactionHistoryVisible(true);
      try {
         RequestDeclaration.newInstance(m_server.url("/echo"), "q=a").makeRequest().getDocument();

         Frame[] frames = Frame.getFrames();
         JTable table = null;
         for (int i = 0; table == null && i < frames.length; i++) {
            if (frames[i] instanceof HttpTransactionHistoryFrame && frames[i].isVisible()) {
               table = (JTable) RepositoryExporterViewTest.find(frames[i], JTable.class, null);
            }
         }
         assertEquals("POST", table.getValueAt(table.getRowCount() - 1, 2));
      } finally {
         DefaultDocumentRetriever.setHttpTransactionHistoryVisible(false);
      }
   }

   /** A cookie set again with a past Expires date is removed from the jar and no longer sent. */
   public void testExpiredCookieIsRemoved() throws Exception {
      CookieJar jar = new CookieJar();
      URL url = new URL(m_server.url("/a.html"));
      jar.setCookie(url, "lang=en");
      jar.setCookie(url, "lang=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");

      assertNull(jar.getCookieString(url));
   }

   /** The cookie jar viewer switched to another jar shows only that jar's domains (a GUI test). */
   public void testCookieJarViewerShowsOnlyTheJarSwitchedTo() throws Exception {
      CookieJar first = new CookieJar();
      first.setCookie(new URL("http://a.test/"), "lang=en");
      CookieJar second = new CookieJar();
      second.setCookie(new URL("http://b.test/"), "lang=de");
      CookieJarFrame frame = new CookieJarFrame(first);

      frame.setCookieJar(second);

      JTree tree = (JTree) RepositoryExporterViewTest.find(frame, JTree.class, null);
      frame.dispose();
      assertEquals(2, tree.getRowCount());
      assertEquals(".b.test", tree.getPathForRow(1).getLastPathComponent().toString());
   }

   /** A cookie that had expired before the cookie jar viewer was opened is set again (a GUI test). */
   public void testCookieExpiredBeforeTheViewerOpenedIsSetAgain() throws Exception {
      URL url = new URL("http://a.test/");
      SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      CookieJar jar = new CookieJar();
      jar.setCookie(url, "sid=1; Expires=" + format.format(new Date(System.currentTimeMillis() + 1000)));
      Thread.sleep(1200);
      CookieJarFrame frame = new CookieJarFrame(jar);

      try {
         jar.setCookie(url, "sid=2");
      } finally {
         frame.dispose();
      }

      assertEquals("sid=2", jar.getCookieString(url));
   }

   public void testFormlessRequestHasNoInputValues() throws Exception {
      DocumentRequest request = RequestDeclaration.newInstance(m_server.url("/a.html?x=1")).makeRequest();

      assertTrue(request.getInputNameToValueMap(true, true).isEmpty());
   }

   public void testDeclarationKeepsFeatures() {
      RequestDeclaration declaration = RequestDeclaration.newInstance(m_server.url("/a.html"));
      RequestPiece piece = new DefaultRequestPiece("value", true);

      declaration.setFeatureValue("feature", piece);

      assertSame(piece, declaration.getFeatureValue("feature"));
   }

   /**
    * A request written with its bindings and read back has the same chain of binding sets, taken
    * from its own element even when the XML document holds other requests.
    */
   public void testRequestXmlReadBackWithItsBindingChain() {
      RequestBindingSet parent = new RequestBindingSet();
      parent.addBinding("host", "127.0.0.1", "p1");
      RequestBindingSet bindings = new RequestBindingSet(parent);
      bindings.addBinding("q", "x", "c1");
      RequestBindingSet otherBindings = new RequestBindingSet();
      otherBindings.addBinding("z", "other", "o1");
      XmlOptions options = new XmlOptions();
      options.put("IncludeBindings", true);
      options.put("IncludeRequestDeclaration", true);
      org.w3c.dom.Document xmlDoc = Nodes.newDocument();
      Element root = (Element) xmlDoc.appendChild(xmlDoc.createElement("Requests"));
      root.appendChild(new DocumentRequest(RequestDeclaration.newInstance(m_server.url("/a")), bindings).toXmlNode("Request", xmlDoc, options));
      root.appendChild(new DocumentRequest(RequestDeclaration.newInstance(m_server.url("/b")), otherBindings).toXmlNode("Request", xmlDoc, options));

      RequestBindingSet readBack = DocumentRequest.fromXmlNode(root.getFirstChild()).getRequestBindingSet();

      assertEquals("x", readBack.getBindingValue("q", RequestBindingSet.CASE_SENSITIVE, RequestBindingSet.DO_NOT_CHECK_ANCESTORS));
      assertEquals("127.0.0.1", readBack.getParentBindingSet().getBindingValue("host", RequestBindingSet.CASE_SENSITIVE, RequestBindingSet.DO_NOT_CHECK_ANCESTORS));
      assertNull(readBack.getBindingValue("z", RequestBindingSet.CASE_SENSITIVE, RequestBindingSet.CHECK_ANCESTORS));
   }

   /** A POST declaration written to XML and read back keeps its form inputs. */
   public void testPostDeclarationReadBackKeepsItsInputs() throws Exception {
      RequestDeclaration declaration = RequestDeclaration.newInstance(m_server.url("/echo"), "q=a+b&r=x%2By");

      RequestDeclaration readBack = RequestDeclaration.fromXmlNode(declaration.toXmlNode(null, Nodes.newDocument()));

      assertEquals("POST null q=a+b&r=x%2By", readBack.makeRequest().getDocument().getContent());
   }

   /** With name prefixes ignored, a binding added with a prefix is found by its short and its full name. */
   public void testPrefixedBindingFoundWhenPrefixesIgnored() {
      RequestBindingSet bindings = new RequestBindingSet();
      bindings.setShouldIgnoreNamePrefixes(true);
      bindings.addBinding("q", "x", "c1", "p");

      assertEquals("x", bindings.getBindingValue("q"));
      assertEquals("x", bindings.getBindingValue("p.q"));
   }

   /** A request is read back from indented XML; the whitespace between elements is skipped. */
   public void testRequestReadFromIndentedXml() {
      String xml = "<Request>\n  <Method>GET</Method>\n  <Url>http://127.0.0.1/a</Url>\n"
         + "  <RedirectedUrl>http://127.0.0.1/b</RedirectedUrl>\n"
         + "  <ResponseHeader>\n    <Field>content-type=text/html</Field>\n  </ResponseHeader>\n"
         + "  <RequestDeclaration>\n    <Method>GET</Method>\n    <Url>http://127.0.0.1/a</Url>\n  </RequestDeclaration>\n"
         + "  <RequestBindingSet>\n    <Bindings>\n      <q Id=\"c1\">\n        <Value>x</Value>\n      </q>\n    </Bindings>\n  </RequestBindingSet>\n"
         + "</Request>\n";

      DocumentRequest request = DocumentRequest.fromXmlNode(Nodes.parse(xml));

      assertEquals("http://127.0.0.1/a", request.getRequestDeclaration().getUrl().getValue());
      assertEquals("text/html", request.getResponseHeader().getOne("content-type"));
      assertEquals("x", request.getRequestBindingSet().getBindingValue("q"));
   }
}
