/*
 * Implementers expose one ExecutionLimits object through a single getter.
 */
package com.eldatra.repository.data;

import com.eldatra.wrap.agent.ExecutionLimits;

public interface AgentRunnerExecutable {
	public ExecutionLimits getExecutionLimits();
}
