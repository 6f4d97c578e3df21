/*
 * Holds an ordered list of token matchers plus a search direction fixed at construction to FORWARD
 * or BACKWARD. The accessors for direction, token count and token iteration all call the inherited
 * validate first, and isValid accepts only a non-empty token list. The inner iterator walks the
 * tokens in stored or reversed order, and the string form prints the direction followed by the
 * matchers as rendered by the "Stalker" tokenizer.
 */
package com.eldatra.wrap.extract.rules;

import com.eldatra.common.error.UnknownKindException;
import com.eldatra.tokenization.api.Matcher;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.tokenization.utils.TokenizationUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class SearchStatement extends PositionalStatement
{
    //********************************************************************
    // Public Constants
    //********************************************************************
    
    public static final int FORWARD = 1;
    public static final int BACKWARD = 2;
    
	//********************************************************************
    // Public Interface
    //********************************************************************
     
     class TokensIterator implements java.util.Iterator
	 {
	    private int theCurrentIndex = 0;
	    private int direction = -1;
	    /**
	     * The size is captured once when the iterator is created, so tokens added afterwards are
	     * not visited by this iterator.
	     */
	    private int len = theTokens.size();
	    
	    public TokensIterator(int dn) throws UnknownKindException
	    {
	        switch(dn) {
	            case FORWARD: 
	            case BACKWARD: 
	                direction = dn;
	                break;
	            default:
	                // Any value other than 1 or 2 is rejected, matching the rule the constructor
	                // applies to the statement's own direction.
	                throw new UnknownKindException("aDirection", "2 or 1", dn); 
	        }
	    }
	    /**
	     * @see java.util.Iterator#hasNext()
	     */
	    public boolean hasNext()
	    {
	        return theCurrentIndex < len;
	    }
	
	    /**
	     * @see java.util.Iterator#next()
	     */
	    public Object next()
	    {
	        if (!hasNext())
	            throw new NoSuchElementException();
	        // FORWARD yields tokens in stored order, BACKWARD in reverse order.
	        switch(direction) {
	            case FORWARD: 
	                return theTokens.elementAt(theCurrentIndex++);
	            case BACKWARD: 
	                // Counts down from the end: with three tokens, successive calls read elements
	                // 2, 1 and then 0.
	                return theTokens.elementAt(len - 1 - theCurrentIndex++);
	        }
	        // The constructor admits only FORWARD or BACKWARD, so one of the two cases above
	        // always returns before this line.
	        return null;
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
     * @throws UnknownKindException 
     * @throws InvalidPositionalStatementException
     * name = tokens
     * function = returns an iterator over the tokens
     */
    public Iterator tokens() throws InvalidPositionalStatementException, UnknownKindException
    {
        // The no-argument form always yields tokens in their stored order.
        return tokens(FORWARD);
    }

	/**
     * @see com.eldatra.wrap.extract.rules.PositionalStatement#isValid()
     */
    public boolean isValid()
    {
        // A statement with no tokens is invalid; a single token is enough.
        return theTokens.size() >= 1;
    }
    
    public void addToken(int anIndex, Matcher aToken)
    {
        // Inserts at the given position; Vector rejects an index below zero or above the current
        // size.
        theTokens.add(anIndex, aToken);
    }
    
    public void addToken(Matcher aToken)
    {
        theTokens.add(aToken);
    }
    
    /**
     * @throws InvalidPositionalStatementException
     * name = numberOfTokens
     * function = returns the number of tokens in the token list
     */
    public int numberOfTokens() throws InvalidPositionalStatementException
    {
        validate();
        return theTokens.size();
    }
    
    
    
    public SearchStatement(int aDirection, TokenizationContext tokenizationContext) 
    throws UnknownKindException
    {
        m_tokenizationContext = tokenizationContext;
        switch (aDirection)
        {
            case FORWARD:
            case BACKWARD:
                theDirection = aDirection;
                break;
            default:
                // The direction is checked here once, so later code can rely on it being exactly
                // FORWARD or BACKWARD.
                throw new UnknownKindException("aDirection", "2 or 1", aDirection); 
        }
    }
    
    /**
     * @throws InvalidPositionalStatementException
     * name = direction
     * function = returns the direction the search continues from the token
     */
    public int direction() throws InvalidPositionalStatementException
    {
        validate();
        return theDirection;
    }

    /**
     * @throws InvalidPositionalStatementException
     * @throws UnknownKindException 
     * name = tokens
     * function = returns an iterator over the tokens
     */
    public Iterator tokens(int aDirection) throws InvalidPositionalStatementException, UnknownKindException
    {
        validate();
        // The iteration order is chosen by the argument, independent of the statement's own search
        // direction, so a BACKWARD statement can still be walked forward.
        return new TokensIterator(aDirection);
    }
    
    public void appendToStringBuffer(StringBuffer sb)
    {
        try
        {
            // direction() validates first, so calling this on a statement that fails validation
            // leads to the Error thrown below.
            switch (this.direction())
            {
                case SearchStatement.FORWARD : sb.append("forward("); break;
                case SearchStatement.BACKWARD: sb.append("backward("); break;
                // Unreachable in practice because the constructor restricts the direction to the
                // two cases above.
                default:
            }

            // Copies the token Vector into an ArrayList before passing it to the tokenizer's
            // matchersToString.
            ArrayList l = new ArrayList(this.theTokens);
            
            String tokensStr = TokenizationUtils.getTokenizer("Stalker").matchersToString(l);
            sb.append(tokensStr);
            sb.append(")");
        }
        catch (InvalidPositionalStatementException e)
        {
            // Wraps the checked exception so that appendToStringBuffer and toString need no throws
            // clause.
            throw new Error(e);
        }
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
    
    
    
    //********************************************************************
    // Private Implementation
    //********************************************************************
    
    private TokenizationContext m_tokenizationContext;
    private int theDirection;
    private Vector theTokens = new Vector();
 
}
