/*
 * A checked exception for failed extraction that records the wrapper and document involved and
 * reports them as XML details. It acts as a RequestOutcome, with the request taken from the
 * document. The detail XML holds the wrapper's display string, the request and the document, all
 * rendered with one fixed set of options built in the static block. Stack traces are included.
 */
package com.eldatra.wrap.extract;

import com.eldatra.common.error.FetchCheckedException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestOutcome;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExtractorException extends FetchCheckedException implements RequestOutcome {

	/**
	 * Shared by every instance; getDetailsAsXmlNode renders the request and document with these
	 * options, not with the options passed in.
	 */
	private static final XmlOptions s_options = new XmlOptions();
	static{
		s_options.put("IncludeCookiesSent", true);
		s_options.put("IncludeResponseHeader", false);
		s_options.put("IncludeRequestDeclaration", false);
		s_options.put("IncludeBindings", true);
		s_options.put("IncludeDateRetrieved", true);
		
		s_options.put("IncludeBindings", false);
		s_options.put("IncludeUrl", false);
		
		s_options.put("IncludeContent", false);
		
		s_options.put("IncludeRequest", false);
		s_options.put("IncludeHeader", true);				
	}
	
	private Wrapper m_wrapper;
	private Document m_document;
	
	
	public ExtractorException( Throwable cause, Wrapper wrapper, Document document ){
		super( cause );
		m_wrapper = wrapper;
		m_document = document;
	}

	public ExtractorException( String message, Wrapper wrapper, Document document ){
		super( message );
		m_wrapper = wrapper;
		m_document = document;
	}
	
	public Wrapper getWrapper(){
		return m_wrapper;
	}	
	
	
	public Document getDocument(){
		return m_document;
	}	

	@Override
	public DocumentRequest getRequest(){
		// Throws NullPointerException when the exception was built with a null document.
		return getDocument().getRequest();
	}		


	
	/**
	 * Builds a "Details" element, or one with the given name, holding three children in order:
	 * wrapper, request, document.
	 */
	protected Node getDetailsAsXmlNode( String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options ){
		if( nodeName == null ){
			nodeName = "Details";
		}
		Element rootNode = xmlDoc.createElement( nodeName );
		rootNode.appendChild( getWrapperAsXmlNode( null, xmlDoc, s_options ) );

		rootNode.appendChild( getRequest().toXmlNode( null, xmlDoc, s_options ) );
		rootNode.appendChild( getDocument().toXmlNode( null, xmlDoc, s_options ) );		
		return rootNode;
	}
	
	/**
	 * Returns an element holding the wrapper's display string, or an empty string when no wrapper
	 * was recorded.
	 */
	public Node getWrapperAsXmlNode( String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options ){
		if( nodeName == null ){
			nodeName = "Wrapper";
		}
		
		String wrapperString = "";
		if( getWrapper() != null ){
			wrapperString = getWrapper().toDisplayString();
		}
		return Nodes.newElement( xmlDoc, nodeName, wrapperString );		
	}
	
		
	protected boolean shouldIncludeStackTrace(){
		return true;
	}
	
}
