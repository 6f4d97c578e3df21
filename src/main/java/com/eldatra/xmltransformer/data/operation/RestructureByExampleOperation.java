/*
 * Rebuilds an element to match a template held as an XML string. The element is deep-copied into a
 * standalone document, and a TransformationEngine produces a new document from it and the
 * template. The result's root is imported back and takes the element's place, and that new node is
 * recorded as affected.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.operation.restructurebyexample.TargetTemplate;
import com.eldatra.xmltransformer.data.operation.restructurebyexample.TargetTemplateFactory;
import com.eldatra.xmltransformer.data.operation.restructurebyexample.TransformationEngine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RestructureByExampleOperation extends AbstractRestructureOperation {

	/**
	 * XML text of the target template; a new template is made from it on every application.
	 */
	private String m_structure;

	RestructureByExampleOperation() {
		// Default template is a single empty element until setStructure is called.
		m_structure = "<XXX></XXX>";
	}

	/**
	 * Clone an operation.
	 */

	public Object clone() throws CloneNotSupportedException {
		RestructureByExampleOperation operation = (RestructureByExampleOperation) super.clone();
		operation.setStructure(getStructure());
		return operation;
	}

	public String getStructure() {
		return m_structure;
	}

	public void setStructure(String structure) {
		m_structure = structure;
		fireChangeEventOccurred();
	}

	// apply to nodes...

	protected void applyToNode(Node node, Context context) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE: {
			Document tempXmlDocument = Nodes.newDocument();
			// A deep import copies the subtree, so the engine works on its own document and the
			// original stays untouched until the swap below.
			Node nodeClone = tempXmlDocument.importNode(node, true);
			tempXmlDocument.appendChild(nodeClone);

			TargetTemplateFactory factory = (TargetTemplateFactory) ObjectFactory.getFactory(TargetTemplate.class);
			// Obtained through the factory registered for TargetTemplate, then given the current
			// structure string.
			TargetTemplate targetTemplate = factory.newInstance(m_structure);

			TransformationEngine engine = new TransformationEngine(tempXmlDocument, targetTemplate);
			engine.doTransformation();

			// Only the result's document element is used as the replacement.
			Element transformedNode = engine.getTransformedXmlDocument().getDocumentElement();

			Document thisXmlDocument = node.getOwnerDocument();
			// A node from another document cannot be inserted into this one, so it is imported
			// here with its whole subtree.
			nodeClone = thisXmlDocument.importNode(transformedNode, true);
			Node parentNode = node.getParentNode();
			// Inserting before removing puts the new node at the old node's position among its
			// siblings.
			parentNode.insertBefore(nodeClone, node);
			parentNode.removeChild(node);
			
			context.addToNodesAffectedAfter(nodeClone);

		}
			break;
		default: {
			// Only elements can be restructured.
			throw new FetchRuntimeException("Unexpected node: " + node);
		}
		}
	}

}
