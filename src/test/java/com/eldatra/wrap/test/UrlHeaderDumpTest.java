/*
 * Starts a tiny HTTP responder on a free loopback port and points the JVM-wide http.proxyHost and
 * http.proxyPort properties at it. It then runs Test.testUrl with System.out redirected into a
 * buffer. The finally block restores stdout and both properties and closes the socket before the
 * test asserts that the capture contains the canned X-Probe header. The responder thread answers
 * every connection alike and loops until closing the socket makes accept throw.
 */
package com.eldatra.wrap.test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import junit.framework.TestCase;

/**
 * Test.testUrl logs the header fields of its page. Its fixed remote URL is answered by a proxy on
 * 127.0.0.1, so no other host is reached.
 */
public class UrlHeaderDumpTest extends TestCase {

   public void testHeaderFieldsAreLogged() throws Exception {
      final ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      Thread server = new Thread() {
         public void run() {
            try {
               while (true) {
                  Socket s = proxy.accept();
                  BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                  String line;
                  // Reading up to the first empty line consumes the request head. The request line
                  // is never checked, so any URL sent through this proxy gets the same reply.
                  while ((line = in.readLine()) != null && line.length() > 0) {
                     // skip the request head
                  }
                  OutputStream out = s.getOutputStream();
                  // The reply has an HTTP/1.0 status and Content-Length 0, so the client has no
                  // body to wait for.
                  out.write("HTTP/1.0 200 OK\r\nX-Probe: yes\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                  out.flush();
                  s.close();
               }
            }
            catch (IOException e) {
               // closed
            }
         }
      };
      // As a daemon, a thread still blocked in accept cannot keep the JVM running after the test.
      server.setDaemon(true);
      server.start();
      // These may be null when unset; restore turns null back into a cleared property.
      String host = System.getProperty("http.proxyHost");
      String port = System.getProperty("http.proxyPort");
      PrintStream stdout = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         System.setProperty("http.proxyHost", "127.0.0.1");
         System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
         System.setOut(new PrintStream(bytes, true));
         Test.testUrl();
      }
      finally {
         System.setOut(stdout);
         restore("http.proxyHost", host);
         restore("http.proxyPort", port);
         // Closing here also ends the server thread, because its blocked accept fails with an
         // IOException.
         proxy.close();
      }
      // The captured text is the failure message, so a failing run shows what was actually logged.
      assertTrue(bytes.toString(), bytes.toString().indexOf("Header: X-Probe=yes") >= 0);
   }

   /**
    * setProperty rejects a null value, so an originally unset key is cleared instead.
    */
   private static void restore(String key, String value) {
      if (value == null) {
         System.clearProperty(key);
      }
      else {
         System.setProperty(key, value);
      }
   }
}
