package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.AgentFactory;
import com.eldatra.wrap.agent.Connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestDeclarationFactory extends ObjectFactory {
	static Class requestDeclarationClass;
	static Class formClass;

	/**
	 * Build the {@link ClassDescriptor} for a <code>RequestDeclaration</code>
	 * object. <code>RequestDeclaration</code> objects are typically persisted
	 * to XML.
	 * 
	 * @return the <code>ClassDescriptor</code> for a
	 *         <code>RequestDeclaration</code> object
	 */
	public ClassDescriptor buildDescriptor() {
		// The class is looked up once and cached in a static field. The check is not synchronized,
		// so concurrent first calls may each load it, which is harmless.
		ClassDescriptor descriptor = new ClassDescriptor();

		descriptor
				.setDescribedClass((requestDeclarationClass == null) ? (requestDeclarationClass = loadClass("com.eldatra.wrap.document.request.RequestDeclaration"))
						: requestDeclarationClass);
		descriptor.setKeyPropertyNames(null);
		descriptor.setPersistent(true);
		descriptor.setPersistentLocation(101);
		descriptor.setPersistentFormat(201);

		return descriptor;
	}

	/**
	 * Construct a <code>RequestDeclaration</code> instance using the specified
	 * data.
	 * 
	 * @param data
	 *            a <code>Map</code> containing <code>String</code> property
	 *            names and corresponding values
	 * @return the newly constructed instance
	 */
	public PersistentObject buildObjectCustom(Object data) {
		try {
			// If the flag is true, the values are plain text. If it is false, the Url and Value
			// text is Base64-decoded before use.
			boolean doesNotIncludeBase64AndIsUTF16 = true;
			// determine whether there might be Base64 / UTF-16 encoded values
			// if the data map contains a boolean entry for
			// "DoesNotIncludeBase64AndIsUTF16" then this is easy.
			// if that's not the case then look for an AgentXml hint
			if (((Map) data).containsKey("DoesNotIncludeBase64AndIsUTF16")) {
				doesNotIncludeBase64AndIsUTF16 = ((Boolean) (((Map) data)
						.get("DoesNotIncludeBase64AndIsUTF16"))).booleanValue();
			} else {
				Agent agent = (Agent) ((Map) data).get("Agent");
				doesNotIncludeBase64AndIsUTF16 = AgentFactory
						.agentXmlDoesNotIncludeBase64AndIsUTF16(agent);
			}

			Element documentRootNode = (Element) ((Map) data)
					.get("DocumentRootNode");

			// The root element must be named REQUEST.
			Nodes.validateName(documentRootNode, "REQUEST");

			// grab some local properties ...

			String url = null;
			String urlAlias = null;
			RequestPiece urlRequestPiece = null;
			Element formElement = null;
			// we need to know which Connector this was against
			String encodingType = null;

			NodeList nodeList = documentRootNode.getChildNodes();
			// Children are matched by name and unknown ones are ignored. The connector Name
			// supplies the encoding type that is passed on to the form factory.
			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node node = nodeList.item(i);
				String nodeName = node.getNodeName();

				if (nodeName.equals("Name")) {
					String connectorName = Nodes.getChildTextNodeValue(node);
					encodingType = Connector.getEncodingTypeFromName(connectorName);
				}

				// grab the URL

				else if (nodeName.equals("Url")) {

					url = Nodes.getChildTextNodeValue(node);
					if (!doesNotIncludeBase64AndIsUTF16) {
						// Base64 decode this value on the way in
						url = EncodeUtil.decodeBase64(url);
					}

				}

				// grab the URL alias

				else if (nodeName.equals("Url_Alias")) {

					urlAlias = Nodes.getChildTextNodeValue(node);

				}

				// otherwise grab the nested URL

				else if (nodeName.equals("URL_PIECES")) {
					List pieces = new ArrayList();
					NodeList childNodeList = node.getChildNodes();
					// Every child here must be a URL_PIECE. Whitespace text nodes between children
					// would fail the name check.
					for (int j = 0; j < childNodeList.getLength(); ++j) {
						Node childNode = childNodeList.item(j);
						Nodes.validateName(childNode, "URL_PIECE");
						Node valueAliasNode = Nodes.getChildNode(childNode,
								"Value_Alias");
						// A Value_Alias is used as unresolved text holding bindings and is never
						// Base64-decoded. Only a plain Value is decoded.
						if (valueAliasNode != null) {
							String valueAlias = Nodes
									.getChildTextNodeValue(valueAliasNode);
							pieces.add(new DefaultRequestPiece(valueAlias,
									false));
						} else {
							Node valueNode = Nodes
									.getChildNode(childNode, "Value");
							String value = Nodes.getChildTextNodeValue(valueNode);
							if (!doesNotIncludeBase64AndIsUTF16) {
								// Base64 decode this value on the way in
								value = EncodeUtil.decodeBase64(value);
							}
							pieces.add(new DefaultRequestPiece(value,
									true));
						}
					}
					urlRequestPiece = new NestedRequestPiece(pieces);
				}

				// grab the FORM

				else if (nodeName.equals("FORM")) {
					formElement = (Element) node;
				}

			}

			// build the RequestDeclaration ...

			RequestDeclaration requestDeclaration;

			// nested url pieces take precedence; an alias url still needs
			// its bindings resolved ...

			if (urlRequestPiece != null) {
				// Nested pieces win over Url_Alias, which in turn wins over Url. A blank alias
				// falls back to the plain Url, which may be null.
				requestDeclaration = new RequestDeclaration(urlRequestPiece);
			}
			
			else if (urlAlias != null && urlAlias.trim().length() != 0) {
				requestDeclaration = new RequestDeclaration(urlAlias, false);
			}

			// otherwise just use the regular url, which is already resolved ...

			else {
				requestDeclaration = new RequestDeclaration(url, true);
			}

			// ... and finally grab the Form if there was one

			if (formElement != null) {

				// The form is built last, after the URL loop, so that it gets the encoding type
				// even when the Name element follows the FORM element.
				ObjectFactory formFactory = ObjectFactory
						.getFactory((formClass == null) ? (formClass = loadClass("com.eldatra.wrap.document.request.Form"))
								: formClass);

				Map map = new HashMap();
				map.put("EncodingType", encodingType);
				map.put("Form", formElement);
				map.put("DoesNotIncludeBase64AndIsUTF16", Boolean
						.valueOf(doesNotIncludeBase64AndIsUTF16));

				Form form = (Form) formFactory.buildObjectCustom(map);

				requestDeclaration.setForm(form);

			}

			return requestDeclaration;
		} catch (Throwable e) {
			throw new FetchRuntimeException(e);
		}
	}

	/**
	 * Build a map of properties from the specified document. The document should
	 * contain a single REQUEST element.
	 * 
	 * @param xmlString
	 *            an XML document
	 * @return a map of properties
	 */
	public Object buildPersistentDataFromString(String xmlString) {
		// The default build number decides, through AgentFactory, whether values are
		// Base64-encoded.
		return buildPersistentDataFromString(xmlString, 28);
	}

	public Object buildPersistentDataFromString(String xmlString,
			int buildNumber) {
		try {
			Map map = new HashMap();
			map.put("DocumentRootNode", Nodes.parse(xmlString)
					.getDocumentElement());
			map
					.put(
							"DoesNotIncludeBase64AndIsUTF16",
							new Boolean(
									AgentFactory
											.agentXmlDoesNotIncludeBase64AndIsUTF16(buildNumber)));
			return map;
		} catch (Throwable e) {
			throw new FetchRuntimeException(e);
		}
	}

	/**
	 * Loads a <code>Class</code> with the specified class name.
	 * 
	 * @param className
	 *            the name of the class to be loaded
	 * @return the <code>Class</code> with the specified class name
	 * @throws NoClassDefFoundError
	 *             if the class is not found
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as an Error, because these classes are expected to be on
			// the classpath.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
