/*
 * Round-trips a Feed through a file-system mount point. setUp registers a fresh temporary folder,
 * holding an empty repo folder, as a mount point. The test fills one value of each part of a Feed,
 * saves it, unloads it and its repository from the persistence cache, and loads it again by key,
 * so every assertion reads what came back from disk. tearDown removes the mount point before
 * deleting the folder, so the persistence manager keeps no mount on a deleted path.
 */
package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Files;
import com.eldatra.repository.data.Repository;

import java.io.File;

import junit.framework.TestCase;

/**
 * A Feed saved with saveOrUpdate, as FeedTest and the feed editor do, and loaded back from its
 * feed.xml.
 */
public class FeedSaveLoadTest extends TestCase
{
   private File m_root;
   private String m_mountPointName;
   private Key m_repositoryKey;

   protected void setUp()
   {
      // System.nanoTime in the folder name gives each run its own folder, and so its own mount
      // point name.
      m_root = new File(System.getProperty("java.io.tmpdir"), "feedsaveload" + System.nanoTime());
      new File(m_root, "repo").mkdirs();
      m_mountPointName = "$" + m_root.getName();
      FileSystemPersistenceManager.getCurrent().addMountPoint(MountPoint.getInstance(m_mountPointName, m_root.getPath()));
      // The repository key names the mount point and the folder under it, with a null parent key.
      // The Feed key further down does the opposite: no mount point, with this key as its parent.
      m_repositoryKey = Key.newInstance(Repository.class, m_mountPointName, null, "repo");
   }

   protected void tearDown()
   {
      FileSystemPersistenceManager.getCurrent().removeMountPoint(m_mountPointName);
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   public void testSavedFeedLoadsBackWithTheSameValues()
   {
      Repository repository = (Repository) Persistence.load(m_repositoryKey);
      Feed feed = new Feed(repository);
      feed.setRelativeKey(Key.newInstance(Feed.class, "feeds/news"));
      repository.addRepositoryItem(feed);
      // The statement holds a line break and a '<'; both must come back unchanged from the saved
      // XML.
      feed.getInputPhase().setSqlStatement("select id from t\nwhere a < 1");
      feed.getInputPhase().addInput(new Input("city", Input.SOURCE_CONSTANT, "Oslo"));
      feed.getTransformation().setTransformWrapperOutput(false);
      feed.getTransformation().putWrapperInitialFormat("w1", "flattenedData");
      Table table = new Table("news_w1");
      table.setDuplicateStrategy(DuplicateStrategy.getDuplicateStrategy(DuplicateStrategy.RETAIN_DISTINCT_ITEMS));
      // The assertions below check only its name and its length of 200.
      table.addField(new Field("title", 1, 200, 0, true, 0));
      feed.getDataStorage().addTable(table);
      feed.getValidation().addItemValidation(new ItemValidation(1, ItemValidation.TYPE_NON_AGGREGATE, "news_w1", "isNotEmpty($title$)"));
      FeedTheseusPlan plan = new FeedTheseusPlan();
      plan.setRelativeKey(Key.newInstance(FeedTheseusPlan.class, "plans/feed.plan"));
      plan.setPlanText("GET page");
      feed.setTheseusPlan(plan);

      // Both files land under the feed's own folder; the plan's relative key resolves under the
      // feed, not under the repository.
      feed.saveOrUpdate();

      assertTrue(new File(m_root, "repo/feeds/news/feed.xml").isFile());
      assertTrue(new File(m_root, "repo/feeds/news/plans/feed.plan").isFile());
      // Unloading both the feed and its repository makes the load below build new objects from
      // disk, which assertNotSame then checks.
      Persistence.unload(feed, true);
      Persistence.unload(repository, true);

      Feed loaded = (Feed) Persistence.load(Key.newInstance(Feed.class, null, m_repositoryKey, "feeds/news"));
      assertNotSame(feed, loaded);
      assertNotSame(repository, loaded.getRepository());
      assertEquals("select id from t\nwhere a < 1", loaded.getInputPhase().getSqlStatement());
      Input input = (Input) loaded.getInputPhase().getInputList().get(0);
      assertEquals("city", input.getName());
      assertEquals(Input.SOURCE_CONSTANT, input.getSource());
      assertEquals("Oslo", input.getValue());
      // Back references are rebuilt on load: the input points to its own input phase, and the
      // pipeline points to the newly loaded repository.
      assertSame(loaded.getInputPhase(), input.getInputPhase());
      assertSame(loaded.getRepository(), loaded.getInputPhase().getTransformationPipeline().getRepository());
      assertFalse(loaded.getTransformation().isTransformWrapperOutput());
      assertEquals("flattenedData", loaded.getTransformation().getWrapperInitialFormat("w1"));
      Table loadedTable = (Table) loaded.getDataStorage().getTableList().get(0);
      assertEquals("news_w1", loadedTable.getName());
      assertEquals(DuplicateStrategy.RETAIN_DISTINCT_ITEMS, loadedTable.getDuplicateStrategy().getType());
      // The four fields every feed table starts with come before the table's own fields. So title,
      // the one field added, is the fifth, at index 4.
      assertEquals(5, loadedTable.getFieldList().size());
      Field title = (Field) loadedTable.getFieldList().get(4);
      assertEquals("title", title.getName());
      assertEquals(200, title.getLength());
      ItemValidation rule = (ItemValidation) loaded.getValidation().getItemValidationList().get(0);
      assertEquals("isNotEmpty($title$)", rule.getRule());
      assertEquals(ItemValidation.TYPE_NON_AGGREGATE, rule.getType());
      // The plan is loaded lazily: its property stays uninstantiated until getTheseusPlan reads
      // it.
      assertFalse(loaded.propertyIsInstantiated(Feed.PROPERTY_THESEUS_PLAN));
      assertEquals("GET page", loaded.getTheseusPlan().getPlanText());
      assertTrue(loaded.propertyIsInstantiated(Feed.PROPERTY_THESEUS_PLAN));
      // No agent was ever set, so none comes back.
      assertNull(loaded.getAgent());
   }

   public void testMissingFeedLoadsAsNull()
   {
      // A key whose folder does not exist loads as null instead of throwing.
      assertNull(Persistence.load(Key.newInstance(Feed.class, null, m_repositoryKey, "feeds/none")));
   }
}
