package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.javax.Charsets;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.document.main.InvalidCharsetException;
import com.eldatra.wrap.document.main.InvalidContentTypeException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a ContentTypeCharsetBehavior from an XML element named "ContentTypeCharsetBehavior".
 * Child elements with other names are ignored.
 */
public class ContentTypeCharsetBehaviorFactory extends ObjectFactory
{
	/**
	 * Creates the {@link ClassDescriptor} that describes the {@link ContentTypeCharsetBehavior}
	 * class' behaviour in a persistence context.
	 * @return the descriptor
	 * @see com.eldatra.common.persistence.ObjectFactory#buildDescriptor()
	 */
	public ClassDescriptor buildDescriptor() 
	{
		ClassDescriptor ClassDescriptor = new ClassDescriptor();

		// The class described by this class descriptor
		ClassDescriptor.setDescribedClass(ContentTypeCharsetBehavior.class);

		// The names of the key properties
		ClassDescriptor.setKeyPropertyNames(null);

		// The class can be stored in a persistent context
		ClassDescriptor.setPersistent(true);

		// The location at which the class is stored in a persistent context
		ClassDescriptor.setPersistentLocation(101);

		// The format in which the class is stored in a persistent context
		ClassDescriptor.setPersistentFormat(201);

		return ClassDescriptor;
	}

	/**
	 * Creates an instance of {@link ContentTypeCharsetBehavior} from the map produced by
	 * {@link #buildPersistentDataFromNode(Node)}.
	 * @param data The map holding the document root node under the key "DocumentRootNode"
	 * @return the built persistent object
	 * @throws FetchRuntimeException failed to build object
	 * @see {@link ObjectFactory#buildObjectDoPersistent(Object)} for additional notes
	 */
	@Override
	public PersistentObject buildObjectCustom(Object data) 
	{
		try
		{
			// The data must be the map made by buildPersistentDataFromNode. A wrong type fails the
			// cast, and the catch block below wraps that failure.
			Element documentRootNode = (Element)((Map)data).get("DocumentRootNode");
			Nodes.validateName(documentRootNode, "ContentTypeCharsetBehavior");
			
			// Both flags default to true when their element is absent. The type and charset start
			// as null, so leaving out ContentType or Charset fails validation after the scan.
			boolean useHttpResponseHeader = true;
			boolean useDocContent = true;
			String contentType = null;
			String contentSubtype = null;
			String charset = null;
			
			NodeList nodeList = documentRootNode.getChildNodes();
			// Children are read in document order, so when an element is repeated, the last one
			// wins.
			for(int i=0; i<nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				String nodeName = node.getNodeName();
				
				if(nodeName.equals("UseHttpResponseHeader"))
				{
					String useHttpHeaderStr = Nodes.getChildTextNodeValue(node);
					// Boolean.valueOf gives true only for "true" in any case. Any other text, such
					// as "yes" or "1", gives false.
					useHttpResponseHeader = Boolean.valueOf(useHttpHeaderStr);
				}
				else if(nodeName.equals("UseDocumentContent"))
				{
					String useHtmlContentStr = Nodes.getChildTextNodeValue(node);
					useDocContent = Boolean.valueOf(useHtmlContentStr);	
				}
				else if(nodeName.equals("ContentType"))
				{
					String contentTypeAndSubtype = Nodes.getChildTextNodeValue(node);
					// StringUtils.split drops empty tokens. So "text/html" gives ["text", "html"],
					// "text/" or "/html" give a single token and are rejected, and "a/b/c" keeps
					// only "a" and "b".
					String[] types = StringUtils.split(contentTypeAndSubtype, "/");
					
					if(types.length<=1)
						throw new FetchRuntimeException("The format of 'ContentType' node should be [ContentType]/[ContentSubtype]");
					
					contentType = types[0];
					contentSubtype = types[1];					
				}
				else if(nodeName.equals("Charset"))
				{
					charset = Nodes.getChildTextNodeValue(node);
				}
			}
			
			// Validation runs after the whole scan, so a missing element is caught whatever the
			// child order.
			validateContentTypeAndSubtype(contentType, contentSubtype);
			validateCharset(charset);
			
			return new ContentTypeCharsetBehavior(useHttpResponseHeader, useDocContent, contentType, contentSubtype, charset);	
		}
		catch(Throwable e)
		{
			// Every failure, including the validation exceptions, reaches the caller wrapped in a
			// FetchRuntimeException.
			throw new FetchRuntimeException(e);
		}
	}
	
