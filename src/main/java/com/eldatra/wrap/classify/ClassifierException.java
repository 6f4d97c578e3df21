/*
 * Reports a failed classification, holding the document, the wrappers that were candidates and any
 * wrappers the document matched. It can render these as XML details. Both constructors funnel into
 * init, which stores the two collections as lists. getDetailsAsXmlNode then serializes the two
 * wrapper lists, the document's request and the document itself.
 */
package com.eldatra.wrap.classify;

import com.eldatra.common.error.FetchCheckedException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestOutcome;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ClassifierException extends FetchCheckedException implements RequestOutcome
{
	private Document m_document;
	private List m_possibleWrappers;
	private List m_classifiedWrappers;

	/**
	 * One static option set, built once, is shared by every instance and used for all four
	 * children of the details node.
	 */
	private static final XmlOptions s_options = new XmlOptions();
	static
	{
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
	
	public ClassifierException(Exception e, Document document, Collection possibleWrappers, Collection classifiedWrappers)
	{
		super(e);
		init(document, possibleWrappers, classifiedWrappers);  
	}
	
	public ClassifierException(String message, Document document, Collection possibleWrappers, Collection classifiedWrappers)
	{
		super(message);
		init(document, possibleWrappers, classifiedWrappers) ;
	}
	
	/**
	 * A collection that is already a List is kept by reference, so later changes to it show
	 * through the getters. Other collections are copied into an ArrayList, and a null classified
	 * collection becomes an empty list.
	 */
	private void init(Document document, Collection possibleWrappers, Collection classifiedWrappers)
	{
		m_document = document;
		if (possibleWrappers instanceof List)
			m_possibleWrappers = (List)possibleWrappers;
		else
			m_possibleWrappers = new ArrayList(possibleWrappers);
		
		if (classifiedWrappers == null)
			m_classifiedWrappers = new ArrayList(0);
		else if (classifiedWrappers instanceof List)
			m_classifiedWrappers = (List)classifiedWrappers;
		else
			m_classifiedWrappers = new ArrayList(classifiedWrappers);
	}

	public Document getDocument()
	{
		return m_document;
	}
	
	public DocumentRequest getRequest() 
	{
		// The request is always the document's own; the exception stores no request separately.
		return getDocument().getRequest();
	}
	
	public List getPossibleWrappers()
	{
		return m_possibleWrappers;
	}
	
	public List getClassifiedWrappers()
	{
		return m_classifiedWrappers;
	}
	
// XML Serialization ////////////////////////////////////////////////////////
	
	protected Node getDetailsAsXmlNode(String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options) 
	{
		if (nodeName == null)
			nodeName = "Details";
		
		Element rootNode = xmlDoc.createElement(nodeName);
		// Children are serialized with s_options rather than the options argument. Each gets its
		// default name because null is passed.
		rootNode.appendChild(getPossibleWrappersAsXmlNode(null, xmlDoc, s_options));
		rootNode.appendChild(getClassifiedWrappersAsXmlNode(null, xmlDoc, s_options));
		rootNode.appendChild(getRequest().toXmlNode(null, xmlDoc, s_options));
		rootNode.appendChild(getDocument().toXmlNode(null, xmlDoc, s_options));
		
		return rootNode; 
	}
	
	public Node getPossibleWrappersAsXmlNode(String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options)
	{
		if (nodeName == null)
			nodeName = "PossibleWrappers";
		
		Element wrappersNode = xmlDoc.createElement(nodeName);
		// Each wrapper contributes one Wrapper element built from its id, in list order. An empty
		// list gives an empty element.
		for (Iterator i=getPossibleWrappers().iterator(); i.hasNext(); )
		{
			String wrapperId = ((Wrapper)i.next()).getId();
			wrappersNode.appendChild(Nodes.newElement(xmlDoc, "Wrapper", wrapperId));
		}
		
		return wrappersNode;
	}
	
	public Node getClassifiedWrappersAsXmlNode(String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options)
	{
		if (nodeName == null)
			nodeName = "WrappersClassifiedAs";
		
		Element wrappersNode = xmlDoc.createElement(nodeName);
		for (Iterator i=getClassifiedWrappers().iterator(); i.hasNext(); ) 
		{
			String wrapperId = ((Wrapper)i.next()).getId();
			wrappersNode.appendChild(Nodes.newElement(xmlDoc, "Wrapper", wrapperId));
		}
		
		return wrappersNode;
	}
	
	protected boolean shouldIncludeStackTrace()
	{
		return true;
	}
}
