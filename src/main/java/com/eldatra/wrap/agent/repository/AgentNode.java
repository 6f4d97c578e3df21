package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.AgentFactory;
import com.eldatra.wrap.agent.AgentParameterValueSet;
import com.eldatra.wrap.agent.CheckStatus;
import com.eldatra.wrap.agent.Query;
import com.eldatra.wrap.document.main.Document;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class wraps a WebAgent repository item, allowing for it to be represented in a Hierarchy.
 * <p>
 *
 */

public class AgentNode extends LeafNode {

  /** the string indicating that the type of the agent is the Batch Agent Type */

  public static final String BATCH_AGENT = "Batch Agent";

  /** the string indicating that the type of the agent is the Live Access Agent Type */

  public static final String LIVE_ACCESS_AGENT = "Live Access Agent";

  /** the string indicating that the type of the agent is an unknown */

  public static final String UNKNOWN_AGENT_TYPE = "Unknown Agent Type";

  /**
   * Constructs an AgentNode with the specified name.
   * <p>
   * @param   aHierarchy  the Hierarchy to which this Node belongs
   * @param   aName       the name of this AgentNode
   */

  public AgentNode(Hierarchy aHierarchy, String aName) {

    // "WEBAGENT" is the type string passed to LeafNode for every agent node.
    super(aHierarchy, aName, "WEBAGENT");

  }

  public AgentRepository getAgentRepository() {

    return (AgentRepository) getRepository();

  }

  public CheckStatus getCheckStatus() {

    return getAgent().getCheckStatus();

  }

  public AgentParameterValueSet getDefaultInputValues() {

    // A new value set is built from the agent's input list on every call, so callers can change it
    // without affecting the agent.
    return new AgentParameterValueSet(getAgent().getAgentInputList());

  }

  public Document getDocument(String aDocumentName) {

    return getAgent().getDocument(aDocumentName);

  }

  public List getDocumentNames() {

    return getAgent().getDocumentNames();

  }

  public Collection getEntryRequests() {

    return getAgent().getEntryConnectors();

  }

  public int getNumberOfAgentParameters() {

    return getAgent().getAgentInputList().size();

  }

  public int getNumberOfQueries() {

    return getAgent().getNumberOfQueries();

  }

  public String getOutputDataFormat() {

    // Live access is tested before batch, so an agent reporting both shows "XML Only". For
    // example, isLiveAccess true and isBatch true gives "XML Only", not "Database".
    return (getAgent().isLiveAccess()) ? "XML Only" : getAgent().isBatch() ? "Database" : "Unknown";

  }

  public Query getQuery(String aName) {

    return getAgent().getQuery(aName);

  }

  public Query getQuery(int anIndex) {

    return getAgent().getQuery(anIndex);

  }

  public String getType() {

    // Uses the same precedence as getOutputDataFormat(): live access wins over batch, and neither
    // gives UNKNOWN_AGENT_TYPE.
    return (getAgent().isLiveAccess()) ? LIVE_ACCESS_AGENT :
        (getAgent().isBatch()) ? BATCH_AGENT : UNKNOWN_AGENT_TYPE;

  }

  public String getUserComments() {

    return getAgent().getUserComments();

  }

  /**
   * Gets the Agent represented by this Node.
   * <p>
   * @return  the Agent represented by this Node
   */

  protected synchronized Agent getAgent() {

    // The cast assumes retrieveRepositoryItem() below supplied the item, which always builds an
    // Agent.
    return (Agent) getRepositoryItem();

  }

  protected RepositoryItem retrieveRepositoryItem(HierarchicalId anId) {

    // Lookup the agent xml

    String agentXmlString = getAgentRepository().getAgentXmlAsString(anId);

    // No stored XML means the agent does not exist; null is returned instead of building an empty
    // agent.
    if (agentXmlString == null) {
      return null;
    }

    // Parse the agent xml into the Agent Dom

    Map map = new HashMap();

    map.put("AgentRepository", getAgentRepository());
    map.put("AgentId", anId);
    // Only the root element of the parsed XML is handed to the factory, together with the
    // repository and id it came from.
    map.put("Agent", Nodes.parse(agentXmlString).getDocumentElement());

    AgentFactory agentFactory = (AgentFactory) ObjectFactory.getFactory(Agent.class);

    Agent agent  = (Agent) agentFactory.buildObject(map);

    return agent;

  }

  public boolean hasCheckStatus() {

    return getAgent().getCheckStatus() != null;

  }

  public boolean hasInputParameters() {

    return getAgent().getAgentInputList().size() > 0;

  }

  public boolean hasQueries() {

    return getAgent().getNumberOfQueries() > 0;

  }

}
