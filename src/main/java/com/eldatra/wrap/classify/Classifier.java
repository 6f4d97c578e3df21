/*
 * Decides which wrapper a document belongs to by scoring it against the classifier signature of
 * each candidate wrapper. getBestClassification takes one of two paths. When the agent supplies a
 * precedence order, getFirstClassification accepts the first signature that matches on its own.
 * Without an order, getBestClassifications narrows the candidates one method type at a time. Both
 * paths end in the per-type overload, which keeps signatures whose positive method reaches its
 * threshold. When several do, it removes those whose negative method also fires.
 */
package com.eldatra.wrap.classify;

import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.utils.TokenizationUtils;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.AgentParameterValueContext;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.document.main.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Classifier 
{
	private static Classifier s_current = new Classifier();
	
	public static Classifier getCurrent()
	{
		return s_current;
	}
	
	public Classifier()
	{
	}

// Classify with Classifier Signatures	
	
	public Wrapper getBestClassification(Document document, Collection possibleWrappers, AgentParameterValueContext agentParameterValueContext) throws ClassifierException
	{
		try
		{
			// The agent comes from the first wrapper only. An empty collection makes next() throw,
			// and the catch below turns that into a ClassifierException.
			Agent agent = ((Wrapper)possibleWrappers.iterator().next()).getAgent();
			List wrappersInPrecedenceOrder = agent.getClassifierPrecedence(possibleWrappers);
			// A null order sends classification to the consensus path, which must end with exactly
			// one wrapper.
			if (wrappersInPrecedenceOrder != null)
			{
				Wrapper bestWrapper = getFirstClassification(document, wrappersInPrecedenceOrder, agentParameterValueContext);
				if (bestWrapper == null)
					throw new NoClassificationException(document, possibleWrappers);
				
				return bestWrapper;
			}
			else
			{
				List bestWrappers = getBestClassifications(document,possibleWrappers,agentParameterValueContext);
				if (bestWrappers.isEmpty())
					throw new NoClassificationException(document, possibleWrappers);
				else if (bestWrappers.size() > 1)
					throw new MultipleClassificationException(document, possibleWrappers, bestWrappers);
				else
					return (Wrapper)bestWrappers.get(0); 
			}
		}
		catch(Exception e)
		{
			// A ClassifierException thrown above passes through without being wrapped again. Any
			// other exception is wrapped with no classified wrappers.
			if (e instanceof ClassifierException)
				throw (ClassifierException)e; 
			else
				throw new ClassifierException(e, document, possibleWrappers, null); 
		}
	}
	
	public Wrapper getFirstClassification(Document document, List orderedWrappers, AgentParameterValueContext agentParameterValueContext)
	{
		List orderedSignatures = getSignatures(orderedWrappers);  
		ClassifierSignature anySignature = (ClassifierSignature)orderedSignatures.get(0); 
		// Every signature in the loop is scored with the first positive method type of the first
		// signature, so each one needs a positive method of that type.
		ClassifierMethodType methodType = (ClassifierMethodType)anySignature.getPositiveMethodTypes().get(0);
	
		// A reused one-element list feeds one signature at a time to the per-type overload. That
		// overload accepts a lone match without checking its negative method.
		List singleSignatureList = new ArrayList(1);
		singleSignatureList.add(null);
	
		// Take a signature's result as definitive if its result is a classification, regardless of how the other signatures compare 
		for (Iterator i=orderedSignatures.iterator(); i.hasNext(); )
		{
			ClassifierSignature signature = (ClassifierSignature)i.next(); 
			singleSignatureList.set(0, signature);
			
			List bestWrappers = getBestClassifications(document, singleSignatureList, methodType, agentParameterValueContext);
			if (!bestWrappers.isEmpty())
				return (Wrapper)bestWrappers.get(0);
		}
		
		return null;
	}
	
	/**
	 * The result may hold zero, one or several wrappers. Several remain only when the last method
	 * type still cannot separate them.
	 */
	public List getBestClassifications(Document document, Collection possibleWrappers, AgentParameterValueContext agentParameterValueContext)
	{
		// Loop forward through the classifiers looking for as many possible matches as possible (one match is ideal)
		List signatures = getSignatures(possibleWrappers);  
		List positiveMethodTypes = ((ClassifierSignature)signatures.get(0)).getPositiveMethodTypes(); 
		
		Iterator methodTypeIterator = positiveMethodTypes.iterator();
		boolean done = false;
		List bestWrappers = null; 
		while (!done)
		{
			ClassifierMethodType classifierType = (ClassifierMethodType)methodTypeIterator.next();
			
			List previousBestWrappers = bestWrappers;
			bestWrappers = getBestClassifications(document, signatures, classifierType, agentParameterValueContext);
			// The loop stops when the types run out or when this type leaves at most one wrapper.
			// Only a result of two or more goes on to the next type.
			if (!methodTypeIterator.hasNext())
			{
				done = true;
			}
			else if (bestWrappers.size() <= 1)
			{
				done = true;
			}
			else
			{
				// previousBestWrappers is null on the first pass, so the first pass is compared
				// against the number of signatures tried.
				int previousCount = (previousBestWrappers == null) ? signatures.size() : previousBestWrappers.size();
				// A drop in count means this type narrowed the set; for example, 3 signatures
				// yielding 2 wrappers. An equal count leaves the signatures as they were for the
				// next type.
				if (previousCount != bestWrappers.size())
				{
					// When the survivors have signatures of their own, classification restarts on
					// them from their first method type. Those signatures are looked up again with
					// the smaller collection passed to each wrapper.
					if (signaturesExist(bestWrappers))
						return getBestClassifications(document, bestWrappers, agentParameterValueContext);
					
					// Otherwise only the signatures whose positive wrapper survived go on to the
					// next type.
					signatures = filterSignatures(signatures, bestWrappers); 
				}
			}	
		}
		return bestWrappers;
	}
	
	public List getBestClassifications(Document document, Collection signatures, ClassifierMethodType methodType, AgentParameterValueContext agentParameterValueContext) 
	{
		// Loop over the given signatures and find those that classify the Document as positively matching 	
		List bestSignatures = new ArrayList();
		for (Iterator i=signatures.iterator(); i.hasNext(); )
		{
			ClassifierSignature signature = (ClassifierSignature)i.next();
			ClassifierMethod method = signature.getPositiveMethod(methodType);
			// A score equal to the threshold counts as a match.
			if (method.getScore(document, agentParameterValueContext) >= method.getThreshold())
				bestSignatures.add(signature);
		}
	
		// Determine the number of classifications that occurred for the given document
		List bestWrappers = new ArrayList();
		switch(bestSignatures.size())
		{
		case 0:
			// No positive classifications
			break;
		case 1:
			// Single positive classification
			bestWrappers.add(((ClassifierSignature)bestSignatures.get(0)).getPositiveWrapper());
			break;
		default:
			// Multiple possible positive classifications
			for (Iterator i=bestSignatures.iterator(); i.hasNext(); )
			{
				ClassifierSignature signature = (ClassifierSignature)i.next();
				ClassifierMethod negativeMethod = signature.getNegativeMethod(methodType);
				// With several matches, a signature is dropped only if it has a negative method of
				// the same type that reaches its own threshold. For example, if A and B both pass
				// and A's negative method scores 0.8 against 0.5, only B is kept. If every match
				// is vetoed, the list is empty.
				if (negativeMethod == null || negativeMethod.getScore(document, agentParameterValueContext) < negativeMethod.getThreshold())
					bestWrappers.add(signature.getPositiveWrapper());	
			}	
		}
		
		return bestWrappers;
	}
	
	/**
	 * Each wrapper is asked for its signature with the whole collection passed in. Null results
	 * are skipped, so the list can be shorter than the input, and it keeps the input's iteration
	 * order.
	 */
	public List getSignatures(Collection agentWrappers)
	{
		List signatures = new ArrayList(); 
		for (Iterator i=agentWrappers.iterator(); i.hasNext(); )
		{
			Wrapper wrapper = (Wrapper)i.next();
			ClassifierSignature signature = wrapper.getClassifierSignature(agentWrappers);
			if (signature != null)
				signatures.add(signature);
		}
		
		return signatures;
	}
	
	public boolean signaturesExist(Collection agentWrappers)
	{
		return !getSignatures(agentWrappers).isEmpty();
	}
	
	private List filterSignatures(Collection signatures, Collection possibleWrappers)
	{
		// Keep only the signatures whose positive wrapper is among the given wrappers
		List signaturesFound = new ArrayList();
		for (Iterator i=signatures.iterator(); i.hasNext(); )
		{
			ClassifierSignature signature = (ClassifierSignature)i.next();
			if (possibleWrappers.contains(signature.getPositiveWrapper()))
				signaturesFound.add(signature);
		}
	
		return signaturesFound; 
	}
	
	public static TokenList buildTokenList(String presentedContent) 
	{	
		return TokenizationUtils.buildTokenList(presentedContent);
	}
}
