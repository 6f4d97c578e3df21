package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * <b>This class represents one aspect of an Xml Node.</b> 
 * <br>
 * An Xml Node can have many 'aspects' that might be considered visible elements in an Xml document.  An aspect
 * can be a start or end-tag, an attribute name, etc.  This class allows for a distinction between various appearances
 * of an Xml node.  For example, an Element has both a start-tag and an end-tag.  Both have the same Element name,
 * but they're in different locations at different positions because the document has children text within them.  
 * To display an element in a tree form, therefore, the tree must display the location and aspect of each
 * XmlNode, i.e. start-tag and how they line up relative to each other in a tree.
 * <br><br>
 * This class is basically just a container class.  It has a type property and an Xml Node.  Client classes query it to
 * determine the type of element that it represents.  It has state that is set by its constructors and is never
 * changed during the lifetime of its use.
 */

public class XmlNodeAspect implements Serializable {

	// Definitions for various Types of Aspects we'd like to represent to the Tree:
	public static final String ATTRIBUTE_NAME = "attributeName";
	public static final String ATTRIBUTE_VALUE = "attributeValue";
	public static final String CDATA_VALUE = "cDataValue";
	public static final String COMMENT_VALUE = "commentValue";
	public static final String DOCUMENT = "document";
	public static final String DOCUMENT_TYPE_NAME = "documentTypeName";
	public static final String DOCUMENT_TYPE_VALUE = "documentTypeValue";
	public static final String ELEMENT_NAME_CLOSE = "elementNameClose";
	public static final String ELEMENT_NAME_OPEN = "elementNameOpen";
	public static final String PROCESSING_INSTRUCTION_NAME = "processingInstructionName";
	public static final String PROCESSING_INSTRUCTION_VALUE = "processingInstructionValue";
	public static final String TEXT_VALUE = "textValue";
	// Delimiters.
	public static final String ATTRIBUTE_DELIMITER_EQUALS = "attributeDelimiterEquals";
	public static final String ATTRIBUTE_DELIMITER_QUOTE = "attributeDelimiterQuote";
	public static final String CDATA_DELIMITER_OPEN = "cDataDelimiterOpen";
	public static final String CDATA_DELIMITER_CLOSE = "cDataDelimiterClose";
	public static final String COMMENT_DELIMITER_OPEN = "commentDelimiterOpen";
	public static final String COMMENT_DELIMITER_CLOSE = "commentDelimiterClose";
	public static final String DOCUMENT_TYPE_DELIMITER_OPEN = "documentTypeDelimiterOpen";
	public static final String DOCUMENT_TYPE_DELIMITER_CLOSE = "documentTypeDelimiterClose";
	public static final String ELEMENT_DELIMITER_OPEN_START = "elementDelimiterOpenStart";
	public static final String ELEMENT_DELIMITER_OPEN_END = "elementDelimiterOpenEnd";
	public static final String ELEMENT_DELIMITER_OPEN_END_EMPTY = "elementDelimiterOpenEndEmpty";
	public static final String ELEMENT_DELIMITER_CLOSE_START = "elementDelimiterCloseStart";
	public static final String ELEMENT_DELIMITER_CLOSE_END = "elementDelimiterCloseEnd";
	public static final String NODE_DELIMITER_SPACE = "nodeDelimiterSpace";
	public static final String PROCESSING_INSTRUCTION_DELIMITER_OPEN = "processingInstructiondDelimiterOpen";
	public static final String PROCESSING_INSTRUCTION_DELIMITER_CLOSE = "processingInstructiondDelimiterClose";
	// Additional Aspects for decoration.
	public static final String SELECTION = "selection";
	public static final String HIGHLIGHT = "highlight";
	public static final String HIGHLIGHT_2 = "highlight2";

