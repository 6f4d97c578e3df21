package com.eldatra.xmltransformer.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.PersistentObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * A small store for a set of xpath expressions that will find the desired
 * nodes.  Any object can use this class if it has to save/restore a set of
 * expressions to find some nodes, instead of building and maintaining their
 * own logic to assist in these tasks.
 *
 */
public class XPathNodeRetriever extends PersistentObject implements NodeRetriever, Cloneable {


// Data Members

	/**
	 * List of all the XPathExpressions contained by this instance.
	 */
	private List m_xPathExpressions;


// Constructors

	/**
	 * Instantiates a new empty instance of this class.
	 */
	public XPathNodeRetriever() {
		// Every constructor calls init() first, so m_xPathExpressions is never null.
		init();
	}

	/**
	 * Instantiates a new instance of this class containing the given XPath string.
	 */
	public XPathNodeRetriever(String xPathString) {
		this(new XPathExpression(xPathString));
	}
	
	/**
	 * Instantiates a new instance of this class containing the given XPathExpression.
	 */
	public XPathNodeRetriever(XPathExpression xPathExpression) {
		init();
		addXPathExpression(xPathExpression);
	}
	
	/**
	 * Instantiates a new instance of this class containing the given List of XPathExpressions or Strings.
	 */
	public XPathNodeRetriever(List xPathExpressionsOrStrings) {
		init();
		// Elements that are not XPathExpression are cast to String; any other type throws
		// ClassCastException.
		addXPathExpressionOrStrings(xPathExpressionsOrStrings);
	}
	
	
// Interface Implementation(s)	

	/**
	 * Clones this object by building a new instance from this instance's XPath strings.
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// The copy is rebuilt from strings into new XPathExpression objects, so later edits to
		// either side's expressions do not affect the other.
		return new XPathNodeRetriever( new ArrayList(getXPathStrings()) );
	}	
	

// Custom Method(s)

	/**
	 * Initialization routine intended to be called within all this class' constructors.
	 */
	private void init() {
		m_xPathExpressions = new ArrayList();
	}

	public List getXPathExpressions() {
		// This returns the live internal list; changes made through it affect this retriever.
		return m_xPathExpressions;
	}

	/**
	 * Add a new XPathExpression.
	 * @param expression
	 */
	public void addXPathExpression(XPathExpression expression) {
		m_xPathExpressions.add(expression);
	}
	
	/**
	 * Add a new XPathExpression from a String.
	 * @param xPathString
	 */
	public void addXPathString(String xPathString) {
		addXPathExpression(new XPathExpression(xPathString));
	}
	
	/**
	 * Add new XPathExpressions from a List.
	 * @param expressions
	 */
	public void addXPathExpressions(List expressions) {
		Iterator i = expressions.iterator();
		while (i.hasNext()) {
			XPathExpression xPathExpression = (XPathExpression)i.next();
			addXPathExpression(xPathExpression);
		}
	}
	
	/**
	 * Add new XPathExpressions or Strings from a List.
	 * @param expressionOrStrings
	 */
	public void addXPathExpressionOrStrings(List expressionOrStrings) {
		Iterator i = expressionOrStrings.iterator();
		while (i.hasNext()) {
			Object expressionOrString = i.next();
			if (expressionOrString instanceof XPathExpression) {
				addXPathExpression((XPathExpression)expressionOrString);
			}
			else {
				addXPathString((String)expressionOrString);
			}
		}
	}

	/**
	 * Remove an XPathExpression.
	 * @param expression
	 */
	public void removeXPathExpression(XPathExpression expression) {
		// XPathExpression does not override equals, so only this exact instance is removed, not
		// another one with the same string.
		m_xPathExpressions.remove(expression);
	}

	/**
	 * Clear all XPathExpressions.
	 */
	public void clearXPathExpressions() {
		m_xPathExpressions.clear();
	}

	/**
	 * Get a union of NodeIterators for all the selectNodeIterator XPaths in this
	 * instance, relative to the given context node.
	 *
	 * @precondition: contextNode != null
	 * @postcondition: returns a valid NodeIterator
	 */
	public NodeIterator getNodeIterator(Node contextNode) {
		// our toral list of iterators
		List iterators = new ArrayList();

		// get the best XPathAPI for us to use
		CachedXPathAPI cachedXPathAPI = new CachedXPathAPI();

		// get a list of all the nodes matching ALL of the XPaths in this class.
		Iterator i = getXPathExpressions().iterator();
		while (i.hasNext()) {
			// One CachedXPathAPI serves every expression in this call. A fresh one is made per
			// call, so document changes made between calls are seen. A null XPath string throws
			// NullPointerException below.
			XPathExpression xPathExpression = (XPathExpression)i.next();
	
			// ignore empty strings
			if (!xPathExpression.getXPathString().equals("")) {
				// get our list
				iterators.add(getNodeIterator(xPathExpression, contextNode, cachedXPathAPI));
			}
		}
		
		// Matches are returned per expression in list order, and a node matched by two expressions
		// appears twice. With no usable expressions, the iterator is exhausted immediately.
		return new UnionedNodeIterator(iterators);
	}

