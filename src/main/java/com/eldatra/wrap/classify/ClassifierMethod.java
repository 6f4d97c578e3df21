/*
 * Base for a scoring rule of one method type. Subclasses compute a document's score, which
 * Classifier compares with the stored threshold. It also keeps one score per sample in a
 * fixed-size array, filled by position.
 */
package com.eldatra.wrap.classify;

import com.eldatra.wrap.agent.AgentParameterValueContext;
import com.eldatra.wrap.document.main.Document;

import java.util.List;

public abstract class ClassifierMethod 
{
	private ClassifierMethodType m_type;
	private float m_threshold;
	private float m_confidence;
	private float[] m_sampleScores;
	
	public ClassifierMethod(String type, int sampleCount)
	{
		// The name goes through ClassifierMethodType.getInstance, which throws for any name it has
		// not registered.
		this(ClassifierMethodType.getInstance(type), sampleCount);
	}
	
	private ClassifierMethod(ClassifierMethodType type, int sampleCount)
	{
		m_type = type;
		m_sampleScores = new float[sampleCount]; 
	}
	
	public ClassifierMethodType getType() 
	{
		return m_type;
	}
	
	public void setType(ClassifierMethodType type)
	{
		m_type = type;
	}
	
	public float getThreshold()
	{
		return m_threshold;
	}
	
	public void setThreshold(float threshold)
	{
		m_threshold = threshold;
	}
	
	public float getConfidence()
	{
		return m_confidence;
	}
	
	public void setConfidence(float confidence)
	{
		m_confidence = confidence;
	}
	
	public abstract float getScore(Document document, AgentParameterValueContext agentParameterValueContext);
	
	public float[] getSampleScores()
	{
		return m_sampleScores;
	}
	
	public void setSampleScore(int position, float score)
	{
		m_sampleScores[position] = score;
	}
	
	
	/**
	 * Scores go to positions sampleStart, sampleStart+1 and onward, each computed with a null
	 * context. sampleStart plus the document count must not exceed the sample count given at
	 * construction.
	 */
	public void setSampleScores(int sampleStart, List documents)
	{
		for (int i=0; i < documents.size(); i++)
		{
			float score = getScore((Document)documents.get(i), null);
			setSampleScore(sampleStart+i, score);
		}
	}
	
//	 Grammar ////////
	
	public boolean isNGram()
	{
		return false;
	}
	
	public boolean isWrapper()
	{
		return false;
	}
}
