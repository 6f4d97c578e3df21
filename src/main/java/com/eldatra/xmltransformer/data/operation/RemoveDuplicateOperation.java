/*
 * Drops repeated rows from the element it is applied to. Each child element's key is read from the
 * configured NodeRetriever relative to that row. The first row with a given key is kept, and every
 * later row with an equal key is removed, in document order.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class RemoveDuplicateOperation extends AbstractAlterListStructureOperation {

	/**
	 * Starts as null and is set through setDuplicateKey.
	 */
	private NodeRetriever m_duplicateKey;

	RemoveDuplicateOperation() {
		m_duplicateKey = null;
	}

	/**
	 * Clone an operation.
	 */

	public Object clone() throws CloneNotSupportedException {
		RemoveDuplicateOperation operation = (RemoveDuplicateOperation) super.clone();
		// The clone gets the same NodeRetriever reference, and the setter fires a change event on
		// the clone.
		operation.setDuplicateKey(getDuplicateKey());
		return operation;
	}

	public NodeRetriever getDuplicateKey() {
		return m_duplicateKey;
	}

	public void setDuplicateKey(NodeRetriever a_duplicateKey) {
		m_duplicateKey = a_duplicateKey;
		fireChangeEventOccurred();
	}

	protected void applyToNode(Node a_node, Context a_context) {
		// Only elements hold rows; any other node type stops the operation before anything is
		// removed.
		if (a_node.getNodeType() != Node.ELEMENT_NODE) {
			throw new FetchRuntimeException("Remove Duplicate operation not supported for node type: "
					+ Nodes.getNodeTypeAsString(a_node));
		}
		List rowList = Nodes.getChildElementsAsList(a_node);
		List duplicateKeyList = new ArrayList();
		for (Iterator iter = rowList.iterator(); iter.hasNext();) {
			Node currRow = (Node) iter.next();
			// The key is the joined flattened value of the nodes the retriever selects under this
			// row, so rows compare by that text alone.
			String duplicateKey = Utils.getRelativeNodesJoinedFlattenedValue(getDuplicateKey(), currRow);
                        
			// Keys compare by String equality in a linear scan. For keys A, B, A the third row is
			// removed and rows one and two stay.
			if (duplicateKeyList.contains(duplicateKey)) {
				currRow.getParentNode().removeChild(currRow);
			} else {
				duplicateKeyList.add(duplicateKey);
			}

		}

	}

}
