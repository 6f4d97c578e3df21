package com.eldatra.wrap.agent.repository;

import com.eldatra.common.error.DuplicateValueException;

import java.util.Vector;

public class DatabaseTable 
{
	private Vector m_columnNames;
	private String m_name="";
	
	public DatabaseTable(String aName) 
	{
		m_name = aName;
		m_columnNames = new Vector(5);
	}

	/**
	 * Column names must be unique within the table; the check is by equals and costs a linear
	 * scan.
	 */
	public void addColumnName(String aColumnName) throws DuplicateValueException
	{
		if(m_columnNames.contains(aColumnName))
		{
			throw new DuplicateValueException(aColumnName, "set of column names");	
		}
		m_columnNames.add(aColumnName);
	}

	/**
	 * @return The name of the table.
	 */
	public String getName()
	{
		return m_name;
	}


	/**
	 * @param aName The name of the table.
	 */
	public void setName(String aName)
	{
		m_name = aName;
	}

	/**
	* @return The name of the table.
	*/
	public String toDisplayString()
	{
	  return getName();
	}

}
