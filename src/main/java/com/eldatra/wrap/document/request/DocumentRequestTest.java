package com.eldatra.wrap.document.request;

import com.eldatra.wrap.document.main.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

/**
 * Tests of DocumentRequest that need no network; {@link Tests} names the ones it runs.
 */
public class DocumentRequestTest extends TestCase {

   public DocumentRequestTest(String name) {
      super(name);
   }

   /**
    * The content type a file: URL connection reports (from the file name) reaches the Document.
    */
   public void testFileUrlConnectionContentTypeHeaderAccessible() throws Exception {
      // The .html suffix matters, because the file: connection derives the content type from the
      // file name.
      File file = File.createTempFile("page", ".html");
      try {
         OutputStream out = new FileOutputStream(file);
         out.write("<html><body>a page</body></html>".getBytes("US-ASCII"));
         // Closed before the request, so every byte is on disk when it is read.
         out.close();

         DocumentRequest request = RequestDeclaration.newInstance(file.toURI().toURL().toExternalForm()).makeRequest();
         Document document = request.getDocument();

         assertEquals("text/html", document.getContentTypeAndSubtype());
         assertEquals("<html><body>a page</body></html>", document.getContent());
      } finally {
         // The temporary file is removed even when an assertion fails.
         file.delete();
      }
   }
}
