/*
 * Carries only a free-text comment and changes nothing: its per-node step returns at once, clone
 * copies the comment over, and toString shows it after the type name.
 */
package com.eldatra.xmltransformer.data.operation;

import org.w3c.dom.Node;

/**
 * NoOperationOperation: Specific Operation Entity
 * 
 */

public class NoOperationOperation extends AbstractAlterStructureOperation {
	private String m_comment = "-------------------------";

	NoOperationOperation() {
		super();
	}

	//////////////
	// CLONEABLE INTERFACE METHODS
	//////////////

	public Object clone() throws CloneNotSupportedException {
		NoOperationOperation operation = (NoOperationOperation) super.clone();

		// Copied through the setter, so the clone also fires a change event.
		operation.setComment(getComment());

		return operation;
	}

	//////////////
	// GETTER/SETTER METHODS
	//////////////

	public String getComment() {
		return m_comment;
	}

	public void setComment(String comment) {
		m_comment = comment;
		// Fires a change event on every call, even when the comment is unchanged.
		fireChangeEventOccurred();
	}

	//////////////
	// ABSTRACT METHODS
	//////////////

	// --------------------
	// Business Logic Methods
	// --------------------

	protected void applyToNode(Node node, Context context) {
		// no-operation
		return;
	}

	// --------------------
	// Object Inherited Methods
	// --------------------

	public String toString() {
		String text = getType().toString();
		text += ": " + getComment();
		return text;
	}

}
