/*
 * Orders a set of id-tagged n-gram signatures so that similar signatures sit next to each other,
 * then reports the signatures or their ids in that order. Callers add signature/id pairs, call
 * sort, and only then read the results; adding a signature discards any previous ordering. Sorting
 * seeds the list with the pair of signatures that share the most matches. It then greedily appends
 * whichever remaining signature best matches what the already placed ones still share. Pairwise
 * match counts go through a cache that is filled in both directions and kept across sorts.
 */
package com.eldatra.wrap.classify.ngram;

import com.eldatra.common.error.FetchRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NGramSignatureSorter {

	/**
	 * Pairs two signatures with their match count; matchCount stays -1 until a search method
	 * assigns it.
	 */
	static private class Intersection {
		protected NGramSignature signature;
		protected NGramSignature otherSignature;
		protected int matchCount = -1;

		private Intersection(NGramSignature aSignature, NGramSignature anotherSignature) {
			this.signature = aSignature;
			this.otherSignature = anotherSignature;
		}
		private static Comparator getComparatorByMatchCount() {
			Comparator aComparator = new Comparator() {
				public int compare(Object o1, Object o2) {
					Intersection a = (Intersection) o1;
					Intersection b = (Intersection) o2;
					// Subtracting a from b sorts in descending order; counts 7 and 3 give -4 for
					// (7, 3), so 7 comes first.
					return b.matchCount - a.matchCount; // Largest first
				}
			};
			return aComparator;
		}
	}
	final static public int MOST_TO_LEAST_SIMILAR = 1;
	final static public int SMALLEST_TO_LARGEST = 2;
	/**
	 * Maps signature to id; as a HashMap it makes the starting order of a sort follow hash order,
	 * and adding an equal signature again replaces its id.
	 */
	private Map m_signatureToIdMap = new HashMap();
	/**
	 * Null until sort succeeds, and reset to null by addSignature and at the start of sort.
	 */
	private List m_sortedSignatures = null;
	/**
	 * Cache from signature to a map of other signature to Integer match count, filled in both
	 * directions by setMatchCount.
	 */
	private Map m_matchMap = new HashMap();
	public void addSignature(NGramSignature signature, String id) {
		m_signatureToIdMap.put(signature, id);
		m_sortedSignatures = null;
	}
	public List getSortedSignatures() {
		return m_sortedSignatures;
	}
	/**
	 * Requires a successful sort since the last addSignature, otherwise m_sortedSignatures is
	 * null; ids come out in the same order as the signatures.
	 */
	public List getSortedIds() {
		List ids = new ArrayList(m_sortedSignatures.size());
		Iterator i = m_sortedSignatures.iterator();
		while (i.hasNext()) {
			String id = (String) m_signatureToIdMap.get((NGramSignature) i.next());
			ids.add(id);
		}
		return ids;
	}
	public synchronized void sort(int type) {
		// Cleared first so a rejected type leaves no stale order behind.
		m_sortedSignatures = null;
		switch (type) {
			case MOST_TO_LEAST_SIMILAR :
				sortByMostSimilar();
				break;
			// Only MOST_TO_LEAST_SIMILAR is handled; SMALLEST_TO_LARGEST and any other value
			// throw.
			default :
				throw new FetchRuntimeException("Sort '" + type + "' is not currently supported.");
		}
	}
	private void sortByMostSimilar() {
		List signatureList = new ArrayList(m_signatureToIdMap.keySet());
		// With zero or one signature there is nothing to compare, so the list is used as is.
		if (signatureList.size() < 2) {
			m_sortedSignatures = signatureList;
			return;
		}
		int index1 = -1;
		int index2 = -1;
		NGramSignatureSorter.Intersection mostSimilar = getLargestIntersection(signatureList);
		// Finds by equality where the two seed signatures sit in the list.
		for (int j = 0; j < signatureList.size(); j++) {
			NGramSignature signature = (NGramSignature) signatureList.get(j);
			if (signature.equals(mostSimilar.signature)) {
				index1 = j;
			} else if (signature.equals(mostSimilar.otherSignature)) {
				index2 = j;
			}
		}
		// Swaps the seed pair into slots 0 and 1, so the greedy pass can start at index 2.
		NGramSignature signature = (NGramSignature) signatureList.get(index1);
		NGramSignature temp = (NGramSignature) signatureList.get(0);
		signatureList.set(0, signature);
		signatureList.set(index1, temp);
		signature = (NGramSignature) signatureList.get(index2);
		temp = (NGramSignature) signatureList.get(1);
		signatureList.set(1, signature);
		signatureList.set(index2, temp);
		sortByMostSimilar(signatureList, 2, signatureList.size());
		m_sortedSignatures = signatureList;
	}
	/**
	 * Reorders signatureList in place from start to end, treating the first start entries as
	 * already placed.
	 */
	private void sortByMostSimilar(List signatureList, int start, int end) {
		List reducedSignatureList = new ArrayList(signatureList.size());
		// N-grams common to every signature are stripped from copies, so they cannot make every
		// candidate look alike; the copies stay index-aligned with signatureList.
		NGramSignature commonSignature = getCommonNGramSignature(signatureList);
		Iterator i = signatureList.iterator();
		while (i.hasNext()) {
			NGramSignature signature = (NGramSignature) i.next();
			NGramSignature reducedSignature = new NGramSignature(signature);
			reducedSignature.removeAll(commonSignature);
			reducedSignatureList.add(reducedSignature);
		}

		// Running set of reduced n-grams that all placed signatures still share.
		NGramSignature commonReducedSignature = getCommonNGramSignature(reducedSignatureList.subList(0, start));
		for (int pos = start; pos < end; pos++) {
			int closestMatchIndex = pos;
			int closestMatch = -1;
			// Each pass picks the remaining candidate with the highest match against the running
			// set; ties keep the earliest index, and since closestMatch starts at -1 a candidate
			// is always picked. With matches 4, 6, 6 at pos, pos+1, pos+2, the entry at pos+1 is
			// swapped into pos.
			for (int j = pos; j < reducedSignatureList.size(); j++) {
				NGramSignature candidate = (NGramSignature) reducedSignatureList.get(j);
				int match = commonReducedSignature.getMatchCount(candidate);
				if (match > closestMatch) {
					closestMatch = match;
					closestMatchIndex = j;
				}
			}
			// Both lists get the same swap so reduced copies stay paired with their originals.
			NGramSignature temp = (NGramSignature) reducedSignatureList.get(pos);
			NGramSignature closest = (NGramSignature) reducedSignatureList.get(closestMatchIndex);
			reducedSignatureList.set(pos, closest);
			reducedSignatureList.set(closestMatchIndex, temp);
			temp = (NGramSignature) signatureList.get(pos);
			closest = (NGramSignature) signatureList.get(closestMatchIndex);
			signatureList.set(pos, closest);
			signatureList.set(closestMatchIndex, temp);

			// closest now holds the original signature, so the running set is narrowed to n-grams
			// also present in it.
			commonReducedSignature.retainAll(closest);
		}
	}
	/**
	 * Linear scan for the highest matchCount over Intersection objects; the first of equal counts
	 * wins, and an empty collection gives null.
	 */
	private static Intersection getLargestIntersection(Collection intersections) {
		Intersection max = null;
		Iterator i = intersections.iterator();
		while (i.hasNext()) {
			Intersection candidate = (Intersection) i.next();
			if ((max == null) || (candidate.matchCount > max.matchCount)) {
				max = candidate;
			}
		}
		return max;
	}
	protected Intersection getLargestIntersection(List signatureList) {
		int maxMatchCount = -1;
		NGramSignature max1 = null;
		NGramSignature max2 = null;
		// Checks each unordered pair once (i < j); the first pair reaching the highest count wins.
		for (int i = 0; i < signatureList.size() - 1; i++) {
			NGramSignature signature1 = (NGramSignature) signatureList.get(i);
			// A signature whose size does not exceed the best count so far is skipped without
			// computing its match counts.
			if (signature1.size() <= maxMatchCount)
				continue;
			for (int j = i + 1; j < signatureList.size(); j++) {
				NGramSignature signature2 = (NGramSignature) signatureList.get(j);
				if (signature2.size() <= maxMatchCount)
					continue;
				int matchCount = getMatchCount(signature1, signature2);
				if (matchCount > maxMatchCount) {
					maxMatchCount = matchCount;
					max1 = signature1;
					max2 = signature2;
				}
			}
		}
		// With fewer than two signatures both members stay null and matchCount stays -1.
		NGramSignatureSorter.Intersection intersection = new NGramSignatureSorter.Intersection(max1, max2);
		intersection.matchCount = maxMatchCount;
		return intersection;
	}
	/**
	 * Finds the other signature that best matches the given one; entries equal to it are skipped,
	 * and if none remains the partner is null and the count -1.
	 */
	protected Intersection getLargestIntersection(List allSignatures, NGramSignature signature) {
		int maxMatchCount = -1;
		NGramSignature maxMatch = null;
		for (int i = 0; i < allSignatures.size(); i++) {
			NGramSignature candidate = (NGramSignature) allSignatures.get(i);
			if (candidate.equals(signature)) {
				continue;
			}
			if (candidate.size() <= maxMatchCount) {
				continue;
			}
			int matchCount = getMatchCount(signature, candidate);
			if (matchCount > maxMatchCount) {
				maxMatchCount = matchCount;
				maxMatch = candidate;
			}
		}
		NGramSignatureSorter.Intersection intersection = new NGramSignatureSorter.Intersection(signature, maxMatch);
		intersection.matchCount = maxMatchCount;
		return intersection;
	}
	/**
	 * Same scan for the lowest match count, without size pruning; with no other entry the partner
	 * is null and the count Integer.MAX_VALUE.
	 */
	protected Intersection getSmallestIntersection(List allSignatures, NGramSignature signature) {
		int minMatchCount = Integer.MAX_VALUE;
		NGramSignature minMatch = null;
		for (int i = 0; i < allSignatures.size(); i++) {
			NGramSignature candidate = (NGramSignature) allSignatures.get(i);
			if (candidate.equals(signature)) {
				continue;
			}
			int matchCount = getMatchCount(signature, candidate);
			if (matchCount < minMatchCount) {
				minMatchCount = matchCount;
				minMatch = candidate;
			}
		}
		NGramSignatureSorter.Intersection intersection = new NGramSignatureSorter.Intersection(signature, minMatch);
		intersection.matchCount = minMatchCount;
		return intersection;
	}
	/**
	 * Looks in the cache under signature first; on a miss it computes the count once and stores it
	 * for both orders.
	 */
	private int getMatchCount(NGramSignature signature, NGramSignature candidate) {
		Integer count = null;
		Map signatureMap = (Map) m_matchMap.get(signature);
		if (signatureMap != null) {
			count = (Integer) signatureMap.get(candidate);
		}
		if (count == null) {
			int matchCount = signature.getMatchCount(candidate);
			setMatchCount(signature, candidate, matchCount);
			return matchCount;
		} else {
			return count.intValue();
		}
	}
	/**
	 * Stores the count under both (signature, candidate) and (candidate, signature), creating
	 * inner maps as needed, so later lookups in either order hit.
	 */
	private void setMatchCount(NGramSignature signature, NGramSignature candidate, int count) {
		Map signatureMap = (Map) m_matchMap.get(signature);
		if (signatureMap == null) {
			signatureMap = new HashMap();
			m_matchMap.put(signature, signatureMap);
		}
		Map candidateMap = (Map) m_matchMap.get(candidate);
		if (candidateMap == null) {
			candidateMap = new HashMap();
			m_matchMap.put(candidate, candidateMap);
		}
		signatureMap.put(candidate, new Integer(count));
		candidateMap.put(signature, new Integer(count));
	}
	/**
	 * Feeds the signatures to a fresh NGramSignatureConstruction, with an equally long list of
	 * nulls for each of the first two arguments, and returns its last built signature; callers
	 * treat that result as the n-grams the signatures share.
	 */
	private NGramSignature getCommonNGramSignature(Collection signatures) {
		NGramSignatureConstruction construction = new NGramSignatureConstruction(false);
		List nullList = Collections.nCopies(signatures.size(), (Object) null);
		construction.addDocuments(nullList, nullList, new ArrayList(signatures));
		return construction.getLastNGramSignature();
	}
}