	/** 
	 * Return the default aspect for a give node type.  In theory, each XmlNode can have multiple aspects that
	 * need to be displayed in the UI in various positions, but the 'default' aspect represents what a new client
	 * would expect the primary aspect of a node to be.  For example, if a client is constructing a Tree that
	 * contains XmlNodes, then the tree of plain nodes is automatically created using the default aspects for the
	 * respective types.  This works fine for Element nodes, but <b>not</b> for other types.  Element nodes typically
	 * need to be displayed twice - a start-tag and end-tag, but most other node types do not.  This method 
	 * selects the default aspect of a give node type.  (Note, the correct method of adding nodes to an Xml Tree is to
	 * create aspects with the appropriate delimiters, etc.).
	 */
	public static String getDefaultAspect(short xmlNodeType) {
		String defaultAspect;
		switch(xmlNodeType) {
			case(Node.ELEMENT_NODE):
				defaultAspect = XmlNodeAspect.ELEMENT_NAME_OPEN;
				break;
			case Node.ATTRIBUTE_NODE:
				defaultAspect = XmlNodeAspect.ATTRIBUTE_NAME;
				break;
			case Node.TEXT_NODE:
				defaultAspect = XmlNodeAspect.TEXT_VALUE;
				break;
			case Node.CDATA_SECTION_NODE:
				defaultAspect = XmlNodeAspect.CDATA_VALUE;
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				defaultAspect = XmlNodeAspect.PROCESSING_INSTRUCTION_NAME;
				break;
			case Node.COMMENT_NODE:
				defaultAspect = XmlNodeAspect.COMMENT_VALUE;
				break;
			case Node.DOCUMENT_NODE:
				defaultAspect = XmlNodeAspect.DOCUMENT;
				break;
			case Node.DOCUMENT_TYPE_NODE:
				defaultAspect = XmlNodeAspect.DOCUMENT_TYPE_NAME;
				break;
			default:
				// Node types with no case here, such as entity references or document fragments,
				// cannot be given a default aspect and throw instead of falling through.
				throw new FetchRuntimeException("Node type not yet supported: '" + xmlNodeType + "'");
		}
		return defaultAspect;
	
	} // End: getDefaultAspect.

	// This is a cache that makes it possible to get an instance of each aspect delimiter, of which there are only
	// a few.  It's mapping is string->XmlNodeAspect.
	static private Map s_nodeAspectMap = new HashMap();

	static {
		// Only these aspects can be requested without a node through newInstance(). Adding a
		// delimiter constant without listing it here makes newInstance(aspect) throw.
		String[] aspects = {
			XmlNodeAspect.ATTRIBUTE_DELIMITER_EQUALS,
			XmlNodeAspect.ATTRIBUTE_DELIMITER_QUOTE,
			XmlNodeAspect.CDATA_DELIMITER_OPEN,
			XmlNodeAspect.CDATA_DELIMITER_CLOSE,
			XmlNodeAspect.COMMENT_DELIMITER_OPEN,
			XmlNodeAspect.COMMENT_DELIMITER_CLOSE,
			XmlNodeAspect.DOCUMENT_TYPE_DELIMITER_OPEN,
			XmlNodeAspect.DOCUMENT_TYPE_DELIMITER_CLOSE,
			XmlNodeAspect.ELEMENT_DELIMITER_OPEN_START,
			XmlNodeAspect.ELEMENT_DELIMITER_OPEN_END,
			XmlNodeAspect.ELEMENT_DELIMITER_OPEN_END_EMPTY,
			XmlNodeAspect.ELEMENT_DELIMITER_CLOSE_START,
			XmlNodeAspect.ELEMENT_DELIMITER_CLOSE_END,
			XmlNodeAspect.NODE_DELIMITER_SPACE,
			XmlNodeAspect.PROCESSING_INSTRUCTION_DELIMITER_OPEN,
			XmlNodeAspect.PROCESSING_INSTRUCTION_DELIMITER_CLOSE,
			XmlNodeAspect.SELECTION,
			XmlNodeAspect.HIGHLIGHT,
			XmlNodeAspect.HIGHLIGHT_2
		};
		for(int i = 0; i < aspects.length; i++) {
			String aspect = aspects[i];
			// One shared instance is made per aspect and handed out to every caller, so instances
			// must stay unchanged after construction.
			s_nodeAspectMap.put(aspect, new XmlNodeAspect(null, aspect));
		}
	}

	/** Returns an XmlNodeAspect.  This is either new or one that was cached (immutable) because it was static. */
	public static XmlNodeAspect newInstance(String aspect) {
		return newInstance(aspect, null);
	}

