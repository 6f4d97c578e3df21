/*
 * Represents one named metadata entry holding a string value and an integer type code, 0 for
 * system and 1 for user, and converts that code to and from the strings "system" and "user",
 * throwing FetchRuntimeException for anything else. Entries compare by name and use the name as
 * their key, so a name-keyed set holds one entry per name.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.KeyedObject;
import com.eldatra.repository.data.RepositoryItemMetadata;

public class AgentMetadata extends RepositoryItemMetadata implements KeyedObject, Comparable
{

	public static final int SYSTEM_METADATA = 0;
	
	public static final int USER_TYPED_METADATA = 1;
	
	public static String getTypeAsString( int pType )
	{
		String aTypeAsString;
		
		switch ( pType ) {
		  case SYSTEM_METADATA:
		  	aTypeAsString = "system";
		    break;
		    
		  case USER_TYPED_METADATA:
		  	aTypeAsString = "user";
		    break;
		
		  default:
		    throw new FetchRuntimeException( "Unknown type: '" + pType + "'." );
		}
		
		return aTypeAsString;
	}
	
	public static int getTypeFromString( String pTypeAsString )
	{
		int aType;
		
		// Matching is exact and case-sensitive, so "System" throws; a null argument fails on the
		// equals call with NullPointerException.
		if ( pTypeAsString.equals( "system" ) ) {
			aType = SYSTEM_METADATA;
		} else if ( pTypeAsString.equals( "user" ) ) {
			aType = USER_TYPED_METADATA;
		} else {
      throw new FetchRuntimeException( "Unknown type: '" + pTypeAsString + "'." );
		}
		
		return aType;
	}

	
  private int m_type;

  public AgentMetadata( String aName, String aValue, int aType )
  {
  	// m_name and m_value are inherited fields; the type code is stored unchecked, so an unknown
  	// code such as 5 only fails later, when getTypeAsString is called.
  	m_name = aName;
  	m_value = aValue;
  	m_type = aType;
  }
  
  public String getName()
  {
    return m_name;
  }

  public void setName( String aName )
  {
    m_name = aName;
  }

  public String getValue()
  {
    return m_value;
  }

  public void setValue( String aValue )
  {
    m_value = aValue;
  }

  public int getType()
  {
    return m_type;
  }

  public void setType( int aType )
  {
    m_type = aType;
  }

  
  public String getTypeAsString()
  {
  	return getTypeAsString( getType() );
  }


	/**
	 * Orders by name alone; the argument must be an AgentMetadata or the cast throws
	 * ClassCastException.
	 */
	public int compareTo( Object pOtherObject )
	{
		String aThisName = getName();
		String anotherName = ((AgentMetadata)pOtherObject).getName();
		return aThisName.compareTo( anotherName );
	}

	public Object getKey()
	{
		return getName();
	}


	public String toDisplayString()
	{
		return "Name: " + getName() +
																			"  Value: " + getValue() +
																			"  Type: " + getTypeAsString();
	}

  
}
