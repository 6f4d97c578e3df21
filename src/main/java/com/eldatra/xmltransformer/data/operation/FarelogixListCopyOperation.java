/*
 * Copies a node between neighbouring child elements of a list element: for each adjacent pair of
 * rows it finds the first node the copy retriever selects relative to one row and appends a deep
 * clone of it to the other row. The copy type picks the direction, previous or next sibling, and
 * its int value is also the index into the display-string array. Every clone is reported to the
 * context as affected, and each setter fires a change event.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class FarelogixListCopyOperation extends AbstractAlterListStructureOperation
{
	public static final int TYPE_PREV_SIBLING = 0;
	public static final int TYPE_NEXT_SIBLING = 1;
	/**
	 * The order must match the type constants, because getCopyTypeAsString indexes this array by
	 * type and getCopyTypeFromString uses the list position: index 0 is the previous-sibling label
	 * and 1 is the next-sibling label.
	 */
	private static final String[] s_copyTypeStrings = {"Previous Sibling", "Next Sibling"};
	private static final List s_copyTypeStringList = Arrays.asList(s_copyTypeStrings);
	private NodeRetriever m_copyNode = null;
	private int m_copyType = TYPE_NEXT_SIBLING;

	/**
	 * This method returns the string array for CopyTypes.
	 * @return the array of Strings of CopyTypes
	 */
	public static String[] getCopyTypesAsStringArray()
	{
		return s_copyTypeStrings;
	}

	/**
	 * This method returns the String List for CopyTypes.
	 * @return the CopyTypes as Strings
	 */
	public static List getCopyTypesAsStringList()
	{
		return s_copyTypeStringList;
	}

	/**
	 * This method returns the CopyType as a string.
	 * @param a_copyType the CopyType
	 * @return the CopyType as a string.
	 */
	public static String getCopyTypeAsString(int a_copyType)
	{
		// A value outside 0..1 throws ArrayIndexOutOfBoundsException.
		return getCopyTypesAsStringArray()[a_copyType];
	}

	/**
	 * This method returns the CopyType for a string.
	 * @param a_copyTypeString the CopyType as string
	 * @return the CopyType.
	 */
	public static int getCopyTypeFromString(String a_copyTypeString)
	{
		// The lookup is an exact, case-sensitive match, so "Next Sibling" gives 1 while "next
		// sibling" gives -1 and is rejected below.
		int copyType = getCopyTypesAsStringList().indexOf(a_copyTypeString);

		if (copyType == -1)
			throw new FetchRuntimeException("Invalid CopyType string: " + a_copyTypeString);

		return copyType;
	}

	/**
	 * Constructor for FarelogixListCopyOperation
	 */
	FarelogixListCopyOperation()
	{
		super();
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		FarelogixListCopyOperation clone = (FarelogixListCopyOperation) super.clone();

		// The setters assign the same retriever reference rather than a copy, and they fire change
		// events on the clone.
		clone.setCopyNode(getCopyNode());
		clone.setCopyType(getCopyType());

		return clone;
	}

	public NodeRetriever getCopyNode()
	{
		return m_copyNode;
	}

	public void setCopyNode(NodeRetriever a_copyNode)
	{
		m_copyNode = a_copyNode;
		fireChangeEventOccurred();
	}

	public int getCopyType()
	{
		return m_copyType;
	}

	public void setCopyType(int a_copyType)
	{
		m_copyType = a_copyType;
		fireChangeEventOccurred();
	}

	/**
	 * @see com.eldatra.xmltransformer.data.operation.AbstractAlterStructureOperation#applyToNode(org.w3c.dom.Node, com.eldatra.xmltransformer.data.operation.Operation.Context)
	 */
	protected void applyToNode(Node a_node, Operation.Context a_context)
	{
		if (a_node.getNodeType() != Node.ELEMENT_NODE)
			throw new FetchRuntimeException("Farelogix List Copy operation not supported for node type: " + Nodes.getNodeTypeAsString(a_node));

		// The retriever is cast to XPathNodeRetriever; with no retriever, or one with no
		// expressions, the element is left unchanged.
		if (getCopyNode() != null && ((XPathNodeRetriever) getCopyNode()).getXPathExpressions().size() > 0)
		{
			List rowList = Nodes.getChildElementsAsList(a_node);
			switch (getCopyType())
			{
				case TYPE_PREV_SIBLING :
				{
					performPrevSiblingCopy(rowList, a_context);
					break;
				}
				case TYPE_NEXT_SIBLING :
				{
					performNextSiblingCopy(rowList, a_context);
					break;
				}
				// Any other copy type leaves the rows unchanged.
				default :
					break;
			}
		}
	}

	private void performPrevSiblingCopy(List a_rowList, Operation.Context a_context)
	{
		NodeRetriever copyNodeNR = getCopyNode();
		// Starting at 1 pairs each row with the one before it; with rows A, B, C the match from B
		// goes into A and the match from C goes into B, and A's own match is not copied.
		for (int i = 1; i < a_rowList.size(); i++)
		{
			Node currNode = (Node) a_rowList.get(i);
			Node prevNode = (Node) a_rowList.get(i - 1);

			Node copyNode = Utils.getFirstRelativeNode(copyNodeNR, currNode);

			if (copyNode != null)
			{
				Node clonedCopyNode = copyNode.cloneNode(true);
				// The clone is appended after the row's existing children; a row with no match
				// contributes nothing but may still receive a copy.
				prevNode.appendChild(clonedCopyNode);
				a_context.addToNodesAffectedAfter(clonedCopyNode);
			}
		}
	}

	private void performNextSiblingCopy(List a_rowList, Operation.Context a_context)
	{
		NodeRetriever copyNodeNR = getCopyNode();
		// Stopping one short of the end pairs each row with the one after it; with rows A, B, C
		// the match from A goes into B and the match from B goes into C, so the last row's match
		// is not copied.
		for (int i = 0; i < a_rowList.size() - 1; i++)
		{
			Node currNode = (Node) a_rowList.get(i);
			Node nextNode = (Node) a_rowList.get(i + 1);

			Node copyNode = Utils.getFirstRelativeNode(copyNodeNR, currNode);

			if (copyNode != null)
			{
				Node clonedCopyNode = copyNode.cloneNode(true);
				nextNode.appendChild(clonedCopyNode);
				a_context.addToNodesAffectedAfter(clonedCopyNode);
			}
		}
	}
}
