/*
 * Holds one shared instance per registered method name. The constructor is private and equals is
 * not overridden, so two types are equal only when getInstance returned the same object.
 */
package com.eldatra.wrap.classify;

import com.eldatra.common.error.FetchRuntimeException;

import java.util.HashMap;
import java.util.Map;

public class ClassifierMethodType 
{
	public static final String NGRAM = "ngram";
	public static final String WRAPPER = "wrapper";
	
	public static final String HEADER = "header";
	public static final String URL = "url";
	public static final String TEMPLATE = "template";
	
	/**
	 * Only ngram and wrapper are registered. HEADER, URL and TEMPLATE are not, so getInstance
	 * throws for them.
	 */
	private static Map s_nameToMethodType = new HashMap();  
	static
	{
		s_nameToMethodType.put(NGRAM, new ClassifierMethodType(NGRAM));
		s_nameToMethodType.put(WRAPPER, new ClassifierMethodType(WRAPPER));
	}
	
	private String m_name;
	
	private ClassifierMethodType(String name)
	{
		m_name = name;
	}
	
	public static ClassifierMethodType getInstance(String name)
	{
		ClassifierMethodType methodType = (ClassifierMethodType)s_nameToMethodType.get(name);
		if (methodType == null)
			throw new FetchRuntimeException("Invalid ClassifierMethod type: '" + name+"'");

		return methodType;
	}
	
	public String getName() 
	{
		return m_name;
	}
	
//	 Grammar ///////////
	
	public boolean isNGram()
	{
		// Reference comparison holds because m_name is always one of the constants passed in the
		// static block.
		return (m_name == NGRAM);
	}
	
	public boolean isWrapper()
	{
		return (m_name == WRAPPER);
	}
	
	public String toDisplayString()
	{
		return getName();
	}
}
