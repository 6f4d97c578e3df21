/*
 * Agent input parameter that adds no state or behavior of its own; each constructor passes its
 * arguments straight to the matching AgentParameter constructor.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.IllegalValueException;

/**
 * An Agent Input.
 */

public class AgentInput extends AgentParameter{
	public AgentInput(String a_name, int a_type) {
		super(a_name, a_type);
	}
	public AgentInput(String a_name, String a_typeString) throws IllegalValueException {
		super(a_name, a_typeString);
	}
	public AgentInput(String a_name, int a_type, String a_defaultValue) {
		super(a_name, a_type, a_defaultValue);
	}
}
