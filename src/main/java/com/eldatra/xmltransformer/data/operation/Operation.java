package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Condition;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * An Operation performs XML-transformation-type operations on an XML Document.
 */
public abstract class Operation extends PersistentObject implements Cloneable
{
	/** The Operation Type */
	private OperationType m_type;

	/** The Node Retriever used to specify possible Nodes affected by this Operation */
	private NodeRetriever m_nodeRetriever;

	/**
	 * If not null, only those possible Nodes that satisfy this condition are affected by the Operation.
	 */
	private Condition m_condition;

	/** Event Listeners */
	private transient EventListenerList m_eventListenerList = new EventListenerList();

	/**
	 * Sole Constructor specified package protected to allow creation of only sub-classes
	 * defined in this package.
	 */
	Operation()
	{
	}

	/**
	 * Sets the Type of this Operation.
	 * @param type the Type.
	 */
	void setType(OperationType type)
	{
		m_type = type;
	}

	/**
	 * Creates and returns a field for field copy of this Operation.
	 * @return the field for field copy of this Operation.
	 * @throws CloneNotSupportedException if cloning is not supported via this (or an ancestor) class.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies field references. The retriever and condition are cloned below so
		// that edits to the copy do not affect the original.
		Operation operation = (Operation)super.clone();
		operation.m_eventListenerList = new EventListenerList();
		operation.setType(getType());
		if (getNodeRetriever() != null)
		{
			operation.setNodeRetriever((NodeRetriever)getNodeRetriever().clone());
		}
		if (getCondition() != null)
		{
			operation.setCondition((Condition)getCondition().clone());
		}
		return operation;
	}

	/**
	 * Returns the Type of this Operation.
	 * @return the Type.
	 */
	public OperationType getType()
	{
		return m_type;
	}

	/**
	 * Returns convenience method returning the Category of this Operation.
	 * @see getType()
	 */
	public OperationCategory getCategory()
	{
		return getType().getCategory();
	}

	/**
	 * Sets the node retriever used to specify nodes affected by this operation.
	 * @param nodeRetriever the node retriever used to specify nodes affected by this operation.
	 */
	public void setNodeRetriever(NodeRetriever nodeRetriever)
	{
		m_nodeRetriever = nodeRetriever;
		fireChangeEventOccurred();
	}

	/**
	 * Returns the node retriever used to specify nodes affected by this operation.
	 * @return the node retriever used to specify nodes affected by this operation.
	 */
	public NodeRetriever getNodeRetriever()
	{
		return m_nodeRetriever;
	}

	/**
	 * Sets this Operation's condition. 
	 * @param condition the Condition.
	 */
	public void setCondition(Condition condition)
	{
		m_condition = condition;
		fireChangeEventOccurred();
	}

	/**
	 * Returns this Operation's condition.
	 * @return the Condition.
	 */
	public Condition getCondition()
	{
		return m_condition;
	}

	/**
	 * Returns the Event Listeners.
	 * @return the Event Listeners.
	 */
	public EventListenerList getEventListenerList()
	{
		// The listener list is transient and only initialized at construction, so after
		// deserialization it may be null unless restored elsewhere.
		return m_eventListenerList;
	}

	/**
	 * Adds the specified Change Listener to the list of listeners.
	 * @param listener the Change Listener.
	 */
	public void addChangeListener(ChangeListener listener)
	{
		getEventListenerList().add(ChangeListener.class, listener);
	}

	/**
	 * Removes the specified Change Listener from the list of listeners.
	 * @param listener the Change Listener.
	 */
	public void removeChangeListener(ChangeListener listener)
	{
		getEventListenerList().remove(ChangeListener.class, listener);
	}

	/**
	 * Fires that a Change Event has occurred to all Change Listeners.
	 */
	protected void fireChangeEventOccurred()
	{
		ChangeEvent event = null;

		// Guaranteed to return a non-null array.
		Object[] listeners = getEventListenerList().getListenerList();

		// Process the listeners last to first, notifying those that are interested in this
		// event only.
		for (int i=listeners.length-2; i>=0; i-=2)
		{
			if (listeners[i]==ChangeListener.class)
			{
				// Lazily create the event.
				if (event == null)
				{
					// At most one event object is created, and it is shared by all change
					// listeners.
					event = new ChangeEvent(this);
				}
				((ChangeListener)listeners[i+1]).stateChanged(event);
			}
		}
	}	

