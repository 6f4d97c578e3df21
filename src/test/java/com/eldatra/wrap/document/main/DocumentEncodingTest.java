package com.eldatra.wrap.document.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;

import junit.framework.TestCase;

/**
 * Document.main's decoding of an XML document in the encoding its declaration names (main itself
 * fetches a fixed remote page; here its worker reads a local file: URL).
 */
public class DocumentEncodingTest extends TestCase {

   public void testXmlDecodedAndWrittenInItsDeclaredEncoding() throws Exception {
      byte[] xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>".getBytes("ISO-8859-1");
      File input = File.createTempFile("document", ".xml");
      File output = File.createTempFile("document", ".out");
      try {
         FileOutputStream out = new FileOutputStream(input);
         out.write(xml);
         out.close();
         Method retriever = Document.class.getDeclaredMethod("customEncodingRetriever", new Class[] {URL.class, String.class});
         retriever.setAccessible(true);

         retriever.invoke(null, new Object[] {input.toURI().toURL(), output.getPath()});

         FileInputStream in = new FileInputStream(output);
         byte[] written = Document.streamToBytes(in);
         in.close();
         assertEquals(new String(xml, "ISO-8859-1"), new String(written, "ISO-8859-1"));
      }
      finally {
         input.delete();
         output.delete();
      }
   }
}
