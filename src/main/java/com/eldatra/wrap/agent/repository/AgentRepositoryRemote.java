package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.xmltransformer.data.Transformation;

/**
* Implementation of AgentRepository which uses a repository server
*/
public class AgentRepositoryRemote extends RepositoryRemote implements AgentRepository
{
	//For custom persistence.
	protected AgentRepositoryRemote()
	{
		super();
	}
	
	
	/**
	* Returns the agentNode having the given id
	* 
	* @param anId the id of the agentNode in question
	* @return the agentNode having the given id
	*/
	public AgentNode getAgentNode(HierarchicalId anId)

	{
		Node node = getNode(anId);
		if (node != null && node instanceof AgentNode)
		  return (AgentNode) node;
		else
		  return null;
	}

	
	/**
	* Returns the agent having the given id
	* 
	* @param anId the id of the agent in question
	* @return the agent having the given id
	*/
	public Agent getAgent(HierarchicalId anId)
	{
		AgentNode node = getAgentNode(anId);
		if (node != null)
		  return node.getAgent();
		else
		  return null;
	}
	
	/**
	* Returns the transformationNode having the given id
	* 
	* @param anId the id of the transformationNode in question
	* @return the transformationNode having the given id
	*/
	public TransformationNode getTransformationNode(HierarchicalId anId)
	{
		Node node = getNode(anId);
		if (node != null && node instanceof TransformationNode)
		  return (TransformationNode) node;
		else
		  return null;
	}

	
	/**
	* Returns the transformation having the given id
	* 
	* @param anId the id of the transformation in question
	* @return the transformation having the given id
	*/
	public Transformation getTransformation(HierarchicalId anId)
	{
		RepositoryItem item = getRepositoryItem(anId);
		if (item != null && item instanceof Transformation)
		{
		  return (Transformation) item;
		}
		else
		{
		  return null;
		}
	}

	/**
	* Delete all the classifier signature data (signature.xml files)
	* of the given agent.
	*
	* @param shouldArchive if true the signature.xml files are to be
	* renamed signature.old.xml, if they exist, else they are to
	* be deleted (but not archived).
	*/
	public void deleteClassifierSignatureData
	(
		HierarchicalId agentId,
		boolean shouldArchive
	)
	{
		// The remote repository is read-only in this class. Every write or delete operation only
		// calls notYetImplemented.
		Informant.notYetImplemented();
	}	
		
	
	/**
	* Deletes the plan files of the given agent.
	*
	* @param agentId the id of the agent to delete the plans from
	*
	* @param productionPlanOnly if true, only the 'Production.Plan' file
	* will be deleted
	*
	* @param shouldArchive if true the plan files are to be
	* renamed <planname>.plan.old, else they are to be
	* deleted (but not archived).
	*/
	public void deletePlanFiles
	(
		HierarchicalId agentId,
		boolean productionPlanOnly,
		boolean shouldArchive
	)
	{
		Informant.notYetImplemented();
	}	
		
	/**
	* Retrieve the xml representing the extra content 
	* found in agent.extra.xml
	* for the given node.
	*
	* @return the xml representing the extra content found in agent.extra.xml
	*/
	public String getAgentExtraXmlAsString(HierarchicalId agentId)
	{
		// The node id is placed in the query string as-is, without URL encoding. Ids containing
		// '&', '=' or spaces change the request.
		String request = "repository/get" + 
			"?type=" + "agentextraxml" + 
			"&node=" + agentId.toString();
		String xmlString = makeHttpRequest(request);
		
		return xmlString;			
	}

	/**
	* Retrieve the xml representing the agent for the given node.
	*
	* @return the xml representing the agent
	*/
	public String getAgentXmlAsString(HierarchicalId agentId)
	{	
		String request = "repository/get?type=" + "agentxml" + "&node=" + agentId.toString();
		String xmlString = makeHttpRequest(request);
		
		return xmlString;
		
	}

	/**
	* Retrieve the xml representing the agentInputSets for the given node.
	*
	* @return the xml representing the agentInputSets
	*/
	public String getAgentInputSetsXmlAsString(HierarchicalId agentId)
	{	
		String request = "repository/get?type=" + "agentinputsetsxml" + "&node=" + agentId.toString();
		String xmlString = makeHttpRequest(request);
		
		return xmlString;
	}
	
	/**
	* Retrieve the xml representing the classification signature for 
	* a given classifier which is associated with the wrapper for the given 
	* node.
	*
	* @return the xml representing the classification signature for the given classifier
	*/
	public String getClassifierSignatureXmlAsString(HierarchicalId agentId, String wrapperFolderId)
	{		
		// The wrapper id is URL encoded. Any path containment check for it is left to the
		// server.
		String request = "repository/get?type=" + "classifiersignaturexml" + 
			"&node=" + agentId.toString() + 
			"&wrapper=" + EncodeUtil.encodeUrl(wrapperFolderId);
			
		String xmlString = makeHttpRequest(request);
		
		return xmlString;		
	}
	
