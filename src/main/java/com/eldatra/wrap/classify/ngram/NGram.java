/*
 * Holds one window of NGRAM_SIZE consecutive tokens cut from a token list, the unit that
 * NGramSignature keeps in a hash set. Every factory path ends in the constructor, which rebuilds
 * each token through BasicToken.newInstance with the true flag, so equality always compares the
 * rebuilt tokens. equals compares the token arrays element by element, and the hash uses the first
 * token alone. A text form joins each token's Base64-encoded text with ';' and parses back into an
 * NGram, while toString joins the tokens with spaces for display and for textual ordering.
 */
package com.eldatra.wrap.classify.ngram;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.tokenization.api.Token;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.impl.BasicToken;
import com.eldatra.tokenization.impl.BasicTokenList;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.AgentFactory;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.document.main.Document;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;

public class NGram 
{
///////////////////////////////////////////////////////////////////////////////
//
/// Class Constants
//
///////////////////////////////////////////////////////////////////////////////
	
	public static final int NGRAM_SIZE = 3;

	/**
	 * Placed between the encoded tokens by toBase64EncodedString and used as the split delimiter
	 * by tokenListFromBase64EncodedString.
	 */
	public static final String ENCODED_TOKEN_SEPARATOR = ";";
	

///////////////////////////////////////////////////////////////////////////////
//
/// Data Members
//
///////////////////////////////////////////////////////////////////////////////
	
	private BasicToken m_tokens[];

	
///////////////////////////////////////////////////////////////////////////////
//
/// Creation
//
///////////////////////////////////////////////////////////////////////////////

	private NGram (TokenList tokenList) {
		m_tokens = new BasicToken[NGRAM_SIZE];
		int position = 0;
		for ( Iterator i = tokenList.iterator(); i.hasNext(); ) {
			Token token = (Token)i.next();
			// Each stored token is a new BasicToken made with the true flag, not the caller's
			// token object.
			BasicToken caseInsensitiveBasicToken = 
				BasicToken.newInstance(token, true);
			m_tokens[position++] = caseInsensitiveBasicToken;
		}
	}

	public static NGram newInstance (TokenList tokenList, int fromIndex) {
		// The cast requires a BasicTokenList; the window covers fromIndex up to but not including
		// fromIndex + NGRAM_SIZE, so fromIndex 2 takes tokens 2, 3 and 4.
		TokenList tokenSubList = ((BasicTokenList)tokenList).
			tokenSubList(fromIndex, fromIndex + NGRAM_SIZE);	

		return newInstance(tokenSubList);
	}


	public static NGram newInstance (TokenList tokenList) {
		return new NGram(tokenList);
	}

	public static Comparator getComparatorTextual ()
	{
		Comparator aComparator = new Comparator() {
			public int compare (Object o1, Object o2)
			{
				// Orders n-grams by comparing their space-joined strings.
				return ((NGram)o1).toString().compareTo(((NGram)o2).toString());
			}
		};
		return aComparator;
	}


///////////////////////////////////////////////////////////////////////////////
//
/// Tokens/ToString
//
///////////////////////////////////////////////////////////////////////////////
	
	public BasicToken[] getTokens ()
		{ return m_tokens; }


	public static NGram fromBase64EncodedString (String base64EncodedString) {
		// The decoded tokens pass through the constructor, which rebuilds them with the true flag
		// like any other NGram.
		NGram newNGram = newInstance(tokenListFromBase64EncodedString(base64EncodedString));
		return newNGram;
	}
	
	public static TokenList tokenListFromBase64EncodedString (String base64EncodedString) {
		BasicTokenList aTokenList = new BasicTokenList(NGRAM_SIZE);
		// StringTokenizer skips empty pieces, so consecutive separators produce no empty tokens.
		StringTokenizer tokenizer = new StringTokenizer(base64EncodedString, ENCODED_TOKEN_SEPARATOR);
		while (tokenizer.hasMoreTokens()) {
			String encodedString = tokenizer.nextToken();
			// Each piece is Base64-decoded back into the token text that toBase64EncodedString
			// wrote.
			String decodedTokenData = EncodeUtil.decodeBase64(encodedString);
			BasicToken token = BasicToken.newInstance(decodedTokenData);
			aTokenList.addToken(token);
		}		
		return aTokenList;
	}

///////////////////////////////////////////////////////////////////////////////
//
/// Object Methods
//
///////////////////////////////////////////////////////////////////////////////
	
	public boolean equals (Object obj)
		{ return Arrays.equals(getTokens(), ((NGram)obj).getTokens()); }


	public int hashCode ()
		{ return getTokens()[0].hashCode(); }


	public String toString ()
	{
		StringBuffer b = new StringBuffer();
		for ( int i = 0; i < m_tokens.length; i++ ) {
			if ( i > 0 ) 
				{ b.append(" "); }
			b.append(m_tokens[i]);
		}
		return b.toString();
	}

	public String toBase64EncodedString () {
		StringBuffer b = new StringBuffer();
		for ( int i = 0; i < m_tokens.length; i++ ) {
			if ( i > 0 ) 
				{ b.append(ENCODED_TOKEN_SEPARATOR); }
			// Only the token text is encoded; nothing else a BasicToken carries is written.
			String encodedTokenData = EncodeUtil.encodeBase64(m_tokens[i].getText());
			b.append(encodedTokenData);
		}
		return b.toString();
	}

///////////////////////////////////////////////////////////////////////////////
//
/// Conversion to and from Lower Case
//
///////////////////////////////////////////////////////////////////////////////

	public NGram toLowerCase () {
		BasicTokenList tokenList = new BasicTokenList(m_tokens.length);
		for ( int i = 0; i < m_tokens.length; i++ ) {
			BasicToken token = m_tokens[i];
			// Lowercases the text and makes a plain token from it; the constructor then rebuilds
			// that token with the true flag.
			BasicToken lowerCaseToken = BasicToken.newInstance(token.getText().toLowerCase());
			tokenList.addToken(lowerCaseToken);
		}
		
		return NGram.newInstance(tokenList);
	}


///////////////////////////////////////////////////////////////////////////////
//
/// Main
//
///////////////////////////////////////////////////////////////////////////////

	public static void main (String args[])
	{
		// Debug entry point: loads an agent, tokenizes the first 2000 characters of its first
		// wrapper's first sample document, and builds the signature twice between debug messages.
		AgentFactory agentFactory = (AgentFactory)ObjectFactory.getFactory(Agent.class);
		Agent agent = (Agent)agentFactory.retrieveObject("e:/data/plans/vis3/vis1");
		Wrapper wrapper = (Wrapper)agent.getWrappers().iterator().next();
		SampleDocument sampleDocument = (SampleDocument)wrapper.getSampleDocuments().get(0);
		Document doc = sampleDocument.getDocument();
		String text = doc.getContent().substring(0,2000);
		Informant.debug(text);
		TokenizationContext tokenContext = TokenizationContext.newInstance("Stalker","Stalker");
		TokenList tokenList = tokenContext.tokenize(text);
		Informant.debug("BUILDING SIG");
		NGramSignature signature = NGramSignature.newInstance(tokenList);
		Informant.debug("BUILDING SIG");
		signature = NGramSignature.newInstance(tokenList);
		Informant.debug("DONE BUILDING SIG");
	}
	

}
