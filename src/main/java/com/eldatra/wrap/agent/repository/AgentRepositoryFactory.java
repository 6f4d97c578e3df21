package com.eldatra.wrap.agent.repository;

import com.eldatra.common.persistence.ObjectFactory;

/**
 * This class is the object factory for objects implementing the AgentRepository interface.
 *
 */

public abstract class AgentRepositoryFactory extends ObjectFactory {

  /** the name of the file containing the persistent form of a repository */

  public static final String REPOSITORY_FILE_NAME = "agentrepository.xml";

  /** the key to use to get/put the instance or class of the AgentRepository being built */

  public static final String AGENT_REPOSITORY = "AgentRepository";

}
