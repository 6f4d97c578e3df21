package com.eldatra.wrap.classify.tool;

import com.eldatra.common.util.misc.IntList;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.tokenization.tokenizers.stalker.StalkerToken;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.document.main.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the starting positions of n-gram signature patterns in a document.
 */
public class DocumentNGramAnalyzer {
	/**
	 * Token list, signatures and frequency maps are replaced independently; analyze() uses
	 * whatever is set at the time.
	 */
	private Document m_document = null;
	private TokenList m_documentTokenList;
	private NGramSignature[] m_nGramSignatures = null;
	private Map[] m_nGramToFrequencyMaps;

	// for sampling
	private NGram[] m_currentNGrams;
	private IntList m_textStarts;
	private List m_nGramSignatureSetsPerTextStart;


	// bean methods -----------------------------------------------------------------------------------

	/**
	 * Set the document.
	 * 
	 * @param document The document.
	 */
	public void setDocument(Document document) {
		// The content is tokenized with the Stalker tokenizer, so the tokens can be cast to
		// StalkerToken later.
		TokenList tokenList = (document == null) ? null : buildTokenList(document.getContent());
		setDocument(document, tokenList);
	}

	/**
	 * Set the document and document token list based on the {@link Document} and token list.
	 * The token list param is used as the token list for the document.
	 * 
	 * @param document The document.
	 * @param tokenList The token list to use for the document.
	 */
	public void setDocument(Document document, TokenList tokenList) {
		m_document = document;
		m_documentTokenList = tokenList;
	}

	/**
	 * Get the document.
	 * 
	 * @return The document.
	 */
	public Document getDocument() {
		return m_document;
	}

	/**
	 * Get the document's token list.
	 * 
	 * @return The document's token list.
	 */
	public TokenList getDocumentTokenList() {
		return m_documentTokenList;
	}

	/**
	 * Get the token from the document at the specified position.
	 * 
	 * @param index The position of the token in the document.
	 * @return The token.
	 */
	public StalkerToken getDocumentToken(int index) {
		return (StalkerToken)getDocumentTokenList().getToken(index);
	}
	
	/**
	 * Get the number of n-gram signatures.
	 * 
	 * @return The number of n-gram signatures.
	 */
	public int getSignatureCount() {
		if (getNGramSignatures() == null) {
			return 0;
		} else {
			return getNGramSignatures().length;
		}
	}

	/**
	 * Set the n-gram signatures.
	 * 
	 * @param nGramSignatures A list of n-gram signatures.
	 */
	public void setNGramSignatures(List nGramSignatures) {
		// An array of the list's size is passed in so toArray returns an NGramSignature[] and the
		// cast holds.
		NGramSignature[] array = new NGramSignature[nGramSignatures.size()];
		array = (NGramSignature[])nGramSignatures.toArray(array);
		setNGramSignatures(array);
	}

	/**
	 * Set the n-gram signatures.
	 * 
	 * @param nGramSignatures An array of n-gram signatures.
	 */
	public void setNGramSignatures(NGramSignature[] nGramSignatures) {
		m_nGramSignatures = nGramSignatures;
		// One frequency map per signature, at the same index; replacing the signatures throws away
		// all earlier counts.
		m_nGramToFrequencyMaps = new HashMap[m_nGramSignatures.length];
		for (int i = 0; i < m_nGramSignatures.length; i++) {
			m_nGramToFrequencyMaps[i] = new HashMap();
		}
	}

	/**
	 * Get the n-gram signatures.
	 * 
	 * @return An array of the {@link NGramSignature}s.
	 */
	public NGramSignature[] getNGramSignatures() {
		return m_nGramSignatures;
	}

	/**
	 * Get the specified n-gram signature.
	 * 
	 * @param index The index of the n-gram signature.
	 * @return The specified n-gram signature.
	 */
	public NGramSignature getNGramSignature(int index) {
		return m_nGramSignatures[index];
	}

	/**
	 * Get the map of n-gram to frequencies in the document based on the specified n-gram signature index.
	 * 
	 * @param index The index of the n-gram signature.
	 * @return A map of n-gram to frequencies for the specified signature.
	 */
	public Map getNGramToFrequencyMap(int index) {
		return m_nGramToFrequencyMaps[index];
	}


	// private methods -------------------------------------------------------------------------------

	/**
	 * Get an n-gram starting at the token specified by the token list index.
	 * 
	 * @param tokenListIndex The index of the token to begin the n-gram.
	 * @return The n-gram.
	 */
	private NGram getNGramStartingAt(int tokenListIndex) {
		// Each token starts its own n-gram, so the token index is also the n-gram start.
		return NGram.newInstance(getDocumentTokenList(), tokenListIndex);
	}

