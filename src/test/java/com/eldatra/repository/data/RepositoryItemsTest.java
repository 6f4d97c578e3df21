/*
 * Checks the upkeep of repository items through the hierarchy, on a fresh mount point whose
 * repository folder holds two plans when setUp loads the repository. Each test works on
 * m_repository. Deleting a plan removes the folders it leaves empty, and unloading a node drops
 * its item from the persistence cache. Nodes kept loaded reread their items from disk, and a
 * schedule and its job report their item classes. The metadata index is rebuilt while one item can
 * no longer load. tearDown removes the mount point before the folder.
 */
package com.eldatra.repository.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Files;
import com.eldatra.feed.data.Feed;
import com.eldatra.schedule.data.Job;
import com.eldatra.schedule.data.Schedule;
import com.eldatra.theseus.data.TheseusPlan;
import com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.TestCase;

/**
 * The upkeep of a repository's items through its hierarchy: deleting and unloading them, their
 * types and the metadata index.
 */
public class RepositoryItemsTest extends TestCase
{
   /**
    * A valid agent with no wrappers. The index test saves a feed bound to it, then overwrites it
    * with a bare AGENT element.
    */
   private static final String AGENT_XML =
      "<AGENT><Version>2.0</Version><Build>33</Build><HEADER><LiveAccess>no</LiveAccess></HEADER>"
      + "<WRAPPERS></WRAPPERS></AGENT>";

   private File m_root;
   private String m_mountPointName;
   private Repository m_repository;

   protected void setUp() throws IOException
   {
      m_root = new File(System.getProperty("java.io.tmpdir"), "repositoryitems" + System.nanoTime());
      m_mountPointName = "$" + m_root.getName();
      FileSystemPersistenceManager.getCurrent().addMountPoint(MountPoint.getInstance(m_mountPointName, m_root.getPath()));
      write("repo/plans/daily.plan", "PLAN TEXT");
      write("repo/plans/weekly.plan", "OTHER PLAN");
      // Loaded after the plans are written, so its hierarchy holds them from the start.
      m_repository = (Repository) Persistence.load(Key.newInstance(Repository.class, m_mountPointName, null, "repo"));
   }

