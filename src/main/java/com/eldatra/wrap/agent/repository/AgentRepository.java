package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.xmltransformer.data.Transformation;

/**
 * This interface specifies the behavior of a repository containing agents.
 * <p>
 *
 * @see com.eldatra.wrap.agent.Agent
 */

public interface AgentRepository extends Repository {

  /** the name of the "documents" folder (where downloaded documents are persisted) */

  public static final String DOCUMENTS_FOLDER_NAME = "documents";

  /** the name of the "wrappers" folder */

  public static final String WRAPPERS_FOLDER_NAME = "wrappers";

  /** the name of the "plans" folder */

  public static final String PLANS_FOLDER_NAME = "plans";

  /** the name of the "samples" folder */

  public static final String SAMPLES_FOLDER_NAME = "samples";

  /** the name of the xml file containing an agent's attributes */

  public static final String AGENT_FILE_NAME = "agent.xml";

  /** the name of the xml file containing an agent's gui xml */

  public static final String AGENT_EXTRA_FILE_NAME = "agent.extra.xml";

  /** the name of the xml file containing an agent's input sets */

  public static final String AGENT_INPUT_SETS_FILE_NAME = "agentInputSets.xml";

  /** the name of the xml file containing a wrapper's attributes */

  public static final String WRAPPER_FILE_NAME = "wrapper.xml";

  /** the name of the xml file containing an agent's classifier signature data */

  public static final String CLASSIFIER_SIGNATURE_FILE_NAME = "signature.xml";

  /** the name of the xml file containing an agent's classifier signature archive data */

  public static final String CLASSIFIER_SIGNATURE_ARCHIVED_FILE_NAME = "signature.old.xml";

  /** the name of the production plan */

  public static final String PRODUCTION_PLAN_NAME = "Production";

  /** the name of the tranformation samples folder */

  public static final String TRANFORMATION_SAMPLES_FOLDER_NAME = "samples";

  /** the name of the xml file containing an transformation's attributes */

  public static final String TRANSFORMATION_FILE_NAME = "transformation.xml";

  /** the prefix of transformation input sample file names */

  public static final String TRANSFORMATION_SAMPLE_PREFIX = "sample";

  /** the extension of transformation input sample file names */

  public static final String TRANSFORMATION_SAMPLE_EXTENSION = ".xml";

  /** the name of the xml file containing feed wrapper attributes */

  public static final String FEED_FILE_NAME = "feed.xml";

  /**
   * Gets the String identifying this AgentRepository as suitable for display.  This String
   * should be relatively readable, and may not represent all of the data contained in the
   * repository.
   * <p>
   * @return  the String identifying this AgentRepository as suitable for display
   */

  public String toDisplayString();

  /**
   * Gets the Agent represented by this Node.
   * <p>
   * @param   anId  the HierarchicalId of the agent to retrieve
   * @return  the Agent represesented by this Node
   */

  public Agent getAgent(HierarchicalId anId);

  /**
   * Gets the AgentNode represented by this Node.
   * <p>
   * @param   anId  the HierarchicalId of the agent
   * @return  the AgentNode represesented by this Node
   */

  public AgentNode getAgentNode(HierarchicalId anId);

  /**
   * Deletes all plans files for an agent
   * <p>
   * @param anId                  the HierarchicalId of the agent
   * @param deleteProductionFiles whether the production files should also get deleted
   * @param deleteSamplesFiles    whether the samples files should also get deleted
   */

  public void deletePlanFiles(HierarchicalId anId, boolean deleteProductionFiles, boolean deleteSamplesFiles);

  /**
   * Deletes the classifier signature data (and archive if shouldArchive is true) for the
   * Agent with the given HierarchicalId.
   * <p>
   * @param   anId          the HierarchicalId of the Agent whose signature data is to be deleted
   * @param   shouldArchive boolean indicating whether the existing signature data should be
   *                        archived first
   */

  public void deleteClassifierSignatureData(HierarchicalId anId, boolean shouldArchive);

  /**
   * Returns the String containing the GUIXML for the agent.
   * <p>
   * @param anAgentId     the HierarchicalId of the agent
   * @return  the String containing the GUIXML, if it exits, otherwise empty string
   */

  public String getAgentExtraXmlAsString(HierarchicalId anAgentId);

  /**
   * Returns the String containing the XML for the agent.
   * <p>
   * @param anAgentId     the HierarchicalId of the agent
   * @return  the String containing the XML
   */

  public String getAgentXmlAsString(HierarchicalId anAgentId);

  /**
   * Returns the String containing the InputSets XML for the agent.
   * <p>
   * @param anAgentId     the HierarchicalId of the agent
   * @return  the String containing the XML or null if nothing exist.
   */

  public String getAgentInputSetsXmlAsString(HierarchicalId anAgentId);

  /**
   * Gets the contents of the named classifier signature file.
   * <p>
   * @param anId         the HierarchicalId of the Agent whose signature data is to be retrieved
   * @param aFileName    the name of the file
   * @return the contents of the classifier signature file
   */

  public String getClassifierSignatureXmlAsString(HierarchicalId anId, String aFileName);

