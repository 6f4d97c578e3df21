/*
 * Saves a schedule with one job into a repository under a fresh temporary mount point, unloads
 * both, and loads the repository again. The test checks that the file "repo/_schedule" exists and
 * holds the job's cron expression, type and target, that the loaded job points back to its
 * schedule, and that job keys continue after the loaded ones. It also checks that the hierarchy
 * root shows no children.
 */
package com.eldatra.schedule.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Files;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryItemType;

import java.io.File;

import junit.framework.TestCase;

/**
 * A repository's schedule is kept in the single file "_schedule", which the hierarchy does not
 * show, and its jobs load back with it.
 */
public class ScheduleSaveLoadTest extends TestCase
{
   private File m_root;
   private String m_mountPointName;

   protected void setUp()
   {
      m_root = new File(System.getProperty("java.io.tmpdir"), "schedule" + System.nanoTime());
      // Only an empty repo folder is created, so the schedule file is the only content the
      // hierarchy could show.
      new File(m_root, "repo").mkdirs();
      m_mountPointName = "$" + m_root.getName();
      FileSystemPersistenceManager.getCurrent().addMountPoint(MountPoint.getInstance(m_mountPointName, m_root.getPath()));
   }

   protected void tearDown()
   {
      FileSystemPersistenceManager.getCurrent().removeMountPoint(m_mountPointName);
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   public void testScheduleFileHoldsItsJobs()
   {
      Key repositoryKey = Key.newInstance(Repository.class, m_mountPointName, null, "repo");
      Repository repository = (Repository) Persistence.load(repositoryKey);
      Schedule schedule = new Schedule();
      repository.addRepositoryItem(schedule);
      // The schedule is both added as a repository item and set as the repository's schedule.
      repository.setSchedule(schedule);
      Job job = new Job();
      job.setCronExpression("0 6 * * *");
      job.setExecutableType(RepositoryItemType.getType("FEED"));
      job.setExecutableId(HierarchicalId.newInstance("feeds/news"));
      schedule.addJob(job);

      schedule.saveOrUpdate();

      assertTrue(new File(m_root, "repo/_schedule").isFile());
      // Both objects are unloaded so that the next load reads from disk and returns a new
      // schedule, which assertNotSame checks.
      Persistence.unload(schedule, true);
      Persistence.unload(repository, true);
      Repository loadedRepository = (Repository) Persistence.load(repositoryKey);
      Schedule loaded = loadedRepository.getSchedule();
      assertNotSame(schedule, loaded);
      // The first job added is stored under key "1".
      Job loadedJob = (Job) loaded.getJobMap().get("1");
      assertEquals("0 6 * * *", loadedJob.getCronExpression());
      assertEquals(RepositoryItemType.getType("FEED"), loadedJob.getExecutableType());
      assertEquals(HierarchicalId.newInstance("feeds/news"), loadedJob.getExecutableId());
      assertSame(loaded, loadedJob.getSchedule());
      loaded.addJob(new Job());
      // Keys continue after the loaded job, so the next job added gets "2".
      assertTrue(loaded.getJobMap().containsKey("2"));
      HierarchyNode root = loadedRepository.getHierarchy().getRoot();
      // The _schedule file exists, yet the root still shows no children.
      assertEquals(0, root.getChildren().size());
   }
}
