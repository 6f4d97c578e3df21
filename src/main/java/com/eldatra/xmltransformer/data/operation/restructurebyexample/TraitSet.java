package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of Traits for a TargetNode.
 *
 */
public class TraitSet
{
	// private fields
	private Map m_traitMap;
	
	
	/**
	 * Constructor (public).
	 */
	public TraitSet()
	{
		// Not synchronized, so concurrent writers need outside locking.
		m_traitMap = new HashMap();		
	}

	
	/**
	 * Test whether the set has a specified trait.
	 * 
	 * @param traitTypeName The name of the trait to test.
	 * @return True if the set of traits
	 *         contains a trait of the specified type.
	 */
	public boolean hasTrait(String traitTypeName)
	{
		return m_traitMap.containsKey(traitTypeName);
	}
	
	
	/**
	 * Gets the Trait for the specified trait type name.
	 * 
	 * @param traitTypeName
	 * @return The Trait for the specified trait type name.
	 *         If the set of traits does not have such a
	 *         trait, then null is returned.
	 */
	public Trait getTrait(String traitTypeName)
	{
		return (Trait) m_traitMap.get(traitTypeName);
	}

	
	/**
	 * Gets the traits in this set.
	 * 
	 * @return The traits in this set.
	 */
	public Collection getTraits()
	{
		// A live view of the map: later puts and removes show through it.
		return m_traitMap.values();
	}


	/**
	 * Adds a new trait to the set.  The set may contain 
	 * only one trait of each type name; therefore 
	 * calling this method with an already existing 
	 * traitTypeName causes the old trait to be replaced 
	 * by the new trait.
	 * 
	 * @param traitTypeName The name of the type of trait to add.
	 * @param trait The Trait to add.
	 */
	public void putTrait(String traitTypeName, Trait trait)
	{
		// The key is given separately, so it can differ from trait.getTraitTypeName();
		// TargetNode.addTrait always passes the trait's own name.
		m_traitMap.put(traitTypeName, trait);
	}
	

	/**
	 * Removes a trait from the set.
	 * 
	 * @param traitTypeName The name of the type of trait to remove.
	 */
	public void removeTrait(String traitTypeName)
	{
		m_traitMap.remove(traitTypeName);
	}
	

}	// end class TraitSet