	/**
	 * Get a union of NodeIterators for all the selectNodeIterator XPaths in this
	 * instance, relative to the given List of context nodes.
	 *
	 * @precondition: contextNodes != null
	 * @postcondition: returns a valid NodeIterator
	 */
	public NodeIterator getNodeIterator(List contextNodes) {
		// our owner document for verifiying that all nodes come from the same
		// owner document
		Document ownerDoc = null;
		
		// get the best XPathAPI for us to use
		CachedXPathAPI cachedXPathAPI = null;
		
		// make sure we have at least one node in the given List
		if (!contextNodes.isEmpty()) {
			// The owner document and the XPath API are taken from the first node. An empty list
			// leaves both null, the loop never runs, and the result is an empty iterator.
			ownerDoc = ((Node)contextNodes.get(0)).getOwnerDocument();
			cachedXPathAPI = new CachedXPathAPI();
		}

		// our total list of iterators
		List iterators = new ArrayList();

		// loop through each node and XPathExpression combination and get the
		// NodeIterator for that pairing
		Iterator i = contextNodes.iterator();
		while (i.hasNext()) {
			Node contextNode = (Node)i.next();
			// Owner documents are compared by reference, so every context node must belong to the
			// identical Document.
			if (contextNode.getOwnerDocument() != ownerDoc) {
				// the contextNodes are not all from the same parent owner document
				throw new FetchRuntimeException("Cannot get NodeIterator because context nodes do not all share the same owner Document.");
			}
			
			// get a node iterator for this context node, accounting for each
			// xpathString in this class
			Iterator j = getXPathExpressions().iterator();
			// Results are ordered by context node, then by expression: for nodes n1, n2 and paths
			// p, q, the order is n1/p, n1/q, n2/p, n2/q.
			while (j.hasNext()) {
				XPathExpression xPathExpression = (XPathExpression)j.next();
				
				// ignore empty strings
				if (!xPathExpression.getXPathString().equals("")) {
					// get our list
					iterators.add(getNodeIterator(xPathExpression, contextNode, cachedXPathAPI));
				}
			}
		}

		return new UnionedNodeIterator(iterators);
	}

	/**
	 * Get the NodeIterator for the given XPathExpression and context node.
	 * 
	 * @precondition: contextNode != null
	 * @postcondition: returns a valid NodeIterator
	 */
	private NodeIterator getNodeIterator(XPathExpression xPathExpression, Node contextNode, CachedXPathAPI cachedXPathAPI) {
		NodeIterator intermediateNodeIterator;

		try {
			intermediateNodeIterator = cachedXPathAPI.selectNodeIterator(contextNode, xPathExpression.getXPathString());
		}
		catch (TransformerException e) {
			throw new FetchRuntimeException(e);
		}
		
		return intermediateNodeIterator;
	}

	/**
	 * Get a List containing all nodes that can be selected from the given context node with 
	 * this object's contained XPaths.
	 * 
	 * @precondition: contextNode != null
	 * @postcondition: returns a valid List either with nodes, or empty
	 */
	public List getNodes(Node contextNode) {
		List nodes = new ArrayList();

		// collect every node from our node iterator
		NodeIterator ni = getNodeIterator(contextNode);
		Node node;
		while ((node = ni.nextNode()) != null) {
			nodes.add(node);
		}
		// Detaching the union detaches every underlying iterator; the collected nodes remain
		// usable.
		ni.detach();
	
		return nodes;
	}

	public List getNodes(List contextNodes) {
		List nodes = new ArrayList();

		// collect every node from our node iterator
		NodeIterator ni = getNodeIterator(contextNodes);
		Node node;
		while ((node = ni.nextNode()) != null) {
			nodes.add(node);
		}
		ni.detach();

		return nodes;
	}

	/**
	 * This method is just a wrapper to get the String representation of xPathExpressions.get(0)
	 * If there are no XPathExpressions, this method will return an empty String.
	 */
	public String getXPathString() {
		// Only the first expression is reported, even when more exist.
		String xPathString = "";

		List xPathExpressions = getXPathExpressions();
		if (!xPathExpressions.isEmpty()) {
			XPathExpression xPathExpression = (XPathExpression)xPathExpressions.get(0);
			xPathString = xPathExpression.getXPathString();
		}
		
		return xPathString;
	}
	
	/**
	 * This method is just a wrapper to get a List containing the String representations 
	 * of all the XPathExpressions of this class.
	 */
	public List getXPathStrings() {
		// A new list is returned, so changes to it do not affect this retriever. The strings
		// follow expression order and include empty ones.
		List xPathStrings = new ArrayList(1);

		List xPathExpressions = getXPathExpressions();
		if (!xPathExpressions.isEmpty()) {
			Iterator i = xPathExpressions.iterator();
			while (i.hasNext()) {
				XPathExpression xPathExpression = (XPathExpression)i.next();
				xPathStrings.add(xPathExpression.getXPathString());
			}
		}

		return xPathStrings;
	}

    
}
