/*
 * Holds a token sequence together with a list of start positions, and compares stripes by where
 * those positions fall. Positions at the same index in two stripes are compared with each other. A
 * stripe's extent is its start plus its token count, so size and toString need a token list to be
 * set. Equality and hashing use only the token list, so stripes with the same tokens but different
 * positions count as equal.
 */
package com.eldatra.wrap.classify.template;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.IntList;
import com.eldatra.tokenization.impl.BasicTokenList;

import java.util.Comparator;

public class Stripe {

	/**
	 * Results of relative position checks: this stripe lies wholly before, overlaps, or lies
	 * wholly after the other.
	 */
	final public static int BEFORE = -1;
	final public static int OVERLAP = 0;
	final public static int AFTER = 1;
	private BasicTokenList tokenList;
	private IntList positions;
	/** 
	 * Constructor for Stripe.
	 */
	public Stripe() {
		super();
	}
	/** 
	 * Constructor for Stripe.
	 */
	public Stripe(BasicTokenList aTokenList) {
		super();
		setTokenList(aTokenList);
	}
	public static Comparator getComparatorFirstToLast() {
		Comparator aComparator = new java.util.Comparator() {
			public int compare(Object o1, Object o2) {
				IntList positions1 = ((Stripe) o1).getPositions();
				IntList positions2 = ((Stripe) o2).getPositions();
				// Orders by first position only; a stripe without positions makes the comparison
				// throw.
				if (positions1.isEmpty() || positions2.isEmpty()) {
					throw new FetchRuntimeException("Cannot sort by position because Stripe has no positions");
				}
				return positions1.get(0) - positions2.get(0);
			}
		};
		return aComparator;
	}
	public static Comparator getComparatorLargestToSmallest() {
		Comparator aComparator = new java.util.Comparator() {
			public int compare(Object o1, Object o2) {
				int o1Size = ((Stripe) o1).size();
				int o2Size = ((Stripe) o2).size();
				// Descending by token count; sizes 5 and 2 give -3, putting the 5-token stripe
				// first.
				return o2Size - o1Size;
			}
		};
		return aComparator;
	}
	public IntList getPositions() {
		return positions;
	}
	public int getRelativePosition(Stripe otherStripe, int positionIndex) {
		int myPosition = getPositions().get(positionIndex);
		int otherPosition = otherStripe.getPositions().get(positionIndex);
		int relativePosition;
		// Extents are half-open: a stripe at 5 with 3 tokens covers 5 to 7, so another stripe
		// starting at 8 gives BEFORE and one starting at 7 gives OVERLAP.
		if (myPosition + this.size() <= otherPosition) {
			relativePosition = BEFORE;
		} else if (otherPosition + otherStripe.size() <= myPosition) {
			relativePosition = AFTER;
		} else {
			relativePosition = OVERLAP;
		}
		return relativePosition;
	}
	public IntList getRelativePositions(Stripe otherStripe) {
		IntList relativePositions = new IntList();
		IntList myPositions = getPositions();
		IntList otherPositions = otherStripe.getPositions();

		int mySize = this.size();
		int otherSize = otherStripe.size();

		IntList.Iterator myIter = myPositions.iterator();
		IntList.Iterator otherIter = otherPositions.iterator();
		// Walks this stripe's positions and takes the other's at the same index, so the other
		// stripe needs at least as many positions.
		while (myIter.hasNext()) {
			int myPosition = myIter.next();
			int otherPosition = otherIter.next();
			if (myPosition + mySize <= otherPosition) {
				relativePositions.add(BEFORE);
			} else if (otherPosition + otherSize <= myPosition) {
				relativePositions.add(AFTER);
			} else {
				relativePositions.add(OVERLAP);
			}
		}
		return relativePositions;
	}
	public BasicTokenList getTokenList() {
		return tokenList;
	}
	public boolean isInSameOrderAsAndHasNoOverlapsWith(Stripe anotherStripe) {

		// True only if both have equally many positions and at every index this stripe lies on the
		// same non-overlapping side of the other; two empty position lists count as true.
		int size = getPositions().size();
		if (size != anotherStripe.getPositions().size()) {
			return false;
		}
		if (size == 0) {
			return true;
		}
		int firstRelativePosition = getRelativePosition(anotherStripe, 0);
		if (firstRelativePosition == Stripe.OVERLAP) {
			return false;
		}
		for (int i = 1; i < size; i++) {
			int relativePosition = getRelativePosition(anotherStripe, i);
			if (relativePosition != firstRelativePosition) {
				return false;
			}
		}
		return true;
	}
	public void setPositions(IntList newPositions) {
		positions = newPositions;
	}
	public void setTokenList(BasicTokenList newTokenList) {
		tokenList = newTokenList;
	}
	public int size() {
		// Token count, not number of positions.
		return getTokenList().size();
	}
	public String toString() {
		return getTokenList().toString();
	}
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Stripe))
			return false;

		return this.getTokenList().equals(((Stripe)o).getTokenList());
	}
	public int hashCode() {
		return this.getTokenList().hashCode();
	}
}
