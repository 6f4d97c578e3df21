/*
 * Holds what a page supplier carries: an owning wrapper, a list of input names and a list of input
 * values, each kept and handed back as the same list reference the caller passed in.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.persistence.PersistentObject;

import java.util.List;

public class PageSupplier extends PersistentObject
{
	private Wrapper 		m_wrapper;
	protected List 			m_inputNames;
	protected List 			m_inputValues;

	public Wrapper getWrapper()
	{
		return m_wrapper;
	}

	public void setWrapper(Wrapper wrapper)
	{
		m_wrapper = wrapper;
	}

	public void setInputNames(List inputNames)
	{
		m_inputNames = inputNames;
	}

	public List getInputNames()
	{
		return m_inputNames;
	}

	public void setInputValues(List inputValues)
	{
		m_inputValues = inputValues;
	}

	public List getInputValues()
	{
		return m_inputValues;
	}
}
