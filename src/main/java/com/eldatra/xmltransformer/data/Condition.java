package com.eldatra.xmltransformer.data;

import org.w3c.dom.Node;

/**
 * A test applied to a DOM node; implementations can be nested inside compound conditions and
 * deep-copied through clone.
 */
public interface Condition
	{
	/**
	 *
	 * @return the clone
	 * @throws CloneNotSupportedException if the object's class does not support the <code>Cloneable</code> interface. Subclasses that override the <code>clone</code> method
	 * can also throw this exception to indicate that an instance cannot be cloned.
	 * @see java.lang.Cloneable
	 */
	public abstract Object clone()
		throws CloneNotSupportedException;

	/**
	 * Returns true when the node satisfies the condition.
	 */
	public abstract boolean acceptNode( Node node );

	public abstract String toDisplayString();
	}
