/*
 * Classifies a document by running a stored wrapper over it and checking the extracted Idt against
 * a set of expected extraction nodes, scoring 1 on success and 0 otherwise. setPattern must be
 * called before scoring, since getScoreAndIdt reads both the wrapper and the nodes from the
 * pattern. getScore keeps only the score, while getScoreAndIdt returns the Idt as well, so a
 * caller can reuse the extraction.
 */
package com.eldatra.wrap.classify;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.wrap.agent.AgentParameterValueContext;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.extract.Extractor;
import com.eldatra.wrap.extract.ExtractorException;
import com.eldatra.wrap.extract.Idt;

import java.net.URL;
import java.util.Set;

public class WrapperClassifierMethod extends ClassifierMethod {

	/**
	 * Pairs the wrapper with the extraction nodes it is expected to yield; the constructor is
	 * private, so instances come only from setPattern.
	 */
	public static class Pattern 
	{
		private Wrapper m_wrapper;
		private Set m_extractionNodes;
			
		private Pattern (Wrapper wrapper, Set extractionNodes)
		{
			m_wrapper = wrapper;
			m_extractionNodes = extractionNodes;
		}

		public Wrapper getWrapper ()
			{ return m_wrapper; }
		
		public Set getExtractionNodes ()
			{ return m_extractionNodes; }
	} 


///////////////////////////////////////////////////////////////////////////////
//
/// Data Members
//
///////////////////////////////////////////////////////////////////////////////

	private Pattern m_pattern;

	
///////////////////////////////////////////////////////////////////////////////
//
/// Construction Utility Methods
//
///////////////////////////////////////////////////////////////////////////////

	public WrapperClassifierMethod (int sampleCount)
	{
		super("wrapper", sampleCount);
	}
	

	public boolean isWrapper ()
	{ 
		return true; 
	}



///////////////////////////////////////////////////////////////////////////////
//
/// Match Methods 
//
///////////////////////////////////////////////////////////////////////////////

	public float getScore (Document aDocument, 
	                       AgentParameterValueContext agentParameterValueContext) { 
		// No requesting URL is known here, so null is passed through.
		Object values[] = getScoreAndIdt(aDocument, null, agentParameterValueContext);
		return ((Float)values[0]).floatValue();
	}

	public Object[] getScoreAndIdt (Document aDocument, 
	                                URL docContentRequestingUrl, 
	                                AgentParameterValueContext agentParameterValueContext)
	{ 
		Idt idt;
		float score;
		
		// 1. extract idt from document
		
		try {
			idt = Extractor.run(getPattern().getWrapper(), aDocument);
			
			// The second flag is true only when a parameter context is supplied; the else branch
			// passes that same null context with the flag false.
			if ( agentParameterValueContext != null ) {
				idt.doPostExtractionProcessing(agentParameterValueContext, true,
					                       false, docContentRequestingUrl);
			} else {
				idt.doPostExtractionProcessing(agentParameterValueContext, false,
					                       false, docContentRequestingUrl);
			}
		} catch (ExtractorException e) {
			// Extraction failures reach the caller as an unchecked FetchRuntimeException, not as a
			// score of 0.
			throw new FetchRuntimeException(e);
		}
		
		// 2. validate with expected

		idt.validate(getPattern().getExtractionNodes());

		// 3. determine score 
		// (we can do this by checking for null because validate populates the
		// exception if the validation fails)

		if ( idt.getIdtValidationException() == null )
			{ score = 1; } 
		else
			{ score = 0; }

		// Element 0 is a Float score and element 1 is the Idt; callers read them by position and
		// cast.
		Object values[] = new Object[2];
		values[0] = new Float(score);
		values[1] = idt;
		return values;
	}

	public WrapperClassifierMethod.Pattern getPattern ()
		{ return m_pattern; }
		
	/**
	 * Each call replaces any earlier pattern with a new pair.
	 */
	public void setPattern (Wrapper aWrapper, Set extractionNodes)
		{ m_pattern = new WrapperClassifierMethod.Pattern(aWrapper, extractionNodes); }

}
