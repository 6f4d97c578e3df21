/*
 * Builds the persistence descriptor for AgentRepositoryRemote and rebuilds instances from a stored
 * URL key. retrievePersistentDataCustom copies the key's "Url" property into a map, and
 * buildObjectCustom reads that map back, creates the repository through its protected constructor
 * and sets its server URL. Both steps wrap any failure in FetchRuntimeException.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectKey;
import com.eldatra.common.persistence.PersistentObject;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
* The factory for creating AgentRepositoryRemote objects
*/
public class AgentRepositoryRemoteFactory extends AgentRepositoryFactory
{
	public static final String KEY_URL = "Url";

	static Class agentRepositoryRemoteClass;

	public ClassDescriptor buildDescriptor()
	{
		ClassDescriptor descriptor = new ClassDescriptor();

		// The class is looked up by name on first use and kept in the static field, so later calls
		// reuse it.
		descriptor.setDescribedClass(agentRepositoryRemoteClass == null ? (agentRepositoryRemoteClass = classForName("com.eldatra.wrap.agent.repository.AgentRepositoryRemote")) : agentRepositoryRemoteClass);
		descriptor.setKeyPropertyNames(new String[] {KEY_URL});

		descriptor.setPersistent(true);
		descriptor.setPersistentLocation(101);
		descriptor.setPersistentFormat(201);

		return descriptor;
	}


	public Object retrievePersistentDataCustom(ObjectKey key)
	{
		try
		{
			String urlString = key.getProperty(KEY_URL);
			
			// The map is keyed by KEY_URL, the same key buildObjectCustom reads it back with.
			Map map = new HashMap();
			map.put(KEY_URL, urlString);

			return map;
		}
		catch (Throwable e)
		{
			throw new FetchRuntimeException(e);
		}
	}


	public PersistentObject buildObjectCustom(Object data)
	{
		try
		{
			String urlString = (String) ((Map) data).get(KEY_URL);
			Element docRoot = (Element) ((Map) data).get("AgentRepository");
			
			AgentRepositoryRemote agentRepository = new AgentRepositoryRemote();
			agentRepository.setRemoteServerUrlString(urlString);
			
			return agentRepository;			
		}
		catch (Throwable e)
		{
			throw new FetchRuntimeException(e);
		}
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// The checked exception becomes an unchecked error that carries only its message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
