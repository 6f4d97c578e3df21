/*
 * Reports that a document matched several wrappers instead of one, and carries the document and
 * both wrapper collections.
 */
package com.eldatra.wrap.classify;

import com.eldatra.wrap.document.main.Document;

import java.util.Collection;

public class MultipleClassificationException extends ClassifierException
{
	public MultipleClassificationException(Document document, Collection possibleWrappers, Collection classifiedWrappers)
	{
		// With no possible wrappers given, both counts are the classified size, e.g. "2 of 2".
		super("Document classified as " + classifiedWrappers.size() + " of " + (possibleWrappers != null ? possibleWrappers.size() : classifiedWrappers.size()) + " possible wrappers.", document, possibleWrappers, classifiedWrappers);
	}


	protected boolean shouldIncludeStackTrace()
	{
		return false;
	}
}
