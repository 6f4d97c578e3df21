/*
 * Checked error raised when transform fails. It carries the source, type and transformation so the
 * failure can be reported as a request outcome. Its details render as XML: a Type element, the
 * source, and a Transformation element, with the source drawn using the fixed options below rather
 * than the caller's. getIdt, getDocument and getRequest all reach through the source to its Idt.
 */
package com.eldatra.wrap.transform;

import com.eldatra.common.error.FetchCheckedException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestOutcome;
import com.eldatra.wrap.extract.Idt;
import com.eldatra.xmltransformer.data.Transformation;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExtractedDataTransformerException extends FetchCheckedException implements RequestOutcome {
	/**
	 * Fixed render settings for the source. The document, URL, retrieval date and failed rules are
	 * shown; content, bindings, request and header are left out.
	 */
	private static final XmlOptions s_options = new XmlOptions();
	
	static {
		s_options.put("IncludeDateRetrieved", true);
		s_options.put("IncludeBindings", false);
		s_options.put("IncludeUrl", true);
		s_options.put("IncludeContent", false);
		s_options.put("IncludeRequest", false);
		s_options.put("IncludeHeader", false);
		s_options.put("IncludeDocument", true);
		s_options.put("IncludeFailedRules", true);
	}
	private TransformedDataSource m_source;
	private String m_type;
	private Transformation m_transformation;
	
	public ExtractedDataTransformerException(Throwable t, TransformedDataSource source, String type, Transformation transformation) {
		super(t);
		m_source = source;
		m_type = type;
		m_transformation = transformation;
	}
	
	public ExtractedDataTransformerException(String s, TransformedDataSource source, String type, Transformation transformation) {
		super(s);
		m_source = source;
		m_type = type;
		m_transformation = transformation;
	}
	
	public TransformedDataSource getSource() {
		return m_source;
	}
	
	public String getType() {
		return m_type;
	}
	
	public Transformation getTransformation() {
		return m_transformation;
	}
	
	public Idt getIdt() {
		return getSource().getIdt();
	}
	
	public Document getDocument() {
		return getIdt().getDocument();
	}
	
	@Override
	public DocumentRequest getRequest() {
		// Satisfies RequestOutcome by reaching the request through the source's Idt.
		return getIdt().getRequest();
	}

	/**
	 * The cxoOrNull argument is not used; each child is built with s_options.
	 */
	protected Node getDetailsAsXmlNode(String nodeNameOrNull, org.w3c.dom.Document xmlDocument, XmlOptions cxoOrNull) {
		if (nodeNameOrNull == null) {
			nodeNameOrNull = "Details";
		}
		Element rootNode = xmlDocument.createElement(nodeNameOrNull);
		rootNode.appendChild(getTypeAsXmlNode(null, xmlDocument, s_options));
		rootNode.appendChild(getSourceAsXmlNode(null, xmlDocument, s_options));
		rootNode.appendChild(getTransformationAsXmlNode(null, xmlDocument, s_options));
		return rootNode;
	}
	
	public Node getTypeAsXmlNode(String nodeNameOrNull, org.w3c.dom.Document xmlDocument, XmlOptions cxoOrNull) {
		if (nodeNameOrNull == null) {
			nodeNameOrNull = "Type";
		}
		return Nodes.newElement(xmlDocument, nodeNameOrNull, getType());
	}
	
	public Node getTransformationAsXmlNode(String nodeNameOrNull, org.w3c.dom.Document xmlDocument, XmlOptions cxoOrNull) {
		if (nodeNameOrNull == null) {
			nodeNameOrNull = "Transformation";
		}
		String transformationString = "";
		// A null transformation, as ExtractedDataTransformer passes when it wraps a failure,
		// yields an empty Transformation element.
		if (getTransformation() != null) {
			transformationString = getTransformation().toDisplayString();
		}
		return Nodes.newElement(xmlDocument, nodeNameOrNull, transformationString);
	}
	
	public Node getSourceAsXmlNode(String nodeNameOrNull, org.w3c.dom.Document xmlDocument, XmlOptions cxoOrNull) {
		// An Xmlizable source such as TransformedData draws itself and picks its own default name
		// when nodeNameOrNull is null. Any other source becomes a Source element holding its
		// toString text.
		if (getSource() instanceof Xmlizable) {
			Xmlizable xmlizable = (Xmlizable) getSource();
			return xmlizable.toXmlNode(nodeNameOrNull, xmlDocument, s_options);
		}
		if (nodeNameOrNull == null) {
			nodeNameOrNull = "Source";
		}
		String sourceString = getSource().toString();
		return Nodes.newElement(xmlDocument, nodeNameOrNull, sourceString);
	}
	
	protected boolean shouldIncludeStackTrace() {
		return true;
	}
}
