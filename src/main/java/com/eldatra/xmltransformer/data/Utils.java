package com.eldatra.xmltransformer.data;

import bsh.EvalError;
import bsh.Interpreter;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Common utility functions for this package.
 *
 */
public class Utils {
	

// XPath Constants
	
	/**
	 * The opening delimiter that bounds an escaped XPath.
	 */
	public static final String XPATH_OPENING_DELIMITER = "<";
	
	/**
	 * The closing delimiter that bounds an escaped XPath.
	 */
	public static final String XPATH_CLOSING_DELIMITER = ">";


// Data Members/BeanShell

	private static Interpreter m_bshInterpreter;


// Constructors

	/**
	 * Cannot be constructed.
	 */
	private Utils() { }

	
// Custom Method(s)
	
	/**
	 * Moves all the child nodes of the given Element under the given new Element.  
	 * Optionally copies all the Attributes from the old Element to the new Element.
	 * 
	 * @precondition: none
	 * @postcondition: none
	 */
	public static void moveChildren(Element oldElement, Element newElement, boolean copyAttributes) {
		// copy over the old attributes
		if (copyAttributes) {
			// Attributes are cloned rather than moved, because DOM rejects an Attr that is still
			// owned by another element. An attribute with the same name on newElement is replaced.
			NamedNodeMap attributesMap = oldElement.getAttributes();
			for (int i=0; i<attributesMap.getLength(); i+=1) {
				Node oldAttribute = attributesMap.item(i);
				Attr newAttribute = (Attr)oldAttribute.cloneNode(true);
				newElement.setAttributeNode(newAttribute);
			}
		}
		
		// get a List of all the relationships the old node must disconnect/connect
		List childNodeList = new ArrayList();
		NodeList childNodes = oldElement.getChildNodes();
		for (int i=0; i<childNodes.getLength(); i+=1) {
			Node childNode = childNodes.item(i);
			childNodeList.add(childNode);
		}

		// the children are copied first because appending a child removes it
		// from the old Element's live NodeList
		Iterator childNodeIterator = childNodeList.iterator();
		while (childNodeIterator.hasNext()) {
			Node childNode = (Node)childNodeIterator.next();
			// appendChild moves each node, so oldElement ends with no children. Both elements must
			// belong to the same document.
			newElement.appendChild(childNode);
		}
	}
	
	/**
	 * WARNING: This method is very lossy and should only be used in rare cases.  It does
	 * not make a clone of the old node.  It hooks up all it's previous children to a new node.
	 * All the other information about the old node is lost, such as value and attributes.
	 * Use only in instances where the node is a holder.
	 * 
	 * @precondition: none
	 * @postcondition: none
	 */
	public static Node replaceNodeWithRenamedNode(Node oldNode, String newName) {
		// our construct clone-ed node
		Node nodeToUse;

		// Only elements and attributes can be renamed; any other node type throws.
		switch (oldNode.getNodeType()) {
			case Node.ELEMENT_NODE: {
				nodeToUse = replaceElementWithRenamedNode((Element)oldNode, newName);
				break;
			}
			
			case Node.ATTRIBUTE_NODE: {
				nodeToUse = replaceAttributeWithRenamedNode((Attr)oldNode, newName);
				break;
			}
			
			default: {
				throw new FetchRuntimeException("Node type not supported: '" + oldNode.getClass() + "'");
			}			
		}
		
		return nodeToUse;
		
	}

