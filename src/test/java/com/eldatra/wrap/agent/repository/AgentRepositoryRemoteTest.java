/*
 * Starts RepositoryServer on a free local port over a temporary folder tree. It checks that
 * AgentRepositoryRemote, reading over HTTP, gives the same agent, wrappers, rules and sample
 * content as AgentRepositoryLocal reading the folders directly. setUp writes one agent with two
 * wrappers whose sample pages differ by a trailing digit, plus an empty folder; tearDown stops the
 * server and deletes the tree. The other tests check that names holding "&" or a space reach the
 * server whole. They also check that a missing file and a path leaving documents come back as
 * FileNotFoundException and FetchRuntimeException.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.stub.repositoryserver.RepositoryServer;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import junit.framework.TestCase;

/**
 * Reads an agent through AgentRepositoryRemote from the stand-in repository server and compares
 * it with the same agent read through AgentRepositoryLocal.
 */
public class AgentRepositoryRemoteTest extends TestCase {

   // Build 33: text values are not Base64. No whitespace between elements: the factories check
   // every child node by name.
   private static final String AGENT_XML =
      "<AGENT><Version>2.0</Version><Build>33</Build><HEADER><LiveAccess>no</LiveAccess></HEADER>"
      + "<WRAPPERS><WRAPPER attr=\"0\" folderid=\"w1\"><Name>headlines</Name></WRAPPER>"
      + "<WRAPPER attr=\"0\" folderid=\"w2\"><Name>weather</Name></WRAPPER></WRAPPERS></AGENT>";

   /**
    * Used for both wrapper folders w1 and w2, so each wrapper has a title leaf with the same rule
    * and one sample named page1.html.
    */
   private static final String WRAPPER_XML =
      "<WRAPPER><Version>2.0</Version><Build>33</Build><HEADER><TokenizerId>Stalker</TokenizerId></HEADER>"
      + "<ECT><ECTNODE attr=\"1\" id=\"1\" type=\"2\"><Name>title</Name><ERULE>Skip to '&lt;h1&gt;'</ERULE></ECTNODE></ECT>"
      + "<SAMPLES><PAGE id=\"1\"><Name>page1.html</Name><Url>http://127.0.0.1/page1.html</Url></PAGE></SAMPLES></WRAPPER>";

   /**
    * Holds a non-ASCII letter, so decoding the fetched bytes as UTF-8 shows that the encoding
    * survives the HTTP transfer.
    */
   private static final String PAGE = "<html><body><h1>Local news \u00e4</h1></body></html>";

   private File m_root;

   /**
    * The running server, stopped in tearDown so the port is released after each test.
    */
   private HttpServer m_server;

   /**
    * The port picked in setUp, used to build the repository URL in each test.
    */
   private int m_port;

   protected void setUp() throws Exception {
      // Lower-case names only: the repository lower-cases the paths it builds.
      m_root = File.createTempFile("agentrepo", "");
      m_root.delete();
      File agentFolder = new File(m_root, "demo/news");
      write(new File(agentFolder, "agent.xml"), AGENT_XML);
      // For i = 1 and 2 the samples are PAGE + "1" and PAGE + "2", so a sample mixed up between
      // the two wrappers would fail the check.
      for (int i = 1; i <= 2; i++) {
         write(new File(agentFolder, "wrappers/w" + i + "/wrapper.xml"), WRAPPER_XML);
         write(new File(agentFolder, "wrappers/w" + i + "/samples/page1.html"), PAGE + i);
      }
      // A second top-level folder with no agent, so the hierarchy root has two children: demo and
      // empty.
      new File(m_root, "empty").mkdirs();

      // Port 0 lets the system choose a free port. The socket is closed again so the server can
      // bind that port number.
      ServerSocket socket = new ServerSocket(0);
      m_port = socket.getLocalPort();
      socket.close();
      m_server = RepositoryServer.start(m_root.getPath(), m_port);
   }

