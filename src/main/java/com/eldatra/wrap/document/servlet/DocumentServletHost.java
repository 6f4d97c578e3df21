package com.eldatra.wrap.document.servlet;

import com.eldatra.wrap.document.main.Document;

import java.util.ArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Hosts DocumentServlet in Jetty: mounts it at its context and path and puts the documents
 * loaded from the given saved-document files in its document list, in the order given.<p>
 * Usage: DocumentServletHost port savedDocumentFile...
 */
public class DocumentServletHost {

   public static void main(String[] args) throws Exception {

      // Only the port is required. With no files, the servlet's document list is empty.
      if (args.length < 1) {
         System.err.println("Usage: DocumentServletHost port savedDocumentFile...");
         System.exit(1);
      }
      // Everything after the port is a file name, kept in the given order.
      String[] files = new String[args.length - 1];
      System.arraycopy(args, 1, files, 0, files.length);

      // A port that is not a number throws NumberFormatException before anything starts.
      Server server = start(Integer.parseInt(args[0]), files);
      // Blocks until the server stops.
      server.join();
   }


   /**
     * Starts Jetty on the port with DocumentServlet serving the documents of the given files.
     */
   public static Server start(int port, String[] files) throws Exception {

      ArrayList documentList = new ArrayList();
      for (int i = 0; i < files.length; i++) {
         // All files load before Jetty is created, so one bad file stops startup with nothing
         // listening.
         documentList.add(Document.loadFromFile(files[i], true));
      }

      ServletContextHandler context = new ServletContextHandler();
      context.setContextPath(DocumentServlet.CONTEXT);
      context.addServlet(new ServletHolder(DocumentServlet.SERVLET_NAME, DocumentServlet.class),
            DocumentServlet.SERVLET_URL_PATTERN);
      // The list is attached before start, so it is already present when the first request
      // arrives.
      context.setAttribute(DocumentServlet.CONTEXT_ATTRIBUTE_NAME, documentList);

      Server server = new Server(port);
      server.setHandler(context);
      server.start();
      return server;
   }
}
