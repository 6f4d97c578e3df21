package com.eldatra.wrap.document.main;

import com.eldatra.wrap.document.request.RequestDeclaration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;

import junit.framework.TestCase;
import junit.framework.TestResult;

/**
 * Type and charset of documents: Document.main's decoding of an XML document in the encoding its
 * declaration names (main itself fetches a fixed remote page; here its worker reads a local file:
 * URL), documents without a header typed by their content, and saved documents loaded back.
 */
public class DocumentEncodingTest extends TestCase {

   /** The first commit's own suite: HTML typed by its markup, header strings parsed into it. */
   public void testDocumentTestSuitePasses() {
      TestResult result = new TestResult();

      DocumentTest.suite().run(result);

      // The suite holds nine tests; adding one to or removing one from DocumentTest changes this
      // count.
      assertEquals(9, result.runCount());
      assertTrue(result.failureCount() + " failures, " + result.errorCount() + " errors", result.wasSuccessful());
   }

   /** XML without a header is text/xml in the encoding its declaration names. */
   public void testXmlWithoutHeaderTypedByItsDeclaration() throws Exception {
      // There is no request and no header, so the type and charset can come only from the content.
      Document document = new Document("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>caf\u00e9</a>".getBytes("UTF-8"), null, null);

      assertEquals("text/xml", document.getContentTypeAndSubtype());
      // The é comes back as one character only if the UTF-8 bytes were decoded as UTF-8.
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>caf\u00e9</a>", document.getContent());
   }

   /** A saved document loaded back keeps the URL it came from. */
   public void testSavedDocumentLoadsWithItsUrl() throws Exception {
      Document document = new Document("<html>a</html>".getBytes("UTF-8"),
         RequestDeclaration.newInstance("http://127.0.0.1:8931/a.html").makeRequest(), null);
      File saved = File.createTempFile("document", ".xml");
      try {
         document.save(saved.getPath());

         assertEquals("http://127.0.0.1:8931/a.html", Document.loadFromFile(saved.getPath(), true).getURLString());
      }
      finally {
         saved.delete();
      }
   }

   /**
    * In ISO-8859-1, é is a single byte that is not valid UTF-8, so decoding or writing with a
    * default of UTF-8 would change the bytes.
    */
   public void testXmlDecodedAndWrittenInItsDeclaredEncoding() throws Exception {
      byte[] xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>".getBytes("ISO-8859-1");
      File input = File.createTempFile("document", ".xml");
      File output = File.createTempFile("document", ".out");
      try {
         FileOutputStream out = new FileOutputStream(input);
         out.write(xml);
         out.close();
         // customEncodingRetriever is private and static: it is made accessible and invoked with a
         // null target.
         Method retriever = Document.class.getDeclaredMethod("customEncodingRetriever", new Class[] {URL.class, String.class});
         retriever.setAccessible(true);

         retriever.invoke(null, new Object[] {input.toURI().toURL(), output.getPath()});

         FileInputStream in = new FileInputStream(output);
         byte[] written = Document.streamToBytes(in);
         in.close();
         // Both sides are decoded as ISO-8859-1, one char per byte, so this checks the written
         // bytes one for one.
         assertEquals(new String(xml, "ISO-8859-1"), new String(written, "ISO-8859-1"));
      }
      finally {
         input.delete();
         output.delete();
      }
   }
}
