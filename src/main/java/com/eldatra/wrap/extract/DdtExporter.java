/*
 * Loads an agent repository rooted at the working directory through the object factory, refreshes
 * its hierarchy, resolves the first argument to an agent id, fetches that agent, then asks it for
 * the wrapper named by the second argument.
 */
package com.eldatra.wrap.extract;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocalFactory;

import java.io.File;

public class DdtExporter
{
    public static void main(String[] args) throws
            Exception
    {
        String repositoryDirectory = "./";
        // A missing first or second argument throws ArrayIndexOutOfBoundsException.
        String agentName = new File(args[0]).getAbsolutePath();

        Class cls = AgentRepositoryLocal.class;
        AgentRepositoryLocalFactory factory = (AgentRepositoryLocalFactory) ObjectFactory.getFactory(cls);
        AgentRepository repository = (AgentRepository) factory.retrieveObject(repositoryDirectory);

        repository.refreshHierarchy();

        // The cast requires the factory to have returned a local repository.
        HierarchicalId agentId = ((AgentRepositoryLocal)repository).makeHierarchicalId(agentName);

        Agent agent = repository.getAgent(agentId);

        String wrapperName = args[1];

        agent.getWrapper(wrapperName);
    }
}