	/**
	 * Returns debugging string representation of this Operation.
	 * @return debugging string representation of this Operation.
	 */
	public String toString()
	{
		String text = getType().toString();
		if (getNodeRetriever()!=null)
		{
			// This cast assumes the retriever is an XPathNodeRetriever. Any other retriever type
			// throws ClassCastException here.
			text += ": " + ((XPathNodeRetriever)getNodeRetriever()).getXPathString();
		}
		if (getCondition()!=null)
		{
			text += " [" + getCondition().toDisplayString() + "]";
		}
		return text;
	}

	/**
	 * Applies this XML transformation operation to the specified source Document (without
	 * modifying the source Document, and instead returning a modified clone of that Document).
	 * Using a multitude of Operations and source Documents, complicated Transformations of
	 * XML Documents may be performed.
	 * <p>
	 * To optionally signify any affected Nodes before or after performing this operation,
	 * Caller can specify 'nodesAffectedBefore' and/or 'nodesAffectedAfter' Set(s) to
	 * which the Operation will add Affected Nodes while executing the operation.
	 * 
	 * @param docBefore the specified source Document.
	 * @param nodesAffectedBefore the OPTIONAL Set of affected before-state Nodes
	 * @param nodesAffectedAfter the OPTIONAL Set of affected after-state Nodes
	 * @return the resulting Document.
	 * @throws InvalidFormatException if the specified XML Document's format is invalid for the Operation.
	 */
	public TransformedDocument apply
	(
		TransformedDocument docBefore,
		Set nodesAffectedBefore,
		Set nodesAffectedAfter
	) throws InvalidFormatException
	{
		// Make sure the Operation accepts the Format of the input Document.
		if (!getType().getInputFormatsAccepted().contains(docBefore.getFormat()))
		{
			// The format must be in the type's accepted set before dispatch, so the cases below
			// see only accepted formats.
			throw new InvalidFormatException(this, docBefore);
		}

		// Depending on the Format, apply a different process.
		switch (docBefore.getFormat())
		{
			// Formats 0 to 2 are rejected. Only format 3 is transformed.
			case 0:
			case 1:
			case 2:
				throw new FetchRuntimeException("Format not yet handled: '" + docBefore.getFormat() + "'");

			case 3:
			{
				// Operate on an XML Document clone instead of the original source.
				Document xmlDocBefore = docBefore.getXmlDocument();
				// All changes are made on this clone, so the caller's document stays unmodified.
				Document xmlDocAfter = Nodes.clone(xmlDocBefore);

				// Get the Operation Context.
				Context context = buildContext
				( 
					xmlDocBefore,
					xmlDocAfter,
					nodesAffectedBefore,
					nodesAffectedAfter
				);

				// If the caller signified interest in the Nodes Affected Before (i.e., the Nodes before
				// the Operation), then build the initial list of affected Nodes Before.
				buildNodesAffectedBefore(context);

				// If the caller signified interest in the Nodes Affected After (i.e., the Nodes after
				// the Operation), then build the initial list of affected Nodes After.
				buildNodesAffectedAfter(context);

				// Now get the Nodes to which we will apply this Operation (the destination
				// of the Node Retriever after filtering out nodes not meeting the Operation's
				// Condition.
				List nodes = getNodesFilteredByCondition(xmlDocAfter);

				// Apply the Operation to each possible Node.  Depending on the Operation, the Node
				// may be replaced, deleted, or otherwise modified.
				for (Iterator i=nodes.iterator(); i.hasNext(); )
				{
					Node node = (Node)i.next();
					applyToNode(node, context);
				}

				// Return the transformed XML Document.
				TransformedDocument docAfter = new TransformedDocument(xmlDocAfter);
				return docAfter;
			}
			default:
				throw new FetchRuntimeException("Unexpected format: '" + docBefore.getFormat() + "'");
		}
	}

	/**
	 * Based on the Operation's Node Retriever and Condition, returns the List of Nodes to
	 * be processed by this Operation.
	 * @param xmlDoc the XML Document for which to retrieve the List of Nodes.
	 * @return the List of Nodes to be processed by this Operation.
	 */
	protected List getNodesFilteredByCondition(Document xmlDoc)
	{
		Condition condition = getCondition();

		// The node retriever must be set, or this call throws NullPointerException.
		List possibleNodes = getNodeRetriever().getNodes(xmlDoc);

		// If there is no Condition, the possible nodes ARE the nodes.
		if (condition == null)
		{
			return possibleNodes;
		}

		// If there IS a Condition, gather up those that pass.
		List nodes = new ArrayList();
		for (Iterator i=possibleNodes.iterator(); i.hasNext(); )
		{
			Node possibleNode = (Node)i.next();
			if (condition.acceptNode(possibleNode))
			{
				nodes.add(possibleNode);
			}
		}
		return nodes;
	}

