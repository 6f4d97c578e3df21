/*
 * JUnit 3 tests that load one agent from the old repository through Persistence.load, reaching it
 * in three ways: an absolute key whose owner goes through a mount point, an owner key plus a
 * relative key, and a loaded Repository object plus a relative key. Each test checks the loaded
 * agent's name and its id. setUp and tearDown add and remove the "$Data" mount point around every
 * test, so the mount point does not outlive a test.
 */
package com.eldatra.wrap.persistencetransition;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.repository.data.Repository;
import com.eldatra.wrap.agent.Agent;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Tests for AgentWrapperForNewRepository.
 */
public class AgentWrapperForNewRepositoryTest extends TestCase 
{
	// =====================================================================
	//							Methods
	// =====================================================================

	/**
	 * Constructor.
	 *
	 * @param testName		The test name.
	 */
	public AgentWrapperForNewRepositoryTest(String testName) 
	{
		super(testName);
	}

	/**
	 * Get our test suite.
	 * @return The test suite.
	 */
	public static Test suite() 
	{
		return new TestSuite(AgentWrapperForNewRepositoryTest.class);
	}

	/**
	 * Set up our conditions. JUnit calls this before calling each test method.
	 */
	protected void setUp() 
	{
		// Maps the "$Data" name to a directory on the local disk, so the agent data must be
		// present there for the tests to pass.
		MountPoint mountPoint = 
			MountPoint.getInstance("$Data", "c:/data");
		FileSystemPersistenceManager.getCurrent().addMountPoint(mountPoint);
	}
	
	/**
	 * Clean up after a test. JUnit calls this after calling each test method.
	 */
	protected void tearDown() 
	{
		// Must match the name used in setUp so that the same mount point is removed.
		String mountPointName = "$Data";
		FileSystemPersistenceManager.getCurrent().removeMountPoint(
			mountPointName);
	}
	
	public void testGetAgentFromOldRepository1()
		throws Exception
	{
		// Here the repository is addressed by the mount point name and its "agents" folder instead
		// of by a real path.
		String ownerItemPathRelativeOnly = "$Data";
		String ownerFolderPathRelativeOnly = "agents";
		String oldStyleRepositoryAgentId = "user1/newspaperwiki";  
		
		// Key of the Repository
		Key ownerKey = Key.newInstance(
			Repository.class, 
			ownerItemPathRelativeOnly,
			null,
			ownerFolderPathRelativeOnly);
		
		// Combines the owner key with the agent id into the single absolute key that
		// Persistence.load takes.
		Key absoluteKey = Key.newInstance(
			AgentWrapperForNewRepository.class, 
			null, 
			ownerKey,
			oldStyleRepositoryAgentId);
		
		AgentWrapperForNewRepository agentWrapperForNewRepository = 
			(AgentWrapperForNewRepository)Persistence.load(absoluteKey);

		Agent agent = agentWrapperForNewRepository.getAgent();
		assertNotNull(agent);
		assertEquals("newspaperwiki", agent.getName());
		// The id's string form equals the relative key text that was used to find the agent.
		assertEquals("user1/newspaperwiki", agent.getId().toString());
	}

	public void testGetAgentFromOldRepository2()
		throws Exception
	{
		// Here the owner is named by its literal directory path instead of by the mount point.
		String ownerItemPathRelativeOnly = "c:/data/agents";
		String oldStyleRepositoryAgentId = "user1/newspaperwiki";

		// Key of the Repository
		Key ownerKey = Key.newInstance(
			Repository.class, 
			ownerItemPathRelativeOnly);
		
		Key relativeKey = Key.newInstance(
			AgentWrapperForNewRepository.class, 
			oldStyleRepositoryAgentId);
		
		AgentWrapperForNewRepository agentWrapperForNewRepository = 
			(AgentWrapperForNewRepository)Persistence.load(ownerKey, 
				relativeKey);

		Agent agent = agentWrapperForNewRepository.getAgent();
		assertNotNull(agent);
		assertEquals("newspaperwiki", agent.getName());
		assertEquals("user1/newspaperwiki", agent.getId().toString());
	}

	public void testGetAgentFromOldRepository3()
		throws Exception
	{
		String ownerItemPathRelativeOnly = "c:/data/agents";
		String oldStyleRepositoryAgentId = "user1/newspaperwiki";

		// Key of the Repository
		Key ownerKey = Key.newInstance(
			Repository.class, 
			ownerItemPathRelativeOnly);
		
		// Loads the Repository first and then passes the object itself, not its key, as the owner.
		Repository owner = (Repository)Persistence.load(ownerKey);
		
		Key relativeKey = Key.newInstance(
			AgentWrapperForNewRepository.class, 
			oldStyleRepositoryAgentId);
		
		AgentWrapperForNewRepository agentWrapperForNewRepository = 
			(AgentWrapperForNewRepository)Persistence.load(owner, relativeKey);

		Agent agent = agentWrapperForNewRepository.getAgent();
		assertNotNull(agent);
		assertEquals("newspaperwiki", agent.getName());
		assertEquals("user1/newspaperwiki", agent.getId().toString());
	}
}