   protected void tearDown()
   {
      FileSystemPersistenceManager.getCurrent().removeMountPoint(m_mountPointName);
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   /** Deleting the last item of nested folders deletes the folders too, and the item's node. */
   public void testDeleteRemovesFoldersLeftEmpty() throws IOException
   {
      // Written after the repository was loaded; the hierarchy still finds it through
      // getChildNode.
      write("repo/a/b/only.plan", "PLAN");
      HierarchyNode a = m_repository.getHierarchy().getRoot().getChildNode(HierarchicalId.newInstance("a"));
      // Child ids are full paths from the repository folder, such as a/b/only.plan, not single
      // names.
      HierarchyNode plan = a.getChildNode(HierarchicalId.newInstance("a/b")).getChildNode(HierarchicalId.newInstance("a/b/only.plan"));

      plan.deleteSelfAndEmptyAncestorFolderHierarchyNodes();

      // Neither b nor a held anything else, so the whole a folder is gone, while the plans folder
      // and its file stay.
      assertFalse(new File(m_root, "repo/a").exists());
      assertTrue(new File(m_root, "repo/plans/daily.plan").exists());
      // The deleted node is also dropped from the persistence cache.
      assertFalse(Persistence.isInCache(plan.getAbsoluteKey()));
   }

   /** Unloading a node by its id also unloads its item, which is keyed with the item's class. */
   public void testUnloadNodeUnloadsItsItem()
   {
      Feed feed = new Feed(m_repository);
      feed.setRelativeKey(Key.newInstance(Feed.class, "feeds/news"));
      m_repository.addRepositoryItem(feed);
      feed.saveOrUpdate();
      // Saving leaves the feed in the cache, so the check after unloading shows the node's unload
      // reached the item.
      assertTrue(Persistence.isInCache(feed.getAbsoluteKey()));

      // The node is named only by its hierarchical id, yet the item under it, cached with a Feed
      // key, goes as well.
      m_repository.getHierarchy().unloadNodeAndRepositoryItem(HierarchicalId.newInstance("feeds/news"), true);

      assertFalse(Persistence.isInCache(feed.getAbsoluteKey()));
   }

   /** Nodes that stay loaded while the items below them are unloaded read their items anew. */
   public void testNodesKeptLoadedReadUnloadedItemsAnew() throws IOException
   {
      HierarchyNode plans = m_repository.getHierarchy().getRoot().getChildNode(HierarchicalId.newInstance("plans"));
      HierarchyNode daily = plans.getChildNode(HierarchicalId.newInstance("plans/daily.plan"));
      // Reading the item once caches it with the old text.
      assertEquals("PLAN TEXT", ((TheseusPlan) daily.getItem()).getPlanText());

      write("repo/plans/daily.plan", "NEW PLAN");
      // The plans and daily nodes stay in use; after their items are unloaded, the next getItem
      // rereads daily.plan.
      plans.unloadChildNodesAndRepositoryItems(false, true, true);
      assertEquals("NEW PLAN", ((TheseusPlan) daily.getItem()).getPlanText());

      write("repo/plans/daily.plan", "NEWER PLAN");
      // Unloading all descendants has the same effect on this folder, which is one level deep.
      plans.unloadDescendentNodesAndRepositoryItems(false, true, true);
      assertEquals("NEWER PLAN", ((TheseusPlan) daily.getItem()).getPlanText());
   }

   /** A repository's schedule and its jobs are items of the SCHEDULE and JOB types. */
   public void testScheduleAndJobHaveTheirTypes()
   {
      Schedule schedule = new Schedule();
      m_repository.addRepositoryItem(schedule);
      // The schedule is added as an item before it becomes the repository's schedule; the job
      // joins it afterwards.
      m_repository.setSchedule(schedule);
      Job job = new Job();
      schedule.addJob(job);

      // Each item reports the class of its item type.
      assertEquals(Schedule.class, schedule.getRepositoryItemType().getItemClass());
      assertEquals(Job.class, job.getRepositoryItemType().getItemClass());
   }

   /**
    * An item that cannot load (here an agent, and so the feed that uses it) is left out of the
    * index, which is built for the other items.
    */
   public void testIndexLeavesOutItemsThatCannotLoad() throws IOException
   {
      write("repo/agents/news/agent.xml", AGENT_XML);
      Key agentKey = Key.newInstance(AgentWrapperForNewRepository.class, null, m_repository.getAbsoluteKey(), "agents/news");
      Feed feed = new Feed(m_repository);
      feed.setRelativeKey(Key.newInstance(Feed.class, "feeds/news"));
      m_repository.addRepositoryItem(feed);
      // Binding the feed to the agent loaded from the valid file lets saveOrUpdate write a feed
      // that refers to that agent.
      feed.setAgentWrapperForNewRepository((AgentWrapperForNewRepository) Persistence.load(agentKey));
      feed.saveOrUpdate();
      // Both are unloaded so that building the index reads them from disk, where the agent is then
      // replaced by one that cannot load.
      Persistence.unload(feed, true);
      Persistence.unload(agentKey, true);
      write("repo/agents/news/agent.xml", "<AGENT/>");

      m_repository.createMetadataIndex(true);

      Set ids = new TreeSet();
      // Only ids are gathered, into a sorted set of strings.
      for (Iterator i = m_repository.getMetadataIndex().getItemInformationCollection(null, InformationTypeEnum.ID_ONLY).iterator(); i.hasNext();)
      {
         ids.add(((ItemInformation) i.next()).getId().toString());
      }
      // The plan gets into the index, while the feed, whose agent fails to load, does not.
      assertTrue(ids.contains("plans/daily.plan"));
      assertFalse(ids.contains("feeds/news"));
   }

   private void write(String path, String text) throws IOException
   {
      // Parent folders are created before the text is written as UTF-8 bytes.
      File file = new File(m_root, path);
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