	/**
	 * Returns a new Context object for the Operation (may be extended to return a sub-class
	 * of Context if needed).
	 * @return a new Context object for the Operation (may be extended to return a sub-class
	 * of Context if needed).
	 */
	protected Context buildContext
	(
		Document xmlDocBefore,
		Document xmlDocAfter,
		Set nodesAffectedBefore,
		Set nodesAffectedAfter
	)
	{
		return new Context
		( 
			xmlDocBefore,
			xmlDocAfter,
			nodesAffectedBefore,
			nodesAffectedAfter
		);
	}

	/**
	 * If the caller signified interest in the Nodes Affected Before, then build the initial
	 * list of affected Nodes Before.
	 */
	protected void buildNodesAffectedBefore(Context context)
	{
		Set nodesAffectedBefore = context.getNodesAffectedBefore();
		if (nodesAffectedBefore == null)
		{
			return;
		}
		// The before-set is built from the original document with the same condition, so it
		// mirrors the nodes that get processed.
		NodeIterator nodeIterator = getNodeRetriever().getNodeIterator(context.getDocumentBefore());
		Node node;
		Condition condition = getCondition();
		while ( (node=nodeIterator.nextNode()) != null)
		{
			if (condition == null || condition.acceptNode(node))
			{
				nodesAffectedBefore.add(node);
			}
		}
		// The iterator is detached so the document stops tracking it.
		nodeIterator.detach();
	}

	/**
	 * If the caller signified interest in the Nodes Affected After, then build the initial
	 * list of affected Nodes After.
	 */
	protected void buildNodesAffectedAfter(Context context)
	{
		// Not yet implemented.
	}

	/**
	 * Overall process for executing a Operation is to iterate through the Nodes that pass
	 * the Operation's defined Condition, and to call this method for each Node (which, for
	 * any given Operation, vary by the particular sub-class of Operation and the particular
	 * sub-class's implementation of this method.
	 * @param node the Node to which to apply the Operation.
	 * @param ctx the Operation's Context.
	 */
	protected abstract void applyToNode(Node node, Context ctx);

	/**
	 * Context object for an Operation maintains the following state information:
	 * <ul>
	 *   <li>
	 *     The Source XML Document Before Transformation Occurred
	 *   </li>
	 *   <li>
	 *     The Source XML Document While Transformation is In-Process (the "After" one with nodes
	 *     changed so far while processing Nodes one at a time)
	 *   </li>
	 *   <li>
	 *     The Set of Nodes affected by the Operation Before the Transformation
	 *   </li>
	 *   <li>
	 *     The Set of Nodes affected by the Operation While the Transformation is In-Process
	 *   </li>
	 * </ul>
	 */
	public static class Context
	{
		private Document m_xmlDocumentBefore;
		private Document m_xmlDocumentAfter;
		private Set m_nodesAffectedBefore;
		private Set m_nodesAffectedAfter;

		public Context
		(
			Document xmlDocumentBefore,
			Document xmlDocumentAfter,
			Set nodesAffectedBefore,
			Set nodesAffectedAfter
		)
		{
			m_xmlDocumentBefore = xmlDocumentBefore;
			m_xmlDocumentAfter = xmlDocumentAfter;
			m_nodesAffectedBefore = nodesAffectedBefore;
			m_nodesAffectedAfter = nodesAffectedAfter;
		}

		public Document getDocumentBefore()
		{
			return m_xmlDocumentBefore;
		}

		public Document getDocumentAfter()
		{
			return m_xmlDocumentAfter;
		}

		public Set getNodesAffectedBefore()
		{
			return m_nodesAffectedBefore;
		}

		public Set getNodesAffectedAfter()
		{
			return m_nodesAffectedAfter;
		}

		public void addToNodesAffectedBefore(Node node)
		{
			if (getNodesAffectedBefore() != null)
			{
				getNodesAffectedBefore().add(node);
			}
		}

		/**
		 * A null set means the caller did not ask for it, so additions are skipped silently.
		 */
		public void addToNodesAffectedAfter(Node node)
		{
			if (getNodesAffectedAfter() != null)
			{
				getNodesAffectedAfter().add(node);
			}
		}
	}

}
