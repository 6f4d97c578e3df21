/*
 * Turns extraction output into TransformedData that holds an XML document, through one shared
 * instance from getCurrent. transform dispatches on the type string. The three predefined types
 * build XML directly from the source's Idt or its flattened form. A custom type first lifts a raw
 * Idt or FlattenedData to the matching predefined form, then runs the given Transformation over
 * that document. Each result keeps its source, so custom results chain back to the predefined data
 * they came from.
 */
package com.eldatra.wrap.transform;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.wrap.document.request.RequestBindingSet;
import com.eldatra.wrap.extract.FlattenedData;
import com.eldatra.wrap.extract.FlattenerException;
import com.eldatra.wrap.extract.Idt;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.apply.TransformationResult;
import com.eldatra.xmltransformer.data.apply.Transformer;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExtractedDataTransformer {
	private static ExtractedDataTransformer s_current = new ExtractedDataTransformer();
	
	public static ExtractedDataTransformer getCurrent() {
		return s_current;
	}
	
	private ExtractedDataTransformer() {
	}
	
	public TransformedData transform(TransformedDataSource source, String type, Transformation customTransformationOrNull, XmlOptions xmlOptionsOrNull, String tableNameOrNull) throws ExtractedDataTransformerException {
		try {
			// TYPE_EXTRACTED_DATA and TYPE_FLATTENED_DATA pass the XML options but no table name;
			// the ancestor type below takes the table name and drops the options.
			if (type.equals(TransformedData.TYPE_EXTRACTED_DATA)) {
				return transformPredefined(source, type, xmlOptionsOrNull, null);
			}
			else if (type.equals(TransformedData.TYPE_FLATTENED_DATA)) {
				return transformPredefined(source, type, xmlOptionsOrNull, null);
			}
			else if (type.equals(TransformedData.TYPE_FLATTENED_ANCESTOR_AND_FLATTENED_DATA)) {
				return transformPredefined(source, type, null, tableNameOrNull);
			}
			else if (type.equals(TransformedData.TYPE_CUSTOM_TRANSFORMATION)) {
				// An Idt is turned into extractedData first. That result is TransformedData, so
				// the FlattenedData test below is false for it and it goes straight to
				// transformCustom.
				if (source instanceof Idt) {
					source = transform(source, TransformedData.TYPE_EXTRACTED_DATA, null, xmlOptionsOrNull, null);
				}
				if (source instanceof FlattenedData) {
					source = transform(source, TransformedData.TYPE_FLATTENED_DATA, null, xmlOptionsOrNull, null);
				}
				if (source instanceof TransformedData) {
					TransformedData sourceAsTransformedData = (TransformedData) source;
					return transformCustom(sourceAsTransformedData, type, customTransformationOrNull);
				}
				throw new FetchRuntimeException("Unexpected source type: '" + source + "'.");
			}
			throw new FetchRuntimeException("Unexpected transformation type: '" + type + "'.");
		}
		catch (Throwable t) {
			throw new ExtractedDataTransformerException(t, source, type, null);
		}
	}
	
	private TransformedData transformPredefined(TransformedDataSource source, String type, XmlOptions xmlOptionsOrNull, String tableNameOrNull) throws FlattenerException {
		boolean ignoreCase = true;
		Document xmlDoc = Nodes.newDocument();
		if (type.equals(TransformedData.TYPE_EXTRACTED_DATA)) {
			Idt idt = source.getIdt();
			Node idtAsXmlNode = idt.toXmlNode(null, xmlDoc, xmlOptionsOrNull);
			xmlDoc.appendChild(idtAsXmlNode);
		}
		else if (type.equals(TransformedData.TYPE_FLATTENED_DATA)) {
			FlattenedData flattenedData = getFlattenedData(source);
			Node flattenedDataAsXmlNode = flattenedData.toXmlNode(null, xmlDoc, xmlOptionsOrNull);
			xmlDoc.appendChild(flattenedDataAsXmlNode);
		}
		else if (type.equals(TransformedData.TYPE_FLATTENED_ANCESTOR_AND_FLATTENED_DATA)) {
			FlattenedData flattenedData = getFlattenedData(source);
			List attributeList = flattenedData.getEctAttributes(true, ignoreCase);
			// Builds FeedData/Tables/<tableName>/Data with one Row per tuple, and in each Row one
			// element per attribute holding a Value child. For a table named Orders, the path runs
			// FeedData, Tables, Orders, Data, Row, the attribute element, then Value.
			Element feedDataElement = (Element) xmlDoc.appendChild(Nodes.newElement(xmlDoc, "FeedData"));
			Element tablesElement = (Element) feedDataElement.appendChild(Nodes.newElement(xmlDoc, "Tables"));
			// The name is checked only after flattening and after the outer elements are built, so
			// a missing name still costs a flatten.
			if (tableNameOrNull == null) {
				throw new FetchRuntimeException("Table name not supplied for predefined transformation type: '" + type + "'.");
			}
			Element tableElement = (Element) tablesElement.appendChild(Nodes.newElement(xmlDoc, tableNameOrNull));
			Element dataElement = (Element) tableElement.appendChild(Nodes.newElement(xmlDoc, "Data"));
			for (Iterator i = flattenedData.getTuples().iterator(); i.hasNext();) {
				FlattenedData.Tuple tuple = (FlattenedData.Tuple) i.next();
				Element rowElement = (Element) dataElement.appendChild(Nodes.newElement(xmlDoc, "Row"));
				for (Iterator j = attributeList.iterator(); j.hasNext();) {
					String attributeName = (String) j.next();
					// The value is looked up by the full name, as the binding is stored; only the
					// element name drops the prefix.
					String attributeValue = tuple.getValue(attributeName, ignoreCase, true);
					attributeName = RequestBindingSet.getNameWithoutPrefix(attributeName);
					Element attributeNameElement = (Element) rowElement.appendChild(Nodes.newElement(xmlDoc, attributeName));
					attributeNameElement.appendChild(Nodes.newElement(xmlDoc, "Value", attributeValue));
				}
			}
		}
		// The null result marks this step as predefined, because TransformedData decides
		// isCustomTransformation from the result, not from the type.
		return new TransformedData(type, source, null, new TransformedDocument(xmlDoc));
	}
	
	private TransformedData transformCustom(TransformedData source, String type, Transformation customTransformation) {
		TransformedDocument input = source.getTransformedDocument();
		TransformationResult transformationResult = Transformer.getCurrent().transform(input, customTransformation);
		// The output document comes from the result, so none is passed. The type is always custom,
		// whatever type was requested.
		return new TransformedData(TransformedData.TYPE_CUSTOM_TRANSFORMATION, source, transformationResult, null);
	}
	
	private FlattenedData getFlattenedData(TransformedDataSource source) throws FlattenerException {
		// Flattened input is reused as it is; any other source is flattened afresh from its Idt on
		// each call.
		if (source instanceof FlattenedData) {
			return (FlattenedData) source;
		}
		return FlattenedData.flatten(source.getIdt());
	}
}
