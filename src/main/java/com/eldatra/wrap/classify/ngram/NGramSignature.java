/*
 * Represents a text as the set of distinct n-grams taken from every window of consecutive tokens.
 * Signatures are compared by overlap: getMatchPercentage divides the shared n-gram count by this
 * signature's own size. retainAll, removeAll and addAll change the set in place, which
 * NGramSignatureConstruction uses to intersect signatures, and the copy constructor gives an
 * independent set when the original must stay as it is. Two comparators order signatures by size,
 * one in each direction.
 */
package com.eldatra.wrap.classify.ngram;

import com.eldatra.common.util.javax.Collections;
import com.eldatra.tokenization.api.TokenList;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class NGramSignature 
{

///////////////////////////////////////////////////////////////////////////////
//
/// Data Members
//
///////////////////////////////////////////////////////////////////////////////
	
	private HashSet m_nGrams;

	public NGramSignature () {
		m_nGrams = new HashSet();
	}

///////////////////////////////////////////////////////////////////////////////
//
/// Creation
//
///////////////////////////////////////////////////////////////////////////////
	
	public NGramSignature (HashSet newNGrams) {
		// Keeps the given set itself, so later changes made through either reference affect both.
		m_nGrams = newNGrams;
	}

	public NGramSignature (NGramSignature anotherSignature) {
		if ( anotherSignature == null ) {
			m_nGrams = new HashSet();
		} else {
			// Copies the other set so later in-place operations leave it unchanged; a null source
			// gives an empty signature.
			m_nGrams = new HashSet(anotherSignature.getNGrams());
		}
	}

	public static NGramSignature newInstance (TokenList tokenList) {
		// One n-gram starts at each index that leaves room for NGRAM_SIZE tokens: 5 tokens give 5
		// - 3 + 1 = 3 windows, at 0, 1 and 2; with fewer than 3 tokens the count is zero or
		// negative and the loop adds nothing.
		int maxNumberOfNgrams = tokenList.size() - NGram.NGRAM_SIZE + 1;
		// lists shorter than one n-gram give a negative count
		HashSet nGrams = new HashSet(Math.max(maxNumberOfNgrams, 0), 1);

		for ( int startIndex = 0; startIndex < maxNumberOfNgrams; startIndex++ ) {
			NGram ngram = NGram.newInstance(tokenList, startIndex);
			// Repeated windows collapse into one entry, so the set can end up smaller than the
			// window count.
			nGrams.add(ngram);
		}
		NGramSignature signature = new NGramSignature(nGrams);
		return signature;
	}

	public static Comparator getComparatorLargestToSmallest ()
	{
		Comparator aComparator = new Comparator() {
			public int compare (Object o1, Object o2)
			{
				int o1Size = ((NGramSignature)o1).size();
				int o2Size = ((NGramSignature)o2).size();
				// Sizes are never negative, so the subtraction cannot overflow.
				return o2Size - o1Size;
			}
		};
		return aComparator;
	}

	public static Comparator getComparatorSmallestToLargest ()
	{
		Comparator aComparator = new Comparator() {
			public int compare (Object o1, Object o2)
			{
				int o1Size = ((NGramSignature)o1).size();
				int o2Size = ((NGramSignature)o2).size();
				return o1Size - o2Size;
			}
		};
		return aComparator;
	}
	
	public boolean contains (NGram nGram) {
		return getNGrams().contains(nGram);
	}


///////////////////////////////////////////////////////////////////////////////
//
/// Matching
//
///////////////////////////////////////////////////////////////////////////////

	public int getMatchCount (NGramSignature anNGramSignature) {
		return Collections.getIntersectionSize(getNGrams(), anNGramSignature.getNGrams());
	}

	public float getMatchPercentage (NGramSignature anotherSignature) {
		int size = size();
		// An empty signature scores 0 instead of dividing by zero.
		if ( size == 0 ) {
			return 0;
		} else {
			// The ratio is taken against this signature, so it is not symmetric: 8 n-grams here
			// with 6 also in the other signature give 0.75, even if the other holds 100.
			return (float)getMatchCount(anotherSignature) / (float)size;
		}
	}


///////////////////////////////////////////////////////////////////////////////
//
/// Signature Operations
//
///////////////////////////////////////////////////////////////////////////////

	public HashSet getNGrams ()
		{ return m_nGrams; }


	public void retainAll (NGramSignature anotherSignature) {
		getNGrams().retainAll(anotherSignature.getNGrams());
	}

	public void removeAll (NGramSignature anotherSignature) {
		getNGrams().removeAll(anotherSignature.getNGrams());
	}

	public void addAll (NGramSignature anotherSignature) {
		getNGrams().addAll(anotherSignature.getNGrams());
	}

	
	public boolean isEmpty () 
		{ return getNGrams().isEmpty(); }


	public int size () 
		{ return getNGrams().size(); }


	public String toString ()
	{
		return toString(size());
	}


	public String toStringShort ()
		{ return toString(1000); }


	public String toString (int itemsToDisplay)
	{
		StringBuffer b = new StringBuffer();
		Iterator iter = getNGrams().iterator();
		// Stops after itemsToDisplay items or when the set runs out; HashSet iteration order is
		// unspecified, so the output order is not fixed.
		for ( int i = 0; i < itemsToDisplay && iter.hasNext(); i++ ) {
			NGram n = (NGram)iter.next();
			b.append(n.toString());
			// A space goes only between items, never after the last one.
			if ( iter.hasNext() )
				{ b.append(" "); }
		}
		return b.toString();
	}

}
