package com.eldatra.xmltransformer.data;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Selects nodes either relative to one node or starting from each node in a list.
 */
public interface NodeRetriever
	{
	/**
	 * Returns an iterator over the matches rather than a collected list.
	 */
	public abstract NodeIterator getNodeIterator( Node node );
	public abstract NodeIterator getNodeIterator( List nodes );

	/**
	 * Collects the matching nodes into a list.
	 */
	public abstract List getNodes( Node node );
	public abstract List getNodes( List nodes );

	/**
	 *
	 * @return the clone
	 * @throws CloneNotSupportedException if the object's class does not support the <code>Cloneable</code> interface. Subclasses that override the <code>clone</code>
	 * method can also throw this exception to indicate that an instance cannot be cloned.
	 * @see java.lang.Cloneable
	 */
	public abstract Object clone()
		throws CloneNotSupportedException;
	}