	/**
	 * Get the array of n-grams that contain the token specified by the index.
	 * This method is optimized such that if it is invoked sequentially (ie from beginning to end)
	 * the actual creation and re-creation of n-grams is minimized.
	 * 
	 * @param tokenListIndex The index of the token that the n-grams should contain.
	 * @return An array of n-grams containing the token.
	 */
	private NGram[] getNGramsContaining(int tokenListIndex) {
		// if at beginning of document, build up the sample array
		if (tokenListIndex < 3) {
			NGram[] nGrams = new NGram[tokenListIndex + 1];
			for (int i = 0; i < tokenListIndex; i++) {
				nGrams[i] = m_currentNGrams[i];
			}
			// add the new n-gram
			m_currentNGrams[tokenListIndex] = getNGramStartingAt(tokenListIndex);
			nGrams[tokenListIndex] = m_currentNGrams[tokenListIndex];
			return nGrams;
		} else if (tokenListIndex >= getDocumentTokenList().size()) {
			// if at end of document, return n-grams array subset
			int count = getDocument().size() - tokenListIndex;
			NGram[] nGrams = new NGram[count];
			for (int i = 0; i < count; i++) {
				int next = 3 - count + i;
				nGrams[i] = m_currentNGrams[next];
			}
			return nGrams;
		} else {
			// otherwise shift array index down one and add next token to end
			for (int i = 0; i < 2; i++) {
				m_currentNGrams[i] = m_currentNGrams[i + 1];
			}
			m_currentNGrams[2] = getNGramStartingAt(tokenListIndex);
			// The returned array is the live window and changes on the next call; callers must not
			// keep it.
			return m_currentNGrams;
		}
	}


	// calculation methods ---------------------------------------------------------------------------

	/**
	 * Test whether the analyzer is ready for sampling.
	 * At a minimum there must be a document
	 * and at least one n-gram signature.
	 * 
	 * @return True if the analyzer is ready, otherwise false.
	 */
	public boolean isReadyForAnalysis() {
		return (getDocument() != null) && (getSignatureCount() > 0);
	}

	/**
	 * Perform the sampling.
	 * This creates the following:
	 * <ul>
	 *   <li>m_textStarts - The begin offsets of the token spans in which the set of
	 *                        n-gram signatures containing the tokens stays the same.
	 *   <li>m_nGramSignatureSetsPerTextStart - For each text start, null, a single
	 *                        n-gram signature or a set of n-gram signatures.
	 *   <li>The n-gram to frequency maps - One per signature, mapping each n-gram of the
	 *                        document to its frequency, or to null if the signature does
	 *                        not contain it.
	 * </ul>
	 */
	public synchronized void analyze() {
		// if not ready just leave
		if (!isReadyForAnalysis()) {
			return;
		}

		// clear destination maps
		for (int i = 0; i < getSignatureCount(); i++) {
			// Frequencies build up across calls to analyzePosition, so the maps have to be emptied
			// before each run.
			getNGramToFrequencyMap(i).clear();
		}

		// create working variables
		m_textStarts = new IntList();
		m_nGramSignatureSetsPerTextStart = new ArrayList();
		// A fresh window matters because the first three positions copy earlier window slots.
		m_currentNGrams = new NGram[3];
		int previousTextStart = 0;
		Object previousNGramSignatureSetsPerTextStart = null;

		// analyze the document
		int lastNGramStart = getDocumentTokenList().size() - 3;
		for (int position = 0; position <= lastNGramStart; position++) {
			StalkerToken stalkerToken = getDocumentToken(position);
			int textStart = stalkerToken.getBegin();
			// This must run for every position, in order, even where the result is ignored,
			// because it moves the n-gram window forward and updates the frequency maps.
			Object signaturesContainingPosition = analyzePosition(position);
			if (!signatureSetsAreEqual(previousNGramSignatureSetsPerTextStart,
					signaturesContainingPosition)) {
				// nothing precedes a token at the very beginning of the document
				if (textStart != 0) {
					m_textStarts.add(previousTextStart);
					m_nGramSignatureSetsPerTextStart.add(previousNGramSignatureSetsPerTextStart);
				}
				// set new previous values
				previousTextStart = textStart;
				previousNGramSignatureSetsPerTextStart = signaturesContainingPosition;
			}
		}
		// add very last signature set
		m_textStarts.add(previousTextStart);
		m_nGramSignatureSetsPerTextStart.add(previousNGramSignatureSetsPerTextStart);
	}

