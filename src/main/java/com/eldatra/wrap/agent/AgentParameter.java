/*
 * Abstract base for an agent parameter holding a name, an integer type code (TEXT, NUMBER or DATE)
 * and a string default value that starts empty unless a constructor supplies one. Parameters
 * compare by name. Two type-to-string conversions exist: getTypeAsString falls back to "Unknown",
 * while the Theseus form throws for codes it cannot map.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.error.IllegalValueException;

/**
 * Agent parameter with a name, a type and a default value.
 */
public abstract class AgentParameter implements Comparable
{
	public static final int TEXT = 0;

	public static final int NUMBER = 1;

	public static final int DATE = 2;

	/**
	 * Only codes 0 and 1 map; DATE (2) and any other code throw FetchRuntimeException.
	 */
	public static String getTypeAsTheseusString( int pType )
	{
		String aTypeAsString;
		switch ( pType ) {
		case 0:
			aTypeAsString = "text";
			break;

		case 1:
			aTypeAsString = "number";
			break;

		default: {
			throw new FetchRuntimeException( "AgentParameter type not yet supported in Theseus: '" + pType + "'" );
		}

		}
		return aTypeAsString;
	}
	
  /**
   * INPUT has the same value, 0, as TEXT.
   */
  public static final int INPUT = 0;
	
	private String m_name;

	private int m_type;

	private String m_defaultValue = "";

	public AgentParameter( String pName, int pType ) 
	{
		m_name = pName;
		m_type = pType;
	}

	public AgentParameter( String pName,
																String pTypeAsString ) throws IllegalValueException
	{
		m_name = pName;
		// Matching ignores case, so "Number" gives NUMBER; DATE cannot be chosen here, and any
		// other string leaves the type as TEXT and throws IllegalValueException.
		if ( pTypeAsString.equalsIgnoreCase( "number" ) ) {
			m_type = NUMBER;
		} else if ( pTypeAsString.equalsIgnoreCase( "text" ) ) {
			m_type = TEXT;
		} else {
			m_type = TEXT;
	  	throw new IllegalValueException( "aTypeString", // variable name
				        "Must be either number, " +
																							" or text",
																						pTypeAsString );
		}
	}

	public AgentParameter( String pName, int pType, String pDefaultValue )
	{
		m_name = pName;
		m_type = pType;
		m_defaultValue = pDefaultValue;
	}

	public int compareTo( Object pOtherObject )
	{
		String aThisName = getName();
		String anotherName = ((AgentParameter)pOtherObject).getName();
		return aThisName.compareTo( anotherName );
	}

	public String getDefaultValue()
	{
		return m_defaultValue;
	}

	public double getDefaultValueAsDouble()
	{
		// Parses the default on each call; "2.5" gives 2.5, while a non-numeric default throws
		// NumberFormatException.
		return new Double( m_defaultValue ).doubleValue();
	}

	public String getName()
	{
		return m_name;
	}
	
	public int getType()
	{
		return m_type;
	}

	public String getTypeAsString()
	{
		// Unlike getTypeAsTheseusString, unmapped codes such as DATE return "Unknown" instead of
		// throwing.
		String aTypeAsString = "Unknown";
		switch ( m_type ) {
		case 0:
			aTypeAsString = "text";
			break;

		case 1:
			aTypeAsString = "number";
			break;

		}
		return aTypeAsString;
	}
	
	public String getTypeAsTheseusString()
	{
		return getTypeAsTheseusString( m_type );
	}

	public void setDefaultValue( String pDefaultValue )
	{
		m_defaultValue = pDefaultValue;
	}

	public void setName( String pName )
	{
		m_name = pName;
	}

	public void setType( int pType )
	{
		m_type = pType;
	}

	public String toDisplayString()
	{
		return "Name: " + getName()
																			+ "  Type: " + getTypeAsString()
																			+ "  Default value: " + getDefaultValue();
	}

}
