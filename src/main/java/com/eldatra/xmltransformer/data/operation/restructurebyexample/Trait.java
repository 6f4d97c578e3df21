package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import com.eldatra.common.util.javax.Numbers;

/**
 * A property/(very simple)value pairing.
 * 
 */
public class Trait
{
	// private fields
	private String m_traitTypeName;
	private Object m_value;
	
	
	/**
	 * Creates a new Trait with the specified 
	 * type name and value.
	 * 
	 * @param traitTypeName The type name of the new Trait.
	 * @param value  The value of the new Trait.
	 */
	public Trait(String traitTypeName, Object value)
	{
		m_traitTypeName = traitTypeName;
		m_value = value;
	}

	
	/**
	 * Creates a new Trait with the specified 
	 * type name and value.
	 * 
	 * @param traitTypeName The type name of the new Trait.
	 * @param value  The value of the new Trait.
	 */
	public Trait(String traitTypeName, int value)
	{
		// Numbers.newInteger is used here; getValueAsInt casts the stored value to Integer.
		this(traitTypeName, Numbers.newInteger(value));
	}

	
	/**
	 * Creates a new Trait with the specified 
	 * type name and value.
	 * 
	 * @param traitTypeName The type name of the new Trait.
	 * @param value  The value of the new Trait.
	 */
	public Trait(String traitTypeName, double value)
	{
		this(traitTypeName, new Double(value));
	}

	
	/**
	 * Creates a new Trait with the specified 
	 * type name and value.
	 * 
	 * @param traitTypeName The type name of the new Trait.
	 * @param value  The value of the new Trait.
	 */
	public Trait(String traitTypeName, boolean value)
	{
		this(traitTypeName, new Boolean(value));
	}

	
	/**
	 * Creates a new Trait with the specified 
	 * type name and value.
	 * 
	 * @param traitTypeName The type name of the new Trait.
	 * @param value  The value of the new Trait.
	 */
	public Trait(String traitTypeName, String value)
	{
		this(traitTypeName, (Object)value);
	}


	/**
	 * Gets the type name of this Trait.
	 * 
	 * @return The type name of this Trait.
	 */
	public String getTraitTypeName()
	{
		return m_traitTypeName;
	}
	
	
	/**
	 * Gets the stored value of this Trait.
	 * 
	 * @return The stored value of this Trait.
	 */
	public Object getValue()
	{
		return m_value;
	}
	
	
	/**
	 * Gets the stored value of this Trait and 
	 * returns it as an int.  This is just a
	 * convenience typecast.
	 * 
	 * @return The stored value of this Trait
	 *         as an int.
	 */
	public int getValueAsInt()
	{
		// Throws ClassCastException if the trait was built with a different value type, and
		// NullPointerException on a null value.
		return((Integer) getValue()).intValue();
	}


	/**
	 * Gets the stored value of this Trait and 
	 * returns it as a double.  This is just a
	 * convenience typecast.
	 * 
	 * @return The stored value of this Trait
	 *         as a double.
	 */
	public double getValueAsDouble()
	{
		return((Double) getValue()).doubleValue();
	}


	/**
	 * Gets the stored value of this Trait and 
	 * returns it as a boolean.  This is just a
	 * convenience typecast.
	 * 
	 * @return The stored value of this Trait
	 *         as a boolean.
	 */
	public boolean getValueAsBoolean()
	{
		// Same rule: valid only for traits built from a boolean.
		return((Boolean) getValue()).booleanValue();
	}


	/**
	 * Gets the stored value of this Trait and 
	 * returns it as a String.  This is just a
	 * convenience typecast.
	 * 
	 * @return The stored value of this Trait
	 *         as a String.
	 */
	public String getValueAsString()
	{
		// A null value gives null here, not an exception.
		return((String) getValue());
	}


}	// end class Trait
