// A stand-in for the agent repository server that AgentRepositoryRemote and RepositoryRemote read,
// written for this project: it answers their requests from a local agent-repository folder.
package com.eldatra.stub.repositoryserver;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.javax.URLs;
import com.eldatra.other.dom.NodePrinter;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.agent.repository.HierarchyFilter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;

/**
 * Serves repository/get, admin/repository/get and admin/repository/exists from an
 * AgentRepositoryLocal. Text answers are UTF-8; a missing item is a 404, which the client reads as
 * null; a failure is an &lt;Error&gt; document, a yes/no answer a &lt;Result&gt; document.<p>
 * Usage: RepositoryServer repositoryFolder port
 */
public class RepositoryServer implements HttpHandler
{
   private static final String XML = "text/xml; charset=UTF-8";

   private static final String BYTES = "application/octet-stream";

   private AgentRepositoryLocal m_repository;

   public RepositoryServer(AgentRepositoryLocal repository)
   {
      m_repository = repository;
   }

   public static void main(String[] args) throws IOException
   {
      if (args.length != 2)
      {
         System.err.println("Usage: RepositoryServer repositoryFolder port");
         System.exit(1);
      }
      start(args[0], Integer.parseInt(args[1]));
   }

   /**
    * Starts serving the repository on the given folder at 127.0.0.1 and the port.
    */
   public static HttpServer start(String repositoryFolder, int port) throws IOException
   {
      AgentRepositoryLocal repository =
         (AgentRepositoryLocal)ObjectFactory.getFactory(AgentRepositoryLocal.class).retrieveObject(repositoryFolder);
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", new RepositoryServer(repository));
      server.start();
      return server;
   }

   public void handle(HttpExchange exchange) throws IOException
   {
      try
      {
         String path = exchange.getRequestURI().getPath().substring(1);
         Map query = URLs.parseQueryString(exchange.getRequestURI().getRawQuery());
         String type = (String)query.get("type");
         Object answer;
         if (path.equals("repository/get") || path.equals("admin/repository/get"))
         {
            answer = get(type, query, exchange.getRequestURI().getRawQuery());
         }
         else if (path.equals("admin/repository/exists") && "file".equals(type))
         {
            answer = "<Result>" + m_repository.doesFileExist(node(query), (String)query.get("file")) + "</Result>";
         }
         else
         {
            answer = null;
         }

         if (answer == null)
         {
            send(exchange, 404, XML, new byte[0]);
         }
         else if (answer instanceof String)
         {
            send(exchange, 200, XML, ((String)answer).getBytes("UTF-8"));
         }
         else
         {
            send(exchange, 200, BYTES, (byte[])answer);
         }
      }
      catch (Exception e)
      {
         String error = "<Error>" + StringEscapeUtils.escapeXml(String.valueOf(e.getMessage())) + "</Error>";
         send(exchange, 200, XML, error.getBytes("UTF-8"));
      }
   }

   /**
    * Returns the answer to a get request: a String, bytes, or null if the item is missing.
    */
   private Object get(String type, Map query, String rawQuery) throws IOException
   {
      String wrapper = (String)query.get("wrapper");
      String file = (String)query.get("file");
      if ("hierarchy".equals(type))
      {
         return hierarchy(query, rawQuery);
      }
      HierarchicalId node = node(query);
      if ("agentxml".equals(type))
      {
         return m_repository.getAgentXmlAsString(node);
      }
      else if ("agentextraxml".equals(type))
      {
         return m_repository.getAgentExtraXmlAsString(node);
      }
      else if ("agentinputsetsxml".equals(type))
      {
         return m_repository.getAgentInputSetsXmlAsString(node);
      }
      else if ("wrapperxml".equals(type))
      {
         return m_repository.getWrapperXmlAsString(node, wrapper);
      }
      else if ("classifiersignaturexml".equals(type))
      {
         return m_repository.getClassifierSignatureXmlAsString(node, wrapper);
      }
      else if ("documentnamesxml".equals(type))
      {
         return m_repository.getDocumentNamesAsXmlString(node);
      }
      else if ("document".equals(type))
      {
         return m_repository.getDocumentContents(node, file);
      }
      else if ("plan".equals(type))
      {
         return m_repository.getPlanFileContents(node, (String)query.get("plan"));
      }
      else if ("sampledocument".equals(type))
      {
         return m_repository.getSampleDocumentContents(node, wrapper, file);
      }
      else if ("file".equals(type))
      {
         try
         {
            return m_repository.getFileContents(node, file);
         }
         catch (FileNotFoundException e)
         {
            return null;
         }
      }
      else if ("zippeditem".equals(type))
      {
         return m_repository.getZippedRepositoryItem(node);
      }
      throw new IllegalArgumentException("Unknown request type '" + type + "'");
   }

   /**
    * The hierarchy XML as the local repository builds it. A query without the filter's values
    * stands for no filter.
    */
   private String hierarchy(Map query, String rawQuery) throws IOException
   {
      HierarchyFilter filter = null;
      if (query.containsKey("includeEnabledNodes"))
      {
         filter = HierarchyFilter.buildHierarchyFilterFromQueryString(rawQuery);
      }
      boolean shouldSetEnabledStatus = Boolean.valueOf((String)query.get("shouldSetEnabledStatus")).booleanValue();
      Set disabledNodeIds = null;
      if (query.containsKey("disabledNodeIds"))
      {
         disabledNodeIds = new HashSet();
         List ids = Collections.fromDelimitedString((String)query.get("disabledNodeIds"), ",");
         for (Iterator i = ids.iterator(); i.hasNext();)
         {
            disabledNodeIds.add(HierarchicalId.newInstance((String)i.next()));
         }
      }
      Document xmlDoc = m_repository.buildHierarchyAsXmlDocument(filter, shouldSetEnabledStatus, disabledNodeIds);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      NodePrinter.print(out, xmlDoc, "UTF-8", false, false);
      return out.toString("UTF-8");
   }

   private static HierarchicalId node(Map query)
   {
      return HierarchicalId.newInstance((String)query.get("node"));
   }

   private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
   }
}