	/**
	 * Determine whether the two specified signature sets are equal.
	 * Each set may be null, a single NGramSignature, or a HashSet of NGramSignatures.
	 * If either one is a single NGramSignature, the two are compared by reference.
	 * 
	 * @param signatureSet1 The first signature set.
	 * @param signatureSet2 The second signature set.
	 * @return True if signatureSet1 equals signatureSet2, else false.
	 */
	private boolean signatureSetsAreEqual(Object signatureSet1, Object signatureSet2) {
		// if one is null, return true only if both are
		if ((signatureSet1 == null) || (signatureSet2 == null)) {
			// Null means that no signature covers the position.
			return (signatureSet1 == signatureSet2);
		}
		// if one is an NGramSignature, just compare pointers
		if ((signatureSet1 instanceof NGramSignature) || (signatureSet2 instanceof NGramSignature)) {
			// Each analyzePosition call returns the same signature object when a single one
			// matches, so identity comparison is enough; a single signature never equals a set.
			return (signatureSet1 == signatureSet2);
		}
		// I guess they're sets, so just compare them directly
		return signatureSet1.equals(signatureSet2);
	}

	/**
	 * Analyze the specified document position.
	 * <p>
	 * This determines the {@link NGramSignature}s that contain any of the n-grams
	 * containing the specified position.
	 * If more than one signature is relevant to the position, then those signatures
	 * are grouped into a set, otherwise there are no sets and only the single signature
	 * is returned.
	 * <p>
	 * This method also updates the n-gram to frequency map of each signature.
	 * 
	 * @param position The position in the document to analyze.
	 * @return Null if no signature is relevant to the position, otherwise a single
	 *   {@link NGramSignature}. If more than one signature is relevant,
	 *   then those signatures are grouped into a set instead.
	 */
	private Object analyzePosition(int position) {
		// get the n-grams that contain this location
		NGram[] nGrams = getNGramsContaining(position);

		// collect the signatures that contain any of these n-grams
		Object signaturesContainingPosition = null;
		for (int i = 0; i < getSignatureCount(); i++) {
			NGramSignature signature = getNGramSignature(i);
			Map map = getNGramToFrequencyMap(i);

			// try to add the n-gram to the document map in order to bump its frequency,
			// and also see if the signature correspond to any of the n-grams
			boolean containedInSignature = false;
			for (int j = 0; j < nGrams.length; j++) {
				NGram nGram = nGrams[j];
				Integer count = null;
				// if n-gram is in map, attempt to increment frequency
				if (map.containsKey(nGram)) {
					count = (Integer)map.get(nGram);
					if (count != null) {
						containedInSignature = true;
						// Only the last n-gram starts at this position; the others were counted at
						// their own start. Integers are immutable, so the increased count is stored
						// as a new value.
						if (j == nGrams.length - 1) {
							count = new Integer(count.intValue() + 1);
							map.put(nGram, count);
						}
					}
				} else {
					// add new n-gram if it's in the signature and set frequency to 1
					// otherwise set frequency to null
					if (signature.contains(nGram)) {
						containedInSignature = true;
						count = new Integer(1);
					}
					// Null is stored on a miss so that the lookup above avoids a second contains
					// test for the same n-gram.
					map.put(nGram, count);
				}
			}
			if (containedInSignature) {
				if (signaturesContainingPosition == null) {
					signaturesContainingPosition = signature;
				} else if (signaturesContainingPosition instanceof NGramSignature) {
					// Each signature is visited once per position, so a second different match
					// turns the single value into a set.
					if ((NGramSignature)signaturesContainingPosition != signature) {
						// convert to HashSet
						NGramSignature temp = (NGramSignature)signaturesContainingPosition;
						signaturesContainingPosition = new HashSet(2);
						((Set)signaturesContainingPosition).add(temp);
						((Set)signaturesContainingPosition).add(signature);
					}
				} else {
					((Set)signaturesContainingPosition).add(signature);
				}
			}
		}
		return signaturesContainingPosition;
	}

	/**
	 * Get the m_textStarts value as defined in analyze().
	 * 
	 * @return m_textStarts
	 */
	public IntList getTextStarts() {
		return m_textStarts;
	}

	/**
	 * Get the m_nGramSignatureSetsPerTextStart value as defined in analyze().
	 * Each element is either a Set of NGramSignatures or a single NGramSignature.
	 * 
	 * @return m_nGramSignatureSetsPerTextStart
	 */
	public List getNGramSignatureSetsPerTextStart() {
		return m_nGramSignatureSetsPerTextStart;
	}


	// utility methods -------------------------------------------------------------------------------

	/**
	 * Build a token list for the specified string.
	 */
	private TokenList buildTokenList(String text) {
		TokenizationContext tokenizationContext = TokenizationContext.newInstance("Stalker",
				"Stalker");
		return tokenizationContext.tokenize(text);
	}
	
}
