package com.eldatra.wrap.document.request;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP server on 127.0.0.1 (a free port) for the tests: it serves the pages put in it as
 * text/html in UTF-8 (or as bytes with a Content-Type of their own), and answers /echo with
 * "METHOD query body" of the request it got.
 */
public class LocalHttpServer implements HttpHandler {

   private final HttpServer m_server;
   private final Map m_pages = new HashMap();
   private final Map m_contentTypes = new HashMap();

   public LocalHttpServer() throws IOException {
      // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
      m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The "/" context catches every path, and /echo as well.
      m_server.createContext("/", this);
      m_server.start();
   }

   /** The URL of a path on this server, e.g. "/a.html". */
   public String url(String path) {
      // The port is read back from the bound address, since it is known only after binding.
      return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
   }

   public void putPage(String path, String html) {
      m_pages.put(path, html);
   }

   /** Serves the bytes with the given Content-Type header. */
   void putPage(String path, byte[] body, String contentType) {
      m_pages.put(path, body);
      m_contentTypes.put(path, contentType);
   }

   public void stop() {
      m_server.stop(0);
   }

   public void handle(HttpExchange exchange) throws IOException {
      InputStream in = exchange.getRequestBody();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // The whole request body is read before responding; /echo repeats it.
      for (int b = in.read(); b != -1; b = in.read()) {
         body.write(b);
      }
      String path = exchange.getRequestURI().getPath();
      Object page = m_pages.get(path);
      // /echo answers even when no page was put for it.
      if (path.equals("/echo")) {
         // The raw query is echoed still encoded; with no query it prints as "null".
         page = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body.toString("UTF-8");
      }
      byte[] bytes = (page == null) ? new byte[0] : (page instanceof byte[]) ? (byte[]) page : ((String) page).getBytes("UTF-8");
      String contentType = (String) m_contentTypes.get(path);
      exchange.getResponseHeaders().set("Content-Type", (contentType == null) ? "text/html; charset=UTF-8" : contentType);
      // A length of -1 sends no body (0 would mean chunked), so an empty page goes out with no
      // body. A path with no page gets 404.
      exchange.sendResponseHeaders((page == null) ? 404 : 200, (bytes.length == 0) ? -1 : bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      // Closing the body ends the exchange.
      out.close();
   }
}
