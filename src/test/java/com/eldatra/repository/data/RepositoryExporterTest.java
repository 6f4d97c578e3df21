/*
 * Exports chosen nodes of a repository to a zip file and compares the archive's entry names with
 * an expected set. setUp writes two plans, an agent and a _schedule file under the repository
 * folder of a fresh mount point. The test adds a feed with its own plan, chooses the feed's node
 * and the plans folder, and asks for the repository object to be included.
 */
package com.eldatra.repository.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Files;
import com.eldatra.feed.data.Feed;
import com.eldatra.feed.data.FeedTheseusPlan;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import junit.framework.TestCase;

/**
 * The exporter writes the chosen items of a repository, with their parts, to one archive file.
 */
public class RepositoryExporterTest extends TestCase
{
   private File m_root;
   private String m_mountPointName;

   protected void setUp() throws IOException
   {
      m_root = new File(System.getProperty("java.io.tmpdir"), "exporter" + System.nanoTime());
      m_mountPointName = "$" + m_root.getName();
      FileSystemPersistenceManager.getCurrent().addMountPoint(MountPoint.getInstance(m_mountPointName, m_root.getPath()));
      write("repo/plans/daily.plan", "PLAN TEXT");
      write("repo/plans/weekly.plan", "OTHER PLAN");
      // No node chosen below covers this agent, so it must be absent from the archive.
      write("repo/agents/news/agent.xml", "<AGENT/>");
      // No chosen node holds this file, yet it is expected in the archive together with the
      // repository object.
      write("repo/_schedule", "<schedule/>");
   }

   protected void tearDown()
   {
      FileSystemPersistenceManager.getCurrent().removeMountPoint(m_mountPointName);
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   public void testExportWritesTheChosenItems() throws IOException
   {
      Repository repository = (Repository) Persistence.load(Key.newInstance(Repository.class, m_mountPointName, null, "repo"));
      Feed feed = new Feed(repository);
      feed.setRelativeKey(Key.newInstance(Feed.class, "feeds/news"));
      repository.addRepositoryItem(feed);
      FeedTheseusPlan plan = new FeedTheseusPlan();
      plan.setRelativeKey(Key.newInstance(FeedTheseusPlan.class, "plans/feed.plan"));
      plan.setPlanText("GET page");
      feed.setTheseusPlan(plan);
      feed.saveOrUpdate();
      File destination = new File(m_root, "export.zip");

      RepositoryExporter exporter = new RepositoryExporter();
      exporter.setRepository(repository);
      exporter.setIncludeRepositoryObject(true);
      // The feed's node is loaded through the persistence by the key the feed gives for it.
      exporter.addNode((HierarchyNode) Persistence.load(feed.getHierachyNodeAbsoluteKey()));
      // A folder gives the items it holds.
      exporter.addNode(repository.getHierarchy().getRoot().getChildNode(HierarchicalId.newInstance("plans")));
      exporter.setFileDestination(destination);
      exporter.export();

      // A TreeSet makes the comparison independent of the order of the entries.
      Set names = new TreeSet();
      ZipFile zip = new ZipFile(destination);
      for (Enumeration e = zip.entries(); e.hasMoreElements();)
      {
         names.add(((ZipEntry) e.nextElement()).getName());
      }
      // The zip is closed before the assertion, so a failed comparison leaves no file open.
      zip.close();
      Set expected = new TreeSet();
      // Folder entries end in a slash. The feed brings its folder, feed.xml and its own plan, and
      // the plans folder brings its two plan files.
      expected.add("repo/");
      expected.add("repo/_schedule");
      expected.add("repo/feeds/news/");
      expected.add("repo/feeds/news/feed.xml");
      expected.add("repo/feeds/news/plans/feed.plan");
      expected.add("repo/plans/");
      expected.add("repo/plans/daily.plan");
      expected.add("repo/plans/weekly.plan");
      assertEquals(expected, names);
   }

   private void write(String path, String text) throws IOException
   {
      File file = new File(m_root, path);
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