	/**
	 * WARNING: This method is very lossy and should only be used in rare cases.  It does
	 * not make a clone of the old Element.  It hooks up all it's previous children to
	 * a new Element.  All the other information about the old Element is lost, such
	 * as value and attributes.
	 * 
	 * @precondition: none
	 * @postcondition: none
	 */
	public static Element replaceElementWithRenamedNode(Element oldElement, String newName) {
		// our construct cloned Element
		Element newElement;
		
		// get our document
		Document xmlDocument = oldElement.getOwnerDocument();
		
		// The new element is created in the old element's document, so the moved children need no
		// import.
		newElement = Nodes.newElement(xmlDocument, newName);
		
		// Attributes are copied as well as children. oldElement must have a parent, otherwise
		// getParentNode() is null and the replaceChild below throws NullPointerException.
		moveChildren(oldElement, newElement, true);
		
		// hook ourselves in replace the old item with our new item
		oldElement.getParentNode().replaceChild(newElement, oldElement);
		
		return newElement;
	}

	/**
	 * WARNING: This method is very lossy.  It does not make a clone of the old Attribute.
	 * All the information about the old Attribute is lost, except for it's value.
	 * 
	 * @precondition: none
	 * @postcondition: none
	 */
	public static Attr replaceAttributeWithRenamedNode(Attr oldAttribute, String newName) {
		// construct our new attribute
		Attr newAttribute = oldAttribute.getOwnerDocument().createAttribute(newName);

		// set our value
		newAttribute.setValue(oldAttribute.getValue());
		
		// get our parent
		Element ownerElement = oldAttribute.getOwnerElement();
		
		// rename ourselves
		ownerElement.removeAttributeNode(oldAttribute);
		
		// re-add ourselves
		ownerElement.setAttributeNode(newAttribute);
		
		return newAttribute;
	}

	/**
	 * Retrieve the relative values of the given node based on the given NodeRetriever.
	 * The returned List will contain a String instance for each of the corresponding
	 * relative nodes. If the calling code has a null NodeRetriever instance, they just
	 * want to use the value of the node passed into this method.
	 *
	 *  @precondition: node != null
	 */
	public static List getRelativeNodeValues(Node node, NodeRetriever nodeRetriever) {
		List values = null;

		// A null retriever yields a one-item list holding the node's own value. Otherwise the list
		// has one entry per related node and may be empty.
		if (nodeRetriever != null) {
			// use the NodeRetriever to get the relative instance of the node
			values = new ArrayList();
			NodeIterator nodeIterator = nodeRetriever.getNodeIterator(node);
			Node relatedNode;
			while ( (relatedNode = nodeIterator.nextNode()) != null) {
				values.add(getNodeValue(relatedNode));
			}
		}
		else {
			// just use the current node's value
			values = new ArrayList(1);
			values.add(getNodeValue(node));
		}

		return values;
	}

	/**
	 * Get the value of the given node.  If the given node has children, but its "value"
	 * is actually just the concatenation of the children nodes' text values, those children
	 * text values will be returned.
	 */
	public static String getNodeValue(Node node) {
		String nodeValue = "";

		// Node types other than element, attribute and text, such as CDATA or comments, fall
		// through and yield the empty string.
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE: {
				nodeValue = Nodes.getChildTextNodeValue(node);
				break;
			}
			
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE: {
				nodeValue = node.getNodeValue();
				break;
			}
		}
		
