package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Maps a signature, a HashSet of signatures or null to the text attributes used to highlight a
 * document span.
 */
public class SignatureAttributeSetMapper
{
	public static final int USE_MULTIPLE_ATTRIBUTE_SET = 1;
	public static final int USE_NO_ATTRIBUTE_SET = 2;
	public static final int USE_FIRST_ATTRIBUTE_SET = 3;
	public static final int USE_LAST_ATTRIBUTE_SET = 4;
	/**
	 * Only under USE_PRIORITIES is the priority map created; the priority methods throw
	 * NullPointerException under any other behavior.
	 */
	public static final int USE_PRIORITIES = 5;
	
	private List m_signatures;
	private List m_colors;	
	private Map m_signatureToAttributeSetMap;
	private SimpleAttributeSet m_multipleSignaturesAttributeSet;
	private SimpleAttributeSet m_noSignaturesAttributeSet;
	private Map m_signaturePriorityMap;
	private int m_multipleSignatureBehavior;
		
	public SignatureAttributeSetMapper(List signatures)
	{
		this(signatures, null);
	}
	
	public SignatureAttributeSetMapper(List signatures, List colors)
	{
		this(signatures, colors, USE_MULTIPLE_ATTRIBUTE_SET);
	}
	
	public SignatureAttributeSetMapper(List signatures, List colors, int multipleSignatureBehavior)
	{ 
		m_multipleSignatureBehavior = multipleSignatureBehavior;
		// The colors are matched to signatures by index, so the list must be at least as long as
		// the signature list.
		if(colors == null)
			colors = Arrays.asList(SignatureFrame.COLORS);
		
		m_colors = colors;
		
		m_signatures = signatures;
		if(m_multipleSignatureBehavior == USE_PRIORITIES)
		{
			m_signaturePriorityMap = new HashMap(m_signatures.size());

			// Give each signature the same default priority
			Iterator i = m_signatures.iterator();
			while(i.hasNext())
			{
				Object signature = i.next();
				// Every signature starts with priority 1, so until priorities are changed any set
				// of two or more signatures counts as ambiguous.
				m_signaturePriorityMap.put(signature, new Integer(1)); 
			}
		}

		buildSignatureToAttributeSetMap();
	} 
	
	public List getSignatures()
	{
		return m_signatures;
	}
	
	public List getColors()
	{
		return m_colors;
	}

	public int getMultipleSignatureBehavior()
	{
		return m_multipleSignatureBehavior;
	}

	/**
	 * Set a signature's priority to a value; a larger values signifies a
	 * higher priority.<p>
	 * 
	 * Priorities are only needed when the multiple signature behavior is 
	 * USE_PRIORITIES.<p>
	 * 
	 * Note that multiple signatures can have the same priority; if several
	 * signatures in a set share the highest priority, the multiple signatures
	 * attribute set is used.
	 * 
	 * @param signature
	 * @param priority				must be > 0
	 */
	public void setSignaturePriority(Object signature, int priority)
	{
		m_signaturePriorityMap.put(signature, new Integer(priority));
	}
	
	/**
	 * Return the priority of a signature.
	 */
	public int getPriority(Object signature)
	{
		// Throws NullPointerException for a signature never given a priority.
		return ((Integer)m_signaturePriorityMap.get(signature)).intValue();
	}

	private void buildSignatureToAttributeSetMap()
	{
		m_signatureToAttributeSetMap = new HashMap();
		
		List signatures = getSignatures();
		for(int i = 0; i < signatures.size(); ++i)
		{
			Object signature = signatures.get(i);

			SimpleAttributeSet attributeSet = new SimpleAttributeSet();
			
			StyleConstants.setFontFamily(attributeSet, "Arial");
			StyleConstants.setFontSize(attributeSet, 10);
			
			// Background color i goes to signature i; a shorter color list throws
			// IndexOutOfBoundsException.
			StyleConstants.setBackground(attributeSet, (Color)m_colors.get(i));
			
			m_signatureToAttributeSetMap.put(signature, attributeSet);
		}
		
		m_noSignaturesAttributeSet = new SimpleAttributeSet();
		StyleConstants.setFontFamily(m_noSignaturesAttributeSet, "Arial");
		StyleConstants.setFontSize(m_noSignaturesAttributeSet, 10);
		StyleConstants.setBold(m_noSignaturesAttributeSet, false);
		
		m_multipleSignaturesAttributeSet = new SimpleAttributeSet();
		StyleConstants.setFontFamily(m_multipleSignaturesAttributeSet, "Arial");
		StyleConstants.setFontSize(m_multipleSignaturesAttributeSet, 10);
		StyleConstants.setBackground(m_multipleSignaturesAttributeSet, Color.red);
		StyleConstants.setBold(m_multipleSignaturesAttributeSet, false);
	}
	
