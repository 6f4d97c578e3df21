/*
 * An extraction exception raised after the extraction itself, whose XML details hold only the
 * wrapper element and which does not include a stack trace.
 */
package com.eldatra.wrap.extract;

import com.eldatra.other.dom.XmlOptions;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.document.main.Document;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExtractorPostProcessingException extends ExtractorException {

	private Wrapper m_wrapper;
	private Document m_document;
	
	
	public ExtractorPostProcessingException( Throwable cause, Wrapper wrapper, Document document ){
		super( cause, wrapper, document );
	}

	public ExtractorPostProcessingException( String message, Wrapper wrapper, Document document ){
		super( message, wrapper, document  );
	}
	
	@Override
	protected Node getDetailsAsXmlNode( String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options ){
		if( nodeName == null ){
			nodeName = "Details";
		}
		Element rootNode = xmlDoc.createElement( nodeName );
		rootNode.appendChild( getWrapperAsXmlNode( null, xmlDoc, null ) );
		return rootNode;
	}
	
	
	
	
	@Override
	protected boolean shouldIncludeStackTrace(){
		return false;
	}
	
}
