package com.eldatra.xmltransformer.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Factory to create the XPathNodeRetriever class.
 *
 */
public class XPathNodeRetrieverFactory extends ObjectFactory {


// Constants

	/**
	 * The name of the root node that contains all the information to build an XPathNodeRetriever
	 * instance to/from XML.
	 */
	public static final String NODE_RETRIEVER_NODE_NAME = "NODE_RETRIEVER";


// Methods Required to Extend ObjectFactory

	/**
	 * @see com.eldatra.common.persistence.ObjectFactory#buildDescriptor()
	 */
	public ClassDescriptor buildDescriptor() {
		ClassDescriptor descriptor = new ClassDescriptor();
		
		// what class are we storing?
		descriptor.setDescribedClass(XPathNodeRetriever.class);
		
		// we have no keys
		descriptor.setKeyPropertyNames(null);
		
		// we're persistent
		descriptor.setPersistent(true);
		
		// our persistent location and format
		descriptor.setPersistentLocation(101);
		descriptor.setPersistentFormat(201);

		return descriptor;
	}

	/**
	 * @see com.eldatra.common.persistence.ObjectFactory#buildObjectCustom(java.lang.Object)
	 */
	public PersistentObject buildObjectCustom(Object data) {
		// Catching Throwable turns every failure, including a wrong data type or a missing map
		// key, into a FetchRuntimeException.
		try {
			// get our root element in our data
			Element documentRootNode = (Element) ((Map) data).get(XPathNodeRetrieverFactory.NODE_RETRIEVER_NODE_NAME);
			Nodes.validateName(documentRootNode, XPathNodeRetrieverFactory.NODE_RETRIEVER_NODE_NAME);
			// The first child node is used directly, so a whitespace text node before
			// XPATHEXPRESSIONS reaches validateName in place of the element.
			Element element = (Element) Nodes.validateName(documentRootNode.getFirstChild(), "XPATHEXPRESSIONS");
			List xPathStringList = Nodes.getGrandchildTextValues(element, "XPathExpression");

			// construct our node retriever
			XPathNodeRetriever nodeRetriever = new XPathNodeRetriever(xPathStringList);
			return nodeRetriever;
		}
		catch (Throwable e) {
			throw new FetchRuntimeException(e);
		}
	}

	/**
	 * @see com.eldatra.common.persistence.ObjectFactory#buildPersistentDataCustom(com.eldatra.common.persistence.PersistentObject)
	 */
	public Object buildPersistentDataCustom(PersistentObject object) {
		// cast our object to the class it is
		XPathNodeRetriever nodeRetriever = (XPathNodeRetriever)object;
		
		// create our document to save all the data in our node retriever ojects and then
		// create our wrapper for this data
		Document document = Nodes.newDocument();
		// The names NODE_RETRIEVER, XPATHEXPRESSIONS and XPathExpression must match those read in
		// buildObjectCustom, or saved data cannot be read back.
		Element rootNode = (Element)document.appendChild( document.createElement(XPathNodeRetrieverFactory.NODE_RETRIEVER_NODE_NAME) );

		// Strings are written in expression order, including empty ones, which getNodeIterator
		// later skips.
		rootNode.appendChild( Nodes.newElement(document, "XPATHEXPRESSIONS", "XPathExpression", nodeRetriever.getXPathStrings()) );

		return document;
	}

}