	/**
	 * Changes the shared set in place, which affects spans already styled with it only if the
	 * document holds that reference.
	 */
	public void setNoSignatureColor(Color color)
	{
		StyleConstants.setBackground(m_noSignaturesAttributeSet, color);
	}

	public void setMultipleSignatureColor(Color color)
	{
		StyleConstants.setBackground(m_multipleSignaturesAttributeSet, color);
	}
	
	/**
	 * Return the attributeSet for a signature or signature set. The return value is based
	 * on the multipleSignatureBehavior.  The 'nullOrSignatureOrSet' parameter can be one of
	 * <ol>
	 * <li>null (internally represents no signature)</li>
	 * <li>HashSet of signatures</li>
	 * <li>Single signature object</li>
	 * </ol>
	 * 
	 * Note that passing an empty set of signatures will throw a FetchRuntimeException
	 * if the multipleSignatureBehavior is USE_FIRST_ATTRIBUTE_SET, USE_LAST_ATTRIBUTE_SET
	 * or USE_PRIORITIES.
	 * 
	 * @param nullOrSignatureOrSet - null | HashSet(signatures) | Single signature object
	 */
	public AttributeSet getAttributeSetForSignatureSet(Object nullOrSignatureOrSet)
	{
		AttributeSet attributeSet = null;
		
		if(nullOrSignatureOrSet == null)
		{
			attributeSet = getNoSignaturesAttributeSet();
		}
		else if(nullOrSignatureOrSet instanceof HashSet)
		{
			switch(getMultipleSignatureBehavior())
			{
				case USE_MULTIPLE_ATTRIBUTE_SET:
					attributeSet = getMultipleSignaturesAttributeSet();
					break;

				case USE_NO_ATTRIBUTE_SET:
					attributeSet = getNoSignaturesAttributeSet();
					break;
					
				case USE_FIRST_ATTRIBUTE_SET:
					// Use the first signature in the set that appears in our list
					Iterator i = getSignatures().iterator();
					while(i.hasNext())
					{
						Object signature = i.next();
						if(((HashSet)nullOrSignatureOrSet).contains(signature))
						{
							attributeSet = getAttributeSet(signature);
							break;
						}
					}
					if(attributeSet == null)
					{
						throw new FetchRuntimeException("Missing signatures: '" + nullOrSignatureOrSet + "'");
					}
					break;
					
				case USE_LAST_ATTRIBUTE_SET:
					// Use the last signature in the set that appears in our list
					ListIterator iter = getSignatures().listIterator(getSignatures().size());
					while(iter.hasPrevious())
					{
						Object signature = iter.previous();
						if(((HashSet)nullOrSignatureOrSet).contains(signature))
						{
							attributeSet = getAttributeSet(signature);
							break;
						}
					}
					if(attributeSet == null)
					{
						throw new FetchRuntimeException("Missing signatures: '" + nullOrSignatureOrSet + "'");
					}
					break;
					
				case USE_PRIORITIES:
					int maxPriority = 0;
					boolean ambiguous = false;
					// Use the signature in the set that has the highest priority.
					// If two share the highest priority, use the multiple attribute set
					i = ((HashSet)nullOrSignatureOrSet).iterator();
					while(i.hasNext())
					{
						Object signature = i.next();
						int priority = getPriority(signature);
						// Since the maximum starts at 0, a priority of 0 or less is never chosen,
						// which is why priorities must be above 0.
						if(priority > maxPriority)
						{
							maxPriority = priority;
							attributeSet = getAttributeSet(signature);
							ambiguous = false;
						}
						else if(priority == maxPriority)
						{
							ambiguous = true;
						}
					}
					// A tie is flagged only against the current maximum; a later, higher priority
					// clears it.
					if(ambiguous)
					{
						// ambiguity -> use multiple attribute set
						attributeSet = getMultipleSignaturesAttributeSet();
					}
					if(attributeSet == null)
					{
						throw new FetchRuntimeException("Missing signatures: '" + nullOrSignatureOrSet + "'");
					}
					break;
					
				default:
					throw new FetchRuntimeException("Invalid value for multipleSignatureBehavior: '" + 
						getMultipleSignatureBehavior() + "'");
			}
		}
		else
		{
			// Signatures missing from the list have no attribute set and throw here.
			attributeSet = getAttributeSet(nullOrSignatureOrSet);
			if(attributeSet == null)
			{
				throw new FetchRuntimeException("Missing signature: '" + nullOrSignatureOrSet + "'");
			}
		}
		
		return attributeSet;
	}
	
	public AttributeSet getAttributeSet(Object signature)
	{
		return (AttributeSet)m_signatureToAttributeSetMap.get(signature);
	}
	
	public AttributeSet getNoSignaturesAttributeSet()
	{
		return m_noSignaturesAttributeSet;
	}
	
	public AttributeSet getMultipleSignaturesAttributeSet()
	{
		return m_multipleSignaturesAttributeSet;
	}
}
