/*
 * Binds a token list template to one concrete token list by recording where each of its stripes
 * begins, and maps token positions to stripe and slot numbers. Stripe ids are 1-based, and stripe
 * k starts at entry k-1 of the position list. The positions either come from the caller or are
 * found by locating each stripe's tokens exactly once, in order, in the token list. getSlotId
 * builds on getStripeIdBeforeOrAt, which builds on getStripeIdAfter, and on stripeContains.
 */
package com.eldatra.wrap.classify.template;

import com.eldatra.common.util.misc.IntList;
import com.eldatra.tokenization.impl.BasicTokenList;

import java.util.Iterator;

public class InstantiatedTemplate {

	TokenListTemplate template;
	BasicTokenList tokenList;
	IntList stripePositions;

	/** 
	 * Constructor for InstantiatedTemplate.
	 */
	public InstantiatedTemplate(TokenListTemplate newTemplate, BasicTokenList newTokenList, IntList stripePositions) throws TemplateException {
		super();
		setTemplate(newTemplate);
		setTokenList(newTokenList);
		// Positions are taken as given; unlike the other constructor, this one does not check them
		// against the token list.
		setStripePositions(stripePositions);
	}
	/** 
	 * Constructor for InstantiatedTemplate.
	 */
	public InstantiatedTemplate(TokenListTemplate newTemplate, BasicTokenList newTokenList) throws TemplateException {
		super();
		setTemplate(newTemplate);
		setTokenList(newTokenList);
		buildStripePositions();
	}
	public Stripe getStripe(int stripeId) {
		return getTemplate().getStripe(stripeId);
	}
	/**
	 * Returns the id of the first stripe that starts strictly after tokenPosition, or -1 if none
	 * does; with starts [3, 10, 20], position 10 gives 3 and position 25 gives -1.
	 */
	public int getStripeIdAfter(int tokenPosition) {
		int id = 1;
		IntList.Iterator iter = getStripePositions().iterator();
		while (iter.hasNext()) {
			int position = iter.next();
			if (position > tokenPosition) {
				return id;
			}
			id++;
		}
		return -1;
	}
	public int getStripeIdBeforeOrAt(int tokenPosition) {
		int after = getStripeIdAfter(tokenPosition);
		// A result of -1 means every stripe starts at or before the position, so the last id is
		// returned (or -1 if there are no stripes); 1 means the position precedes every stripe.
		// With starts [3, 10, 20], position 10 gives 2 and position 1 gives -1.
		switch (after) {
			case - 1 :
				{
					int size = getStripePositions().size();
					if (size == 0)
						return -1;
					return size;
				}
			case 1 :
				return -1;
			default :
				return (after - 1);
		}
	}
	public int getStripePosition(int stripeId) {
		// Ids are 1-based, so stripe 1 reads entry 0.
		return getStripePositions().get(stripeId - 1);
	}
	public IntList getStripePositions() {
		return stripePositions;
	}
	public int getStripeSize(int stripeId) {
		return getTemplate().getStripeSize(stripeId);
	}
	public TokenListTemplate getTemplate() {
		return template;
	}
	public BasicTokenList getTokenList() {
		return tokenList;
	}
	private void setStripePositions(IntList newStripePositions) {
		stripePositions = newStripePositions;
	}
	private void setTemplate(TokenListTemplate newTemplate) {
		template = newTemplate;
	}
	private void setTokenList(BasicTokenList newTokenList) {
		tokenList = newTokenList;
	}
	public boolean stripeContains(int stripeId, int tokenPosition) {
		int start = getStripePosition(stripeId);
		// The end is inclusive: a stripe at 10 with 4 tokens covers positions 10 through 13.
		int end = start + getStripeSize(stripeId) - 1;
		return ((tokenPosition >= start) && (tokenPosition <= end));
	}
	public String toString() {
		return getStripePositions().toString();
	}

	/**
	 * Gaps get positive slot ids (1 before the first stripe, k+1 after stripe k), and a position
	 * inside a stripe gets the negated stripe id. With stripe 2 at 10 of size 4 and stripe 3 at
	 * 20, position 12 gives -2 and position 15 gives 3.
	 */
	public int getSlotId(int tokenPosition) {
		int stripeId = getStripeIdBeforeOrAt(tokenPosition);
		if (stripeId == -1) {
			// before first stripe
			return 1;
		}
		if (stripeContains(stripeId, tokenPosition)) {
			// within stripe
			return (-1 * stripeId);
		} else {
			// between stripes
			return (stripeId + 1);
		}
	}

	private void buildStripePositions() throws TemplateException {
		int stripeId = 0;
		int position = -1;
		int previousPosition = -1;
		IntList newPositions = new IntList();
		Iterator i = getTemplate().getStripes().iterator();
		while (i.hasNext()) {
			Stripe stripe = (Stripe) i.next();
			stripeId++;
			// Each stripe's token sequence must occur exactly once in the token list; no
			// occurrence or several occurrences raise TemplateException.
			IntList positions = getTokenList().getOrderedTokenPositions(stripe.getTokenList());
			if (positions == null) {
				throw new TemplateException("Cannot create InstantiatedTemplate -- Stripe " + stripeId + " not found.");

			} else if (positions.size() > 1) {
				String msg = "Cannot create InstantiatedTemplate -- Multiple occurrences of Stripe " + stripeId + " found.";
				msg = msg + "\nStripe: " + stripe.toString();
				msg = msg + "\nPositions: " + positions;
				throw new TemplateException(msg);
			}

			position = positions.get(0);
			// Starts must not decrease in stripe order; equal starts pass because the check is
			// strict.
			if (position < previousPosition) {
				throw new TemplateException("Cannot create InstantiatedTemplate -- Stripe " + stripeId + " is out of order");
			}
			newPositions.add(position);
			previousPosition = position;
		}
		setStripePositions(newPositions);
	}
}
