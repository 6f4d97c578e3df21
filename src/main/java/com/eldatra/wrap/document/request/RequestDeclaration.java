package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Encapsulates a reference to a document on the Internet by declaring how it
 * can be fetched. When the {@link #makeRequest} method is called this
 * <CODE>RequestDeclaration</CODE> instance becomes associated with a
 * matching {@link DocumentRequest} instance.
 * <P>
 * A <CODE>RequestDeclaration</CODE> consists of the following:
 * <UL>
 * <li>A {@link RequestPiece RequestPiece} indicating the URL used to initiate
 * the request. This <CODE>RequestPiece</CODE> must represent a URL including
 * protocol and hostname, or relative URL.
 * <P> A RequestPiece may be as simple as a single literal string or as complex
 * as arbitrarily nested trees of named RequestPiece objects.
 * <LI>Optional RequestPiece key/value pairs indicating the parameters sent in a
 * GET or POST request. A RequestPiece may be as simple as a single literal
 * string or boolean value or as complex as arbitrarily nested trees of named
 * RequestPiece objects.
 * <LI>A {@link Form Form} definition containing all the information from a
 * HTML <CODE>FORM</CODE> tag.
 * <P>
 * The following are example <CODE>RequestDeclaration</CODE> definitions:
 * <BR>
 * <PRE>
 * http://www.google.com/search?qkey1=qval1#&qkey2=qval2
 * /search?qkey1=qval1#&qkey2=qval2
 * &lt;RequestDeclaration&gt;
 *      &lt;Method&gt;POST&lt;/Method&gt;
 *      &lt;Url&gt;/search&lt;/Url&gt;
 *      &lt;Inputs&gt;
 *              &lt;Input&gt;MEMBER=49872196&lt;/Input&gt;
 *              &lt;Input&gt;NM=qq&lt;/Input&gt;
 *      &lt;/Inputs&gt;
 * &lt;/RequestDeclaration&gt;
 * </PRE>
 * 
 * @see com.eldatra.wrap.document.request.DocumentRequest
 */
public class RequestDeclaration extends PersistentObject implements
		Xmlizable {

	/**
	 * The name of the special HTTP Connector input used to represent the
	 * method type that was used when calling the connector.
	 */
	public static final String INPUT_NAME_PROXY_CONNECTOR_METHOD = "HTTPCONNECTORMETHOD";

	/**
	 * The name of the special HTTP Connector input used to represent the URL
	 * that was used when calling the connector.
	 */
	public static final String INPUT_NAME_PROXY_CONNECTOR_URL = "HTTPCONNECTORURL";

	/**
	 * The name of the special HTTP Connector input used to represent the POST
	 * data that was used when calling the connector.
	 */
	public static final String INPUT_NAME_PROXY_CONNECTOR_POST_DATA = "HTTPCONNECTORPOSTDATA";

	/**
	 * The name of the special HTTP Connector input used to represent the HTTP
	 * header string that was used when calling the connector.
	 */
	public static final String INPUT_NAME_PROXY_CONNECTOR_HEADER_STRING = "HTTPCONNECTORHEADERSTRING";

	/**
	 * The name of the special HTTP Connector input used to represent the
	 * referrer url that was used when calling the connector.
	 */
	public static final String INPUT_NAME_PROXY_CONNECTOR_REFERRER_URL = "HTTPCONNECTORREFERRERURL";

	private RequestPiece m_url;
	private FeatureSet m_features = new FeatureSet();
	private Form m_form;

	/**
	 * Constructs a new instance from a query string consisting of a URL
	 * followed by a question mark and then one or more form elements String
	 * formatted according to the default encoding scheme.
	 * 
	 * @param urlPlusQueryString
	 *            a URL string plus a question mark plus zero or more parameter
	 *            name/value pairs
	 * 
	 * @return newly constructed instance
	 */
	public static RequestDeclaration newInstance(String urlPlusQueryString) {
		return new RequestDeclaration(urlPlusQueryString, true);
	}

	/**
	 * Constructs a new instance from an unquoted URL String and a second String
	 * that contains zero or more name/value pairs of parameters in the default
	 * encoding scheme. The second String should not have any leading
	 * punctuation.
	 * <P>
	 * For example:
	 * 
	 * <PRE>
	 * RequestDeclaration.newInstance(&quot;http://www.google.com/search&quot;,
	 * 		&quot;qkey1=qval1&amp;qkey2=qval2&quot;);
	 * RequestDeclaration.newInstance(&quot;/search&quot;, &quot;qkey1=qval1%20val2&quot;);
	 * </PRE>
	 * 
	 * @param url
	 *            the unquoted URL that is used for making the request
	 * @param queryString
	 *            parameter key/value pairs represented in the default
	 *            encoding scheme
	 * 
	 * @return newly constructed instance
	 */
	public static RequestDeclaration newInstance(String url, String queryString) {
		return newInstance(2, url, queryString);
	}

	// used to construct a request declaration by parsing a query string / url
	// pair
	private static RequestDeclaration newInstance(int methodType, String url,
			String queryString) {
		RequestDeclaration rd = null;

		// Any method type other than 2 is treated as a query appended to the URL, but in the code
		// shown 2 is the only type ever passed in.
		switch (methodType) {
		case 2: // POST: the query string becomes form elements
			// StringUtils.split drops empty tokens, so "a=1&&b=2" yields two elements and an empty
			// query string yields a form with no elements.
			String formElementStrings[] = StringUtils.split(queryString, "&");
			List formElements = new ArrayList(formElementStrings.length);
			for (int i = 0; i < formElementStrings.length; i++) {
				String nameAndValue[] = StringUtils.split(formElementStrings[i],
						"=");
				String name = null;
				String value = null;
				// Pieces split on "=" with adjacent separators merged; "k=v=w" gives three parts
				// and matches neither branch, leaving name and value null.
				// The pairs are URL-encoded; RequestInput encodes the form values when it sends them.
				if (nameAndValue.length == 2) {
					name = EncodeUtil.decodeUrl(nameAndValue[0]);
					value = EncodeUtil.decodeUrl(nameAndValue[1]);
				} else if (nameAndValue.length < 2) {
					// no '=' in the string
					name = EncodeUtil.decodeUrl(nameAndValue[0]);
					value = "";
				}

				FormElement formElement = new FormElement(
						11,
						name,
						null,// nameAlias is by default null for a
						// FormElement instance
						value, null);// valueAlias
				formElements.add(formElement);
			}

			// For a POST the URL stays free of the query string, which is carried only by the
			// form.
			rd = new RequestDeclaration(url, true);
			Form form = new Form(null, null, methodType, formElements, null);
			rd.setForm(form);
			break;
		default:
			// With a null query string the URL ends in "?null".
			rd = new RequestDeclaration(url + "?" + queryString, true);
			break;
		}

		return rd;
	}

	/**
	 * Constructs a new instance using the specified parameters.
	 * 
	 * @param url
	 *            string containing the URL for making the request
	 * @param urlIsResolved
	 *            whether the url string needs to have bindings resolved before
	 *            it can be used. A value of true indicates that the url does
	 *            not contain ${bindings} that require resolution. A value of
	 *            false indicates that the url contains bindings that must be
	 *            resolved.
	 */
	public RequestDeclaration(String url, boolean urlIsResolved) {
		this(new DefaultRequestPiece(url, urlIsResolved));
	}

	public RequestDeclaration(RequestPiece requestPiece) {
		m_url = requestPiece;
	}

	public Form getForm() {
		return m_form;
	}

	public void setForm(Form form) {
		m_form = form;
	}

	public DocumentRequest makeRequest() {
		return new DocumentRequest(this);
	}

	public DocumentRequest makeRequest(RequestBindingSet bindingSet) {
		return new DocumentRequest(this, bindingSet);
	}

	public RequestPiece getUrl() {
		return m_url;
	}

	/**
	 * Returns null when there is no form. A non-blank name is already resolved, while an alias
	 * still holds bindings that must be resolved. A form with neither yields an empty resolved
	 * piece.
	 */
	public RequestPiece getFormNameAsRequestPiece() {
		RequestPiece requestPiece = null;

		if (m_form != null) {
			String name = m_form.getName();
			String alias = m_form.getAlias();

			// The name takes precedence over the alias whenever both are set.
			if (StringUtils.isNotBlank(name)) {
				requestPiece = new DefaultRequestPiece(name, true);
			} else if (StringUtils.isNotBlank(alias)) {
				requestPiece = new DefaultRequestPiece(alias, false);
			} else {
				requestPiece = new DefaultRequestPiece("", true);
			}
		}

		return requestPiece;
	}

	public List getRequestInputs() {
		List inputs = null;

		if (m_form != null) {
			inputs = m_form.getRequestInputs();
		}

		return inputs;
	}

	public RequestPiece getFeatureValue(String featureName) {
		return m_features.getFeatureValue(featureName);
	}

	public void setFeatureValue(String featureName, RequestPiece featureValue) {
		m_features.setFeatureValue(featureName, featureValue);
	}

	/**
	 * -1 means there is no form. getMethodAsString instead reports method type 1 in that case.
	 */
	public int getMethod() {
		int method = -1;

		if (m_form != null) {
			method = m_form.getMethod();
		}

		return method;
	}

	public String getMethodAsString() {
		String methodAsString = null;

		if (m_form == null) {
			methodAsString = Form.getMethodAsString(1);
		} else {
			methodAsString = m_form.getMethodAsString();
		}

		return methodAsString;
	}

	/**
	 * The URL always comes first, followed by the name and then the value of each input, in form
	 * order.
	 */
	public List getRequestPieces() {
		List pieces = new ArrayList();

		pieces.add(getUrl());

		List inputs = getRequestInputs();
		if (inputs != null) {
			for (Iterator i = inputs.iterator(); i.hasNext();) {
				RequestInput requestInput = (RequestInput) i.next();
				pieces.add(requestInput.getName());
				pieces.add(requestInput.getValue());
			}
		}

		return pieces;
	}

	public boolean isMultiPartEncoded() {
		boolean isMultiPartEncoded = false;

		if (m_form != null) {
			isMultiPartEncoded = m_form.isMultiPartEncoded();
		}

		return isMultiPartEncoded;
	}

	public static RequestDeclaration fromXmlNode(Node xmlNode) {
		RequestDeclaration requestDeclaration = null;
		// get the root of the document
		Element documentElement;

		if (xmlNode.getNodeType() == Node.DOCUMENT_NODE) {
			documentElement = ((Document) xmlNode).getDocumentElement();
		} else if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
			documentElement = (Element) xmlNode;
		} else {
			throw new FetchRuntimeException(
					"Node is neither a Document nor an Element: '"
							+ Nodes.getNameAndType(xmlNode) + "'");
		}

		// get required Method and Url
		String method = null;
		String url = null;
		String inputs = "";
		// Only Element children of the root are examined, so whitespace text nodes between
		// children are skipped.
		for (Node child = documentElement.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) child;
			String elementName = element.getNodeName();
			String elementValue = Nodes.getChildTextNodeValue(element);
			if (elementName.equals("Method")) {
				method = elementValue;
			}
			if (elementName.equals("Url")) {
				url = elementValue;
			}
			// Each Input holds "name=value" as toXmlNode writes it, unencoded; the pair is
			// encoded here, as newInstance decodes the query string it is given.
			if (elementName.equals("Inputs")) {
				for (Node input = element.getFirstChild(); input != null; input = input.getNextSibling()) {
					if (input.getNodeType() == Node.ELEMENT_NODE) {
						String nameAndValue = Nodes.getChildTextNodeValue((Element) input);
						int equalsIndex = nameAndValue.indexOf('=');
						inputs += "&" + EncodeUtil.encodeUrl(nameAndValue.substring(0, equalsIndex)) + "="
								+ EncodeUtil.encodeUrl(nameAndValue.substring(equalsIndex + 1));
					}
				}
			}
		}
		// Both Method and Url must be present; if a tag repeats, the last one wins.
		if (method != null && url != null) {
			// The GET path keeps the whole URL, query string included, as a single resolved piece
			// with no form.
			if (method.equalsIgnoreCase("GET")) {
				requestDeclaration = newInstance(url);
			} else if (method.equalsIgnoreCase("POST")) {
				String urlBase = null;
				String queryString = null;
				// Only the first "?" is split on, and any later ones remain part of the query
				// string.
				int queryIndicator = url.indexOf('?');
				if (queryIndicator != -1) {
					urlBase = url.substring(0, queryIndicator);
					queryString = url.substring(queryIndicator + 1);
				} else {
					urlBase = url;
					queryString = "";
				}
				requestDeclaration = newInstance(urlBase, queryString + inputs);
			} else {
				throw new FetchRuntimeException(
						"Method is neither a GET nor POST : '" + method + "'");
			}
		} else {
			throw new FetchRuntimeException("Incomplete RequestDeclaration definition: Method='"
					+ method + "' Url='" + url + "'");
		}
		return requestDeclaration;
	}

	public Node toXmlNode(String nodeName, Document xmlDoc) {
		return toXmlNode(nodeName, xmlDoc, null);
	}

	/**
	 * Inputs are included by default. "Minimum" drops them, but the "IncludeInputs" option turns
	 * them back on even under minimum.
	 */
	public Node toXmlNode(String nodeName, Document xmlDoc, XmlOptions options) {
		boolean includeInputs = true;
		if (options != null) {
			if (options.isMinimum()) {
				// URL and method only
				includeInputs = false;
			} else if (options.isMaximum()) {
				includeInputs = true;
			}

			if (options.getBoolean("IncludeInputs")) {
				includeInputs = true;
			}
		}

		if (nodeName == null) {
			nodeName = "RequestDeclaration";
		}

		Element rootNode = Nodes.newElement(xmlDoc, nodeName);

		// add required method
		rootNode.appendChild(Nodes.newElement(xmlDoc, "Method",
				getMethodAsString()));

		// add required URL
		rootNode.appendChild(Nodes.newElement(xmlDoc, "Url", getUrl()
				.getValue()));

		// add optional inputs
		if (includeInputs) {
			// An empty Inputs element is still written when no form exists.
			Node inputsNode = rootNode.appendChild(Nodes.newElement(xmlDoc,
					"Inputs"));

			List inputs = getRequestInputs();
			if (inputs != null) {
				for (Iterator i = inputs.iterator(); i.hasNext();) {
					RequestInput requestInput = (RequestInput) i.next();
					inputsNode.appendChild(Nodes.newElement(xmlDoc, "Input",
							requestInput.getUnresolvedString()));
				}
			}
		}

		return rootNode;
	}

	/**
	 * Returns whether this <CODE>RequestDeclaration</CODE> instance
	 * represents a request to an HTML Proxy Connector. This is determined by a
	 * specific request input being present in the request that looks like
	 * {@link #getProxyConnectorMethodRequestInput()}. The
	 * <CODE>RequestDeclaration</CODE> instance can also be
	 * {@link #getUrl analyzed for connector specific input information}.
	 * 
	 * @return true if this is a <CODE>RequestDeclaration</CODE> a request to
	 *         an HTML Proxy Connector, false otherwise.
	 */
	public boolean isProxyConnectorRequestDeclaration() {
		// Only the method input marks a proxy-connector request, and the other special inputs do
		// not count.
		return getProxyConnectorMethodRequestInput() != null;
	}

	/**
	 * Convenience method for determining the HTTP request method to the HTML
	 * Proxy Connector represented by this <CODE>RequestDeclaration</CODE>
	 * instance. It returns the <CODE>RequestInput</CODE> instance that
	 * represents the special input used to indicate the HTTP method type (GET
	 * or POST) that was specified to the HTML Proxy Connector.
	 * 
	 * @return the <CODE>RequestInput</CODE> instance that represents the
	 *         special input used to indicate the HTTP method type (GET or POST)
	 *         that was specified to the HTML Proxy Connector, null if this a not
	 *         a <CODE>RequestDeclaration</CODE> for an HTML Proxy Connector.
	 */
	public RequestInput getProxyConnectorMethodRequestInput() {
		return getRequestInputNamed(INPUT_NAME_PROXY_CONNECTOR_METHOD);
	}

	/**
	 * Convenience method for determining the target URL for the request to the
	 * HTML Proxy Connector represented by this <CODE>RequestDeclaration</CODE>
	 * instance. It returns the <CODE>RequestInput</CODE> instance that
	 * represents the special input used to provide the URL that was used during
	 * the request to the HTML Proxy Connector.
	 * 
	 * @return the <CODE>RequestInput</CODE> instance that represents the
	 *         special input used to provide the URL that was used during the
	 *         request, null if this is a not a
	 *         <CODE>RequestDeclaration</CODE> for an HTML Proxy Connector.
	 */
	public RequestInput getProxyConnectorUrlRequestInput() {
		return getRequestInputNamed(INPUT_NAME_PROXY_CONNECTOR_URL);
	}

	/**
	 * Convenience method for determining the POST form data for the request to
	 * the HTML Proxy Connector represented by this
	 * <CODE>RequestDeclaration</CODE> instance. It returns the
	 * <CODE>RequestInput</CODE> instance that represents the special input
	 * used to indicate the POST form data that was provided to the HTML Proxy
	 * Connector.
	 * 
	 * @return the <CODE>RequestInput</CODE> instance that represents the
	 *         special input used to indicate the POST form data that was
	 *         provided to the HTML Proxy Connector, null if this is not a
	 *         <CODE>RequestDeclaration</CODE> for an HTML Proxy Connector.
	 */
	public RequestInput getProxyConnectorPostDataRequestInput() {
		return getRequestInputNamed(INPUT_NAME_PROXY_CONNECTOR_POST_DATA);
	}

	/**
	 * Convenience method for determining the HTTP header data for the request to
	 * the HTML Proxy Connector represented by this
	 * <CODE>RequestDeclaration</CODE> instance. It returns the
	 * <CODE>RequestInput</CODE> instance that represents the special input
	 * used to indicate the HTTP header data that was provided to the HTML Proxy
	 * Connector.
	 * 
	 * @return the <CODE>RequestInput</CODE> instance that represents the
	 *         special input used to indicate the HTTP header data that was
	 *         provided to the HTML Proxy Connector, null if this is not a
	 *         <CODE>RequestDeclaration</CODE> for an HTML Proxy Connector.
	 */
	public RequestInput getProxyConnectorHeaderStringRequestInput() {
		return getRequestInputNamed(INPUT_NAME_PROXY_CONNECTOR_HEADER_STRING);
	}

	/**
	 * Convenience method for determining the referrer URL for the request to the
	 * HTML Proxy Connector represented by this
	 * <CODE>RequestDeclaration</CODE> instance. It returns the
	 * <CODE>RequestInput</CODE> instance that represents the special input
	 * used to indicate the URL used as the referrer. This may or may not be the
	 * same as the URL specified as the connection target.
	 * 
	 * @return the <CODE>RequestInput</CODE> instance that represents the
	 *         special input used to indicate the URL used as the referrer, null
	 *         if this is not a <CODE>RequestDeclaration</CODE> for an HTML
	 *         Proxy Connector.
	 */
	public RequestInput getProxyConnectorReferrerUrlRequestInput() {
		return getRequestInputNamed(INPUT_NAME_PROXY_CONNECTOR_REFERRER_URL);
	}

	private RequestInput getRequestInputNamed(String requestInputName) {
		RequestInput requestInput = null;
		Collection inputs = getRequestInputs();
		if (inputs != null) {
			// okay, now go through each RequestInput and looks for one who's
			// name matches our requested special name
			Iterator iter = inputs.iterator();
			// The first input whose name matches wins. Names are upper-cased before comparing, so
			// lower-case constants could never match.
			while (requestInput == null && iter.hasNext()) {
				RequestInput anInput = (RequestInput) iter.next();
				RequestPiece requestPiece = anInput.getName();
				if (requestPiece != null) {
					String nameString = requestPiece.getValue();
					if (nameString != null
							&& nameString.toUpperCase().equals(
									requestInputName)) {
						requestInput = anInput;
					}
				}
			}
		}
		return requestInput;
	}
}
