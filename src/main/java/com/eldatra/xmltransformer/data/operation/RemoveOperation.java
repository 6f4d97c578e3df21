/*
 * Deletes an element or an attribute from the DOM. By default an element's children are lifted
 * into its parent at its position before the element goes. With the descendents flag set, the
 * whole subtree is dropped. Only the lifted children are recorded in the context as affected.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RemoveOperation extends AbstractAlterStructureOperation {

	/**
	 * false keeps the children by moving them up; true removes them with the element.
	 */
	private boolean m_removeDescendents;

	RemoveOperation() {
		m_removeDescendents = false;
	}

	/**
	 * Clone an operation.
	 */

	public Object clone() throws CloneNotSupportedException {
		RemoveOperation operation = (RemoveOperation) super.clone();
		// The clone copies the flag through the setter, which also fires a change event on the
		// clone.
		operation.setRemoveDescendents(shouldRemoveDescendents());
		return operation;
	}

	public void setRemoveDescendents(boolean removeDescendents) {
		m_removeDescendents = removeDescendents;
		fireChangeEventOccurred();
	}

	public boolean shouldRemoveDescendents() {
		return m_removeDescendents;
	}

	protected void applyToNode(Node node, Context context) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE: {
			Node parentNode = node.getParentNode();
			// A removed element needs an element parent. The document element, whose parent is the
			// document, is refused with its own message.
			if (parentNode.getNodeType() != Node.ELEMENT_NODE) {
				if (parentNode.getNodeType() == Node.DOCUMENT_NODE) {
					throw new FetchRuntimeException("Root node of the document cannot be removed.");
				} else {
					throw new FetchRuntimeException("Unexpected node was attempted to be removed.");
				}
			} else {
				if (!shouldRemoveDescendents()) {

					// getFirstChild is read again each pass because insertBefore moves the child
					// out of node. Inserting each child before node keeps their order:
					// <p><a><b/><c/></a></p> becomes <p><b/><c/></p>.
					for (Node childNode = node.getFirstChild(); childNode != null; childNode = node.getFirstChild()) {
						parentNode.insertBefore(childNode, node);
						// Each lifted child, including text nodes, is recorded so later processing
						// sees it in its new place.
						context.addToNodesAffectedAfter(childNode);
					}
				}

				// By this point node is empty unless descendents are to be removed.
				parentNode.removeChild(node);

			}
		}
			break;
		case Node.ATTRIBUTE_NODE: {
			// Attributes have no parent node, so they are detached through their owner element.
			// Nothing is added to the context here.
			Element ownerElement = ((Attr) node).getOwnerElement();
			ownerElement.removeAttributeNode((Attr) node);
		}
			break;
		// Other node types, such as text, are rejected.
		default: {
			throw new FetchRuntimeException("Unexpected node: " + node);
		}
		}
	}

	
}