  /**
   * Gets the names of the downloaded documents as an XML string.
   * <p>
   * @param   anId  the HierarchicalId of the agent
   * @return  the XML string containing the names of the downloaded documents
   */

  public String getDocumentNamesAsXmlString(HierarchicalId anId);

  /**
   * Gets the contents of the named downloaded document.
   * <p>
   * @param   anId        the HierarchicalId of the agent
   * @param   documentName  the name of the document whose contents are desired
   * @return  the contents of the requested document
   */

  public byte[] getDocumentContents(HierarchicalId anId, String documentName);

  /**
   * Gets the xml contained in the named wrapper
   * <p>
   * @param anAgentId     the HierarchicalId of the agent
   * @param aWrapperName  the name of the wrapper whose xml is desired
   */

  public String getWrapperXmlAsString(HierarchicalId anAgentId, String aWrapperName);

  /**
   * Stores the xml file containing the GUI's attributes
   * <p>
   * @param anId    the HierarchicalId of the agent whose GUIXML is to be stored
   * @param aXml    the XML String to be stored
   */

  public void storeAgentExtraXml(HierarchicalId anId, String aXml);

  /**
   * Stores the classifier signature data for the Agent with the given HierarchicalId.
   * <p>
   * @param   anId          the HierarchicalId of the Agent whose signature data is to be stored
   * @param   fileName      the name of the file whose contents will be stored
   * @param   content      the XML String to be stored
   */

  public void storeClassifierSignatureData(HierarchicalId anId, String fileName, String content);

  /**
   * Gets the Theseus plan of an agent as a String.
   * <p>
   * @param anId        the HierarchicalId of the agent
   */

  public String getTheseusPlanAsString(HierarchicalId anId);

  /**
   * Gets the contents of an agent's "plan" file.
   * <p>
   * @param anId      the HierarchicalId of the agent
   * @param aPlanName   the name of the plan to retrieve
   */

  public String getPlanFileContents(HierarchicalId anId, String aPlanName);

  /**
   * Stores the plan file contents
   * <p>
   * @param anId            The id of the agent
   * @param aPlanName       The name of the plan
   * @param aPlanFileName   The name of the file in the repository
   */

  public void storePlanFile(HierarchicalId anId, String aPlanName, String aPlanFileName);

  /**
   * Gets the contents of a sample document of an agent.
   * <p>
   * @param anId              the HierarchicalId of the agent
   * @param aSampleFileName   the name of the sample
   * @param aDocumentName     the name of the document
   */

  public byte[] getSampleDocumentContents(HierarchicalId anId, String aSampleFileName, String aDocumentName);

  /**
   * Gets the transformation for the transformation with the given HierarchicalId.
   * <p>
   * @param   anId       the HierarchicalId of the transformation to retrieve
   * @return  the transformation with the given HierarchicalId
   */

  public Transformation getTransformation(HierarchicalId anId);

  /**
   * Gets the TransformationNode represented by this Node.
   * <p>
   * @param   anId  the HierarchicalId of the agent
   * @return  the TransformationNode represesented by this Node
   */

  public TransformationNode getTransformationNode(HierarchicalId anId);

  /**
   * Deletes the named transformation input sample.
   * <p>
   * @param   anId                  the HierarchicalId of the transformation
   * @param   aTransformationSampleName the name of the transformation sample file to delete
   */

  public void deleteTransformationSample(HierarchicalId anId, String aTransformationSampleName);

  /**
   * Deletes the XML contained in the named transformation.
   * <p>
   * @param   anId       the HierarchicalId of the transformation
   */

  public void deleteTransformationXml(HierarchicalId anId);

  /**
   * Deletes all transformation samples contained in the "samples" sub-folder of the named transformation.
   * <p>
   * @param   anId       the HierarchicalId of the transformation
   */

  public void deleteTransformationSampleFolder(HierarchicalId anId);

  /**
   * Deletes all content within the named transformation.
   * <p>
   * @param   anId       the HierarchicalId of the transformation
   */

  public void deleteTransformationFolder(HierarchicalId anId);

  /**
   * Gets the XML contained in the named transformation.
   * <p>
   * @param   anId               the HierarchicalId of the transformation
   * @return  the XML contained in the named transformation
   */

  public String getTransformationXmlAsString(HierarchicalId anId);

  /**
   * Gets the contents of the named transformation sample.
   * <p>
   * @param   anId                    the HierarchicalId of the agent
   * @param   aTransformationSampleName the name of the transformation sample document whose
   *                                  contents are desired
   * @return  the contents of the requested document
   */

  public byte[] getTransformationSampleContents(HierarchicalId anId, String aTransformationSampleName);

  /**
   * Stores the XML contained in the named transformation.
   * <p>
   * @param   anId   the HierarchicalId of the transformation
   * @param   aXml   the XML contained in the named transformation
   */

  public void storeTransformationXml(HierarchicalId anId, String aXml);

  /**
   * Stores the given sample content, using the specified file name.
   * <p>
   * @param   anId              the HierarchicalId of the transformation
   * @param   aSampleName         the name of the sample file to use when storing
   * @param   aContent          the contents of the sample document to write
   */

  public void storeTransformationSample(HierarchicalId anId, String aSampleName, byte[] aContent);
}
