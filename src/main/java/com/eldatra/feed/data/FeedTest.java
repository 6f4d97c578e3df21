/*
 * JUnit 3 tests that create, update and read back a Feed stored through the file-system
 * persistence layer. setUp registers a "$Data" mount point on a fixed local directory before each
 * test, and tearDown removes it, so every key a test builds resolves against that mount. The tests
 * build Repository and Feed keys, load or create the feed, call saveOrUpdate, and then reload it
 * through the private getFeed and testGetFeed helpers. They rely on repositories and an agent
 * already present under the mount, and they write to the same feed folders, so one test's outcome
 * can depend on what another left on disk.
 */
package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Strings;
import com.eldatra.repository.data.Repository;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.agent.repository.RepositoryLocal;
import com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository;

import java.io.File;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * JUnit test for Feed.
 */
public class FeedTest extends TestCase {
  /**
   * Create the test case
   *
   * @param testName
   *          name of the test case
   */
  public FeedTest(String testName) {
    super(testName);
  }

  /**
   * @return the suite of tests being tested
   */
  public static Test suite() {
    return new TestSuite(FeedTest.class);
  }

  @Override
  protected void setUp() {
    // The name "$Data" must match the mount name passed to every Key.newInstance call in the tests
    // and to removeMountPoint in tearDown.
    MountPoint mountPoint = MountPoint.getInstance("$Data", "c:/data");
    FileSystemPersistenceManager.getCurrent().addMountPoint(mountPoint);
  }//end setUp

  @Override
  protected void tearDown() {
    String mountPointName = "$Data";
    // Removing the mount by the same name undoes setUp, so each test starts with a single
    // registration of "$Data" in the shared persistence manager.
    FileSystemPersistenceManager.getCurrent().removeMountPoint(mountPointName);
  }//end tearDown

  public void testCreateFeed() throws Exception {
    String mountPointName = "$Data";
    String repositoryId = "agents/sampleuser/temp";
    String feedId = "feeds/newspaperwikifeed";

    FileSystemPersistenceManager persistenceManager = FileSystemPersistenceManager.getCurrent();
    MountPoint mountPoint = persistenceManager.getMountPoint(mountPointName);
    // Both paths are built from the mount directory, the repository id and the feed id. If getPath
    // returns the "c:/data" given in setUp, this gives
    // c:/data/agents/sampleuser/temp/feeds/newspaperwikifeed/feed.xml.
    File feedFolder = new File(mountPoint.getPath()+"/"+repositoryId+"/"+feedId);
    File feedFile = new File(mountPoint.getPath()+"/"+repositoryId+"/"+feedId+"/feed.xml");
    // The file is deleted before its folder because File.delete removes a directory only when it
    // is empty. The folder must hold nothing but feed.xml, or the following assertFalse fails.
    feedFile.delete();
    feedFolder.delete();
    assertFalse(feedFolder.exists());
    assertFalse(feedFile.exists());

    // The owner key locates an existing repository on the "$Data" mount. A null result from
    // Persistence.load would fail at the first call made on repository.
    Key ownerKey = Key.newInstance(Repository.class, mountPointName, null, repositoryId);
    Repository repository = (Repository)Persistence.load(ownerKey);
    Key.newInstance(Feed.class, null, ownerKey, feedId);
    Key relativeKey = Key.newInstance(Feed.class, feedId);
    // The feed is created in memory with only a relative key and is attached to the repository
    // before saving. The two assertions then check that saveOrUpdate produced the folder and
    // feed.xml under that repository's path.
    Feed feed = new Feed(repository);
    feed.setRelativeKey(relativeKey);
    repository.addRepositoryItem(feed);

    feed.saveOrUpdate();

    assertTrue(feedFolder.exists());
    assertTrue(feedFile.exists());
  }//end testCreateFeed

