/*
 * Records, for one candidate stripe, a list of token-position lists indexed by positive token list
 * in processing order, each holding where the stripe starts in that list. Positions arrive either
 * whole for a newly processed list or copied with an offset from another stripe's lists, and
 * stripeIsRepeated and getListOfFirstPositions read the result.
 */
package com.eldatra.wrap.classify.template;

import com.eldatra.common.util.misc.IntList;

import java.util.ArrayList;
import java.util.Iterator;

public class TemplateBuilderStripePositions {

	private ArrayList positionsList;

	public TemplateBuilderStripePositions()
	{
		positionsList = new ArrayList();
	}

     public void addPositions(ArrayList positionLists) {
        addPositionsWithOffset(positionLists, 0);
     }

     /**
      * Appends the given IntList itself as the entry for the next token list, so its index is the
      * size before the call.
      */
     public void addPositionsForNewTokenList(IntList additionalPositions) {
        getPositionsList().add(additionalPositions);
     }

	 /**
	  * Pads to the incoming size, then merges index by index, shifting each position by offset and
	  * skipping ones already present; e.g. [[2],[5]] with offset 3 merged into [[5]] gives
	  * [[5],[8]].
	  */
	 public void addPositionsWithOffset(ArrayList newPositionLists, int offset)
	 {
	 	growPositions(newPositionLists.size());
	 	for (int i = 0; i < newPositionLists.size(); i++)
	 	{
	 		IntList currentPositions = getPositionsAt(i);
	 		IntList newPositions = (IntList) newPositionLists.get(i);
	 		IntList.Iterator iter = newPositions.iterator();
	 		while (iter.hasNext())
	 		{
	 			int newPosition = iter.next();
	 			int realNewPosition = newPosition + offset;
	 			if (!currentPositions.contains(realNewPosition)) {
	 				currentPositions.add(realNewPosition);
				}
	 		}
	 	}
	 }

	/**
	 * Takes the smallest start in each token list's entry, in list order.
	 */
	public IntList getListOfFirstPositions()
	{
		IntList firstPositions = new IntList();
		Iterator iter = getPositionsList().iterator();
		while (iter.hasNext())
		{
			IntList positions = (IntList) iter.next();
			firstPositions.add(positions.min());
		}
		return firstPositions;
	}
	public IntList getPositionsAt(int aStripeIndex)
	{
		return (IntList) getPositionsList().get(aStripeIndex);
	}
	public ArrayList getPositionsList()
	{
		return positionsList;
	}
	/**
	 * Appends empty IntLists until the size reaches newSize; it never shrinks the list.
	 */
	public void growPositions(int newSize)
	{
		int size = getPositionsList().size();
		if (size < newSize) {
			getPositionsList().ensureCapacity(newSize);
			while (size < newSize) {
				getPositionsList().add(new IntList());
				size++;
			}
		}
	}
	public void setPositionsList(ArrayList newPositionsList)
	{
		positionsList = newPositionsList;
	}
	/**
	 * True as soon as any single token list holds more than one start for this stripe.
	 */
	public boolean stripeIsRepeated()
	{
		Iterator iter = getPositionsList().iterator();
		while (iter.hasNext())
		{
			IntList currentPositions = (IntList) iter.next();
			if (currentPositions.size() > 1)
			{
				return true;
			}
		}
		return false;
	}
	public void addPositionsFrom(TemplateBuilderStripePositions anotherStripePositions)
	{
		addPositions(anotherStripePositions.getPositionsList());
	}
	public void addPositionsWithOffsetFrom(TemplateBuilderStripePositions anotherStripePositions, int offset)
	{
		addPositionsWithOffset(anotherStripePositions.getPositionsList(), offset);
	}
	public String toString()
	{
		return positionsList.toString();
	}
}
