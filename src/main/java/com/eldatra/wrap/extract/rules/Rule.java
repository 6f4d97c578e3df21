package com.eldatra.wrap.extract.rules;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class Rule extends AbstractRule
{
    //********************************************************************
    // Public Class Interface
    //********************************************************************
    
    public Rule(boolean aWasEditedByHandFlag)
    {
    	theWasEditedByHandFlag = aWasEditedByHandFlag;
    }
    
    //********************************************************************
    // Public Interface
    //********************************************************************
    
    /**
     * name = addBeginDisjunct
     * function = adds a begin disjunct to the rule
     */
    public void addBeginDisjunct(int anIndex, Disjunct aBeginDisjunct)
    {
        theBeginDisjuncts.add(anIndex, aBeginDisjunct);
    }
    
    /**
     * name = addBeginDisjunct
     * function = adds a begin disjunct to the rule
     */
    public void addBeginDisjunct(Disjunct aBeginDisjunct)
    {
        theBeginDisjuncts.add(aBeginDisjunct);
    }

    /**
     * name = addEndDisjunct
     * function = adds an end disjunct to the rule
     */
    public void addEndDisjunct(int anIndex, Disjunct anEndDisjunct)
    {
        theEndDisjuncts.add(anIndex, anEndDisjunct);
    }

    /**
     * name = addEndDisjunct
     * function = adds an end disjunct to the rule
     */
    public void addEndDisjunct(Disjunct anEndDisjunct)
    {
        theEndDisjuncts.add(anEndDisjunct);
    }

    /**
     * name = beginDisjuncts
     * function = returns an iterator over the begin disjuncts
     * @throws InvalidRuleException 
     */
    public Iterator beginDisjuncts() throws InvalidRuleException
    {
        validate();
        return new BeginDisjunctsIterator();
    }
    
    /**
     * Walks the given iterator and throws DisjunctNotFoundException when no element carries the
     * identifier; the iterator is consumed up to the match.
     */
    private Disjunct disjunctWith(DisjunctIdentifier aDisjunctIdentifier, Iterator i) 
            throws DisjunctNotFoundException, InvalidDisjunctException
	{
	    Disjunct theDisjunct = null;

	    boolean theDisjunctIsFound = false;
	    while (!theDisjunctIsFound && i.hasNext())
	    {
	        theDisjunct = (Disjunct) i.next();
	        // Matching is by reference identity on the identifier, not equals(), so a distinct but
	        // equal identifier object is not found.
	        theDisjunctIsFound = theDisjunct.identifier() == aDisjunctIdentifier;
	    }
	    
	    if (!theDisjunctIsFound)
	        throw new DisjunctNotFoundException();

	    // When found, this is the matching element; the loop stops as soon as a match is seen, so
	    // the first match wins.
	    return theDisjunct;
	}
    
	/**
     * name = endDisjuncts
     * function = returns an iterator over the end disjuncts
     */
    public Iterator endDisjuncts()
    {
        // Unlike beginDisjuncts(), this does not validate, so it also works on an invalid or empty
        // rule.
        return new EndDisjunctsIterator();
    }
    
    /**
     * name = isValid
     * function = determines if the rule is valid
     */
    public boolean isValid()
    {
        // A rule needs at least one begin and one end disjunct; an empty side makes the whole rule
        // invalid.
        if (theBeginDisjuncts.size() < 1 || theEndDisjuncts.size() < 1)
            return false;

        Iterator anIterator;
        
        // Check the begin disjuncts.
        anIterator = new BeginDisjunctsIterator();
        while (anIterator.hasNext())
        {
            Disjunct aDisjunct = (Disjunct) anIterator.next();
            if (!aDisjunct.isValid())
                return false;
        }
        
        // Check the end disjuncts.
        anIterator = new EndDisjunctsIterator();
        while (anIterator.hasNext())
        {
            Disjunct aDisjunct = (Disjunct) anIterator.next();
            if (!aDisjunct.isValid())
                return false;
        }

        // The rule is valid.
        return true;
    }
    
    /**
	 * @throws InvalidRuleException
     * name = makeAssociation
     * function = makes an association between a begin disjunct and an end disjunct
     */
    public void makeAssociation(
            DisjunctIdentifier aBeginDisjunctIdentifier, 
            DisjunctIdentifier anEndDisjunctIdentifier) 
            		throws InvalidRuleException, DisjunctNotFoundException, InvalidDisjunctException
    {
        // Check for alive rule
        validate();

        // Get the begin disjunct first
        Disjunct theBeginDisjunct = null;
	    boolean theAssociationIsNotFound = true;
	    Association theAssociation = null;
	    try
        {
            // beginDisjuncts() validates again, so an invalid rule throws InvalidRuleException
            // here even though validate() just ran.
            theBeginDisjunct = disjunctWith(aBeginDisjunctIdentifier, beginDisjuncts());
        }
        catch (DisjunctNotFoundException e)
        {
            // The trailing 1 marks the begin side; the end-side lookup below uses 2.
            throw new DisjunctNotFoundException("Identifier: " + aBeginDisjunctIdentifier, 1);
        }
        
        // Get the association
        theAssociation = association(theBeginDisjunct);
        if (theAssociation == null)
        {
            // A new association is built before the end disjunct is looked up, but it is
            // registered only after that lookup succeeds, so a missing end identifier leaves
            // theAssociations unchanged.
            theAssociation = new Association(theBeginDisjunct);
        }
        
        // Associate the end disjunct with that begin disjunct
        Disjunct theEndDisjunct;
	    try
        {
            theEndDisjunct = disjunctWith(anEndDisjunctIdentifier, endDisjuncts());
        }
        catch (DisjunctNotFoundException e)
        {
            throw new DisjunctNotFoundException("Identifier: " + anEndDisjunctIdentifier, 2);
        }
	    
	    // Register a newly created association
	    if (!theAssociations.contains(theAssociation))
	        theAssociations.add(theAssociation);
	    
	    // Check if already associated
	    if (!theAssociation.isAssociatedWith(theEndDisjunct))
	        theAssociation.associate(theEndDisjunct);
	}
    
    /**
     * name = wasEditedByHand
     * function = returns a value that indicates if the rule was edited by hand.
     * @throws InvalidRuleException 
     */
    public boolean wasEditedByHand() throws InvalidRuleException
    {
        validate();
        return theWasEditedByHandFlag;
    }

    /**
     * name = toString
     * function = returns the string representation of the object
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        appendToStringBuffer(sb);
        return sb.toString();
    }

    /**
     * name = appendToStringBuffer
     * function = appends the string repesentation to the string buffer 
     * @param sb
     */
    public void appendToStringBuffer(StringBuffer sb)
    {
        try
        {
            sb.append("begin [\n");

            boolean first = true;
            // beginDisjuncts() validates, so an invalid rule appends the exception text in place
            // of its disjuncts, after "begin [".
            Iterator it = beginDisjuncts();
            while (it.hasNext())
            {
                if (!first)
                {
                    // Disjuncts on one side are separated by "or"; the first has no separator.
                    sb.append("or\n");
                }
                
                ((Disjunct) it.next()).appendToStringBuffer(sb);
                first = false;
            }

            sb.append("] end [\n");

            first = true;
            it = endDisjuncts();
            while (it.hasNext())
            {
                if (!first)
                {
                    sb.append("or\n");
                }
                
                ((Disjunct) it.next()).appendToStringBuffer(sb);

                first = false;
            }

            sb.append("]");
        }
        catch (Exception e)
        {
            // Any failure is written into the buffer rather than thrown, so toString() never fails
            // on an invalid rule.
            sb.append(e.toString());
        }
    }

    /*
     *  Utility functions.
     */

	private Association association(Disjunct aBeginDisjunct) 
		throws InvalidDisjunctException, InvalidRuleException, DisjunctNotFoundException
	{
	    // Try to find the existing association.
	    boolean theAssociationIsNotFound = true;
	    Enumeration e = theAssociations.elements();
	    Association theAssociation = null;
	    while (theAssociationIsNotFound && e.hasMoreElements())
        {
            theAssociation = (Association) e.nextElement();
            // Reference comparison: only the same Disjunct object counts as a match.
            theAssociationIsNotFound = theAssociation.beginDisjunct() != aBeginDisjunct;
        }
        
        if (theAssociationIsNotFound)
            return null;

        return theAssociation;
	}
	
    /**
	 * @throws InvalidRuleException
     * name = validate
     * function = validates the state of the rule
     */
    private void validate() throws InvalidRuleException
    {
        if (!isValid())
        {
            throw new InvalidRuleException();
        }
    }
    
    /**
	 * @throws InvalidRuleException
	 * @throws DisjunctNotFoundException
	 * @throws InvalidDisjunctException
     * name = endDisjunctsAssociatedWith
     * function = returns an iterator over the end disjuncts associated with the given begin disjunct
     */
    public Iterator endDisjunctsAssociatedWith(Disjunct aBeginDisjunct) 
    		throws InvalidDisjunctException, InvalidRuleException, DisjunctNotFoundException
    {
        // Lookup is by reference to the begin disjunct, and this method does not validate the rule
        // first.
        Association association = association(aBeginDisjunct);
        if (association == null)
        {
            // A begin disjunct with no association is treated as compatible with every end
            // disjunct of the rule.
            return endDisjuncts();
        }

        return association.endDisjuncts(); 
    }

    /**
     * Throws InvalidRuleException instead of returning a count for an invalid rule, so 0 is never
     * returned.
     */
    public int numberOfBeginDisjuncts() throws InvalidRuleException
    {
        validate();
        return theBeginDisjuncts.size();
    }
    
    public int numberOfEndDisjuncts() throws InvalidRuleException
    {
        validate();
        return theEndDisjuncts.size();
    }

    //********************************************************************
    // Private Implementation
    //********************************************************************
    
    private Vector theBeginDisjuncts = new Vector();
    private Vector theEndDisjuncts = new Vector();
    private Vector theAssociations = new Vector();
    private boolean theWasEditedByHandFlag = false;

    /**
     * Reads the live vector by index on each call, so disjuncts added during iteration are seen;
     * remove is unsupported.
     */
    private class BeginDisjunctsIterator implements java.util.Iterator
    {
        private int theCurrentIndex = 0;
        
        /**
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext()
        {
            return theCurrentIndex < theBeginDisjuncts.size();
        }

        /**
         * @see java.util.Iterator#next()
         */
        public Object next()
        {
            if (!hasNext())
                throw new NoSuchElementException();
            
            return theBeginDisjuncts.elementAt(theCurrentIndex++);
        }

        /**
         * @see java.util.Iterator#remove()
         */
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
    
    private class EndDisjunctsIterator implements java.util.Iterator
	{
	    private int theCurrentIndex = 0;
	    
	    /**
	     * @see java.util.Iterator#hasNext()
	     */
	    public boolean hasNext()
	    {
	        return theCurrentIndex < theEndDisjuncts.size();
	    }
	
	    /**
	     * @see java.util.Iterator#next()
	     */
	    public Object next()
	    {
	        if (!hasNext())
	            throw new NoSuchElementException();
	        
	        return theEndDisjuncts.elementAt(theCurrentIndex++);
	    }
	
	    /**
	     * @see java.util.Iterator#remove()
	     */
	    public void remove()
	    {
	        throw new UnsupportedOperationException();
	    }
	}

    /**
     * Holds one begin disjunct and the end disjuncts linked to it, each held at most once when
     * added through makeAssociation.
     */
    private class Association
    {
        //********************************************************************
        // Public Interface
        //********************************************************************
        
        Association(Disjunct aBeginDisjunct)
        {
            theBeginDisjunct = aBeginDisjunct;
        }
    
        public void associate(Disjunct anEndDisjunct)
        {
            theAssociatedDisjuncts.add(anEndDisjunct);
        }
        
        public Disjunct beginDisjunct()
        {
            return theBeginDisjunct;
        }

        public boolean isAssociatedWith(Disjunct anEndDisjunct)
        {
            boolean isFound = false;
            Enumeration e = theAssociatedDisjuncts.elements();
            while (!isFound && e.hasMoreElements())
            {
                Disjunct theEndDisjunct = (Disjunct) e.nextElement();
                isFound = theEndDisjunct == anEndDisjunct;
            }
            
            return isFound;
        }
        
        public Iterator endDisjuncts()
        {
            return new EndDisjunctsIterator();
        }
        
        //********************************************************************
        // Private Implementation
        //********************************************************************
        
        private Disjunct theBeginDisjunct;
        private Vector theAssociatedDisjuncts = new Vector();

        /**
         * Iterates only the end disjuncts linked to this association, not all end disjuncts of the
         * rule.
         */
        private class EndDisjunctsIterator implements java.util.Iterator
        {
            private int theCurrentIndex = 0;
            
            /**
             * @see java.util.Iterator#hasNext()
             */
            public boolean hasNext()
            {
                return theCurrentIndex < theAssociatedDisjuncts.size();
            }
        
            /**
             * @see java.util.Iterator#next()
             */
            public Object next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                
                return theAssociatedDisjuncts.elementAt(theCurrentIndex++);
            }
        
            /**
             * @see java.util.Iterator#remove()
             */
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        }
    }
    
    /**
     * Simple class for finding out additional info about Rules.
     * <pre>
     * 1. What is the direction of the rule?
     * 2. Do begin and end parts have the same direction?
     * 3. Do begin part start right and go left or vice versa?
     * </pre>
     * All this is checked at the moment of creation.
     */
    
    public class Info
    {
    	//********************************************************************
    	// Public Constants
    	//********************************************************************
    	
    	public static final int UNKNOWN = -1;
    	public static final int FORWARD = 1;
    	public static final int BACKWARD = 2;
    	
    	//********************************************************************
    	// Public Interface
    	//********************************************************************
    	
        public int beginRuleDirection;
        public int endRuleDirection;
        public boolean directionSet = true;
        public boolean sameDirection;
        public boolean beginRuleForward;
    
        public Info()
        	throws DataRuleException
        {
        	// beginDisjuncts() throws InvalidRuleException for an invalid rule, while
        	// endDisjuncts() never validates.
        	beginRuleDirection = getDisjunctsDirection(beginDisjuncts());
        	endRuleDirection = getDisjunctsDirection(endDisjuncts());
        	
        	// When either side has no single direction, sameDirection and beginRuleForward stay
        	// false and only directionSet says so.
        	if ((beginRuleDirection == UNKNOWN) || (endRuleDirection == UNKNOWN))
        	{
        		directionSet = false;
        	}
        	else //has direction set
        	{
        		directionSet = true;
        		sameDirection = beginRuleDirection == endRuleDirection;
        		beginRuleForward = beginRuleDirection == FORWARD;
        	}
        }
    
    	//********************************************************************
    	// Private Implementation
    	//********************************************************************
    	
    	/**
    	 * If all disjuncts have the same direction, returns that direction.
    	 * If not, returns UNKNOWN
    	 * @param disjunct
    	 * @return direction or UNKNOWN
    	 * @throws DataRuleException 
    	 */
    	private int getDisjunctsDirection(Iterator disjunct) throws DataRuleException
    	{
    		boolean first = true;
    		int theDirection = UNKNOWN;
    		
    		while (disjunct.hasNext()) 
    		{
    			int direction;
    			
				Disjunct d = (Disjunct) disjunct.next();
				direction = getDisjunctDirection(d);
				if (direction == UNKNOWN)
					return UNKNOWN;
				
				if (first) 
				{
					theDirection = direction;
					first = false;
				} 
				else if (theDirection != direction)
				{
					return UNKNOWN;
				}
			}
    		
    		return theDirection;
    	}
    	
    	/**
    	 * Returns the direction of the first positional statement.
    	 * If the disjunct has no positional statements, returns UNKNOWN
    	 * @param d - disjunct
    	 * @return direction or UNKNOWN
    	 * @throws DataRuleException 
    	 */
    	private int getDisjunctDirection(Disjunct d) throws DataRuleException
    	{
    		Iterator it = d.positionalStatements();
    		if (it.hasNext()) 
    		{
    			return getPositionalStatementDirection((PositionalStatement) it.next());
    		}
    		
    		return UNKNOWN;
    	}
    	
    	/**
    	 * Looks for a direction for SearchStatements and JumpStatements
    	 * @param ps - positional statement
    	 * @return FORWARD or BACKWARD
    	 * @throws DataRuleException 
    	 */
    	private int getPositionalStatementDirection(PositionalStatement ps) throws DataRuleException
    	{
    		if (ps instanceof SearchStatement)
    			return getSearchStatementDirection((SearchStatement) ps);
    		else if (ps instanceof JumpStatement)
    		{
    			// A jump of zero tokens counts as FORWARD; for example 0 and 3 give FORWARD, -2
    			// gives BACKWARD.
    			int offset = ((JumpStatement) ps).numberOfTokens();
    			return (offset >= 0) 
							? FORWARD
							: BACKWARD;
    		}
    		else
    			throw new Error("Unimplemented positional statement.");
    	}
    	
    	private int getSearchStatementDirection(SearchStatement ss) throws DataRuleException
    	{
    		// Maps SearchStatement's own constants onto Info's; both use 1 and 2, but the mapping
    		// keeps them independent.
    		switch (ss.direction())
    		{
    			case SearchStatement.FORWARD :
    				return FORWARD;
    			case SearchStatement.BACKWARD:
    				return BACKWARD;
    			default:
    				throw new Error("Unimplemented search statement direction.");
    		}
    	}
    }
    
    
}
