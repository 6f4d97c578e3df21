package com.eldatra.wrap.document.request;

import com.eldatra.common.persistence.ObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * Fetches documents through DocumentRequest from a local HTTP server.
 */
public class DocumentRequestHttpTest extends TestCase {

   private LocalHttpServer m_server;

   protected void setUp() throws Exception {
      m_server = new LocalHttpServer();
      m_server.putPage("/a.html", "<html><body>Page a</body></html>");
   }

   protected void tearDown() {
      m_server.stop();
   }

   /** DocumentRequest's main prints the page of each URL it is given. */
   public void testMainPrintsPage() throws Exception {
      // System.out is restored in finally, so output after a failing main still reaches the
      // console.
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // The stream is written in UTF-8 to match the toString("UTF-8") decoding below.
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      try {
         DocumentRequest.main(new String[] {m_server.url("/a.html")});
      } finally {
         System.setOut(out);
      }
      // indexOf allows other printed lines around the page; the message shows everything that was
      // printed.
      assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").indexOf("<html><body>Page a</body></html>") != -1);
   }

   /**
    * An agent's POST connector (REQUEST with a FORM) sends its literal values and the bound ones,
    * a SELECT's option name translated to its value.
    */
   public void testPostDeclarationSendsFormValues() throws Exception {
      String xml = "<REQUEST><Name>search</Name><Url>" + m_server.url("/echo") + "</Url>"
         + "<FORM><Name>search (1)</Name><Method>POST</Method>"
         + "<ELEM type=\"1\"><Name>q</Name><Value_Alias>query</Value_Alias></ELEM>"
         + "<ELEM type=\"13\"><Name>lang</Name><Value_Alias>language</Value_Alias>"
         + "<OPTION><Name>English</Name><Value>en</Value></OPTION><OPTION><Name>French</Name><Value>fr</Value></OPTION></ELEM>"
         + "<ELEM type=\"2\"><Name>h</Name><Value>x y</Value></ELEM>"
         + "</FORM></REQUEST>";
      RequestDeclarationFactory factory = (RequestDeclarationFactory) ObjectFactory.getFactory(RequestDeclaration.class);
      // The XML is parsed into persistent data and built into a declaration by the factory
      // registered for RequestDeclaration.
      RequestDeclaration declaration = (RequestDeclaration) factory.buildObjectCustom(factory.buildPersistentDataFromString(xml));
      RequestBindingSet bindings = new RequestBindingSet();
      // Aliases "query" and "language" feed the q and lang elements; h carries its own literal
      // value.
      bindings.addBinding("query", "two words");
      bindings.addBinding("language", "French");

      String answer = declaration.makeRequest(bindings).getDocument().getContent();

      // "two words" becomes two+words, the name French becomes its option value fr, and "x y"
      // becomes x+y. The fields follow element order.
      assertEquals("POST null q=two+words&lang=fr&h=x+y", answer);
   }

   /** A SELECT value that is also another option's name is sent as the literal value. */
   public void testSelectLiteralValueAlsoAnOptionName() throws Exception {
      String xml = "<REQUEST><Name>pages</Name><Url>" + m_server.url("/echo") + "</Url>"
         + "<FORM><Name>pages (1)</Name><Method>POST</Method>"
         + "<ELEM type=\"13\"><Name>p</Name><Value_Alias>page</Value_Alias>"
         + "<OPTION><Name>1</Name><Value>0</Value></OPTION><OPTION><Name>2</Name><Value>1</Value></OPTION></ELEM>"
         + "</FORM></REQUEST>";
      RequestDeclarationFactory factory = (RequestDeclarationFactory) ObjectFactory.getFactory(RequestDeclaration.class);
      RequestDeclaration declaration = (RequestDeclaration) factory.buildObjectCustom(factory.buildPersistentDataFromString(xml));
      RequestBindingSet bindings = new RequestBindingSet();
      // "1" is the value of option "2" and also the name of option "1" (value 0); it must be sent
      // as p=1, not turned into 0.
      bindings.addBinding("page", "1");

      String answer = declaration.makeRequest(bindings).getDocument().getContent();

      assertEquals("POST null p=1", answer);
   }

   /** A URL piece of a literal and a function of a binding is resolved before the fetch. */
   public void testUrlPieceResolvesAgainstBindings() throws Exception {
      // The URL piece is an expression: a quoted literal joined to urlencode of the name binding.
      RequestDeclaration declaration = new RequestDeclaration("\"" + m_server.url("/echo?q=") + "\" + urlencode(name)", false);
      RequestBindingSet bindings = new RequestBindingSet();
      bindings.addBinding("name", "x & y");

      String answer = declaration.makeRequest(bindings).getDocument().getContent();

      // "x & y" is encoded as x+%26+y. The trailing space comes from the echo format, with an
      // empty GET body after it.
      assertEquals("GET q=x+%26+y ", answer);
   }
}
