/*
 * Persistent record that pairs one positive wrapper against a list of negative wrappers. It holds
 * positive and negative scoring methods keyed by method type, along with the sample ids that the
 * method scores belong to. Classifier uses getPositiveMethodTypes and the per-type method lookups
 * to score documents, while isApplicable tests whether a wrapper set is exactly this signature's
 * wrappers. The constructor sets only the four id lists. The wrapper and method lists stay null
 * until their setters run, and most methods here read them.
 */
package com.eldatra.wrap.classify;

import com.eldatra.common.error.ObjectNotFoundException;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.agent.Wrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ClassifierSignature extends PersistentObject 
{
	private String m_version;
	private Date m_dateGenerated;
	private TokenizationContext m_tokenizationContext;
	
	private Wrapper m_positiveWrapper;
	private List m_negativeWrappers;
	private List m_trainingSampleIds;
	private List m_testingSampleIds;
	private List m_negativeSampleIds;
	private List m_requestedTestingSampleIds;
	private List m_positiveMethods;
	private List m_negativeMethods;
	
	public ClassifierSignature()
	{
		m_trainingSampleIds = new ArrayList();
		m_testingSampleIds = new ArrayList();
		m_negativeSampleIds = new ArrayList();
		m_requestedTestingSampleIds = new ArrayList();
	}

	public String getVersion() 
	{
		return m_version;
	}
	
	public void setVersion(String version)
	{
		m_version = version;
	}
	
	public Date getDateGenerated() 
	{
		return m_dateGenerated;
	}
	
	public void setDateGenerated(Date dateGenerated) 
	{
		m_dateGenerated = dateGenerated;
	}
	
	public TokenizationContext getTokenizationContext()
	{
		return m_tokenizationContext;
	}
	
	public void setTokenizationContext(TokenizationContext a_tokenizationContext)
	{
		m_tokenizationContext = a_tokenizationContext;
	}
	
	// ClassifierPositiveWrapper
	
	public Wrapper getPositiveWrapper()
	{
		return m_positiveWrapper;
	}
	
	public void setPositiveWrapper(Wrapper positiveWrapper)
	{
		m_positiveWrapper = positiveWrapper;
	}
	
	// ClassifierNegativeWrappers
	
	public List getNegativeWrappers()
	{
		return m_negativeWrappers;
	}
	
	public void setNegativeWrappers(List negativeWrappers) 
	{
		m_negativeWrappers = negativeWrappers;
	}
	
	// ClassifierPositiveMethods
	
	public List getPositiveMethods() 
	{
		return m_positiveMethods;
	}
	
	public void setPositiveMethods(List positiveMethods) 
	{
		m_positiveMethods = positiveMethods;
	}
	
	// ClassifierNegativeMethods
	
	public List getNegativeMethods() 
	{
		return m_negativeMethods;
	}
	
	public void setNegativeMethods(List negativeMethods) 
	{
		m_negativeMethods = negativeMethods;
	}
	
	// ClassifierSampleIds
	
	public int getSampleIdCount()
	{
		// Counts the training, testing and negative ids, the three groups the sample score array
		// is laid out in. Requested testing ids are not counted.
		return m_trainingSampleIds.size() + m_testingSampleIds.size() + m_negativeSampleIds.size(); 
	}

	public List getTrainingSampleIds() 
	{
		return m_trainingSampleIds;
	}
	
	public void setTrainingSampleIds(List trainingSampleIds) 
	{
		m_trainingSampleIds = trainingSampleIds;
	}
	
	public List getTestingSampleIds()
	{
		return m_testingSampleIds;
	}
	
	public void setTestingSampleIds(List testingSampleIds) 
	{
		m_testingSampleIds = testingSampleIds;
	}
	
	public List getRequestedTestingSampleIds()
	{
		return m_requestedTestingSampleIds;
	}
	
	public void setRequestedTestingSampleIds(List requestedTestingSampleIds) 
	{
		m_requestedTestingSampleIds = requestedTestingSampleIds;
	}
	
	public boolean addRequestedTestingSampleId(String sampleId)
	{
		return getRequestedTestingSampleIds().add(sampleId); 
	}
	
	public boolean removeRequestedTestingSampleId(String sampleId)
	{
		return getRequestedTestingSampleIds().remove(sampleId); 
	}
	
	public List getNegativeSampleIds()
	{
		return m_negativeSampleIds;
	}
	
	public void setNegativeSampleIds(List negativeSampleIds)
	{
		m_negativeSampleIds = negativeSampleIds;
	}
	
	// Methods
	
	public List getPositiveMethodTypes() 
	{
		// Order follows the positive methods list. Classifier takes the first signature's order as
		// the order in which types are tried.
		List methodTypes = new ArrayList(); 	
		for (Iterator i=getPositiveMethods().iterator(); i.hasNext(); )
		{
			ClassifierMethod method = (ClassifierMethod)i.next();  
			methodTypes.add(method.getType());
		}
		
		return methodTypes;
	}
	
	public ClassifierMethod getPositiveMethod(ClassifierMethodType methodType)
	{
		for (Iterator i=getPositiveMethods().iterator(); i.hasNext(); )
		{
			ClassifierMethod aMethod = (ClassifierMethod)i.next();  
			// This equals is identity, which works because getInstance hands out one instance per
			// name. The method returns null when no method has the type.
			if (aMethod.getType().equals(methodType))
				return aMethod;
		}
		
		return null;
	}
	
	public List getNegativeMethodTypes() 
	{
		List methodTypes = new ArrayList(); 	
		for (Iterator i=getNegativeMethods().iterator(); i.hasNext(); )
		{
			ClassifierMethod method = (ClassifierMethod)i.next();  
			methodTypes.add(method.getType());
		}
		
		return methodTypes;
	}
	
	public ClassifierMethod getNegativeMethod(ClassifierMethodType methodType)
	{
		for (Iterator i=getNegativeMethods().iterator(); i.hasNext(); )
		{
			ClassifierMethod aMethod = (ClassifierMethod)i.next();  
			if (aMethod.getType().equals(methodType))
				return aMethod;
		}
		
		return null;
	}
	
	public Wrapper getWrapper(String wrapperId)
	{
		// Searches by id through the negative wrappers first, then the positive one. An unknown id
		// throws ObjectNotFoundException instead of returning null.
		for (Iterator i=getWrappers().iterator(); i.hasNext(); )
		{
			Wrapper wrapper = (Wrapper)i.next();  
			if (wrapper.getId().equals(wrapperId))
				return wrapper;
		}
			
		throw new ObjectNotFoundException(Wrapper.class, wrapperId, this, toDisplayString());
	}
	
	public boolean isApplicable(Collection wrappers)
	{
		// True only when the collection holds exactly this signature's wrappers. With positive A
		// and negatives B and C, {A,B,C} passes, {A,B} fails the size check, and {A,B,D} fails
		// containsAll.
		if (wrappers.size() != getNegativeWrappers().size() + 1)
			return false;

		if (!wrappers.contains(getPositiveWrapper()))
			return false;
		
		if (!wrappers.containsAll(getNegativeWrappers()))
			return false;
		
		return true;
	}
	
	public String toString()
	{
		return toDisplayString();
	}
	
	public String toDisplayString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Classifier of '");
		// The positive wrapper is shown by id and the negatives by display string, in their stored
		// order.
		sb.append(getPositiveWrapper().getId());
		sb.append("' against ");
		
		List list = new ArrayList();
		for (Iterator i=getNegativeWrappers().iterator(); i.hasNext(); )
			list.add("'" + ((Wrapper)i.next()).toDisplayString() + "'"); 

		sb.append(Collections.asCommaDelimitedString(list));
			
		return sb.toString();
	}
	
	public List getWrappers()
	{
		// Returns a fresh list with the negatives first and the positive wrapper last, so sorting
		// it leaves the stored fields untouched.
		List wrappers = new ArrayList(m_negativeWrappers);
		wrappers.add(m_positiveWrapper);
		return wrappers;
	}
	
	public List getWrappersOrdered()
	{
		List wrappers = getWrappers();
		java.util.Collections.sort(wrappers, Wrapper.getComparatorById());
		return wrappers;
	}
	
	public List getNegativeWrappersOrdered()
	{
		List wrappers = new ArrayList(m_negativeWrappers);
		java.util.Collections.sort(wrappers, Wrapper.getComparatorById());
		return wrappers;
	}
	
	public String getWrapperIdsAsString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getPositiveWrapper().getId());
		sb.append(" vs. ");
		
		List list = new ArrayList();
		// Unlike toDisplayString, the negatives here are sorted by id, which gives the same text
		// for the same set.
		for (Iterator i=getNegativeWrappersOrdered().iterator(); i.hasNext(); )
			list.add(((Wrapper)i.next()).toDisplayString()); 

		sb.append(Collections.asCommaDelimitedString(list));
			
		return sb.toString();
	}

	/**
	 * Maps a sample id to its slot in the method's score array, which is laid out as training ids,
	 * then testing, then negative.
	 */
	public float getSampleScore(ClassifierMethod method, String sampleId)
	{
		int index = getTrainingSampleIds().indexOf(sampleId);
		if (index == -1)
		{
			index = getTestingSampleIds().indexOf(sampleId);
			if (index != -1)
			{
				index = index + getTrainingSampleIds().size();
			}
			else
			{
				index = getNegativeSampleIds().indexOf(sampleId);
				if (index != -1)
					index = index + (getTrainingSampleIds().size() + getTestingSampleIds().size());
			}
		}

		return method.getSampleScores()[index];
	}
	
}
