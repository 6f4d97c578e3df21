/*
 * Wraps runs of consecutive child elements that share a group key value into new elements named by
 * the group node name. Each new group is appended to the end of the list element and the rows are
 * moved into it, so afterwards the rows sit inside the groups in their original order. Both the
 * new groups and the moved rows are reported to the context as affected.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import java.util.List;

import org.w3c.dom.Node;

public class FarelogixListGroupOperation extends AbstractAlterListStructureOperation
{
	public static final String GROUP_NODE_NAME = "NEW_NODE";
	private NodeRetriever m_groupKey = null;
	private String m_groupNodeName = GROUP_NODE_NAME;

	/**
	 * Constructor for FarelogixListGroupOperation
	 */
	FarelogixListGroupOperation()
	{
		super();
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		FarelogixListGroupOperation clone = (FarelogixListGroupOperation) super.clone();

		// The clone shares the same key retriever reference.
		clone.setGroupKey(getGroupKey());
		clone.setGroupNodeName(getGroupNodeName());

		return clone;
	}

	public NodeRetriever getGroupKey()
	{
		return m_groupKey;
	}

	public void setGroupKey(NodeRetriever a_groupKey)
	{
		m_groupKey = a_groupKey;
		fireChangeEventOccurred();
	}

	public String getGroupNodeName()
	{
		return m_groupNodeName;
	}

	public void setGroupNodeName(String a_newNodeName)
	{
		m_groupNodeName = a_newNodeName;
		fireChangeEventOccurred();
	}

	/**
	 * @see com.eldatra.xmltransformer.data.operation.AbstractAlterStructureOperation#applyToNode(org.w3c.dom.Node, com.eldatra.xmltransformer.data.operation.Operation.Context)
	 */
	protected void applyToNode(Node a_node, Operation.Context a_context)
	{
		if (a_node.getNodeType() != Node.ELEMENT_NODE)
			throw new FetchRuntimeException("Farelogix List Group operation not supported for node type: " + Nodes.getNodeTypeAsString(a_node));

		if (getGroupKey() == null ||
				((XPathNodeRetriever) getGroupKey()).getXPathExpressions().size() == 0)
			return;

		List rowList = Nodes.getChildElementsAsList(a_node);

		// Starting at null makes equalsIgnoreCase return false for the first row, so the first row
		// always opens a group.
		String prevGroupValue = null;
		Node newNode = null;

		for (int i = 0; i < rowList.size(); i++)
		{
			Node currNode = (Node) rowList.get(i);

			String groupValue = Utils.getRelativeNodesJoinedFlattenedValue(getGroupKey(), currNode);

			// Only adjacent rows are merged, and case is ignored: keys A, a, B, A give three
			// groups, [A, a], [B] and [A].
			if (groupValue.equalsIgnoreCase(prevGroupValue))
			{
				//just move the node immediately
				newNode.appendChild(currNode);
			}
			else
			{
				//we have come to a new grouped value so create new node to use
				newNode = Nodes.newElement(currNode.getOwnerDocument(), getGroupNodeName());
				a_context.addToNodesAffectedAfter(newNode);
				// Each group is placed after the rows not yet processed; because appendChild also
				// detaches each row from its old parent, only the groups remain as element
				// children once the loop ends.
				a_node.appendChild(newNode);
				newNode.appendChild(currNode);			}

			prevGroupValue = groupValue;
			a_context.addToNodesAffectedAfter(currNode);
		}
	}
}