  public void testCreateFeedWithAgent() throws Exception {
    String mountPointName = "$Data";
    String repositoryId = "agents/sampleuser/temp";
    String feedId = "feeds/newspaperwikifeed";
    String agentRepositoryId = "agents/sampleuser";
    String agentId = "agents/newspaperwiki";

    FileSystemPersistenceManager persistenceManager = FileSystemPersistenceManager.getCurrent();
    MountPoint mountPoint = persistenceManager.getMountPoint(mountPointName);
    File feedFolder = new File(mountPoint.getPath()+"/"+repositoryId+"/"+feedId);
    File feedFile = new File(mountPoint.getPath()+"/"+repositoryId+"/"+feedId+"/feed.xml");
    feedFile.delete();
    feedFolder.delete();
    assertFalse(feedFolder.exists());
    assertFalse(feedFile.exists());

    Key ownerKey = Key.newInstance(Repository.class, mountPointName, null, repositoryId);
    Repository repository = (Repository)Persistence.load(ownerKey);
    Key.newInstance(Feed.class, null, ownerKey, feedId);
    Key relativeKey = Key.newInstance(Feed.class, feedId);
    Feed feed = new Feed(repository);
    feed.setRelativeKey(relativeKey);
    repository.addRepositoryItem(feed);
    // The wrapper's absolute key is owned by the agent repository key, so the agent is looked up
    // in agents/sampleuser while the feed is saved in agents/sampleuser/temp.
    Key agentRepositoryKey = Key.newInstance(Repository.class, mountPointName, null, agentRepositoryId);
    Key agentAbsoluteKey = Key.newInstance(AgentWrapperForNewRepository.class, null, agentRepositoryKey, agentId);
    AgentWrapperForNewRepository agentWrapperForNewRepository = (AgentWrapperForNewRepository)Persistence.load(agentAbsoluteKey);
    feed.setAgentWrapperForNewRepository(agentWrapperForNewRepository);

    feed.saveOrUpdate();

    assertTrue(feedFolder.exists());
    assertTrue(feedFile.exists());

    // The agent, its wrapper and both repositories are unloaded before calling testGetFeed. That
    // way the check goes through Persistence.load again rather than reusing the objects built
    // here.
    unloadAgentWrapperForNewRepository(agentWrapperForNewRepository);
    unloadRepository(repositoryId);
    unloadRepository(agentRepositoryId);

    // Checks that the reloaded feed's agent comes from agents/sampleuser with the id
    // agents/newspaperwiki.
    testGetFeed(mountPointName, repositoryId, feedId, agentRepositoryId, agentId);
  }//end testCreateFeedWithAgent

  public void testUpdateFeed() throws Exception {
    String mountPointName = "$Data";
    String repositoryId = "agents/sampleuser";
    String feedId = "feeds/newspaperwikifeed";

    // This test updates the feed in agents/sampleuser, not the temp repository used by the create
    // tests, so that feed must already exist there.
    Feed feed = getFeed(mountPointName, repositoryId, feedId);
    String wrapperName = "MyWrapper";
    feed.getTransformation();
    // Takes the first entry of getAvailableInitialFormats, so that array must not be empty. The
    // chosen format is recorded for the wrapper name "MyWrapper" and saved with the feed.
    String initialFormat = (String)Transformation.getAvailableInitialFormats()[0];
    feed.getTransformation().putWrapperInitialFormat(wrapperName, initialFormat);

    feed.saveOrUpdate();
  }//end testUpdateFeed

  public void testUpdateFeedSetAgent() throws Exception {
    String mountPointName = "$Data";
    String repositoryId = "agents/sampleuser";
    String feedId = "feeds/newspaperwikifeed";
    String agentRepositoryId = "agents/sampleuser";
    String agentId = "agents/newspaperwiki";

    // Sets the agent on the feed already stored in agents/sampleuser, saves it, unloads
    // everything, and reloads the feed to check that the agent was stored with it.
    Feed feed = getFeed(mountPointName, repositoryId, feedId);
    Key agentRepositoryKey = Key.newInstance(Repository.class, mountPointName, null, agentRepositoryId);
    Key agentAbsoluteKey = Key.newInstance(AgentWrapperForNewRepository.class, null, agentRepositoryKey, agentId);
    AgentWrapperForNewRepository agentWrapperForNewRepository = (AgentWrapperForNewRepository)Persistence.load(agentAbsoluteKey);
    feed.setAgentWrapperForNewRepository(agentWrapperForNewRepository);

    feed.saveOrUpdate();

    unloadAgentWrapperForNewRepository(agentWrapperForNewRepository);
    unloadRepository(repositoryId);
    unloadRepository(agentRepositoryId);

    testGetFeed(mountPointName, repositoryId, feedId, agentRepositoryId, agentId);
  }//end testUpdateFeedSetAgent

  public void testUpdateFeedAddTransformation() throws Exception {
  }//end testUpdateFeedAddTransformation

