/*
 * Result of one transformation step: the type name, the source it came from, the output document,
 * and for custom steps the TransformationResult. A TransformedData can itself be a source, so
 * steps form a chain that ends at an Idt or a FlattenedData. getIdt and getRequest delegate down
 * the chain, isTransformedFrom searches it, and getTransformedDataChain lists it oldest first.
 * Instances are rendered into other XML documents through Xmlizable.
 */
package com.eldatra.wrap.transform;

import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.extract.FlattenedData;
import com.eldatra.wrap.extract.Idt;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.apply.TransformationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TransformedData implements TransformedDataSource, Xmlizable {
	public static final String TYPE_EXECUTION_INPUT = "executionInput";
	public static final String TYPE_EXTRACTED_DATA = "extractedData";
	public static final String TYPE_FLATTENED_DATA = "flattenedData";
	public static final String TYPE_FLATTENED_ANCESTOR_AND_FLATTENED_DATA = "flattenedAncestorAndFlattenedData";
	public static final String TYPE_CUSTOM_TRANSFORMATION = "customTransformation";
	private String m_transformationType;
	private TransformedDataSource m_source;
	private TransformationResult m_transformationResult;
	private TransformedDocument m_transformedDocument;
	
	/**
	 * Package-private, so only code in this package builds instances. When a result is given, its
	 * output becomes the document and transformedDocumentOrNull is ignored.
	 */
	TransformedData(String type, TransformedDataSource source, TransformationResult transformationResultOrNull, TransformedDocument transformedDocumentOrNull) {
		m_transformationType = type;
		m_source = source;
		m_transformationResult = transformationResultOrNull;
		if (transformationResultOrNull != null) {
			m_transformedDocument = transformationResultOrNull.getOutput();
		}
		else {
			m_transformedDocument = transformedDocumentOrNull;
		}
	}
	
	public String getTransformationType() {
		return m_transformationType;
	}
	
	public TransformedDataSource getSource() {
		return m_source;
	}
	
	public TransformationResult getTransformationResult() {
		return m_transformationResult;
	}
	
	public TransformedDocument getTransformedDocument() {
		return m_transformedDocument;
	}
	
	public Transformation getTransformation() {
		Transformation transformation = null;
		if (getTransformationResult() != null) {
			transformation = getTransformationResult().getTransformation();
		}
		return transformation;
	}
	
	public boolean sourceIsIdt() {
		return getSource() instanceof Idt;
	}
	
	public boolean sourceIsFlattenedData() {
		return getSource() instanceof FlattenedData;
	}

	public boolean sourceIsTransformedData() {
		return getSource() instanceof TransformedData;
	}
	
	@Override
	public DocumentRequest getRequest() {
		return getSource().getRequest();
	}
	
	@Override
	public Idt getIdt() {
		return getSource().getIdt();
	}
	
	/**
	 * Custom means a result is held, not that the type string says so; predefined steps pass a
	 * null result.
	 */
	public boolean isCustomTransformation() {
		return getTransformationResult() != null;
	}
	
	public boolean isPredefinedTransformation() {
		return !isCustomTransformation();
	}
	
	public Node toXmlNode(String nodeNameOrNull, Document xmlDocument) {
		return toXmlNode(nodeNameOrNull, xmlDocument, null);
	}

	@Override
	public Node toXmlNode(String nodeNameOrNull, Document xmlDocument, XmlOptions cxoOrNull) {
		TransformedDocument transformedDocument = getTransformedDocument();
		Document dataAsXmlDocument = transformedDocument.getXmlDocument();
		Element xmlElement = null;
		if (dataAsXmlDocument != null) {
			xmlElement = dataAsXmlDocument.getDocumentElement();
			// importNode makes a deep copy owned by xmlDocument, because the root belongs to
			// another document and cannot be appended directly. nodeNameOrNull is ignored on this
			// path.
			xmlElement = (Element)xmlDocument.importNode(xmlElement, true);
		}
		else {
			// With no XML document, the text is wrapped as a Value inside a TransformedData
			// element, or inside the given node name.
			if (nodeNameOrNull == null) {
				nodeNameOrNull = "TransformedData";
			}
			xmlElement = xmlDocument.createElement(nodeNameOrNull);
			xmlElement.appendChild(Nodes.newElement(xmlDocument, "Value", transformedDocument.getText()));
		}
		return xmlElement;
	}
	
	public boolean isTransformedDirectlyFrom(TransformedData possibleSource) {
		// TransformedData declares no equals and extends nothing, so this is an identity test.
		return possibleSource.equals(getSource());
	}
	
	public boolean isTransformedFrom(TransformedData possibleAncestor) {
		boolean isTransformedFrom = false;
		if (isTransformedDirectlyFrom(possibleAncestor)) {
			isTransformedFrom = true;
		}
		else if (sourceIsTransformedData()) {
			isTransformedFrom = ((TransformedData)getSource()).isTransformedFrom(possibleAncestor);
		}
		return isTransformedFrom;
	}
	
	public TransformedDataChain getTransformedDataChain() {
		List transformedDataList = new ArrayList();
		TransformedData transformedData = this;
		while (transformedData != null) {
			transformedDataList.add(transformedData);
			if (transformedData.sourceIsTransformedData()) {
				transformedData = (TransformedData)transformedData.getSource();
			}
			else {
				transformedData = null;
			}
		}
		// The walk collects the newest step first, so reversing puts the earliest step first. For
		// custom C made from extractedData E made from an Idt, the walk gives C, E and the chain
		// holds E, C, with the Idt left out.
		Collections.reverse(transformedDataList);
		return new TransformedDataChain(transformedDataList);
	}
}
