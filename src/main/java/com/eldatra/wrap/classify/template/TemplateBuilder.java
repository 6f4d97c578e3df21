/*
 * Builds a TokenListTemplate of shared token runs ("stripes") from positive token lists, then sets
 * its match threshold from negative lists. buildTemplate drives everything: positive lists are
 * sorted smallest first and fed one at a time to refine, which keeps a map from each candidate
 * stripe to its start positions in every list processed so far, keeping, splitting or dropping
 * stripes as each new list is matched. normalize then turns that map into a fresh template,
 * keeping stripes that occur at most once per list and that neither overlap nor break order with
 * larger ones, and refineThreshold raises the threshold from the negative lists. The map, the
 * counters and the normalized flag are shared state, so these calls depend on that order.
 */
package com.eldatra.wrap.classify.template;

import com.eldatra.common.util.misc.IntList;
import com.eldatra.tokenization.impl.BasicTokenList;
import com.eldatra.tokenization.impl.BasicTokenListSubsequenceMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TemplateBuilder
{
	/**
	 * Phase labels held in mode; each phase sets its label on entry and sets READY again when it
	 * finishes.
	 */
	public static final String READY = "Ready";
	public static final String REFINING_THRESHOLD = "Refining Threshold"; //Phase 4
	
	public static final int DEFAULT_MIN_STRIPE_LENGTH = 10;
	public static final String REFINING = "Refining"; //Phase 2
	public static final String NORMALIZING = "Normalizing"; //Phase 3
	
	private String mode = READY;
	/**
	 * Shortest shared run of tokens the subsequence matcher may report; it is passed to every
	 * matcher built in refine.
	 */
	private int minimumStripeLength;	
	private List positiveTokenLists;
	private List negativeTokenLists;
	/**
	 * While positiveTokenListsProcessed is zero, refine seeds the map instead of refining it; the
	 * count also tracks how many per-list position entries each stripe has received.
	 */
	private int positiveTokenListsProcessed = 0, negativeTokenListsProcessed = 0;
	
	/**
	 * Keys are candidate stripes; each value holds, for every positive list processed so far and
	 * in that order, the token positions where the stripe starts.
	 */
	private HashMap stripeToPositionMap;
	private TokenListTemplate template;
	/**
	 * Starts true while no template exists; each refine sets it false so normalizeIfNeeded knows
	 * the template must be rebuilt from the map.
	 */
	private boolean normalized = true;
	
	private String getMode()
	{
		return mode;
	}
	
	private boolean isNormalized()
	{
		return normalized;
	}

	
	/**
	 * Sources are set to the positive lists in their sorted order, the same order in which
	 * per-list positions were recorded, so source index i matches position index i on every
	 * stripe. Single-occurrence stripes are copied in first, overlap and order checks run on them
	 * by size, and the survivors are then ordered by position.
	 */
	private void normalize()
	{
		setMode(NORMALIZING);
		setTemplate(new TokenListTemplate()); //Rebuild the template from scratch
		getTemplate().setSources(getPositiveTokenLists());
		removeRepeatedStripes();
		removeOverlappingAndOutOfOrderStripes();
		sortTemplateByStripePosition();
		setNormalized(true);
		setMode(READY);
	}
	
	private void normalizeIfNeeded() {
		if (!isNormalized()) {
			normalize();
		}
	}
	private void setMode(String newMode)
	{
		mode = newMode;
	}

	private void setNormalized(boolean isNormalized)
	{
		this.normalized = isNormalized;
	}

	/**
	 * With no negative lists refineThreshold finds no candidates, so the threshold stays at the
	 * new template's 0; the two-list form uses DEFAULT_MIN_STRIPE_LENGTH.
	 */
	public TemplateBuilder(List positiveTokenLists)
	{
		this(positiveTokenLists, new ArrayList());
	}
	public TemplateBuilder(List positiveTokenLists, List negativeTokenLists)
	{
		this(positiveTokenLists, negativeTokenLists, DEFAULT_MIN_STRIPE_LENGTH);
	}
	/**
	 * The given lists are stored by reference, not copied, so buildTemplate's sort reorders the
	 * caller's positive list.
	 */
	public TemplateBuilder(List positiveTokenLists, List negativeTokenLists, int minStripeLength)
	{
		stripeToPositionMap = new HashMap();
		template = null;
		this.positiveTokenLists = new ArrayList();
		this.negativeTokenLists = new ArrayList();
		setPositiveTokenLists(positiveTokenLists);
		setNegativeTokenLists(negativeTokenLists);
		setMinimumStripeLength(minStripeLength);
	}
	private int getMinimumStripeLength()
	{
		return minimumStripeLength;
	}
	private List getNegativeTokenLists()
	{
		return negativeTokenLists;
	}
	
	private int getNegativeTokenListsProcessed()
	{
		return negativeTokenListsProcessed;
	}
	
	private int getNumberOfStripes()
	{
		return getTemplate().getNumberOfStripes();
	}

	private List getPositiveTokenLists()
	{
		return positiveTokenLists;
	}
	private int getPositiveTokenListsProcessed()
	{
		return positiveTokenListsProcessed;
	}
	private HashMap getStripeToPositionMap()
	{
		return stripeToPositionMap;
	}
	private TokenListTemplate getTemplate()
	{
		return template;
	}
	/**
	 * Each existing stripe is matched against the new list: a stripe with no match of at least the
	 * minimum length is left out of the refined map, a stripe found whole gains the new list's
	 * positions, and otherwise each partial match becomes a new stripe through
	 * refineForPartialMatch. The refined map replaces the old one only after every stripe is
	 * handled.
	 */
	private void refine(BasicTokenList refiningTokenList)
	{
		if (getPositiveTokenListsProcessed() == 0)
		{
			refineInitialTokenList(refiningTokenList);
		} else
		{
			setMode(REFINING);
			int newProcessedCount = getPositiveTokenListsProcessed()+1;
			HashMap refinedStripeToPositionMap = new HashMap();
			Iterator iter = getStripeToPositionMap().entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				Stripe currentStripe = (Stripe) entry.getKey();
				TemplateBuilderStripePositions currentStripePositions = (TemplateBuilderStripePositions) entry.getValue();
				// The stripe may already be in the refined map because a partial match of an
				// earlier stripe produced an equal key; its earlier-list positions are merged into
				// that entry and no matching is done for it.
				TemplateBuilderStripePositions stripePositions = (TemplateBuilderStripePositions) refinedStripeToPositionMap.get(currentStripe);
				if (stripePositions != null) //If the stripes already matched against each other entirely
				{
					stripePositions.addPositionsFrom(currentStripePositions);
					continue;
				} 
				BasicTokenListSubsequenceMatcher patternMatcher = new BasicTokenListSubsequenceMatcher(currentStripe.getTokenList(), refiningTokenList, getMinimumStripeLength());
				Collection matches = patternMatcher.getMatches();
				//Need to check whether or not there's an exact match
				if (matches.isEmpty()) {
					continue;
				}
				BasicTokenListSubsequenceMatcher.Match match = null;
				boolean isExactMatch = false;
				// Looks for a match covering the whole stripe; the loop breaks on it, so match
				// still holds that entry afterwards.
				Iterator i = matches.iterator();
				while (i.hasNext()) {
					match = (BasicTokenListSubsequenceMatcher.Match) i.next();
					if (match.getList().equals(currentStripe.getTokenList())) {
						isExactMatch = true;
						break;
					}
				}
				if (isExactMatch) { //Exact string matching is happening here!		
					// Lookup positions are where the stripe starts in the refining list; they
					// become the position entry for this newest list.
					IntList refiningPositions = match.getLookupPositions();
					currentStripePositions.addPositionsForNewTokenList(refiningPositions);
					refinedStripeToPositionMap.put(currentStripe, currentStripePositions);
				} else {
					refineForPartialMatch(currentStripePositions, matches, refinedStripeToPositionMap);
				}
			}
			setNormalized(false);
			setStripeToPositionMap(refinedStripeToPositionMap);
			setPositiveTokenListsProcessed(newProcessedCount);
			setMode(READY);
		}
	}

	/**
	 * Seeds the map with one stripe made of the whole first list, starting at token 0, and sets
	 * the processed count to 1.
	 */
	private void refineInitialTokenList(BasicTokenList aTokenList)
	{
		setMode(REFINING);
		
		Stripe newStripe = new Stripe(aTokenList);
		TemplateBuilderStripePositions stripePositions = new TemplateBuilderStripePositions();
		IntList positions = new IntList();
		positions.add(0);
		stripePositions.addPositionsForNewTokenList(positions);
		
		getStripeToPositionMap().put(newStripe, stripePositions);
				
		setNormalized(false);
		setPositiveTokenListsProcessed(1);
		setMode(READY);
	}
	
	/**
	 * For each negative list, counts the template stripes found in it in token order
	 * (getOrderedTokenPositions not null). The candidate threshold is that count plus half the
	 * unmatched stripes rounded up, e.g. 5 stripes with 2 matched gives 2 + ceil(3/2) = 4; the
	 * template keeps the largest candidate, starting from its current value. Returns the indexes
	 * of negative lists that contain every stripe.
	 */
	private List refineThreshold()
	{
		// buildTemplate has just normalized, so this rebuilds only if refine ran after that.
		normalizeIfNeeded();
		setMode(REFINING_THRESHOLD);
		List ambiguous = new ArrayList();
		int threshold = getTemplate().getThreshold();
		int size = getNumberOfStripes();
	
		int position = 0;
		Iterator iter = getNegativeTokenLists().iterator();
		while (iter.hasNext())
		{
			BasicTokenList negativeExample = (BasicTokenList) iter.next();
			int numberOfMatches = 0;
			Iterator iter2 = getTemplate().getStripes().iterator();
			while (iter2.hasNext())
			{
				Stripe stripe = (Stripe) iter2.next();
				if (negativeExample.getOrderedTokenPositions(stripe.getTokenList()) != null)
				{
					numberOfMatches++;
				}
			}
			// A negative list containing every stripe cannot be told apart by stripe count alone;
			// its index among the negatives is recorded.
			if (numberOfMatches >= size) {
				ambiguous.add(new Integer(position));
			}
			int difference = size - numberOfMatches;
			int candidateThreshold = numberOfMatches + (int) Math.ceil(difference / 2.0);
			if (candidateThreshold > threshold)
			{
				threshold = candidateThreshold;
			}
			setNegativeTokenListsProcessed(getNegativeTokenListsProcessed() + 1);
			position++;
		}
		getTemplate().setThreshold(threshold);
		setMode(READY);
		return ambiguous;
	}

	/**
	 * Keeps stripes greedily from largest to smallest: the largest is always kept, and each
	 * smaller candidate survives only if it neither overlaps nor is out of order with every stripe
	 * already kept, so a smaller stripe can never push out a larger one.
	 */
	private void removeOverlappingAndOutOfOrderStripes()
	{
		//Eliminate any overlapping stripes by first sorting by stripe size, then incrementally eliminating any that overlap the body of the accepted list
		if (getNumberOfStripes() == 0) {
			return;
		}
		sortTemplateByStripeSize();
		ArrayList keptStripes = new ArrayList();
		/*
		 * Remember that the stripes will be sorted by size at this point
		 * Note: Every stripe "wins" (gets to remain in the template) over stripes that are 
		 * both smaller and out of order with respect to it
		 */
		Iterator iterAllStripes = getTemplate().getStripes().iterator();
		keptStripes.add((Stripe) iterAllStripes.next());
		while (iterAllStripes.hasNext()) {
			Stripe candidateStripe = (Stripe) iterAllStripes.next();
			boolean keepThisCandidate = true;
			Iterator iterKept = keptStripes.iterator();
			//Compare smaller stripes against each of the bigger stripes to see if analyzed stripe should be kept
			while (keepThisCandidate && iterKept.hasNext()) {
				//keepThisCandidate becomes true iff candidateStripe is in same order as and does not have overlaps with any larger stripes
				//Thus, if there is an overlap or if the relative order is not preserved, keepThisCandidate becomes false.
				keepThisCandidate = candidateStripe.isInSameOrderAsAndHasNoOverlapsWith((Stripe) iterKept.next());
			}
			if (keepThisCandidate) {
				keptStripes.add(candidateStripe);
			}
		}
		getTemplate().setStripes(keptStripes);
	}

	/**
	 * A stripe with more than one start position in any processed list is left out; for the rest,
	 * getListOfFirstPositions takes the smallest start per list, which is the only one recorded
	 * there, and stores them on the stripe in list order.
	 */
	private void removeRepeatedStripes()
	{
		//Only stripes that occur at most once in every token list are added to the template
		Iterator iter = getStripeToPositionMap().entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			Stripe stripe = (Stripe) entry.getKey();
			TemplateBuilderStripePositions stripePositions = (TemplateBuilderStripePositions) entry.getValue();
			if (stripePositions.stripeIsRepeated() == false)
			{
				stripe.setPositions(stripePositions.getListOfFirstPositions());
				getTemplate().addStripe(stripe);
			}
		}
	}
	private void setMinimumStripeLength(int newMinimumStripeLength)
	{
		minimumStripeLength = newMinimumStripeLength;
	}
	
	private void setNegativeTokenLists(List newNegativeTokenLists)
	{
		negativeTokenLists = newNegativeTokenLists;
	}
	
	private void setNegativeTokenListsProcessed(int newNegativeTokenListsProcessed)
	{
		negativeTokenListsProcessed = newNegativeTokenListsProcessed;
	}
	private void setPositiveTokenLists(List newPositiveTokenLists)
	{
		positiveTokenLists = newPositiveTokenLists;
	}
	private void setPositiveTokenListsProcessed(int newPositiveTokenListsProcessed)
	{
		positiveTokenListsProcessed = newPositiveTokenListsProcessed;
	}
	private void setStripeToPositionMap(HashMap newStripeToPositionMap)
	{
		stripeToPositionMap = newStripeToPositionMap;
	}
	private void setTemplate(TokenListTemplate newTemplate)
	{
		template = newTemplate;
	}
	private void sortTemplateByStripePosition()
	{
		Collections.sort(getTemplate().getStripes(), Stripe.getComparatorFirstToLast());
	}
	private void sortTemplateByStripeSize()
	{
		Collections.sort(getTemplate().getStripes(), Stripe.getComparatorLargestToSmallest());
	}
	
	/**
	 * Sorts positives smallest first, refines each into the stripe map, normalizes into a new
	 * template, then sets the threshold from the negatives. The map and counters are not reset
	 * here, so a second call continues from the state the first left.
	 */
	public TokenListTemplate buildTemplate()
	{
		// Sorting first makes the smallest positive list the one that seeds the initial stripe.
		Collections.sort(getPositiveTokenLists(), BasicTokenList.getComparatorSmallestToLargest());
		Iterator iter = getPositiveTokenLists().iterator();
		while (iter.hasNext())
		{
			BasicTokenList tokenList = (BasicTokenList) iter.next();
			refine(tokenList);
		}
		normalize();
		refineThreshold();
		return getTemplate();
	}

	/**
	 * Each partial match becomes a stripe keyed by the matched tokens. Its driving positions are
	 * used as offsets into the old stripe, so the old stripe's starts in every earlier list are
	 * shifted by each offset: a stripe at 4 in list 0 matched at offset 3 puts the new stripe at
	 * 7. Lookup positions, its starts in the new list, are appended only when the stripe is first
	 * created here, so a later match with the same tokens adds only shifted earlier positions.
	 */
	private void refineForPartialMatch(TemplateBuilderStripePositions stripePositionsBeforeRefinement, Collection partialMatches, HashMap refinedStripeToPositionMap) {
		Stripe potentialNewStripe = new Stripe();
		Iterator iter = partialMatches.iterator();
		while (iter.hasNext()) {
			BasicTokenListSubsequenceMatcher.Match match = (BasicTokenListSubsequenceMatcher.Match) iter.next();
			IntList refiningPositions = null;
			potentialNewStripe.setTokenList(match.getList());
			TemplateBuilderStripePositions stripePositions = (TemplateBuilderStripePositions) refinedStripeToPositionMap.get(potentialNewStripe);
			if (stripePositions == null) {
				// The probe Stripe is reused for lookups and replaced only once it is stored as a
				// key, so later setTokenList calls never change a key already in the map.
				Stripe newStripe = potentialNewStripe;						
				stripePositions = new TemplateBuilderStripePositions();
				refinedStripeToPositionMap.put(newStripe, stripePositions);
				refiningPositions = match.getLookupPositions();
				potentialNewStripe = new Stripe();
			}
			IntList offsets = match.getDrivingPositions();
			IntList.Iterator iter2 = offsets.iterator();
			while (iter2.hasNext()) {
				int offset = iter2.next();
				stripePositions.addPositionsWithOffsetFrom(stripePositionsBeforeRefinement, offset);
			}
			if (refiningPositions != null) {
				stripePositions.addPositionsForNewTokenList(refiningPositions);
			}
		}
	}

	/**
	 * Builds a debug listing of the stripe map, numbering entries from 1 and putting each stripe's
	 * per-list positions on the line after it.
	 */
	private String printStripeToPositionMap() {
		int n = 0;
		StringBuffer b = new StringBuffer();
		Iterator i = stripeToPositionMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			Stripe stripe = (Stripe) entry.getKey();
			TemplateBuilderStripePositions positions = (TemplateBuilderStripePositions) entry.getValue();
			b.append(++n);
			b.append(stripe.toString());
			b.append("\n\t");
			b.append(positions);
			b.append("\n");
		}
		return b.toString();
	}	
}
