package com.eldatra.xmltransformer.data;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * A NodeIterator that iterates through a set of NodeIterators one after another.
 *
 */
public class UnionedNodeIterator implements NodeIterator {
	
	
// Data Members

	/**
	 * List of the NodeIterators that make up this NodeIterator union.
	 */
	private List m_nodeIterators;

	/**
	 * Current position in the List of NodeIterators.
	 */
	private Iterator m_nodeIteratorsIterator;
	
	/**
	 * Current NodeIterator being iterated through.
	 */
	private NodeIterator m_current;
	

// Constructors

	/**
	 * Instantiates a new instance of this class containing the given List of NodeIterators.
	 */
	public UnionedNodeIterator(List nodeIterators) {
		// The list is kept as given, not copied, and must contain only NodeIterator instances.
		// Structural changes to a fail-fast list such as ArrayList after this point can make later
		// calls throw.
		m_nodeIterators = nodeIterators;
		m_nodeIteratorsIterator = m_nodeIterators.iterator();
		m_current = null;
	}


// Interface Implementation(s)	
	
	/**
	 * 
	 * @see org.w3c.dom.traversal.NodeIterator#detach()
	 */
	public void detach() {
		// Every iterator in the list is detached, including ones nextNode already detached on
		// exhaustion and ones it has not reached yet.
		Iterator i = m_nodeIterators.iterator();
		while (i.hasNext()) {
			NodeIterator ni = (NodeIterator)i.next();
			ni.detach();
		}
	}
	
	/**
	 * Not implemented.
	 * 
	 * @see org.w3c.dom.traversal.NodeIterator#getExpandEntityReferences()
	 */
	public boolean getExpandEntityReferences() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not implemented.
	 * 
	 * @see org.w3c.dom.traversal.NodeIterator#getFilter()
	 */
	public NodeFilter getFilter() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not implemented.
	 * 
	 * @see org.w3c.dom.traversal.NodeIterator#getRoot()
	 */
	public Node getRoot() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not implemented.
	 * 
	 * @see org.w3c.dom.traversal.NodeIterator#getWhatToShow()
	 */
	public int getWhatToShow() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * 
	 * @see org.w3c.dom.traversal.NodeIterator#nextNode()
	 */
	public Node nextNode() throws DOMException {
		// setup return variable
		Node nextNode = null;

		// in case we have to run through a few round, loop forever
		// until a break condition is reached.
		while (true) {
			// if we don't current NodeIterator, then get the next one
			if (m_current == null) {
				// Iterators are drained strictly in list order. An empty list returns null at
				// once. A node matched by several iterators is returned once per iterator.
				if (m_nodeIteratorsIterator.hasNext()) {
					m_current = (NodeIterator)m_nodeIteratorsIterator.next();
				}
				else {
					// if we have no more NodeIterators, then we've exhuasted
					// the the ready nodes in this Iterator, so return null
					nextNode = null;
					break;
				}
			}
			
			// we should have a valid NodeIterator so try and get the next
			// node from it
			nextNode = m_current.nextNode();
			if (nextNode != null) {
				// we found another node so we're done
				break;
			}
			else {
				// we didn't find another node so detach this Iterator
				// and clear our current reference
				m_current.detach();
				// Clearing m_current makes the next pass advance to the following iterator. Once
				// the list is used up, every later call returns null.
				m_current = null;
			}
		}
		
		return nextNode;
	}
	
	/**
	 * Not implemented.
	 * 
	 * @see org.w3c.dom.traversal.NodeIterator#previousNode()
	 */
	public Node previousNode() throws DOMException {
		throw new UnsupportedOperationException();
	}
	

}
