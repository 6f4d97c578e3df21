/*
 * Scores samples by how much of a learned n-gram pattern they contain. buildPattern turns each
 * training sample into an NGramSignature, intersects the signatures through
 * NGramSignatureConstruction and stores the result as the pattern. getScore then returns the
 * fraction of pattern n-grams found in a sample's signature. setSampleScores records those scores
 * by index, and buildThreshold, run after the scores are set, places the threshold halfway between
 * the highest score in the negative range and 1. Samples may be signatures, token lists or
 * documents; documents are tokenized with the context given at construction.
 */
package com.eldatra.wrap.classify;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.agent.AgentParameterValueContext;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.classify.ngram.NGramSignatureConstruction;
import com.eldatra.wrap.document.main.Document;

import java.util.ArrayList;
import java.util.List;

public class NGramClassifierMethod extends ClassifierMethod {
	
///////////////////////////////////////////////////////////////////////////////
//
/// Data Members 
//
///////////////////////////////////////////////////////////////////////////////

	private NGramSignature m_pattern;
	/**
	 * Tokenizes Document samples before their signatures are built.
	 */
	private TokenizationContext m_tokenizationContext;


///////////////////////////////////////////////////////////////////////////////
//
/// Construction Utility Methods
//
///////////////////////////////////////////////////////////////////////////////

	public NGramClassifierMethod (int sampleCount,
								  TokenizationContext tokenizationContext) {
		super("ngram", sampleCount);
		m_tokenizationContext = tokenizationContext;
	}	

	public TokenizationContext getTokenizationContext ()
		{ return m_tokenizationContext; }

	public boolean isNGram () 	
		{ return true; }


///////////////////////////////////////////////////////////////////////////////
//
/// NGram Signature Retrieval/Conversion
//
///////////////////////////////////////////////////////////////////////////////

	public NGramSignature getNGramSignature (Object sample) {
		NGramSignature aSignature;
		// Dispatches on the runtime type so a caller holding a plain Object reaches the matching
		// typed overload; any other type, and null too since instanceof fails on it, ends in
		// FetchRuntimeException.
		if ( sample instanceof NGramSignature ) {
			aSignature = getNGramSignature((NGramSignature)sample);
		} else if ( sample instanceof TokenList ) {
			aSignature = getNGramSignature((TokenList)sample);
		} else if ( sample instanceof Document ) {
			aSignature = getNGramSignature((Document)sample);
		} else {
			throw new FetchRuntimeException("Cannot build NGramSignature " +
				"for sample: '" + sample + "'");
		}
		return aSignature;
	}

	public NGramSignature getNGramSignature (NGramSignature sample) {
		// Returned as is, without a copy, so the caller's signature object is shared.
		return sample;
	}

	public NGramSignature getNGramSignature (TokenList sample) {
		return NGramSignature.newInstance(sample);
	}

	public NGramSignature getNGramSignature (Document sample) {
		// Tokenizes the document content with this classifier's context, then builds the n-gram
		// set from those tokens.
		return NGramSignature.newInstance(
			getTokenizationContext().tokenize(sample.getContent()));
	}


///////////////////////////////////////////////////////////////////////////////
//
/// Pattern Access/Construction
//
///////////////////////////////////////////////////////////////////////////////

	public NGramSignature getPattern ()
		{ return m_pattern; }

	public void setPattern (NGramSignature pattern)
		{ m_pattern = pattern; }

	public float getScore (Object sample) {
		// With no pattern built yet, every sample scores 0.
		if ( getPattern() == null ) {
			return 0;
		} else {
			// The fraction is taken over the pattern's size, not the sample's: a pattern of 10
			// n-grams of which the sample holds 7 gives 0.7, however many other n-grams the sample
			// has.
			float percentMatch = getPattern().getMatchPercentage
				(getNGramSignature(sample));
			return percentMatch;
		}
	}
	
	public float getScore (Document document, 
	                       AgentParameterValueContext agentParameterValueContext)
	{
		// The parameter context plays no part in n-gram scoring.
		return getScore(document);
	}	

	public void setSampleScores (int sampleStart, List samples) {
		for ( int i = 0; i < samples.size(); i++ ) {
			float score = getScore(samples.get(i));
			// Scores go to consecutive slots from sampleStart, so a second batch stored after the
			// first leaves the earlier scores in place.
			setSampleScore(sampleStart + i, score);
		}
	}

	public int getPatternSize () {
		NGramSignature pattern = getPattern();
		if ( pattern == null ) {
			return 0;
		} else {
			return pattern.size();
		}
	}


	public NGramSignatureConstruction buildPattern (List trainingSamples,
	                                                boolean keepInterimSignatures) {
		// The id and document lists hold only nulls; they exist to stay parallel with the
		// signature list, since the construction walks all three lists together.
		List sampleIds = new ArrayList(trainingSamples.size());
		List trainingDocuments = new ArrayList(trainingSamples.size());
		// we call getNGramSignature() here to allow the classifier 
		// the option of converting the sample into a different format
		List trainingNGramSignatures = new ArrayList(trainingSamples.size());
		for ( int i = 0; i < trainingSamples.size(); i++ ) {
			sampleIds.add(null);
			trainingDocuments.add(null);
			trainingNGramSignatures.add(getNGramSignature(trainingSamples.get(i)));
		}
		
		return buildPattern(sampleIds, trainingDocuments, trainingNGramSignatures, keepInterimSignatures);
	}

	public NGramSignatureConstruction buildPattern (List sampleIds,
	                                                List trainingDocuments,
	                                                List trainingNGramSignatures, 
	                                                boolean keepInterimSignatures) {
		NGramSignatureConstruction construction =
			new NGramSignatureConstruction(keepInterimSignatures);
		construction.addDocuments(sampleIds, trainingDocuments, trainingNGramSignatures);
		// The pattern is the intersection of all training signatures, the n-grams every sample
		// shares; with no training samples the last signature stays null, so the pattern becomes
		// null and scores fall back to 0.
		setPattern(construction.getLastNGramSignature());						
		
		return construction;
	}

	public void buildThreshold (int negativeSampleStart) {
		int size = getPatternSize();
		// Size is never negative, so this branch sets a threshold of 0 when the pattern is missing
		// or empty.
		if ( size <= 0 ) {
			setThreshold(size);
		} else {
			// find the negative value with the max positive score
			float maxScore = 0;
			float positiveSamples[] = getSampleScores();
			// Scans from negativeSampleStart to the end, so negative scores must sit after the
			// positives; because maxScore starts at 0, an empty range leaves it at 0.
			for ( int i = negativeSampleStart; i < positiveSamples.length; i++ ) {
				float sampleScore = positiveSamples[i];
				if ( sampleScore > maxScore )
					{ maxScore = sampleScore; }
			}
			float difference = 1 - maxScore;
			// Midway between the best negative score and a full match: a highest negative score of
			// 0.4 gives 0.4 + 0.6 / 2 = 0.7.
			float threshold = maxScore + (difference/2);
			setThreshold(threshold);
		}
	}

}
