/*
 * Merges sibling elements that share a grouping value into a single element. apply clones the
 * input document, finds the matching nodes in the clone and buckets them by parent; within each
 * parent it buckets again by the first value that the grouping retriever yields for each node. For
 * every group, the children of the later members are moved into the first member and the later
 * members are removed, so the original document is not changed. The first node of each group is
 * recorded as affected.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GroupOperation extends AbstractAlterStructureOperation {

	private NodeRetriever m_groupingValue = null;

	GroupOperation() {
	}

	/**
	 * The grouping retriever is cloned as well, so the copy does not share it; a null retriever
	 * stays null.
	 */
	public Object clone() throws CloneNotSupportedException {
		GroupOperation operation = (GroupOperation)super.clone();
		if (this.getGroupingValue() != null) {
			operation.setGroupingValue((NodeRetriever)this.getGroupingValue().clone());
		}
		return operation;
	}

	public NodeRetriever getGroupingValue() {
		return m_groupingValue;
	}

	public void setGroupingValue(NodeRetriever groupingValue) {
		m_groupingValue = groupingValue;
		fireChangeEventOccurred();
	}

	/**
	 * The shown apply does its own traversal and never calls this per-node hook.
	 */
	protected void applyToNode(Node node, Operation.Context context) {
		throw new FetchRuntimeException("Should not get here.");
	}

	public TransformedDocument apply(
		TransformedDocument docBefore,
		Set nodesAffectedBefore,
		Set nodesAffectedAfter)
		throws InvalidFormatException {
			
		// Documents whose format is not among the accepted input formats are refused before any
		// cloning.
		if (! getType().getInputFormatsAccepted().contains(docBefore.getFormat())) {
			throw new InvalidFormatException(this, docBefore);
		}

		Document xmlDocBefore = docBefore.getXmlDocument();
		// All changes are made on this copy, and nodes are looked up in it so that moves and
		// removals touch only the copy.
		Document xmlDocAfter = Nodes.clone(xmlDocBefore);

		Context context =
			buildContext(
				xmlDocBefore,
				xmlDocAfter,
				nodesAffectedBefore,
				nodesAffectedAfter);

		buildNodesAffectedBefore(context);
		buildNodesAffectedAfter(context);

		//	List of matching nodes
		List nodes = getNodesFilteredByCondition(xmlDocAfter);

		Map parentNodeToGroupedNodeList = Utils.buildParentNodeToChildNodeMap(nodes);

		//	For each entry in parentNodeToGroupedNodeList:
		//		Examine child nodes of parent
		//		If the grouping value of child nodes matches,
		//			- group these child nodes by moving all children from one child node to another
		//			- remove the child nodes that are subsumed
		Iterator iter = parentNodeToGroupedNodeList.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			Node parentNode = (Node)entry.getKey();
			List nodeList = (List)entry.getValue();

			Map groupingValueToGroupedNodeList = new HashMap();
			Iterator iter2 = nodeList.iterator();
			while (iter2.hasNext()) {
				Node node = (Node)iter2.next();
				List relativeNodeValues =
					Utils.getRelativeNodeValues(node, getGroupingValue());
				String value = "";
				// A node whose grouping value yields nothing falls into the group keyed by the
				// empty string, so all such siblings are merged together.
				if (! relativeNodeValues.isEmpty()) {
					value = (String)relativeNodeValues.get(0);
				}

				List groupedNodes =
					(List)groupingValueToGroupedNodeList.get(value);
				if (groupedNodes == null) {
					groupedNodes = new ArrayList();
					groupingValueToGroupedNodeList.put(value, groupedNodes);
				}
				groupedNodes.add(node);
			}

			// The groups are visited in HashMap order, which is arbitrary, but each group keeps
			// its nodes in the order they were collected.
			Iterator iter3 = groupingValueToGroupedNodeList.values().iterator();
			while (iter3.hasNext()) {
				List groupedNodes = (List)iter3.next();
				
				// The first member collected stays in place and receives the others' children; for
				// members A, B and C with the same value, B's and C's children are appended to A
				// and then B and C are removed.
				Element firstNodeInGroup = (Element)groupedNodes.get(0);
				context.addToNodesAffectedAfter(firstNodeInGroup);

				for (int i = 1; i < groupedNodes.size(); i++) {
					Element anotherNode = (Element)groupedNodes.get(i);
					
					Utils.moveChildren(
						anotherNode,
						firstNodeInGroup,
						false);
					anotherNode.getParentNode().removeChild(anotherNode);
				}
			}
		}
		
		return new TransformedDocument(xmlDocAfter);
	}
}