	/** 
	 * Returns a new XmlNodeAspect.  This is either new or one that was cached (immutable) because it was static. */
	public static XmlNodeAspect newInstance(String aspect, Node xmlNode) {
		// A null node means a shared delimiter or decoration instance. Asking for a node-backed
		// aspect such as TEXT_VALUE without a node throws instead of returning an instance with no
		// node.
		if (xmlNode == null) {
			// This should only be a delimiter, i.e.we should'nt be getting a special aspect of a node.
			XmlNodeAspect nodeAspect = (XmlNodeAspect) s_nodeAspectMap.get(aspect);
			if (nodeAspect == null) {
				throw new FetchRuntimeException("Unexpected aspect: '" + aspect + "'.");
			}
			return nodeAspect;
		} else {
			// With a node given, a fresh instance is made for every call, with no cache and no
			// check of the aspect.
			return new XmlNodeAspect(xmlNode, aspect);
		}
	}
	
	// Locals.
	/** The Xml node. */
	private Node m_xmlNode;
	/** The kind of aspect that the node represents, e.g. start-node, end-node, etc. */
	private String m_aspect;
	
	// Construction.
	/** The null-node constructor has only the aspect.  Used typically for delimiters. */
	public XmlNodeAspect(String aspect) {
		this(null, aspect);
	}
	
	/** 
	 * The normal constructor at the 'node' level, rather than aspect level, i.e. it defaults the aspect.
	 * This is typically used for a whole node, rather than only an aspect of a node (e.g. only the close-element
	 * or open-attribute-name is being requested).
	 */
	public XmlNodeAspect(Node xmlNode) {
		// The aspect comes from the node's DOM type, so the node must be non-null and of a type
		// getDefaultAspect() supports. An ELEMENT_NODE, for example, becomes ELEMENT_NAME_OPEN.
		this(xmlNode, XmlNodeAspect.getDefaultAspect(xmlNode.getNodeType()));
	}
	
	/** The normal constructor (Node+Aspect). */
	public XmlNodeAspect(Node xmlNode, String aspect) {
		m_xmlNode = xmlNode;
		// Nothing is checked here: a null aspect makes hashCode() and getText() throw
		// NullPointerException, and a null node is only usable with aspects whose text does not
		// read the node.
		m_aspect = aspect;
	}
	
	// Public API.
	/** Get the Xml Node. */
	public Node getXmlNode() {
		return m_xmlNode;
	}
	
	/** Get the type of the node, e.g. open-tag, close-tag, etc. */
	public String getAspect() {
		return m_aspect;
	}
	
