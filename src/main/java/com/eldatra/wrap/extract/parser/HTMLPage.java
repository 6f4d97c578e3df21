package com.eldatra.wrap.extract.parser;

import com.eldatra.common.util.javax.Files;
import com.eldatra.tokenization.api.Token;
import com.eldatra.tokenization.impl.BasicTokenList;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.extract.core.Page;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class HTMLPage extends Page {
	private String page;
	private Token[] tokens;
	private Token[] revTokens;
	private TokenizationContext m_tokenizationContext;
	
	public HTMLPage () {
		// Every page is tokenized with the "Stalker" context.
		m_tokenizationContext= TokenizationContext.newInstance(
			"Stalker", "Stalker");
	}
	
	/** Creates a new HTML page.
	  * @param file The HTML file which the wrapper will be applied 
	  * to.
	  */
	public HTMLPage (File file) {
		this();
		
		// If the file cannot be read, the error is raised as an unchecked exception
		// so the caller learns of it.
		try {
			page = Files.contentsAsString(file);
		}
		catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public HTMLPage (String contents) {
		this();
		page = contents;
		
		// Tokens are built at once for text given directly; a page made from a file builds them on
		// first use.
		getTokenArray();
	}
	
	public Token[] getTokenArray() {
		/** Generates tokens only if they were not generated before. */
		if (tokens == null) {
			// The cast requires the context to return a BasicTokenList.
			BasicTokenList tl = (BasicTokenList) 
				m_tokenizationContext.tokenize(page);
			List list = tl.toList();
			tokens = new Token[list.size()];
			
			Iterator i = list.iterator();
			int index = 0;
			
			while (i.hasNext()) {
            	tokens[index++] = (Token) i.next();
			}
		}
		
		return tokens;
	}
	
	public String getPageString() {
		return page;
	}
	
	public Token[] getReversedTokenArray() {
		// revTokens is never assigned, so each call builds a new reversed array.
		if (revTokens == null)
			return reverseArray(getTokenArray());
		else
			return revTokens;
	}
	
	/**
	 * Used by calling method to reverse token array. 
	 */
	private Token[] reverseArray(Token[] array) {
		// Element i takes element size-1-i; with 3 tokens, the result is [t2, t1, t0].
		int size = array.length;
		Token[] revArray = new Token[size];
		
		for (int i = 0; i < size; ++i)
			revArray[i] = array[size - 1 - i];
			
		return revArray;
	}
	
	/**
	 * This tokenizes again on each call and does not use the cached array.
	 */
	public BasicTokenList getTokenList() {
		BasicTokenList tl = (BasicTokenList) 
			m_tokenizationContext.tokenize(page);
		return tl;
	}
}
