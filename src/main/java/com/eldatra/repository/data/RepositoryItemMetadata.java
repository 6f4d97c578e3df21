/*
 * A name and value pair describing a repository item, keyed and ordered by its name.
 */
package com.eldatra.repository.data;

import com.eldatra.common.util.misc.KeyedObject;

public class RepositoryItemMetadata
	implements KeyedObject, Comparable
{

	protected String m_name;

	protected String m_value;

	public RepositoryItemMetadata()
	{
	}

	public RepositoryItemMetadata(String name, String value)
	{
		setName( name );
		setValue( value );
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	/**
	 * The name is the key, so two entries with the same name share a key whatever their values.
	 */
	public Object getKey()
	{
		return getName();
	}

	public String getValue()
	{
		return m_value;
	}

	public void setValue(String value)
	{
		m_value = value;
	}

	public String toDisplayString()
	{
		return "Name: " + getName() + "  Value: " + getValue();
	}

	//
	// Comparable interface Method
	//
	public int compareTo(Object o)
	{
		// Orders by name alone, so equal names compare as 0 even with different values; a null
		// name on this object throws NullPointerException.
		String s1 = getName();
		String s2 = ((RepositoryItemMetadata)o).getName();
		return s1.compareTo( s2 );
	}

	// Copies name and value from the given metadata into this one.
	public void clone(RepositoryItemMetadata original)
	{
		setName( original.getName() );
		setValue( original.getValue() );

	}
}
