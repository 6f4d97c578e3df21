/*
 * Applies a cleanup of Windows-1252 characters to an element, attribute or text node, as either
 * raw characters, decimal numeric character references or hex numeric character references.
 * applyToNode flattens the node's value to a string and checks that exactly one of the two modes,
 * replace with the Unicode equivalent or remove, is chosen. It then runs the enabled fixes in
 * turn, each on the output of the one before. The result is written back into the node or, for
 * elements, into a new copy placed before it, and the changed node is recorded in the context.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.Windows1252;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import org.w3c.dom.Node;

public class FixWindows1252CharactersOperation extends AbstractAlterNodeOperation {

	private boolean m_fixChars = false;
	private boolean m_fixDecimalNumericCharRefs = false;
	private boolean m_fixHexNumericCharRefs = false;
	private boolean m_replaceWithUnicodeEquivalent = false;
	private boolean m_remove = false;
	private boolean m_newNodeForResult = false;
	
	/**
	 * Package-private, so instances are built from within this package.
	 */
	FixWindows1252CharactersOperation() {
	}

	public Object clone() throws CloneNotSupportedException {
		// The flags are copied through the setters, so the copy also fires its own change event
		// once per flag.
		FixWindows1252CharactersOperation operation =
			(FixWindows1252CharactersOperation)super.clone();
		operation.setFixChars(isFixChars());
		operation.setFixDecimalNumericCharRefs(isFixDecimalNumericCharRefs());
		operation.setFixHexNumericCharRefs(isFixHexNumericCharRefs());
		operation.setReplaceWithUnicodeEquivalent(isReplaceWithUnicodeEquivalent());
		operation.setRemove(isRemove());
		operation.setNewNodeForResult(isNewNodeForResult());
		return operation;
	}

	public boolean isFixChars() {
		return m_fixChars;
	}

	public void setFixChars(boolean a_fixChars) {
		m_fixChars = a_fixChars;
		fireChangeEventOccurred();
	}

	public boolean isFixDecimalNumericCharRefs() {
		return m_fixDecimalNumericCharRefs;
	}

	public void setFixDecimalNumericCharRefs(boolean a_fixDecimalNumericCharRefs) {
		m_fixDecimalNumericCharRefs = a_fixDecimalNumericCharRefs;
		fireChangeEventOccurred();
	}

	public boolean isFixHexNumericCharRefs() {
		return m_fixHexNumericCharRefs;
	}

	public void setFixHexNumericCharRefs(boolean a_fixHexNumericCharRefs) {
		m_fixHexNumericCharRefs = a_fixHexNumericCharRefs;
		fireChangeEventOccurred();
	}

	public boolean isReplaceWithUnicodeEquivalent() {
		return m_replaceWithUnicodeEquivalent;
	}

	public void setReplaceWithUnicodeEquivalent(boolean a_replaceWithUnicodeEquivalent) {
		m_replaceWithUnicodeEquivalent = a_replaceWithUnicodeEquivalent;
		fireChangeEventOccurred();
	}

	public boolean isRemove() {
		return m_remove;
	}

	public void setRemove(boolean a_remove) {
		m_remove = a_remove;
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
		// The node type is checked before the mode flags, so an unsupported node type fails even
		// when no mode is chosen.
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

		String resultStr = sourceStr;
		// The two modes are mutually exclusive; choosing both is a configuration error rather than
		// a silent preference for one.
		if (isReplaceWithUnicodeEquivalent() && isRemove()) {
			throw new FetchRuntimeException("Must choose either 'Replace With Unicode Equivalent' or 'Remove'.");
		}
		// With neither mode chosen the node is left untouched and nothing is added to the affected
		// nodes.
		if (!isReplaceWithUnicodeEquivalent() && !isRemove()) {
			return;
		}

		// The fixes run in a fixed order, characters, then decimal references, then hex
		// references, each reading the previous result; with Remove plus the character and hex
		// flags, removeWindows1252 runs first and removeWindows1252HexNum then works on its
		// output. If no fix flag is set, resultStr still equals sourceStr and is written back
		// unchanged.
		if (isFixChars()) {
			if (isReplaceWithUnicodeEquivalent()) {
				resultStr = Windows1252.replaceWindows1252WithUnicode(resultStr);
			} else if (isRemove()) {
				resultStr = Windows1252.removeWindows1252(resultStr);
			}
		}	
		if (isFixDecimalNumericCharRefs()) {
			if (isReplaceWithUnicodeEquivalent()) {
				resultStr = Windows1252.replaceWindows1252DecNumWithUnicodeDecNum(resultStr);
			} else if (isRemove()) {
				resultStr = Windows1252.removeWindows1252DecNum(resultStr);
			}
		}	
		if (isFixHexNumericCharRefs()) {
			if (isReplaceWithUnicodeEquivalent()) {
				resultStr = Windows1252.replaceWindows1252HexNumWithUnicodeHexNum(resultStr);
			} else if (isRemove()) {
				resultStr = Windows1252.removeWindows1252HexNum(resultStr);
			}
		}	

		if (isNewNodeForResult()) {
			createNewNodeWithResultStr(a_node, resultStr, a_context);
		} else {
			replaceNodeValueWithResultStr(a_node, resultStr, a_context);
		}
	}

	
	/**
	 * Only elements can be duplicated: a deep clone is inserted as the previous sibling and its
	 * text set to the result, while the original keeps its old value. Attributes and text nodes
	 * throw here.
	 */
	private void createNewNodeWithResultStr(Node a_node, String a_resultStr, Context a_context) {
		switch (a_node.getNodeType()) {
			case Node.ELEMENT_NODE :
				{
					Node newNode = a_node.cloneNode(true);
					// The node returned by insertAsPriorSibling is the one used afterwards, so the
					// text and the affected-node entry go to the inserted node.
					newNode = Nodes.insertAsPriorSibling(a_node, newNode);
					Nodes.setChildTextNodeValue(newNode, a_resultStr);
					a_context.addToNodesAffectedAfter(newNode);
					break;
				}
			
			default :
				throw new FetchRuntimeException(
					"\"Create New Node for Result\" not supported for node type: "
						+ Nodes.getNodeTypeAsString(a_node));
		}
	}
	
	/**
	 * Elements get their child text replaced, while attributes and text nodes take the result as
	 * their own node value.
	 */
	private void replaceNodeValueWithResultStr(Node a_node, String a_resultStr, Context a_context) {
		switch (a_node.getNodeType()) {
			case Node.ELEMENT_NODE :
				Nodes.setChildTextNodeValue(a_node, a_resultStr);
				a_context.addToNodesAffectedAfter(a_node);
				break;

			case Node.ATTRIBUTE_NODE :
			case Node.TEXT_NODE :
				a_node.setNodeValue(a_resultStr);
				a_context.addToNodesAffectedAfter(a_node);
				break;
		}
	}
}