  public void testUpdateFeedChangeTransformation() throws Exception {
  }//end testUpdateFeedChangeTransformation

  public void testGetFeed() throws Exception {
    String mountPointName = "$Data";
    String repositoryId = "agents/sampleuser";
    String feedId = "feeds/newspaperwikifeed";
    // Passing null for agentId makes testGetFeed assert that the stored feed in agents/sampleuser
    // has no agent. This no longer holds once testUpdateFeedSetAgent has saved an agent on that
    // feed.
    testGetFeed(mountPointName, repositoryId, feedId, null, null);
  }//end testGetFeed

  public void testGetFeedWithAgent() throws Exception {
    String mountPointName = "$Data";
    String repositoryId = "agents/sampleuser/temp";
    String feedId = "feeds/newspaperwikifeed";
    String agentRepositoryId = "agents/sampleuser";
    String agentId = "agents/newspaperwiki";
    // Reads the feed in the temp repository, so testCreateFeedWithAgent must have saved it with
    // its agent beforehand.
    testGetFeed(mountPointName, repositoryId, feedId, agentRepositoryId, agentId);
  }//end testGetFeedWithAgent

  /**
   * Loads the feed and, when agentId is not null, checks that its agent comes from
   * agentRepositoryId with id agentId. Both are compared in lower case, the agent's directory path
   * (an absolute path) with forward slashes and by its end.
   */
  private Feed testGetFeed(
    String mountPointName,
    String feedRepositoryId,
    String feedId,
    String agentRepositoryId,
    String agentId
  ) throws Exception {
    Feed feed = getFeed(mountPointName, feedRepositoryId, feedId);
    assertNotNull(feed);

    Agent agent = feed.getAgent();
    if (agentId == null) {
      assertNull(agent);
    } else {
      assertNotNull(agent);
      // The agent's repository is cast to RepositoryLocal to get its directory path, so an agent
      // whose repository is another kind fails here with a ClassCastException.
      String repositoryPath = ((RepositoryLocal)agent.getRepository()).getDirectoryPath();
      // Backslashes become forward slashes, so a Windows path such as C:\data\agents\sampleuser
      // ends with "/agents/sampleuser" and can match the expected suffix.
      repositoryPath = Strings.replace(repositoryPath, "\\", "/");
      // Only the expected suffix is lowercased, not the path itself, so the stored directory must
      // already end in lower case. The path is passed as the assertion message so that a failure
      // shows it.
      assertTrue(repositoryPath, repositoryPath.endsWith("/" + agentRepositoryId.toLowerCase()));
      // The agent id's string form is compared with the lowercased agentId, so a stored id must be
      // in lower case to pass.
      assertEquals(agentId.toLowerCase(), agent.getId().toString());
    }//end if

    return feed;
  }//end testGetFeed

  private Feed getFeed(
    String mountPointName,
    String feedRepositoryId,
    String feedId
  ) throws Exception {
    // The feed's absolute key is the feed id owned by a repository key on the given mount, for
    // example mount "$Data", repository agents/sampleuser and feed feeds/newspaperwikifeed.
    Key ownerKey = Key.newInstance(Repository.class, mountPointName, null, feedRepositoryId);
    Key absoluteKey = Key.newInstance(Feed.class, null, ownerKey, feedId);
    Feed feed = (Feed)Persistence.load(absoluteKey);
    assertNotNull(feed);
    return feed;
  }//end getFeed

  private void unloadAgent(Agent agent) {
    ((AgentRepositoryLocal)agent.getRepository()).resetNode(agent.getId(), true);
  }//end unloadAgent

  private void unloadAgentWrapperForNewRepository(AgentWrapperForNewRepository agentWrapperForNewRepository) {
    // The agent is reset in its repository before the wrapper is unloaded, because the agent is
    // reached through the wrapper.
    unloadAgent(agentWrapperForNewRepository.getAgent());
    Persistence.unload(agentWrapperForNewRepository.getAbsoluteKey(), true);
  }//end unloadAgentWrapperForNewRepository

  private void unloadRepository(String repositoryId) {
    // The mount name is fixed at "$Data", so this only unloads repositories on that mount.
    Persistence.unload(Key.newInstance(Repository.class, "$Data", null, repositoryId), true);
  }//end unloadRepository

}//end class FeedTest
