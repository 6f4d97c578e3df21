/*
 * Saves two HTML Documents in different charsets to a temporary folder, starts DocumentServletHost
 * on both with Jetty on a free port, and asks for them over HTTP by their 0-based index in the
 * list passed to start. It checks the Content-Type and exact bytes served for index 1, and the 404
 * body for an index out of range and for a non-numeric one. The server is stopped in finally so a
 * failed assertion does not leave it running.
 */
package com.eldatra.wrap.document.servlet;

import com.eldatra.common.util.javax.Streams;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.RequestDeclaration;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;

/**
 * Starts DocumentServletHost on two saved documents and asks it for them by index.
 */
public class DocumentServletHostTest extends TestCase {

   public void testServesSavedDocumentsByIndex() throws Exception {

      // A unique temp file name is turned into an empty directory by deleting the file and
      // creating a folder under the same name.
      File dir = File.createTempFile("docservlet", "");
      dir.delete();
      dir.mkdirs();
      dir.deleteOnExit();
      String first = saveDocument(dir, "first.xml", "first page", "UTF-8");
      String second = saveDocument(dir, "second.xml", "zweite Seite \u00e4\u00f6\u00fc", "ISO-8859-1");

      // Port 0 lets the system pick a free port; closing the socket frees it for Jetty, though
      // another process could take it in between.
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();

      Server server = DocumentServletHost.start(port, new String[] {first, second});
      try {
         String base = "http://127.0.0.1:" + port + DocumentServlet.CONTEXT
               + DocumentServlet.SERVLET_URL_PATTERN + "?" + DocumentServlet.QUERY_PARAMETER + "=";

         // Index 1 is the second file, saved in ISO-8859-1; decoding the body in that charset and
         // matching the umlauts shows the bytes were served unchanged.
         HttpURLConnection connection = (HttpURLConnection) new URL(base + "1").openConnection();
         assertEquals(200, connection.getResponseCode());
         assertEquals("text/html;charset=iso-8859-1",
               connection.getContentType().replaceAll(" ", "").toLowerCase());
         assertEquals("zweite Seite \u00e4\u00f6\u00fc", new String(Streams.inputStreamAsByteArray(connection.getInputStream()), "ISO-8859-1"));

         connection = (HttpURLConnection) new URL(base + "7").openConnection();
         assertEquals(404, connection.getResponseCode());
         assertTrue(new String(Streams.inputStreamAsByteArray(connection.getErrorStream()), "UTF-8")
               .startsWith("Document Not Retrieved: documentId '7' is out of bounds"));

         // A non-numeric index gets the same 404 status as an out-of-range one but a different
         // message.
         connection = (HttpURLConnection) new URL(base + "x").openConnection();
         assertEquals(404, connection.getResponseCode());
         assertTrue(new String(Streams.inputStreamAsByteArray(connection.getErrorStream()), "UTF-8")
               .startsWith("Document Not Retrieved: QUERY_PARAMETER 'document' value 'x' is not a number"));
      } finally {
         server.stop();
      }
   }

   private static String saveDocument(File dir, String name, String text, String charset) throws Exception {

      // The text is stored as bytes in the given charset, and the content type and charset are set
      // on the Document so the saved file carries what the servlet later reports.
      Document document = new Document(text.getBytes(charset),
            RequestDeclaration.newInstance("http://127.0.0.1/" + name).makeRequest(), null);
      document.setContentTypeSubtype(Document.TEXT, Document.HTML);
      document.setCharset(charset);
      File file = new File(dir, name);
      file.deleteOnExit();
      document.save(file.getPath());
      return file.getPath();
   }
}
