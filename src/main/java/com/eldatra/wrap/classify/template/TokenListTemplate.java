/*
 * Holds a finished template: stripes ordered by position, the positive token lists they came from,
 * a threshold, and a lazily built cache of InstantiatedTemplate objects, one per source. Each
 * stripe's positions are indexed like sources, so a source's index selects its stripe starts; a
 * token list outside the sources gets an InstantiatedTemplate without known positions, built anew
 * on every request.
 */
package com.eldatra.wrap.classify.template;

import com.eldatra.common.util.misc.IntList;
import com.eldatra.tokenization.impl.BasicTokenList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TokenListTemplate
{
	List stripes = new ArrayList();
	List sources;
	/**
	 * Entries line up with sources by index and stay null until first requested; a null field
	 * means the cache has not been created.
	 */
	List instantiatedTemplates;
	/**
	 * Stays 0 until setThreshold is called.
	 */
	int threshold;
	
	public void addStripe(Stripe aStripe)
	{
		stripes.add(aStripe);
	}
	
	public int getNumberOfStripes()
	{
		return getStripes().size();
	}
	
	public List getStripes()
	{
		return stripes;
	}
	
	public void setStripes(List newStripes)
	{
		stripes = newStripes;
	}
	
	/**
	 * For a source, collects the start of every stripe in that list, in stripe order, by reading
	 * each stripe's position at the source's index.
	 */
	private InstantiatedTemplate buildInstantiatedTemplate(BasicTokenList tokenList) throws TemplateException
	{
		InstantiatedTemplate iTemplate = null;
		int index = getSourceId(tokenList);
		//True if tokenList is not one of the sources, so no known stripe positions are available for it
		if (index < 0 ) {
			iTemplate = new InstantiatedTemplate(this, tokenList);
		} else { //It is one of several positive examples
			IntList stripePositions = new IntList();
			Iterator i = getStripes().iterator();
			while (i.hasNext()) {
				Stripe stripe = (Stripe) i.next();
				stripePositions.add(stripe.getPositions().get(index));
			}
		iTemplate = new InstantiatedTemplate(this, tokenList, stripePositions);
		}
		return iTemplate;
	}	
	
	public List getSources()
	{
		return sources;
	}
	
	/**
	 * Stripe ids are 1-based: id 1 is the first stripe in the list.
	 */
	public Stripe getStripe(int stripeId)
	{
		return (Stripe) getStripes().get(stripeId - 1);
	}
	
	public int getStripeSize(int stripeId)
	{
		return getStripe(stripeId).size();
	}
	
	public int getThreshold()
	{
		return threshold;
	}
	
	/**
	 * Clears the cache, since its entries are indexed by the previous source list.
	 */
	public void setSources(List newSources)
	{
		sources = newSources;
		resetInstantiatedTemplates();
	}

	public void setThreshold(int newThreshold)
	{
		threshold = newThreshold;
	}
	
	public String toString()
	{
		int n = 0;
		StringBuffer b = new StringBuffer();
		Iterator i = getStripes().iterator();
		while (i.hasNext())
		{
			Stripe stripe = (Stripe) i.next();
			n++;
			// The position shown is the stripe's start in the first source.
			b.append("\n" + (n) + " (" + stripe.size() + " tokens, pos=" + stripe.getPositions().get(0) + ") : ");
			b.append(stripe.toString());
		}
		return b.toString();
	}
	
	/**
	 * A source's template is built on the first call, stored at its index and returned from the
	 * cache afterwards; sources must be set first, since the cache is sized from them.
	 */
	public InstantiatedTemplate getInstantiatedTemplate(BasicTokenList tokenList) throws TemplateException
	{
		InstantiatedTemplate iTemplate = null;
		int sourceId = getSourceId(tokenList);
		if (sourceId >= 0) {
			iTemplate = (InstantiatedTemplate) getInstantiatedTemplates().get(sourceId);
		}
		if (iTemplate == null) {
			iTemplate = buildInstantiatedTemplate(tokenList);
		}
		if (sourceId >= 0) {
			getInstantiatedTemplates().set(sourceId, iTemplate);
		}
		return iTemplate;
	}
	
	/**
	 * Created on first use as sources.size() nulls, so set at any source index is in range.
	 */
	public List getInstantiatedTemplates() {
		if (instantiatedTemplates == null) {
			instantiatedTemplates = new ArrayList(getSources().size());
			instantiatedTemplates.addAll(Collections.nCopies(getSources().size(), null));
		}
		return instantiatedTemplates;
	}	
	
	/**
	 * A negative result is treated by callers as not being one of the sources.
	 */
	public int getSourceId(BasicTokenList tokenList) {
		return com.eldatra.common.util.javax.Collections.identityIndexOf(getSources(), tokenList);
	}
	
	public void resetInstantiatedTemplates() {
		instantiatedTemplates = null;
	}	

	/**
	 * Slot lookup goes through the instantiated template for the list, so a source's cached
	 * template is reused.
	 */
	public int getSlotId(BasicTokenList tokenList, int tokenPosition) throws TemplateException
	{
		return getInstantiatedTemplate(tokenList).getSlotId(tokenPosition);
	}

}
