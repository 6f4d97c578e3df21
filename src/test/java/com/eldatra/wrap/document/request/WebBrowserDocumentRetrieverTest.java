/*
 * Checks that requests in browser-navigation mode fetch their documents by driving an
 * AnyThreadWebBrowser against a LocalHttpServer that serves two pages and an /echo path. Each
 * request is built by makeBrowserRequest with the same browser for the request and the response
 * side. The page one request leaves loaded is therefore the page the next one works on. The anchor
 * and form tests first load /a.html. They then issue a declaration whose URL piece is only a
 * binding name, so the click or submit acts on the page already in the browser.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.webbrowser.browser.AnyThreadWebBrowser;
import com.eldatra.wrap.document.main.Document;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Requests in browser-navigation mode, which go through WebBrowserDocumentRetriever and the
 * browser of a WebBrowserDocumentRequestContext, against a local HTTP server.
 */
public class WebBrowserDocumentRetrieverTest extends TestCase {

   /**
    * Has one link whose href carries an escaped ampersand, and a POST form with a text input
    * holding "old", a hidden input and a named submit button; the anchor and form tests depend on
    * exactly these attributes and values.
    */
   private static final String PAGE_A = "<html><head><meta charset=\"utf-8\"></head><body>"
      + "<a href=\"b.html?x=1&amp;y=2\">Next page</a>"
      + "<form name=\"search\" action=\"/echo\" method=\"post\"><input type=\"text\" name=\"q\" value=\"old\">"
      + "<input type=\"hidden\" name=\"h\" value=\"1\"><input type=\"submit\" name=\"go\" value=\"Go\"></form>"
      + "</body></html>";

   private LocalHttpServer m_server;
   private AnyThreadWebBrowser m_browser;

   protected void setUp() throws Exception {
      m_server = new LocalHttpServer();
      m_server.putPage("/a.html", PAGE_A);
      m_server.putPage("/b.html", "<html><body>Page b</body></html>");
      // A new browser per test, so no page carries over between tests; within a test every request
      // shares it.
      m_browser = new AnyThreadWebBrowser();
   }

   protected void tearDown() {
      m_server.stop();
   }

   /**
    * Rendered-HTML extraction with HTML navigation, and one browser in both roles, so the
    * retriever navigates and reads the resulting page in the same browser.
    */
   private DocumentRequest makeBrowserRequest(RequestDeclaration declaration, RequestBindingSet bindings) {
      WebBrowserDocumentRequestContext context = new WebBrowserDocumentRequestContext();
      context.setExtractionNavigationMode(new ExtractionNavigationMode(ExtractionType.RENDERED_HTML, NavigationType.HTML));
      context.setRequestWebBrowser(m_browser);
      context.setResponseWebBrowser(m_browser);
      return new DocumentRequest(declaration, bindings, context);
   }

   /** A URL is loaded in the browser, and its page, type and charset make the Document. */
   public void testNavigatesByUrl() throws Exception {
      Document document = makeBrowserRequest(RequestDeclaration.newInstance(m_server.url("/a.html")), new RequestBindingSet()).getDocument();

      assertEquals(m_server.url("/a.html"), m_browser.getUrl());
      assertEquals(PAGE_A, document.getContent());
      assertEquals("text/html", document.getContentTypeAndSubtype());
      // Lowercased so the check holds whatever case the charset is reported in.
      assertEquals("utf-8", document.getCharset().toLowerCase());
   }

   /** An anchoridentifier binding in the URL piece clicks the link that holds its value. */
   public void testClicksAnchor() throws Exception {
      // Only loads /a.html into the browser; the returned Document is not needed, the click below
      // works on the page left loaded.
      makeBrowserRequest(RequestDeclaration.newInstance(m_server.url("/a.html")), new RequestBindingSet()).getDocument();
      RequestBindingSet bindings = new RequestBindingSet();
      bindings.addBinding("anchoridentifier1", "Next page");
      DocumentRequest request = makeBrowserRequest(new RequestDeclaration("anchoridentifier1", false), bindings);

      Document document = request.getDocument();

      assertEquals("<html><body>Page b</body></html>", document.getContent());
      // The link's href resolved against /a.html, with the &amp; of the markup decoded to a plain
      // &.
      assertEquals(m_server.url("/b.html?x=1&y=2"), request.getRedirectedUrl().toExternalForm());
   }

   /**
    * A formidentifier binding submits the form that holds its value, with the bound input values
    * and the submit button a formsubmitidentifier binding names.
    */
   public void testSubmitsFormWithBoundValues() throws Exception {
      makeBrowserRequest(RequestDeclaration.newInstance(m_server.url("/a.html")), new RequestBindingSet()).getDocument();
      List elements = new ArrayList();
      // Ties input q to the query binding and the go button to the formsubmitidentifier1 binding,
      // so the submit knows which values to fill and which button to press.
      elements.add(new FormElement(1, "q", null, null, "query"));
      elements.add(new FormElement(4, "go", null, null, "formsubmitidentifier1"));
      RequestDeclaration declaration = new RequestDeclaration("formidentifier1", false);
      declaration.setForm(new Form("search", null, 2, elements, null));
      RequestBindingSet bindings = new RequestBindingSet();
      // Form and button are picked by attribute text as it appears in the page markup,
      // name="search" and value="Go".
      bindings.addBinding("formidentifier1", "name=\"search\"");
      bindings.addBinding("query", "new words");
      bindings.addBinding("formsubmitidentifier1", "value=\"Go\"");

      Document document = makeBrowserRequest(declaration, bindings).getDocument();

      // The echo shows the bound "new words" replacing "old", the hidden h keeping its page value,
      // the pressed button sent as go=Go, and a null query because /echo is posted to without one.
      assertEquals("POST null q=new+words&h=1&go=Go", document.getContent());
   }
}
