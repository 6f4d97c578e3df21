/*
 * Gives an element or an attribute a new name by swapping it for a renamed node built by Utils.
 * Only the replacement is recorded as affected.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.xmltransformer.data.Utils;

import org.w3c.dom.Node;

public class RenameOperation extends AbstractAlterNodeOperation {

	private String m_newName;

	RenameOperation() {
		// Default name used until setNewName is called.
		m_newName = "NewName";
	}

	/**
	 * Clone an operation.
	 */

	public Object clone() throws CloneNotSupportedException {
		RenameOperation operation = (RenameOperation) super.clone();
		operation.setNewName(getNewName());
		return operation;
	}

	public String getNewName() {
		return m_newName;
	}

	public void setNewName(String newName) {
		m_newName = newName;
		fireChangeEventOccurred();
	}

	protected void applyToNode(Node node, Context context) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
		case Node.ATTRIBUTE_NODE: {
			// The passed node is replaced, so only newNode, the one recorded here, stays in the
			// document.
			Node newNode = Utils.replaceNodeWithRenamedNode(node, getNewName());
			context.addToNodesAffectedAfter(newNode);
		}

			break;
		default: {
			// The message shows the numeric DOM node type.
			throw new FetchRuntimeException("Node type currently not supported: " + node.getNodeType());
		}
		}
	}

}
