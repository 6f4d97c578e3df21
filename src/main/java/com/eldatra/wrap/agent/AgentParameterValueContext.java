/*
 * Supplies parameter values as strings by parameter name, together with an Informant.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.informant.Informant;

public interface AgentParameterValueContext
{
	public String getAgentParameterValueAsString( String pAgentParameterName );
	public Informant getInformant();
}
