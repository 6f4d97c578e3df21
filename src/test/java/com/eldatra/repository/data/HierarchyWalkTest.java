/*
 * Walks the hierarchy of a repository folder laid out under a temporary mount point. setUp writes
 * an agent with one wrapper, a transformation, a plan and a stray text file. The walk test adds a
 * saved feed, gathers every node into a map keyed by id, and checks each node's type and item.
 * Node ids are paths relative to the repository folder, and the root's id is the empty string. The
 * second test loads a transformation by a mixed-case key. tearDown removes the mount point first,
 * then the files.
 */
package com.eldatra.repository.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Files;
import com.eldatra.feed.data.Feed;
import com.eldatra.theseus.data.TheseusPlan;
import com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository;
import com.eldatra.xmltransformer.persistencetransition.TransformationWrapperForNewRepository;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * The walk of Hierarchy.main over a repository folder under a mount point: each node's type comes
 * from what its folder holds, and its item loads through the persistence.
 */
public class HierarchyWalkTest extends TestCase
{
   // No whitespace between elements: the agent factories check every child node by name.
   private static final String AGENT_XML =
      "<AGENT><Version>2.0</Version><Build>33</Build><HEADER><LiveAccess>no</LiveAccess></HEADER>"
      + "<WRAPPERS><WRAPPER attr=\"0\" folderid=\"w1\"><Name>headlines</Name></WRAPPER></WRAPPERS></AGENT>";

   /**
    * Written to wrappers/w1 under the agent's folder, matching the folderid of the agent's one
    * WRAPPER element; like the agent text, it has no whitespace between elements.
    */
   private static final String WRAPPER_XML =
      "<WRAPPER><Version>2.0</Version><Build>33</Build><HEADER><TokenizerId>Stalker</TokenizerId></HEADER>"
      + "<ECT><ECTNODE attr=\"1\" id=\"1\" type=\"2\"><Name>title</Name><ERULE>Skip to '&lt;h1&gt;'</ERULE></ECTNODE></ECT>"
      + "<SAMPLES></SAMPLES></WRAPPER>";

   private File m_root;
   private String m_mountPointName;

   protected void setUp() throws IOException
   {
      // System.nanoTime keeps each run's folder and mount point name apart.
      m_root = new File(System.getProperty("java.io.tmpdir"), "hierarchy" + System.nanoTime());
      m_mountPointName = "$" + m_root.getName();
      FileSystemPersistenceManager.getCurrent().addMountPoint(MountPoint.getInstance(m_mountPointName, m_root.getPath()));
      write("repo/agents/news/agent.xml", AGENT_XML);
      write("repo/agents/news/wrappers/w1/wrapper.xml", WRAPPER_XML);
      write("repo/transformations/clean/transformation.xml", "<TRANSFORMATION/>");
      write("repo/plans/daily.plan", "PLAN TEXT");
      // A file that is no item; the walk must give it no node.
      write("repo/notes.txt", "not an item");
   }

   protected void tearDown()
   {
      FileSystemPersistenceManager.getCurrent().removeMountPoint(m_mountPointName);
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   public void testWalkListsItemsByTheirFolders()
   {
      Key repositoryKey = Key.newInstance(Repository.class, m_mountPointName, null, "repo");
      Repository repository = (Repository) Persistence.load(repositoryKey);
      Feed feed = new Feed(repository);
      feed.setRelativeKey(Key.newInstance(Feed.class, "feeds/news"));
      repository.addRepositoryItem(feed);
      // Saving writes feeds/news/feed.xml, so the walk finds the feed's folder beside those
      // written in setUp.
      feed.saveOrUpdate();

      List nodes = repository.getHierarchy().getHierarchyNodes(
         HierarchyNode.TraverseFolderTypesEnum.TRAVERSE_ALL_ITEM_TYPES,
         HierarchyNode.TraverseInstantiatedChildNodesEnum.TRAVERSE_ALL_CHILD_NODES);
      // The order of the walk is not asserted, so nodes are looked up by id instead.
      Map nodesById = new HashMap();
      for (Iterator i = nodes.iterator(); i.hasNext();)
      {
         HierarchyNode node = (HierarchyNode) i.next();
         nodesById.put(node.getId(), node);
      }

      // Folders that hold no item file are FOLDER nodes. A folder with agent.xml is a WEBAGENT,
      // one with transformation.xml a TRANSFORMATION and one with feed.xml a FEED. A .plan file is
      // itself a THESEUSPLAN node.
      assertEquals("FOLDER", typeOf(nodesById, ""));
      assertEquals("FOLDER", typeOf(nodesById, "agents"));
      assertEquals("WEBAGENT", typeOf(nodesById, "agents/news"));
      assertEquals("TRANSFORMATION", typeOf(nodesById, "transformations/clean"));
      assertEquals("FEED", typeOf(nodesById, "feeds/news"));
      assertEquals("THESEUSPLAN", typeOf(nodesById, "plans/daily.plan"));
      assertFalse(nodesById.containsKey("notes.txt"));
      assertTrue(((HierarchyNode) nodesById.get("")).isRoot());

      HierarchyNode planNode = (HierarchyNode) nodesById.get("plans/daily.plan");
      // The plan item is read from the file's text, and its node hangs under the plans folder
      // node.
      assertEquals("PLAN TEXT", ((TheseusPlan) planNode.getItem()).getPlanText());
      assertEquals("plans", planNode.getParent().getName());
      // The feed node hands back the very Feed saved above, not a second copy read from disk.
      assertSame(feed, ((HierarchyNode) nodesById.get("feeds/news")).getItem());
      AgentWrapperForNewRepository agent = (AgentWrapperForNewRepository) ((HierarchyNode) nodesById.get("agents/news")).getItem();
      // The agent holds the one WRAPPER of AGENT_XML and is bound to the repository loaded above.
      assertEquals(1, agent.getAgent().getWrappers().size());
      assertSame(repository, agent.getRepository());
   }

   /** A transformation opened by a mixed-case key has the lower-cased id the agent repository's ids hold. */
   public void testTransformationOfMixedCaseKeyHasLowerCasedId() throws IOException
   {
      // The folder is created on disk in mixed case, and the key below uses that same case.
      write("repo/feeds/WikiTransformations/Clean/transformation.xml",
         "<Transformation><Version>41</Version><Samples/><Operations/></Transformation>");
      Key repositoryKey = Key.newInstance(Repository.class, m_mountPointName, null, "repo");
      Key key = Key.newInstance(TransformationWrapperForNewRepository.class, null, repositoryKey, "feeds/WikiTransformations/Clean");

      TransformationWrapperForNewRepository wrapper = (TransformationWrapperForNewRepository) Persistence.load(key);
      // The key kept the folder's own case, yet the transformation's id is lower-cased.
      assertEquals("feeds/wikitransformations/clean", wrapper.getTransformation().getId().toString());
   }

   private static String typeOf(Map nodesById, String id)
   {
      // Maps a node id to the id of its item type. An id with no node ends in a
      // NullPointerException rather than a failed assertion.
      return ((HierarchyNode) nodesById.get(id)).getItemType().getId();
   }

   private void write(String path, String text) throws IOException
   {
      // Parent folders are created first, since a path may be several levels deep; the text is
      // written as UTF-8 bytes.
      File file = new File(m_root, path);
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