   protected void tearDown() {
      // Stops the server without waiting for exchanges still in progress.
      m_server.stop(0);
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   public void testRemoteAgentEqualsLocalAgent() throws Exception {
      // The base URL here ends with a slash, while the other tests leave it off, so both forms are
      // exercised.
      AgentRepositoryRemote remote = (AgentRepositoryRemote)ObjectFactory.getFactory(AgentRepositoryRemote.class)
         .retrieveObject("http://127.0.0.1:" + m_port + "/");
      AgentRepositoryLocal local = (AgentRepositoryLocal)ObjectFactory.getFactory(AgentRepositoryLocal.class)
         .retrieveObject(m_root.getPath());
      remote.refreshHierarchy();
      local.refreshHierarchy();
      HierarchicalId id = HierarchicalId.newInstance("demo/news");

      // Counts the root's children as the remote hierarchy reports them: demo and empty.
      assertEquals(2, remote.getHierarchy().getRoot().getChildCount());
      Agent remoteAgent = remote.getAgent(id);
      Agent localAgent = local.getAgent(id);

      // An agent read over HTTP points back to the remote repository that loaded it.
      assertSame(remote, remoteAgent.getAgentRepository());
      assertEquals(localAgent.getVersion(), remoteAgent.getVersion());
      assertEquals(2, remoteAgent.getWrappers().size());
      String[] names = {"headlines", "weather"};
      for (int i = 0; i < 2; i++) {
         Wrapper remoteWrapper = remoteAgent.getWrapper(names[i]);
         Wrapper localWrapper = localAgent.getWrapper(names[i]);
         assertEquals(localWrapper.getFolderId(), remoteWrapper.getFolderId());
         assertEquals(localWrapper.getEct().getRoot().getLeafNode("title").getItemRule(),
            remoteWrapper.getEct().getRoot().getLeafNode("title").getItemRule());
         List remoteSamples = remoteWrapper.getSampleDocuments();
         List localSamples = localWrapper.getSampleDocuments();
         assertEquals(1, remoteSamples.size());
         // names[0] is headlines in folder w1, so i + 1 gives the digit its sample was written
         // with: 1 for headlines and 2 for weather.
         assertEquals(PAGE + (i + 1), new String(((SampleDocument)remoteSamples.get(0)).getDocument().getContentAsBytes(), "UTF-8"));
         // The decoded content must also be equal to what the local repository reads from the same
         // file.
         assertEquals(((SampleDocument)localSamples.get(0)).getDocument().getContent(),
            ((SampleDocument)remoteSamples.get(0)).getDocument().getContent());
      }
   }

   /** Names holding "&" or a space reach the server whole. */
   public void testNamesWithAmpersandAndSpaceAreSentWhole() throws Exception {
      write(new File(m_root, "demo/news/documents/R&D notes.txt"), "minutes");
      // This sample is not listed in wrapper.xml; it is fetched straight by its file name.
      write(new File(m_root, "demo/news/wrappers/w1/samples/a&b page.html"), PAGE);
      AgentRepositoryRemote remote = (AgentRepositoryRemote)ObjectFactory.getFactory(AgentRepositoryRemote.class)
         .retrieveObject("http://127.0.0.1:" + m_port);
      HierarchicalId id = HierarchicalId.newInstance("demo/news");

      assertEquals("minutes", new String(remote.getDocumentContents(id, "R&D notes.txt"), "UTF-8"));
      assertEquals(PAGE, new String(remote.getSampleDocumentContents(id, "w1", "a&b page.html"), "UTF-8"));
      // File paths here are relative to the agent folder, with a folder prefix and the name kept
      // raw.
      assertTrue(remote.doesFileExist(id, "documents/R&D notes.txt"));
      assertEquals("minutes", new String(remote.getFileContents(id, "documents/R&D notes.txt"), "UTF-8"));
   }

   /** Yes/no answers, a missing file and a refused request, as the server reports them. */
   public void testServerAnswersReachTheCaller() throws Exception {
      AgentRepositoryRemote remote = (AgentRepositoryRemote)ObjectFactory.getFactory(AgentRepositoryRemote.class)
         .retrieveObject("http://127.0.0.1:" + m_port);
      HierarchicalId id = HierarchicalId.newInstance("demo/news");

      assertTrue(remote.doesFileExist(id, "agent.xml"));
      // No such file is written, so the server answers no rather than an error.
      assertFalse(remote.doesFileExist(id, "agent.extra.xml"));
      assertEquals(AGENT_XML, new String(remote.getFileContents(id, "agent.xml"), "UTF-8"));
      try {
         // A missing file reaches the caller as FileNotFoundException, not as a general runtime
         // error.
         remote.getFileContents(id, "agent.extra.xml");
         fail();
      }
      catch (FileNotFoundException expected) {
      }
      try {
         // A name that climbs out of the documents folder is refused. The message shows the joined
         // path that was rejected.
         remote.getDocumentContents(id, "../agent.xml");
         fail();
      }
      catch (FetchRuntimeException expected) {
         assertEquals("documents/../agent.xml is not inside documents", expected.getMessage());
      }
   }

   /**
    * Creates any missing parent folders and writes the text as UTF-8 bytes.
    */
   private static void write(File file, String text) throws IOException {
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