	/**
	* Retrieve the xml representing a list of the names of all the documents
	* within the given node.
	*
	* @return the xml representing a list of the names of all the documents
	* within the given node.
	*/
	public String getDocumentNamesAsXmlString(HierarchicalId agentId)
	{
		String request = "repository/get?type=" + "documentnamesxml" + 
			"&node=" + agentId.toString();
			
		String xmlString = makeHttpRequest(request);
		
		return xmlString;
	}
	
	
	/**
	* Retrieve the contents of the file <code>agentId/documents/documentName</code>.
	*
	* @param agentId the id of the agent
	* @param documentName the name of the document
	* @return the contents of the file <code>agentId/documents/documentName</code> or
	* null if the file can't be found.
	*/
	public byte[] getDocumentContents(HierarchicalId agentId, String documentName)
	{
		// Documents are fetched as raw bytes rather than text, so binary content is not decoded
		// into a string.
		String request = "repository/get?type=" + "document" + 
			"&node=" + agentId.toString() +
			"&file=" + EncodeUtil.encodeUrl(documentName);
			
		byte[] bytes = makeHttpRequestReturnBytes(request);
		return bytes;		
	}

	
	/**
	* Retrieve the document containing the <code>planName</code> plan for the given node.
	*
	* @param agentId the id of the agent to retrieve the plan for
	* @param planName the name of the plan to retrieve
	* @return the document containing the <code>planName</code> plan for the given node.
	*/
	public String getPlanFileContents(HierarchicalId agentId, String planName)
	{
		String request = "repository/get?type=" + "plan" + 
			"&node=" + agentId.toString() +
			"&plan=" + EncodeUtil.encodeUrl(planName);
			
		String aString = makeHttpRequest(request);
		return aString;		
	}
	
	
	/**
	* Return the contents of the requested extension's sample
	*
	* @param agentId the id of the agent
	* @param wrapperFolderId the pathname (relative to the agent's extension's folder)
	* to the extension
	* @param fileName name of sample file
	*/
	public byte[] getSampleDocumentContents
	(
		HierarchicalId agentId,
		String wrapperFolderId,
		String fileName
	)
	{
		// A sample is addressed by three parameters: node, wrapper folder and file name.
		String request = "repository/get?type=" + "sampledocument" + 
			"&node=" + agentId.toString() +
			"&wrapper=" + EncodeUtil.encodeUrl(wrapperFolderId) +		
			"&file=" + EncodeUtil.encodeUrl(fileName);
			
		byte[] bytes = makeHttpRequestReturnBytes(request);
		return bytes;		
	}
	
		
	/**
	* Retrieve the xml representing the wrapper for the given node
	* associated with the given wrapper folder name.
	*
	* @return the xml representing the wrapper for the given agent
	*/
	public String getWrapperXmlAsString(HierarchicalId agentId, String wrapperFolderId)
	{		
		String request = "repository/get?type=" + "wrapperxml" + 
			"&node=" + agentId.toString() +
			"&wrapper=" + EncodeUtil.encodeUrl(wrapperFolderId);
			
		String xmlString = makeHttpRequest(request);
		
		return xmlString;
		
	}
	
	
	/**
	* Store the given xml in 'agent.extra.xml' for
	* the given node.
	*
	* @param agentId the node in question
	* @param agentExtraXmlAsString the xml to store
	*/
	public void storeAgentExtraXml(HierarchicalId agentId, String agentExtraXmlAsString)
	{
		Informant.notYetImplemented();
	}
	
	
	/**
	* Store the classifer signature data as given by
	* classifierSignatureData in the given agent.
	*
	* @param agentId the node in question
	* @param wrapperFolderId the Id of the folder (relative to the main 'wrappers' folder)
	* where the given classifier stores information like wrapper.xml and signature.xml
	* @param classifierSignatureData the signature.xml data to record for the given classifier
	*/
	public void storeClassifierSignatureData
	(
		HierarchicalId agentId,
		String wrapperFolderId,
		String classifierSignatureData
	)
	{
		Informant.notYetImplemented();
	}

	
	/**
	* Store the given plan.
	*
	* @param planName the name of the plan
	* @param planAsString the plan file contents
	*/
	public void storePlanFile(HierarchicalId agentId, String planName, String planAsString)
	{
		Informant.notYetImplemented();	
	}
	
	
	
	public void deleteTransformationSample
	(
		HierarchicalId transformationId,
		String sampleId
	)
	{
		Informant.notYetImplemented();
	}
	
	
	public void deleteTransformationXml(HierarchicalId transformationId)
	{
		Informant.notYetImplemented();
	}
	
	
	public void deleteTransformationSampleFolder(HierarchicalId transformationId)
	{
		Informant.notYetImplemented();
	}
	

	public void deleteTransformationFolder(HierarchicalId transformationId)
	{
		Informant.notYetImplemented();
	}	
	
	
	public String getTransformationXmlAsString(HierarchicalId id)
	{
		// Transformation reads also return null after notYetImplemented, so callers get null for
		// every transformation lookup.
		Informant.notYetImplemented();
		return null;
	}
	
	
	public byte[] getTransformationSampleContents(HierarchicalId id, String sampleId)
	{
		Informant.notYetImplemented();
		return null;
	}
	
	
	public void storeTransformationXml(HierarchicalId transformationId, String transformationXml)
	{
		Informant.notYetImplemented();
	}
	
	public void storeTransformationSample
	(
		HierarchicalId transformationId, 
		String sampleId, 
		byte[] sampleContents
	)
	{
		Informant.notYetImplemented();	
	}
	
	/**
	 * Theseus plans cannot be read remotely; the method returns null.
	 */
	public String getTheseusPlanAsString(HierarchicalId id)
	{
		Informant.notYetImplemented();	
		return null;
	}	
}
