/*
 * Adapts an Agent stored in the older file-based agent repository into a RepositoryItem that can
 * be run as an AgentRunnerExecutable. newInstance turns the new-style key into the old
 * repository's id and the agent's id, loads the repository through ObjectFactory, reads the
 * agent's XML and builds the Agent with AgentFactory. The static TEMPcopy and TEMPdelete methods
 * work on the agent's folder on disk, resolved through the current FileSystemPersistenceManager.
 */
package com.eldatra.wrap.persistencetransition;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.util.javax.Files;
import com.eldatra.other.dom.Nodes;
import com.eldatra.repository.data.AgentRunnerExecutable;
import com.eldatra.repository.data.RepositoryItem;
import com.eldatra.repository.data.RepositoryItemMetadataSet;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.AgentFactory;
import com.eldatra.wrap.agent.ExecutionLimits;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class used to temporarily wrap the Agent classes so they can be used 
 * by the new repository.
 *
 */
public class AgentWrapperForNewRepository 
extends RepositoryItem implements AgentRunnerExecutable
{
	// =====================================================================
	//							Data Members
	// =====================================================================

	public static final String PROPERTY_AGENT = "agent";

	private Agent m_agent;

	public static AgentWrapperForNewRepository newInstance(
		Key absoluteKey, FileInfo fileInfo, byte[] fileContents)
	{
		Agent agent = null;
		
		// TEMP Get old-style keys from new-style absoluteKey.
		String oldStyleRepositoryId = 
			FileSystemPersistenceManager.getCurrent().getKeyAsRealFilePath(
				absoluteKey.getOwnerKey());
			
		// The owner key resolves to a real file path, which serves as the old repository id; the
		// relative part of the key becomes the agent's hierarchical id, e.g. "user1/newspaperwiki"
		// in the tests.
		String oldStyleRepositoryAgentId = 
			absoluteKey.getRelativeKey().toStringRelativeOnly(); 
		HierarchicalId oldStyleRepositoryAgentHierarchicalId = 
			HierarchicalId.newInstance(
				oldStyleRepositoryAgentId);
		
		// Get the Repository. (Old-style ObjectFactory loading)
		ObjectFactory factory = 
			ObjectFactory.getFactory( AgentRepositoryLocal.class );
		AgentRepositoryLocal agentRepository = 
			(AgentRepositoryLocal) factory.retrieveObject(
				oldStyleRepositoryId);
		
		// Get the Agent from the Repository. (Old-style Agent loading)
		String agentXmlString = 
			agentRepository.getAgentXmlAsString(
				oldStyleRepositoryAgentHierarchicalId);
		
		// Create the Agent in-memory.
		if (agentXmlString != null)
		{
			// Runs only when the repository has XML for this id, otherwise agent stays null and a
			// wrapper is still returned; AgentFactory receives the repository, the id and the
			// parsed root element under these three keys.
			Map map = new HashMap();            
			map.put("AgentRepository", agentRepository);
			map.put("AgentId", oldStyleRepositoryAgentHierarchicalId);
			map.put("Agent", Nodes.parse(agentXmlString).getDocumentElement());
			            
			AgentFactory agentFactory = 
				(AgentFactory)ObjectFactory.getFactory(Agent.class);
			agent = (Agent) agentFactory.buildObject(map);
		}
		
		AgentWrapperForNewRepository agentWrapperForNewRepository = 
			new AgentWrapperForNewRepository(agent);

		return agentWrapperForNewRepository;
	}
	
	private AgentWrapperForNewRepository(Agent agent)
	{
		m_agent = agent;
	}
	
	@Override
	public String getRepositoryItemTypeId()
	{
		return "WEBAGENT";
	}
	
	public Agent getAgent()
	{
		return (Agent)super.getPropertyValue(PROPERTY_AGENT);
	}
	
	/**
	 * Always throws, so the agent property cannot be changed through this method.
	 */
	public boolean setAgent(Agent newValue)
	{
		throw new FetchRuntimeException(
			"Cannot set Agent property. This class is immutable.");
	}
	
	@Override
	public RepositoryItemMetadataSet getMetadataSet()
	{
		return getAgent().getAgentMetadataSet();
	}
	
	@Override
	public ExecutionLimits getExecutionLimits()
	{
		// Returns null when there is no agent instead of throwing.
		ExecutionLimits executionLimits = null;
		Agent agent = getAgent();
		if (agent != null)
		{
			executionLimits = agent.getExecutionLimits();
		}
		return executionLimits;
	}
	
	public static void TEMPcopy(
		Key currentAbsoluteKey, Key newAbsoluteKey)
	{
		FileSystemPersistenceManager persistenceManager = 
			FileSystemPersistenceManager.getCurrent();

		// Confirm source exists
		String currentFilePath = 
			persistenceManager.getKeyAsRealFilePath(currentAbsoluteKey);
		// The source must exist and the destination must be free before anything is copied, so an
		// existing object is never overwritten.
		if (new File(currentFilePath).exists() == false)
		{
			throw new FetchRuntimeException(
				"Cannot copy Agent because source Agent does not exist: '" + 
				currentAbsoluteKey.toDisplayString() + "'.");
		}

		// Confirm destination does not exist
		String newFilePath = 
			persistenceManager.getKeyAsRealFilePath(newAbsoluteKey);
		if (new File(newFilePath).exists())
		{
			throw new FetchRuntimeException(
				"Cannot copy Agent because destination location " +
				"already contains an object: '" + 
				newAbsoluteKey.toDisplayString() + "'.");
		}
		
		try
		{
			// Copy the folder
			Files.copyFolder(
				currentFilePath, newFilePath, true, false);
		}
		catch (IOException e)
		{
			// The IOException is kept as the cause of the unchecked exception.
			throw new FetchRuntimeException(
				"Cannot copy Agent because of I/O Exception. ", e);
		}
	}

	public static void TEMPdelete(Key absoluteKey)
	{
		FileSystemPersistenceManager persistenceManager = 
			FileSystemPersistenceManager.getCurrent();

		// Confirm source exists
		String filePath = 
			persistenceManager.getKeyAsRealFilePath(absoluteKey);
		File file = new File(filePath);
		
		if (file.exists() == false)
		{
			throw new FetchRuntimeException(
				"Cannot delete Agent because source Agent does not exist: '" + 
				absoluteKey.toDisplayString() + "'.");
		}
		
		// Delete the folder
		boolean deleteFilesFromSubFolders = true;
		boolean deleteFoldersAlso = true;
		// Both flags are passed as true; afterwards file.delete removes filePath itself.
		Files.deleteFiles(filePath, deleteFilesFromSubFolders, 
			deleteFoldersAlso);
		file.delete();
	}	
}
