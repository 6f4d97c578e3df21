/*
 * Checks that an agent folder tree written to a temporary directory is read back through the
 * repository and object factories, including the agent, its wrapper, the wrapper's ECT leaf rule
 * and its sample page. setUp writes demo/news with one wrapper folder w1 before each test, and
 * tearDown removes the whole tree, so each test starts from the same files and may add its own.
 * Tests that go through AgentRepositoryLocal call refreshHierarchy before getAgent. Other tests
 * open the agent or list agents straight from a folder path.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistenceManager;
import com.eldatra.common.util.javax.Files;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.LeafNode;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.classify.tool.NGramTestFrame;

import java.io.File;
import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;

/**
 * Loads an agent folder written by the test through the agent repository factories.
 */
public class AgentRepositoryLocalTest extends TestCase {

   // Build 33: text values are not Base64. No whitespace between elements: the factories check
   // every child node by name.
   private static final String AGENT_XML =
      "<AGENT><Version>2.0</Version><Build>33</Build><HEADER><LiveAccess>no</LiveAccess></HEADER>"
      + "<WRAPPERS><WRAPPER attr=\"0\" folderid=\"w1\"><Name>headlines</Name></WRAPPER></WRAPPERS></AGENT>";

   /**
    * The ERULE text is entity-escaped so the parsed rule reads back with literal angle brackets.
    * The PAGE name page1.html matches the sample file that setUp writes under wrappers/w1/samples.
    */
   private static final String WRAPPER_XML =
      "<WRAPPER><Version>2.0</Version><Build>33</Build><HEADER><TokenizerId>Stalker</TokenizerId></HEADER>"
      + "<ECT><ECTNODE attr=\"1\" id=\"1\" type=\"2\"><Name>title</Name><ERULE>Skip to '&lt;h1&gt;'</ERULE></ECTNODE></ECT>"
      + "<SAMPLES><PAGE id=\"1\"><Name>page1.html</Name><Url>http://127.0.0.1/page1.html</Url></PAGE></SAMPLES></WRAPPER>";

   /**
    * Compared verbatim with the loaded sample's content, so the sample bytes must come back
    * unchanged.
    */
   private static final String PAGE = "<html><body><h1>Local news</h1></body></html>";

   /**
    * Holds a unique temporary path that is turned into a folder, so the tests never touch an
    * existing repository.
    */
   private File m_root;

   protected void setUp() throws Exception {
      // createTempFile only reserves a unique name; the file is deleted straight away so that
      // write's mkdirs can create a folder under that name.
      m_root = File.createTempFile("agentrepo", "");
      m_root.delete();
      File agentFolder = new File(m_root, "demo/news");
      write(new File(agentFolder, "agent.xml"), AGENT_XML);
      // The folder name w1 must match the folderid attribute in AGENT_XML, or the wrapper is not
      // found under its agent.
      write(new File(agentFolder, "wrappers/w1/wrapper.xml"), WRAPPER_XML);
      write(new File(agentFolder, "wrappers/w1/samples/page1.html"), PAGE);
   }