	/**
	 * Parses an XML string representing the persistable data for the {@link ContentTypeCharsetBehavior} class
	 * and produces a map containing the document root node
	 * @param a_xmlString the XML string
	 * @return the parsed data, suitable for passing to {@link ObjectFactory#buildObjectCustom(Object)} 
	 * @see com.eldatra.common.persistence.ObjectFactory#buildPersistentDataFromXmlString(java.lang.String)
	 */
	public Object buildPersistentDataFromXmlString(String a_xmlString) 
	{
		return buildPersistentDataFromNode(Nodes.parse(a_xmlString).getDocumentElement());
	}

	/**
	 * Wraps an XML node representing the persistable data for the {@link ContentTypeCharsetBehavior} class
	 * into a map under the key "DocumentRootNode"
	 * @param a_xmlNode the XML node containing the data
	 * @return the data, suitable for passing to {@link ObjectFactory#buildObjectCustom(Object)} 
	 * @throws FetchRuntimeException the node is not an element
	 * @see com.eldatra.common.persistence.ObjectFactory#buildPersistentDataFromNode(org.w3c.dom.Node)
	 */
	public Object buildPersistentDataFromNode(Node a_xmlNode) 
	{
		try
		{
			Map map = new HashMap();
			// A node that is not an Element fails this cast, and the failure is rethrown as a
			// FetchRuntimeException.
			map.put("DocumentRootNode", (Element)a_xmlNode);

			return map;
		}
		catch(Throwable e)
		{
			throw new FetchRuntimeException(e);
		}
	}
	
	/**
	 * Only a missing or empty content type throws. None of the branches below reject anything.
	 */
	private void validateContentTypeAndSubtype(String a_contentType, String a_contentSubtype)
	{
		// 'contentType' can't be null
		if(a_contentType==null || a_contentType.equals(""))
		{
			throw InvalidContentTypeException.newInstance(1, a_contentType, a_contentSubtype);
		}
		
		// 'contentType' can't be null
		if(a_contentType==null || a_contentType.equals(""))
		{
			throw InvalidContentTypeException.newInstance(2, a_contentType, a_contentSubtype);
		}
		

		if(a_contentType.equals("text"))
		{ // ACCEPT : plain text
		}
		else if(a_contentType.equals("image"))
		{ 
			if(a_contentSubtype.equals("gif") || a_contentSubtype.equals("jpeg") || a_contentSubtype.equals("jpg"))
			{ // ACCEPT: gif, jpg, jpeg
			}
			else
			{ // other image types are accepted as well
			}
		}
		else 
		{ // other content types are accepted as well
		}
		
	}

	private void validateCharset(String a_charset)
	{
		// 'charset' can't be null
		if(a_charset==null)
		{
			// Code 1 is used when the Charset element was missing.
			throw InvalidCharsetException.newInstance(1, a_charset);
		}
		
		// validate the format of charset
		if(Charsets.isSupported(a_charset) == false)
		{
			// A supported name passes. An unsupported name gets code 3 if it is a legal charset
			// name and code 2 if it is not.
			if(Charsets.isLegalName(a_charset))
			{ // REJECT : unknown types
				throw InvalidCharsetException.newInstance(3, a_charset);	
			}
			else
			{ // REJECT : illegal name 
				throw InvalidCharsetException.newInstance(2, a_charset);
			}
		}	
	}

}
