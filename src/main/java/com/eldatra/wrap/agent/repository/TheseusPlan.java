/*
 * In-memory plan text paired with a repository and id. The package-private constructor and setText
 * limit creation and filling to this package. The protected setters forward to the superclass, and
 * getAgentRepository casts the stored repository back to AgentRepository.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;

/**
 * Stand alone Theseus Plan.
 */
public class TheseusPlan
    extends AbstractRepositoryItem
{
    // Fields
    private String m_text;

    // Constructors
    TheseusPlan()
    {
    }

    // Accessor Methods
    protected void setAgentRepository(AgentRepository repository)
    {
    	super.setRepository(repository);
    }
    public AgentRepository getAgentRepository()
    {
        return (AgentRepository)super.getRepository();
    }
    @Override
    protected void setId(HierarchicalId id)
    {
    	super.setId(id);
    }
    void setText(String text)
    {
        m_text = text;
    }
    public String getText()
    {
        return m_text;
    }
}