   protected void tearDown() {
      // Removes everything written under the root, then the root folder itself, including files
      // that single tests add.
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   public void testAgentLoadsWithItsWrapperEctAndSample() {
      AgentRepositoryLocal repository = retrieveRepository();
      // The hierarchy is read from disk before the agent is looked up by its id.
      repository.refreshHierarchy();

      Agent agent = repository.getAgent(HierarchicalId.newInstance("demo/news"));

      assertNotNull(agent);
      assertEquals(1, agent.getWrappers().size());
      Wrapper wrapper = agent.getWrapper("headlines");
      assertEquals("w1", wrapper.getFolderId());
      // The loaded wrapper points back to the very agent instance that holds it.
      assertSame(agent, wrapper.getAgent());
      LeafNode title = wrapper.getEct().getRoot().getLeafNode("title");
      // The XML parser has already turned &lt; and &gt; into the characters themselves.
      assertEquals("Skip to '<h1>'", title.getItemRule());
      List samples = wrapper.getSampleDocuments();
      assertEquals(1, samples.size());
      assertEquals(PAGE, ((SampleDocument)samples.get(0)).getDocument().getContent());
      // A raw sample page has no request: no URL, as the extractor prints it.
      assertEquals("", ((SampleDocument)samples.get(0)).getDocument().getURLString());
   }

   /**
    * A repository whose folders have upper-case letters on a case-sensitive file system: the
    * hierarchy's ids are lower case, and the agent and its plan are read through them.
    */
   public void testUpperCaseFoldersAreReadThroughLowerCaseIds() throws IOException {
      // A second repository inside the temporary root, with mixed-case folder and file names.
      File repositoryFolder = new File(m_root, "MyRepo");
      File agentFolder = new File(repositoryFolder, "Agents/WeatherAgent");
      write(new File(agentFolder, "agent.xml"), AGENT_XML);
      write(new File(agentFolder, "wrappers/w1/wrapper.xml"), WRAPPER_XML);
      // The plan file keeps its capital P and its .plan ending on disk.
      write(new File(agentFolder, "plans/Production.plan"), "plan text");
      AgentRepositoryLocal repository =
         (AgentRepositoryLocal)ObjectFactory.getFactory(AgentRepositoryLocal.class).retrieveObject(repositoryFolder.getPath());
      repository.refreshHierarchy();

      Agent agent = repository.getAgent(HierarchicalId.newInstance("agents/weatheragent"));

      assertEquals("w1", agent.getWrapper("headlines").getFolderId());
      // The plan is addressed by a lower-case id without the .plan ending.
      assertEquals("plan text", repository.getTheseusPlanAsString(HierarchicalId.newInstance("agents/weatheragent/plans/production")));
   }

   /** As the tools open an agent: by its folder alone, within a repository on the parent folder. */
   public void testAgentRetrievedByItsFolder() {
      String agentFolder = new File(m_root, "demo/news").getPath();

      // Opening an agent by its folder path alone; the repository behind it sits on the parent
      // folder.
      Agent agent = (Agent)ObjectFactory.getFactory(Agent.class).retrieveObject(agentFolder);

      assertEquals("w1", agent.getWrapper("headlines").getFolderId());
      assertTrue(((AgentRepositoryLocal)agent.getAgentRepository()).isAgentDirectory(new File(agentFolder)));
      // A second lookup through the persistence manager returns the same cached instance, not a
      // new load.
      assertSame(agent, PersistenceManager.getCurrent().retrieveObject(Agent.class, agentFolder));
      // demo holds no agent.xml of its own, so no agent is found there.
      assertNull(ObjectFactory.getFactory(Agent.class).retrieveObject(new File(m_root, "demo").getPath()));
   }

   /** A document whose file name holds "&" is listed and read back under that name. */
   public void testDocumentNameWithAmpersandIsListed() throws IOException {
      // Written after setUp, so the document already exists on disk when the repository is first
      // read.
      write(new File(m_root, "demo/news/documents/R&D notes.txt"), "minutes");
      AgentRepositoryLocal repository = retrieveRepository();
      repository.refreshHierarchy();

      Agent agent = repository.getAgent(HierarchicalId.newInstance("demo/news"));

      // The list's toString shows the one name exactly as stored, with its "&" and space kept.
      assertEquals("[R&D notes.txt]", agent.getDocumentNames().toString());
      assertEquals("minutes", agent.getDocument("R&D notes.txt").getContent());
   }

   /** The classifier tools collect the agent folders under a root folder. */
   public void testToolsFindAgentFolders() {
      // Only demo/news holds an agent.xml under the root, so exactly one agent is expected.
      List agents = NGramTestFrame.getAgents(m_root);

      assertEquals(1, agents.size());
      assertEquals("w1", ((Agent)agents.get(0)).getWrapper("headlines").getFolderId());
   }

   public void testMissingFolderIsRefused() {
      try {
         // The folder none is never created. The AssertionFailedError that fail() throws is an
         // Error, not a RuntimeException, so it is not caught if no exception comes.
         ObjectFactory.getFactory(AgentRepositoryLocal.class).retrieveObject(new File(m_root, "none").getPath());
         fail();
      }
      catch (RuntimeException expected) {
      }
   }

   /**
    * A new repository over the temporary root, the same way every test retrieves it.
    */
   private AgentRepositoryLocal retrieveRepository() {
      return (AgentRepositoryLocal)ObjectFactory.getFactory(AgentRepositoryLocal.class).retrieveObject(m_root.getPath());
   }

   /**
    * Creates the missing parent folders first, then stores the text encoded as UTF-8.
    */
   private static void write(File file, String text) throws IOException {
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