		return nodeValue;
	}

	/**
	 * Given a List of n Nodes, build a Map where the keys are the distinct parents
	 * of those Nodes, and the values are List instances containing all the children
	 * from the original List that have the same parent node.
	 */
	public static Map buildParentNodeToChildNodeMap(List nodes) {
		// Within each list, nodes keep their input order. A node with no parent is grouped under a
		// null key, which HashMap accepts.
		Map map = new HashMap();
		Iterator i = nodes.iterator();
		while (i.hasNext()) {
			// get our node and its parent
			Node node = (Node)i.next();
			Node parent = node.getParentNode();

			// get the data value stored in the map
			List childNodes = (List)map.get(parent);
			if (childNodes == null) {
				childNodes = new ArrayList();
				map.put(parent, childNodes);
			}

			// add ourselves to the value stored in the map
			childNodes.add(node);
		}

		return map;
	}

	/**
	 * Get the related node based on the NodeRetriever.  If there is more 
	 * than one node, the first one will be used.
	 *
	 */
	public static Node getFirstRelativeNode( NodeRetriever a_nodeRetriever, Node a_contextNode) {

		Node relativeNode = null;

		List nodes = a_nodeRetriever.getNodes(a_contextNode);
		// Every XPath is evaluated and all matches are collected before the first is taken. The
		// result is null when nothing matches.
		if( nodes.size() > 0){
			relativeNode = (Node)nodes.get(0);
		}

		return relativeNode;
	}

	/**
	 * Get a value from a context node based on an XPath that is delimeted
	 * by "XPATH_OPENING_DELIMITER" and "XPATH_CLOSING_DELIMETER".
	 * 
	 * @precondition: a_contextNode != null && a_xPathStr != null
	 * @postcondition: returns a valid String, even if empty
	 */
	public static String getJoinedFlattenedValueFromEscapedXPath(Node a_contextNode, String a_xPathStr) {
		// extract the XPath between the delimiters
		String xPathStr = StringUtils.substringBetween(a_xPathStr, Utils.XPATH_OPENING_DELIMITER, Utils.XPATH_CLOSING_DELIMITER);
		
		// create a NodeRetriever for this xPath
		NodeRetriever nodeRetriever = new XPathNodeRetriever(xPathStr);
		
		// get the joined flatten value for this NodeRetriever
		String value = Utils.getRelativeNodesJoinedFlattenedValue(nodeRetriever, a_contextNode);
		
		return value;
	}
	
	/**
	 * Get the value of the given Node and all of its children.  All the nodes returned
	 * by the Iterator will have each of their individual values trimmed and concatenated
	 * into one continuous string of text.
	 *
	 * for example, calling this method on the following piece of xml:
	 *
	 * <a>
	 *    <b>
	 *       abc - def
	 *    </b>
	 *
	 *    <c value="123">b< /c>
	 *
	 *    <d>
	 *       xyz
	 *    </d>
	 * </a>
	 *
	 * given node's a', b', c'[0+@VALUE], d', where '' denotes it's text node 
	 *
	 * will return:
	 *
	 * "abc - defb123xyz"
	 */
	public static String getNodeFlattenedValue(Node a_node) {
		// our return value
		StringBuffer textValue = new StringBuffer();

		// find out the type of node, then action accordingly
		switch (a_node.getNodeType()) {
			// Attribute, CDATA and text values are trimmed one by one. Comments, processing
			// instructions and other node types contribute nothing.
			case Node.ATTRIBUTE_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE: {
				// trim and add our value to the accumulating string
				textValue.append(a_node.getNodeValue().trim());
				break;
			}

			case Node.ELEMENT_NODE: {
				// look at each child node and add the attributes/text that they provide
				NodeList nodeList = a_node.getChildNodes();
				// Each child's value is trimmed again and joined with no separator, so sibling
				// text nodes "abc " and " def" give "abcdef". The element's own attributes are not
				// included, because getChildNodes does not return them.
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node currNode = nodeList.item(i);
					String str = getNodeFlattenedValue(currNode);
					textValue.append(str.trim());
				}
				break;
			}
		}

		return textValue.toString();
	}

	/**
	 * A helper method that is called to get a concatenated flattened value of all
	 * the relative nodes.  If you just pass a single node to this method, it will be treated
	 * the same as calling getNodeFlattenedValue( node )
	 */
	public static String getRelativeNodesJoinedFlattenedValue( NodeRetriever a_nodeRetriever, Node a_contextNode) {

		// our return value
		StringBuffer strBuf = new StringBuffer("");

		// Values from all related nodes are concatenated with no separator. A null retriever
		// flattens the context node itself.
		if (a_nodeRetriever != null) {
			// use the NodeRetriever to get the relative instance of the node
			NodeIterator nodeIterator = a_nodeRetriever.getNodeIterator(a_contextNode);
			Node relatedNode;
			while ( (relatedNode = nodeIterator.nextNode()) != null) {
				String relatedNodeFlattenedValue = getNodeFlattenedValue(relatedNode);
				strBuf.append(relatedNodeFlattenedValue);
			}
		}
		else {
			// just use the current node's flattened value
			strBuf.append(getNodeFlattenedValue(a_contextNode));
		}

		return strBuf.toString();
	}
	
	/**
	 * Find XPaths within an escaped pair of characters (default escaped characters are 
	 * "<" and ">").  Take the XPath and find all corresponding relative nodes.  Extract
	 * the value from them and replace the  XPath  in the string with the extracted 
	 * value that is escaped by the opening and closing character pairs
	 *
	 * input string:
	 *
	 * double x = <x> * <y> + <z>
	 *
	 * output string:
	 *
	 * double x = 10 * 10 + 10
	 *
	 * @precondition: a_contextNode != null && a_str != null
	 * @postcondition: returns a valid string, but it may be empty
	 */
	public static String replaceEscapedXPathsWithValues(Node a_contextNode, String a_str) {
		// just call the shouldBeNumeric version of this method where we
		// specify false
		return replaceEscapedXPathsWithValues(a_contextNode, a_str, false);
	}

	/**
	 * Find XPaths within an escaped pair of characters (default escaped characters are 
	 * "<" and ">").  Take the XPath and find all corresponding relative nodes.  Extract
	 * the value from them and replace the  XPath  in the string with the extracted 
	 * value that is escaped by the opening and closing character pairs
	 *
	 * input string:
	 *
	 * double x = <x> * <y> + <z>
	 *
	 * output string:
	 *
	 * double x = 10 * 10 + 10
	 *
	 * @precondition: a_contextNode != null && a_str != null
	 * @postcondition: returns a valid string, but it may be empty
	 */
	public static String replaceEscapedXPathsWithValues( Node a_contextNode, String a_str, boolean a_shouldBeIntOrFloat ) {
		// our accumulating string
		StringBuffer strBuf = new StringBuffer();

		// loop through the string until we have finished the value expression
		// - each iteration will enter the loop at the beginning of an XPath, process it, then get the next XPath if it exists
		// - not including the XPath expressions, copy everything to the strBuf
		int startIndex = 0;
		// startIndex marks the first character not yet copied. For "a<x>b": "a" is copied, then
		// "<x>" (0 to 4) is replaced by its value, then "b" is copied. An empty input skips the
		// loop and returns the empty string.
		int endIndex = 0;
		while (endIndex < a_str.length()){
			// get the next XPath ( notice startIndex is already shifted... we only use that to find the next XPath
			String xPath = "";
			if (StringUtils.contains(StringUtils.substring(a_str, startIndex), Utils.XPATH_OPENING_DELIMITER)) {
				// if our often repeating string doesn't equal what we think it should
				// then it is because we discovered another opening of an XPath
				if (!StringUtils.substring(a_str, startIndex, (startIndex + 1)).equals(Utils.XPATH_OPENING_DELIMITER)) {
					// copy the text up to the next XPath
					endIndex = StringUtils.indexOf(a_str, Utils.XPATH_OPENING_DELIMITER, startIndex);
					xPath = StringUtils.substring(a_str, startIndex, endIndex);
					strBuf.append(xPath);

					// we don't want to do the below code so lets bip
					startIndex = endIndex;
					continue;
				}

				// get the next xpath up to its closing delimiter
				endIndex = StringUtils.indexOf(a_str, Utils.XPATH_CLOSING_DELIMITER, startIndex) + 1;
				// A missing ">" makes indexOf return -1, so endIndex becomes 0.
				if (endIndex <= 0) {
					// no closing delimiter, so the rest of the string is plain text
					strBuf.append(StringUtils.substring(a_str, startIndex));
					break;
				}
				// xPath keeps both delimiters, for example "<x>".
				// getJoinedFlattenedValueFromEscapedXPath strips them again.
				xPath = StringUtils.substring(a_str, startIndex, endIndex);

				// we found a valid xpath expression
				String xPathValue = getJoinedFlattenedValueFromEscapedXPath(a_contextNode, xPath);

				// if the value is supposed to be numeric... default to 0
				if (a_shouldBeIntOrFloat && !Numbers.isNumber(xPathValue) ) {
					// Any value that Numbers.isNumber rejects is replaced by "0", so that numeric
					// mode always inserts something numeric.
					xPathValue = "0";
				}

				strBuf.append(xPathValue);
			}
			else {
				// we're at the end of the string, and there are no more xpaths so 
				// get what's left and bail
				endIndex = a_str.length();
				strBuf.append(StringUtils.substring(a_str, startIndex, endIndex));
			}

			// go to the end where we found the first xpath ... the strBuf will have the
			// above XPath in the portion of the String that we didn't process yet
			startIndex = endIndex;
		}

		return strBuf.toString();
	}

	/**
	 * Get the instance of bsh's Interpreter class.  Create if necessary.
	 */
	private static Interpreter getBshInterpreter() {
		// One Interpreter is shared by all callers, so variables assigned by one evaluated
		// expression stay visible to later evaluations.
		if (m_bshInterpreter == null) {
			m_bshInterpreter = new Interpreter();
		}
		return m_bshInterpreter;
	}

	/**
	 * Evaluate the given math expression string and get its result.  Use the Beanshell
	 * java libraries to evaluate the given expression.  
	 */
	public static String evalMathExpr(String a_mathExpr) {
		String result = "";
		try {
			result = getBshInterpreter().eval(a_mathExpr).toString();
		}
		catch (EvalError e) {
			throw new FetchRuntimeException("Error while evaluating the math expression", e);
		}

		return result;
	}

	/**
	 * Get the Version node of the given document and check to see if 
	 * it specifies the same version that is passed in as an argument.
	 * 
	 * @precondition: a_xmlDocument != null && a Version node exists
	 */
	public static boolean checkTransformationVersion(Document a_xmlDocument, String a_version) {
		// get the root node
		Element root = a_xmlDocument.getDocumentElement();
		Node versionNode = null;
		try {
			// "//Version" searches the whole document and takes the first match in document order.
			// If there is no Version element, the node is null, which is outside the precondition.
			versionNode = XPathAPI.selectSingleNode(root, "//Version");
		}
		catch (TransformerException e) {
			String errMsg = "Error while trying to get the version node.";
			throw new FetchRuntimeException(errMsg, e);
		}

		// make sure that we have the same version numbers
		String version = Nodes.getChildTextNodeValue(versionNode);
		// This is an exact string comparison, so "2" and "02" differ, unlike the numeric
		// comparison in checkTransformationVersionLessThan.
		if (version.equals(a_version)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Get the Version node of the given document and check to see if 
	 * it specifies a version lower than the one passed in as an argument.
	 * 
	 * @precondition: a_xmlDocument != null && a Version node exists
	 */
	public static boolean checkTransformationVersionLessThan(Document a_xmlDocument, String a_version) {
		// get the root node
		Element root = a_xmlDocument.getDocumentElement();
		Node versionNode = null;
		try {
			versionNode = XPathAPI.selectSingleNode(root, "//Version");
		}
		catch (TransformerException e) {
			String errMsg = "Error while trying to get the version node.";
			throw new FetchRuntimeException(errMsg, e);
		}

		// compare the version numbers
		String version = Nodes.getChildTextNodeValue(versionNode);
		// Both versions must be plain integers. A value such as "1.5", or one with surrounding
		// whitespace, throws NumberFormatException.
		int versionNum = Integer.parseInt(version);
		int a_versionNum = Integer.parseInt(a_version);

		if (versionNum < a_versionNum) {
			return true;
		}
		else {
			return false;
		}
	}

}
