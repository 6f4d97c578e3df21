/*
 * Signals that a document matched none of the candidate wrappers, with a message that gives how
 * many wrappers were tried.
 */
package com.eldatra.wrap.classify;

import com.eldatra.wrap.document.main.Document;

import java.util.Collection;

public class NoClassificationException extends ClassifierException {

	public NoClassificationException (Document document, Collection possibleWrappers) {	
		super("Document classified as none of " + possibleWrappers.size() + 
			" possible wrappers.", document, possibleWrappers, null);
	}	
	
	protected boolean shouldIncludeStackTrace () 
		{ return false; }


}
