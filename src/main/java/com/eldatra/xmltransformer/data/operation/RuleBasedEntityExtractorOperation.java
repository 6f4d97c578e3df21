/*
 * Replaces an element's text with what RuleBasedExtractor.extractDate returns for that text in a
 * chosen language. The language is either a fixed name or an XPath read against each node. With
 * the new-node option, a new sibling with the same name holds the result and the original stays.
 * Otherwise the element's children are replaced by the result text.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.parsers.rulebased.Language;
import com.eldatra.other.dom.Nodes;
import com.eldatra.rulebasedparser.extract.RuleBasedExtractor;
import com.eldatra.xmltransformer.data.Utils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RuleBasedEntityExtractorOperation extends AbstractAlterNodeOperation {

	private static Logger s_logger = Logger.getLogger(RuleBasedEntityExtractorOperation.class);  

	
	
	/**
	 * A Language constant name, or an escaped XPath when the text contains "<"; see
	 * getLanguageValue.
	 */
	private String m_language;
	/**
	 * true inserts a new sibling for the result; false overwrites the source element's content.
	 */
	private boolean m_newNodeForResult;

	RuleBasedEntityExtractorOperation() {
		// Default is the name of ENGLISH_US, so valueOf below can resolve it.
		m_language = Language.ENGLISH_US.toString();
		m_newNodeForResult = false;
	}

	public String getLanguage() {
		return m_language;
	}

	public void setLanguage(String a_language) {
		m_language = a_language;
		fireChangeEventOccurred();
	}

	public boolean isNewNodeForResult() {
		return m_newNodeForResult;
	}

	public void setNewNodeForResult(boolean a_newNodeForResult) {
		m_newNodeForResult = a_newNodeForResult;
		fireChangeEventOccurred();
	}

	/**
	 * Clone an operation.
	 */
	public Object clone() throws CloneNotSupportedException {
		RuleBasedEntityExtractorOperation operation = (RuleBasedEntityExtractorOperation) super.clone();
		operation.setLanguage(getLanguage());
		operation.setNewNodeForResult(isNewNodeForResult());
		return operation;
	}

	protected void applyToNode(Node a_node, Context a_context) {
		// Runs first, so a non-element node throws before the DOM is changed.
		String sourceStr = getSourceStr(a_node);
		String xmlStr = "";
		
		// The name is resolved for each node, so an XPath-based language can differ from row to
		// row.
		Language language = Language.valueOf(getLanguageValue(a_node));

		xmlStr = RuleBasedExtractor.extractDate(sourceStr,language);

		Document doc = a_node.getOwnerDocument();

		if (isNewNodeForResult()) {
			Node newNode = null;
			// The new element takes the source element's name and holds the extracted string as
			// text.
			newNode = Nodes.newElement(doc, a_node.getNodeName(), xmlStr);
			// Inserted before the source element, so for <d>x</d> the result is
			// <d>result</d><d>x</d>.
			a_node.getParentNode().insertBefore(newNode, a_node);
			a_context.addToNodesAffectedAfter(newNode);
		} else {
			// remove old child nodes
			Nodes.removeAllChildren(a_node);
			Nodes.setChildTextNodeValue(a_node, xmlStr);
			a_context.addToNodesAffectedAfter(a_node);
		}
	}

	private String getSourceStr(Node a_node) {
		String sourceStr = null;
		switch (a_node.getNodeType()) {
		case Node.ELEMENT_NODE:
			// Only elements are read, via their flattened text value.
			sourceStr = Utils.getNodeFlattenedValue(a_node);
			break;
		default:
			throw new FetchRuntimeException("Node type: " + Nodes.getNodeTypeAsString(a_node)
					+ " currently not supported");
		}
		return sourceStr;
	}

	private String getLanguageValue(Node a_node) {
		String language = getLanguage();
		// StringUtils.contains returns false for a null language, so null is passed on unchanged.
		if (StringUtils.contains(language, "<")) {
			language = Utils.getJoinedFlattenedValueFromEscapedXPath(a_node, language);
		}
		return language;
	}

}