	/** Two objects of the same aspect are equal if their nodes and aspects are equal. */
	public boolean equals(Object other) {
		if (other != null && other instanceof XmlNodeAspect) {
			XmlNodeAspect otherAspect = (XmlNodeAspect) other;
			// getAspect() is dereferenced first, so an instance with a null aspect throws here
			// instead of returning false.
			if (!this.getAspect().equals(otherAspect.getAspect())) {
				return false;
			} else {
				if (m_xmlNode == null && otherAspect.m_xmlNode != null) {
					return false;
				} else if (m_xmlNode != null && otherAspect.m_xmlNode == null) {
					return false;
				} else if (m_xmlNode == null) {
					// Same aspect, both m_xmlNodes null.
					return true;
				} else {
					// Same aspect, both m_xmlNodes non-null, delegate to the nodes.
					return this.getXmlNode().equals(otherAspect.getXmlNode());
				}
			}
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		// This must agree with equals(): both aspect and node feed the sum, and a missing node
		// adds nothing. Two equal aspects on equal nodes therefore produce the same sum.
		int hashCode = m_aspect.hashCode();
		if (m_xmlNode != null) {
			hashCode += m_xmlNode.hashCode();
		}
		return hashCode;
	}
	
	/**
	 * Get the tree node's text.  The rendered text of an aspect depends upon its type.  Attribute nodes
	 * have name and value, Element nodes have beginning and end tags, etc.
	 */
	public String getText() {
		String text;
		// The delimiter aspects return fixed text and never touch the node, which is why the
		// shared node-less instances can be rendered.
		if (m_aspect.equals(NODE_DELIMITER_SPACE)) {
			text = " ";
		} else if (m_aspect.equals(ELEMENT_DELIMITER_OPEN_START)) {
			text = "<";
		} else if (m_aspect.equals(ELEMENT_DELIMITER_OPEN_END)) {
			text = ">";
		} else if (m_aspect.equals(ELEMENT_DELIMITER_OPEN_END_EMPTY)) {
			text = "/>";
		} else if (m_aspect.equals(ELEMENT_DELIMITER_CLOSE_START)) {
			text = "</";
		} else if (m_aspect.equals(ELEMENT_DELIMITER_CLOSE_END)) {
			text = ">";
		} else if (m_aspect.equals(ELEMENT_NAME_OPEN)) {
			// The name and value branches dereference the node, so reaching them with a null node
			// throws NullPointerException instead of the error below.
			text = this.getXmlNode().getNodeName();
		} else if (m_aspect.equals(ELEMENT_NAME_CLOSE)) {
			text = this.getXmlNode().getNodeName();
		} else if (m_aspect.equals(ATTRIBUTE_DELIMITER_EQUALS)) {
			text = "=";
		} else if (m_aspect.equals(ATTRIBUTE_DELIMITER_QUOTE)) {
			text = "\"";
		} else if (m_aspect.equals(ATTRIBUTE_NAME)) {
			text = this.getXmlNode().getNodeName();
		} else if (m_aspect.equals(ATTRIBUTE_VALUE)) {
			text = this.getXmlNode().getNodeValue();
		} else if (m_aspect.equals(TEXT_VALUE)) {
			text = this.getXmlNode().getNodeValue();
		} else if (m_aspect.equals(CDATA_DELIMITER_OPEN)) {
			// The two extra spaces inside the CDATA and comment delimiters pad the value on the
			// display. They are not part of the node's content.
			text = "<![CDATA[  ";
		} else if (m_aspect.equals(CDATA_DELIMITER_CLOSE)) {
			text = "  ]]>";
		} else if (m_aspect.equals(CDATA_VALUE)) {
			text = this.getXmlNode().getNodeValue();
		} else if (m_aspect.equals(COMMENT_DELIMITER_OPEN)) {
			text = "<!--  ";
		} else if (m_aspect.equals(COMMENT_DELIMITER_CLOSE)) {
			text = "  -->";
		} else if (m_aspect.equals(COMMENT_VALUE)) {
			text = this.getXmlNode().getNodeValue();
		} else if (m_aspect.equals(DOCUMENT)) {
			text = "";
		} else if (m_aspect.equals(DOCUMENT_TYPE_DELIMITER_OPEN)) {
			text = "<!DOCTYPE ";
		} else if (m_aspect.equals(DOCUMENT_TYPE_DELIMITER_CLOSE)) {
			text = " >";
		} else if (m_aspect.equals(DOCUMENT_TYPE_NAME)) {
			text = this.getXmlNode().getNodeName();
		} else if (m_aspect.equals(DOCUMENT_TYPE_VALUE)) {
			// TODO: Read actual Doc Type Name/Values.
			text = " (DOC TYPE NOT YET FULLY SUPPORTED)";
		} else if (m_aspect.equals(PROCESSING_INSTRUCTION_DELIMITER_OPEN)) {
			text = "<?";
		} else if (m_aspect.equals(PROCESSING_INSTRUCTION_DELIMITER_CLOSE)) {
			text = " ?>";
		} else if (m_aspect.equals(PROCESSING_INSTRUCTION_NAME)) {
			text = this.getXmlNode().getNodeName();
		} else if (m_aspect.equals(PROCESSING_INSTRUCTION_VALUE)) {
			text = this.getXmlNode().getNodeValue();
		} else {
			// If the node is null, building this message throws NullPointerException before the
			// intended exception is raised.
			String msg = "Unexpected Xml Node aspect: '" + m_aspect + "'   NODE NAME: '" + getXmlNode().getNodeName() + "'";
			throw new FetchRuntimeException(msg);
		}
		return text;
	}
	
	/** Alias for getText(). */
	public String toString() {
		// Because this renders the aspect's text, any tree or list that displays instances through
		// toString() shows exactly what getText() returns.
		return this.getText();
	}
	
	/** The 'Debug' variant of this method returns the aspect plus a description of its node for debugging purposes. */
	public String toDebugString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getAspect());
		sb.append(" (");
		
		// Add the XmlNode string
		String nodeAsString;
		if (this.getXmlNode() == null) {
			nodeAsString = "NULL";
		} else {
			switch (this.getXmlNode().getNodeType()) {
				case Node.ELEMENT_NODE:
					// Elements are written out through Nodes as markup without formatting. Every
					// other node type shows only its class and name.
					nodeAsString = Nodes.toStringWithoutFormatting(this.getXmlNode());
					break;
				default:
					nodeAsString = this.getXmlNode().getClass() + "," + this.getXmlNode().getNodeName();
					break;
			}
		}
		sb.append(nodeAsString);
		sb.append(")");
		return sb.toString();
	}

}
