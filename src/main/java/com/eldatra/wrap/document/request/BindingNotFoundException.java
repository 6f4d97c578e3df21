package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchCheckedException;

/**
 *	Thrown when a name cannot be resolved to a binding.
 */
public class BindingNotFoundException extends FetchCheckedException
{
	/**
	 * This name is also part of the exception message.
	 */
	private String m_unresolvedName;

	public BindingNotFoundException(String unresolvedName)
	{
		super("Binding not found: '" + unresolvedName + "'");
		
		m_unresolvedName = unresolvedName;
	}
	
	/**
	 *	Returns the unresolved name that resulted in this exception.
	 */
	public String getUnresolvedName()
	{
		return m_unresolvedName;
	}
}
