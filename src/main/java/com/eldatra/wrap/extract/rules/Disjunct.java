package com.eldatra.wrap.extract.rules;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class Disjunct {

/**
	<p>A Disjunct represents one of the many chances that we have to
	find a begin or end delimiter. Let's consider these two examples of 
	a begin delimiter:</p>
	
	<ul>
	  <li><code>alpha alpha !w: &lt;td</code></li>
	  
	  <li><code>alpha alpha &lt;&lt;Caps&gt;&gt;: &lt;td</code></li>
	</ul>
	
	<p>On the one hand, we know that <code>&lt;td</code> always appears at the end of
	the begin delimiter. On the other hand, it doesn't matter what the two tokens 
	preceding this tag were: <code>align=center</code> or <code>HEIGHT=10</code> for example. 
	So the best way I had to solve this problem was to make of a disjunct a sequence of
	positional statements. In our example, we know that we have to look for the 
	<code>alpha alpha</code> part first (false choice) or directly for the <code>&lt;td</code> part. 
	This is why the first disjunct is simplified as follows:
	
	<ol>
	  <li>search for: <code>alpha alpha</code></li>
	  
	  <li>appear: <code>%1.end %2.start</code></li>
	  
	  <li>search for: <code>!w: &lt;td</code></li>
	  
	  <li>appear: <code>%1.end %2.start</code></li>
	</ol>
	
	<p>Whereas the second one is simplified as follows:</p>
	
	<ol>
	  <li>search for: <code>alpha alpha</code></li>
	  
	  <li>appear: <code>%1.end %2.start</code></li>
	  
	  <li>search for: <code>&lt;&lt;Caps&gt;&gt;: &lt;td</code></li>
	  
	  <li>appear: <code>%1.end %2.start</code></li>
	</ol>
	
	<p>The notation <code>%1.end</code> means the <code>&lt;%1&gt;</code>'s 
	Pattern End while <code>%2.start</code> points at the Pattern Start of the 
	second <code>&lt;%2&gt;</code>. If <code>%i</code> is the same than 
	<code>%j</code>, they always refers to the same instance of strong typing</p>
	
	@see Rule
	@see PositionalStatement
*/
	/**
		This variable is set in all constructors. It is used as a unique key to
		track back to the client this disjunct.
		
		@see Rule#makeAssociation(DisjunctIdentifier, DisjunctIdentifier)
	*/
	private DisjunctIdentifier theIdentifier;
	/**
		It represents the sequence of positional statements contained in the
		disjunct.
		
		@see PositionalStatement
	*/
	private Vector thePositionalStatements;
	
	/**
	 * Iterates the live vector by index, so statements added during iteration are visited and
	 * removal is refused.
	 */
	class PositionalStatementsIterator implements Iterator {
		private int theCurrentIndex;
		
		public PositionalStatementsIterator(){
			super();
			theCurrentIndex = 0;
		}
		
		public boolean hasNext(){
			return theCurrentIndex < thePositionalStatements.size();
		}
		
		public Object next(){
			if (!hasNext()){
				throw new NoSuchElementException();
			}
			// The index advances only after a successful read, so a failed next() leaves the
			// position unchanged.
			return thePositionalStatements.elementAt(theCurrentIndex++);
		}
		
		public void remove(){
			throw new UnsupportedOperationException();
		}
	
	}

/*	<b>Allocates</b> and <b>initializes</b> a Disjunct. Each 
	Disjunct instance requires an identifier to be constructed.
	One constructor provides an empty identifier.
	This identifier is used to track back a disjunct
	by future clients.
	
	@param anIdentifier a disjunct identifier.
*/

	/**
		<b>Allocates</b> and <b>initializes</b> a Disjunct with an empty identifier.
	*/
	public Disjunct(){
		super();
		thePositionalStatements = new Vector();
		// The identifier holds the empty string, and identifier() returns it like any other.
		theIdentifier = new DisjunctIdentifier("");
	}
/** 
	<b>Allocates</b> and <b>initializes</b> a Disjunct with 
	<code>anIdentifier</code>.
	
	@param anIdentifier a not null disjunct Identifier instance.
*/
	public Disjunct(DisjunctIdentifier anIdentifier){
		super();
		thePositionalStatements = new Vector();
		// The identifier is stored as given, and Rule compares identifiers by reference, so
		// callers must reuse this exact instance.
		theIdentifier = anIdentifier;
	}
/**
	<b>Inserts</b> <code>aPositionalStatement</code> in <i>this</i> disjunct
	at the position specified by <code>anIndex</code>.
	
	@param aPositionalStatement a valid PositionalStatement.
	@param anIndex position to insert the PositionalStatement in. We can add
	difference positional statements in any order.
*/
	public void addPositionalStatement(
		int anIndex, PositionalStatement aPositionalStatement){
		// Throws ArrayIndexOutOfBoundsException unless anIndex lies between 0 and the current size
		// inclusive.
		thePositionalStatements.add(anIndex, aPositionalStatement);
	}
	
/**
	Appends a PositionalStatement at the end of the disjunct.
	@param aPositionalStatement a valid PositionalStatement.
*/
	public void addPositionalStatement(PositionalStatement aPositionalStatement){
		thePositionalStatements.add(aPositionalStatement);
	}
	
/** 
	Returns a unique identifier given to the constructor.
	@return a disjunct identifier.
	@throws InvalidDisjunctException if the disjunct content is not valid.
*/
	public DisjunctIdentifier identifier() throws InvalidDisjunctException{
		// An empty disjunct throws here, so it cannot take part in Rule.makeAssociation lookups.
		validate();
		return theIdentifier;
	}
	
/**
	It returns an iterator on the inner list of positional statements (in the
	proper sequence). Each statement guarantees to be the next to process
	while the end has not been reached. FInally, we can process these positional
	statements in a read only manner.
	
	@return an iterator on positional statements. 
	These positional statements are in the proper order to process
	@throws InvalidDisjunctException if the disjunct content is not valid.
	While the sequence is not valid, we cannot use its contained positional
	statements.
*/
	public Iterator positionalStatements() throws InvalidDisjunctException{
		// Validation runs once when the iterator is made; a disjunct emptied later is not
		// rechecked.
		validate();
		return new PositionalStatementsIterator();
	}
	
/**
	A valid condition is that there exists one positional statement at least.
	i.e: the disjunct is not empty. Note that contained positional statements
	can be invalid.
	@see PositionalStatement
	@see Rule
*/
	public boolean isValid(){
		// Only emptiness is tested; the statements themselves are not checked.
		return thePositionalStatements.size() >= 1 ;
	}
	
/**
	Throws a InvalidDisjunctException if invalid.
	@throws InvalidDisjunctException if the number of inner positional 
	statements is zero.
	@see PositionalStatement
	@see InvalidPositionalStatementException
*/

	private void validate() throws InvalidDisjunctException{
		if (! isValid()){
			throw new InvalidDisjunctException();
		}
	}
	
/**
	@return the number of positional statements in the disjunct.
	@see PositionalStatement
*/
	public int numberOfPositionalStatements() throws InvalidDisjunctException{
		// Unlike the other accessors, this one never validates, so it can return 0.
		return thePositionalStatements.size();
	}
	
/**
	<b>Convenient</b> method.
	<b>Appends</b> the string representation of the current disjunct to 
	<code>aStringBuffer</code>.
	@param aStringBuffer a not null string buffer instance.
*/
	public void appendToStringBuffer(StringBuffer aStringBuffer){
		try {
			Iterator anIterator = positionalStatements();
			while (anIterator.hasNext()){
				PositionalStatement thePs = (PositionalStatement)anIterator.next();
				thePs.appendToStringBuffer(aStringBuffer);
			}
			aStringBuffer.append("\n");
		} 
		catch (Exception theException){
			// An empty disjunct writes the exception text in place of a line, and toString never
			// throws.
			aStringBuffer.append(theException.toString());
		}
	}
/**
	@see Object#toString()
	@return the string representation of the current disjunct.
*/
	public String toString(){
        StringBuffer aStringBuffer = new StringBuffer();
        appendToStringBuffer(aStringBuffer);

        return aStringBuffer.toString();
    }
}
