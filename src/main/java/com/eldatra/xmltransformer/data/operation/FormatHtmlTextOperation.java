/*
 * Turns HTML held in an element, attribute or text node into rendered text, wrapping formatted
 * parts in user-given begin and end tag strings. The flattened value of the node is the source;
 * blank sources are left alone. The rendered text either replaces all children of the node or goes
 * into a new element of the same name inserted just before it, and that node is recorded as
 * affected.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.naturallanguage.gate.HtmlUtils;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FormatHtmlTextOperation extends AbstractAlterNodeOperation {

	private String m_beginFormatTags = "";
	private String m_endFormatTags = "";
	private boolean m_newNodeForResult = false;
	
	FormatHtmlTextOperation() {
	}

	public Object clone() throws CloneNotSupportedException {
		FormatHtmlTextOperation operation =
			(FormatHtmlTextOperation)super.clone();
		operation.setBeginFormatTags(getBeginFormatTags());
		operation.setEndFormatTags(getEndFormatTags());
		operation.setNewNodeForResult(isNewNodeForResult());
		return operation;
	}

	public String getBeginFormatTags() {
		return m_beginFormatTags;
	}

	public void setBeginFormatTags(String a_beginFormatTags) {
		m_beginFormatTags = a_beginFormatTags;
		fireChangeEventOccurred();
	}

	public String getEndFormatTags() {
		return m_endFormatTags;
	}

	public void setEndFormatTags(String a_endFormatTags) {
		m_endFormatTags = a_endFormatTags;
		fireChangeEventOccurred();
	}

	public boolean isNewNodeForResult() {
		return m_newNodeForResult;
	}
	
	public void setNewNodeForResult(boolean a_newNodeForResult) {
		m_newNodeForResult = a_newNodeForResult;
		fireChangeEventOccurred();
	}
	
	protected void applyToNode(Node a_node, Context a_context) {
		String sourceStr = getSourceStr(a_node);
		String resultStr = "";
		
		// Blank or whitespace-only input produces no change and no affected node.
		if (StringUtils.isNotBlank(sourceStr)) {
			resultStr = HtmlUtils.getRenderedText(sourceStr, getBeginFormatTags(), getEndFormatTags());
			
			Document doc = a_node.getOwnerDocument();
			
			if (isNewNodeForResult()) {
				Node newNode = null;
				// The new element takes the original node's name and holds the rendered text; the
				// original stays in place after it with its old content.
				newNode = Nodes.newElement(doc, a_node.getNodeName(), resultStr);
				a_node.getParentNode().insertBefore(newNode, a_node);
				a_context.addToNodesAffectedAfter(newNode);
			} else {
				// All existing children are removed first, so any markup under the node is
				// replaced by the single rendered text value.
				Nodes.removeAllChildren(a_node);
				Nodes.setChildTextNodeValue(a_node, resultStr);
				a_context.addToNodesAffectedAfter(a_node);
			}
		}
	}

	/**
	 * Flattens the node to a single string; node types other than element, attribute and text
	 * throw.
	 */
	private String getSourceStr(Node a_node) {
		String sourceStr = "";
		
		switch (a_node.getNodeType()) {
			case Node.ELEMENT_NODE :
			case Node.ATTRIBUTE_NODE :
			case Node.TEXT_NODE :
				sourceStr = Utils.getNodeFlattenedValue(a_node);
				break;
			default :
				throw new FetchRuntimeException(
					"Node type: "
						+ Nodes.getNodeTypeAsString(a_node)
						+ "currently not supported");
		}

		return sourceStr;
	}
}
