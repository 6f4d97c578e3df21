/*
 * Accumulates training documents and keeps the running intersection of their n-gram signatures, so
 * the last signature holds the n-grams shared by every document added so far. Each addDocument
 * overload takes its input one step further, from document to token list to signature, and ends in
 * updateSignatures. The id, document and size lists grow in step, one entry per document. When
 * interim signatures are retained, each step's intersection is a separate copy kept in a list;
 * otherwise one signature is narrowed in place and getNGramSignatures returns null.
 */
package com.eldatra.wrap.classify.ngram;

import com.eldatra.common.util.misc.IntList;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.wrap.classify.Classifier;
import com.eldatra.wrap.document.main.Document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NGramSignatureConstruction 
{

///////////////////////////////////////////////////////////////////////////////
//
/// Data Members
//
///////////////////////////////////////////////////////////////////////////////

	private boolean m_retainInterimSignatures;

	private List m_documents;

	private List m_documentIds;

	private List m_nGramSignatures;

	/**
	 * Size of the running intersection after each document, in add order, for example 40, 25, 18;
	 * the values never rise, since each step can only keep or drop n-grams.
	 */
	private IntList m_nGramSignatureSizes;

	/**
	 * Null until the first document is added.
	 */
	private NGramSignature m_lastNGramSignature;


///////////////////////////////////////////////////////////////////////////////
//
/// Construction
//
///////////////////////////////////////////////////////////////////////////////

	public NGramSignatureConstruction (boolean retainInterimSignatures) {
		m_retainInterimSignatures = retainInterimSignatures;
		m_documents = new ArrayList();
		m_documentIds = new ArrayList();
		if ( m_retainInterimSignatures ) {
			m_nGramSignatures = new ArrayList();
		} else 
			{ m_nGramSignatures = null; }
		m_nGramSignatureSizes = new IntList();
		m_lastNGramSignature = null;
	}


///////////////////////////////////////////////////////////////////////////////
//
/// Start Construction
//
///////////////////////////////////////////////////////////////////////////////


	public boolean shouldRetainInterimSignatures ()
		{ return m_retainInterimSignatures; }


///////////////////////////////////////////////////////////////////////////////
//
/// Document Incorporation
//
///////////////////////////////////////////////////////////////////////////////

	public void addDocument (String documentId, Document document) {
		// Tokenizes with Classifier.buildTokenList rather than any classifier-specific context.
		TokenList tokenList = Classifier.buildTokenList(document.getContent());
		addDocument(documentId, document, tokenList);
	}


	public void addDocument (String documentId, 
	                         Document document, 
	                         TokenList tokenList) {
		NGramSignature documentSignature = NGramSignature.newInstance(tokenList);
		addDocument(documentId, document, documentSignature);
	}

	public void addDocument (String documentId, 
	                         Document document, 
	                         NGramSignature documentSignature) {
		updateSignatures(documentId, document, documentSignature);
	}

	public void addDocuments (List documentIds, List documents) {
		// The loop body is empty: the update clause adds one document per pass and advances both
		// iterators, so the document list must be at least as long as the id list.
		for ( Iterator i = documentIds.iterator(), j = documents.iterator(); 
		      i.hasNext();  
		      addDocument((String)i.next(), (Document)j.next()) );
	}


	public void addDocuments (List documentIds, List documents, List tokenListsOrNgramSignatures) {
		// The loop runs on the id list and reads the other two lists in step, so both must hold at
		// least as many elements.
		for ( Iterator i = documentIds.iterator(), 
		               j = documents.iterator(),
		               k = tokenListsOrNgramSignatures.iterator();
		      i.hasNext(); ) {
			Object tokenListOrNGramSignature = k.next();
			// Anything that is not a TokenList is cast to NGramSignature.
			if ( tokenListOrNGramSignature instanceof TokenList ) {
				addDocument((String)i.next(), (Document)j.next(),
				            (TokenList)tokenListOrNGramSignature);
			} else {
				addDocument((String)i.next(), (Document)j.next(),
				            (NGramSignature)tokenListOrNGramSignature);				
			}
		}
	}


	private void updateSignatures (String documentId, Document document, 
	                               NGramSignature documentSignature) {
		NGramSignature newSignature = getLastNGramSignature();
		if ( newSignature == null ) {
			// The first signature is copied so that later retainAll calls never change the
			// caller's object.
			newSignature = new NGramSignature(documentSignature);
		} else {
			if ( shouldRetainInterimSignatures() ) {
				// Copying before narrowing leaves the interim signature stored at the previous
				// step as it was.
				newSignature = new NGramSignature(newSignature);
			}
			// Only n-grams also present in the new document survive.
			newSignature.retainAll(documentSignature);
		}

		m_documentIds.add(documentId);
		m_documents.add(document);
		m_lastNGramSignature = newSignature;
		m_nGramSignatureSizes.add(newSignature.size());
		if ( shouldRetainInterimSignatures() )
			{ m_nGramSignatures.add(newSignature); }
	}


///////////////////////////////////////////////////////////////////////////////
//
/// Accessors
//
///////////////////////////////////////////////////////////////////////////////


	public List getDocuments () 
		{ return m_documents; }


	public List getDocumentIds () 
		{ return m_documentIds; }


	public List getNGramSignatures () 
		{ return m_nGramSignatures; }


	public IntList getNGramSignatureSizes () 
		{ return m_nGramSignatureSizes; }


	public NGramSignature getLastNGramSignature () 
		{ return m_lastNGramSignature; }


	/**
	 * Needs at least one added document, since the last signature is null until then.
	 */
	public int getLastNGramSignatureSize () 
		{ return m_lastNGramSignature.size(); }


}
