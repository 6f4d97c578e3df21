/*
 * Fetches a document by driving a browser wrapper instead of issuing an HTTP request directly.
 * retrieveDocument scans the URL declaration's variable names for prefixes that choose an action
 * (anchor, form, clickable element or no action) and parses their wait suffixes into navigation
 * options. For form declarations it splits unresolved request inputs into field values and submit
 * identifiers. It then calls one navigate helper on the request browser and reads the location,
 * charset, mime type and content from the response browser to build a Document. Navigation
 * prevention on the response browser is switched off in a finally block whether or not the fetch
 * succeeds.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.URLs;
import com.eldatra.webbrowser.browser.AnchorIdentifier;
import com.eldatra.webbrowser.browser.AnyThreadWebBrowser;
import com.eldatra.webbrowser.browser.ElementIdentifier;
import com.eldatra.webbrowser.browser.FormIdentifier;
import com.eldatra.webbrowser.browser.InputIdentifier;
import com.eldatra.webbrowser.browser.NavigationOptions;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.main.DocumentHeader;
import com.eldatra.wrap.document.main.webarchive.WebArchiveFactory;
import com.eldatra.wrap.document.main.webarchive.WebArchiver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Level;

/**
 * Retrieves documents by driving a web browser: navigating by URL, by clicking
 * anchors or other elements, or by filling in and submitting forms.
 */
public class WebBrowserDocumentRetriever extends AbstractDocumentRetriever {
	/**
	 * Prefixes are matched with startsWith against binding names, so a name like
	 * "anchoridentifier1waitcomplete" still selects the anchor action; any wait suffix follows the
	 * prefix.
	 */
	public static final String CLICKABLE_ELEMENT_PREFIX = "clickableelement";
	public static final String ANCHOR_IDENTIFIER_PREFIX = "anchoridentifier";
	public static final String FORM_IDENTIFIER_PREFIX = "formidentifier";
	public static final String FORM_SUBMIT_IDENTIFIER_PREFIX = "formsubmitidentifier";
	public static final String NO_ACTION_PREFIX = "noaction";
	/**
	 * Binding names are split on this keyword, so a prefix containing "wait" would be misread as a
	 * suffix.
	 */
	public static final String WAIT_KEYWORD = "wait";
	public static final String COMPLETE_KEYWORD = "complete";
	
	/**
	 * The browser's raw location text is appended after this prefix so that an unparseable
	 * location still yields a URL object.
	 */
	public static final String VALID_URL_STRING_USED_WHEN_BROWSER_RETURNS_INVALID_LOCATION = "http://dummy.url.used.because.browser.returned.empty.or.invalid.location.instead.of.a.valid.url?actual.location.returned=";

	public WebBrowserDocumentRetriever(DocumentRequest request) {
		super(request);
	}

	/**
	 * Returns false unconditionally; this retriever exposes no timeout support.
	 */
	public boolean supportsTimeout() {
		return false;
	}

	/**
	 * Throws FetchRuntimeException for a malformed wait suffix or unknown charset,
	 * DocumentRequestException when a navigate call fails, and EmptyDocumentException when the
	 * browser returns no content.
	 */
	Document retrieveDocument(
			String urlString, 
			String requestString, 
			String referrerUrlString,
			String httpAcceptEncodingValues
			) throws Exception {
		Document fetchDoc = null;
		DocumentRequest request = getRequest();
		
		// The cast requires a WebBrowserDocumentRequestContext; any other context type fails here
		// with ClassCastException.
		WebBrowserDocumentRequestContext context = 
			(WebBrowserDocumentRequestContext) getDocumentRequestContext();
		
		// Navigation commands go to the request browser, while headers, location and content are
		// all read from the response browser.
		AnyThreadWebBrowser requestBrowser = context.getRequestWebBrowser();
		AnyThreadWebBrowser responseBrowser = context.getResponseWebBrowser();

		//see if we build this doc by URL (default case) or
		//by HTML form request 
		
		boolean isForm = request.getRequestDeclaration().getForm() != null;
		
		boolean formSubmitIsAnchor = false;
		boolean isGenericClickableElement = false;
		RequestBindingSet bindingSet = request.getRequestBindingSet();
		
		List htmlElementTextFragments = new ArrayList();
		List submitFormTextFragments = null;
		Map requestInputMap = null;
		
		boolean doNothingNoNavigation = false;
		// Defaults apply when no action binding is present: wait for the document-complete event
		// with no extra delay.
		boolean shouldWaitForDocumentCompleteEvent = true;
		long waitTime = 0;
		
		RequestPiece requestPiece = request.getRequestDeclaration().getUrl();
		Iterator iter = requestPiece.getVariableNames().iterator();
		
		// Every variable name is examined in order: text fragments accumulate across action
		// bindings, but the wait settings are overwritten each time, so the last action binding's
		// suffix wins.
		while (iter.hasNext()) {
			String bindingName = (String) iter.next();
			boolean isBrowserNavigationUserActionBinding = false;
			
			if (bindingName.startsWith(ANCHOR_IDENTIFIER_PREFIX) 
					|| bindingName.startsWith(FORM_IDENTIFIER_PREFIX)
					|| bindingName.startsWith(CLICKABLE_ELEMENT_PREFIX)) {
				
				isBrowserNavigationUserActionBinding = true;
				htmlElementTextFragments.add(bindingSet.getBindingValueIgnoreCase(bindingName));
				if (bindingName.startsWith(CLICKABLE_ELEMENT_PREFIX)) {
					isGenericClickableElement = true;
				}
				
			} else if (bindingName.startsWith(NO_ACTION_PREFIX)) {
				isBrowserNavigationUserActionBinding = true;
				doNothingNoNavigation = true;
			}
			
			if (isBrowserNavigationUserActionBinding) {
				// Binding name suffixes: "waitcomplete", "wait<millis>" or "waitcompletewait<millis>"
				String[] parts= bindingName.split(WAIT_KEYWORD);
				// No wait suffix: wait for document-complete with zero extra delay.
				if (parts.length == 1) {
					shouldWaitForDocumentCompleteEvent = true;
					waitTime = 0;						
				} else if (parts.length == 2) {
					if (parts[1].equals(COMPLETE_KEYWORD)) {
						shouldWaitForDocumentCompleteEvent = true;
						waitTime = 0;						
					} else {
						// Example: "formidentifierwait250" gives parts ["formidentifier", "250"],
						// so the complete event is not awaited and waitTime is 250.
						shouldWaitForDocumentCompleteEvent = false;
						try {
							waitTime = Long.parseLong(parts[1]);
						} catch (NumberFormatException e) {
							String msg = new StringBuilder()
								.append("Cannot navigate. BrowserNavigation identifier contains unknown value after 'wait' keyword. ")
								.append("Expected either 'waitcomplete' or 'wait' followed by numeric value, but found ")
								.append(parts[1]).append(".")
								.append(" BrowserNavigation identifier: '").append(bindingName).append("'.")
								.toString();
							throw new FetchRuntimeException(msg);
						}
					}						
				} else if (parts.length == 3) {
					if (!parts[1].equals(COMPLETE_KEYWORD)) {
						String msg = new StringBuilder()
							.append("Cannot navigate. BrowserNavigation identifier contains unknown value after first 'wait' keyword. ")
							.append("Expected 'waitcomplete', but found ")
							.append(parts[1]).append(".")
							.append(" BrowserNavigation identifier: '").append(bindingName).append("'.")
							.toString();
						throw new FetchRuntimeException(msg);
					}					
					// "waitcompletewait<n>" waits for the complete event and also sets waitTime to
					// n.
					shouldWaitForDocumentCompleteEvent = true;
					try {
						waitTime = Long.parseLong(parts[2]);
					} catch (NumberFormatException e) {
						String msg = "Cannot navigate. BrowserNavigation identifier contains non-numeric value after second 'wait' keyword: '"+ bindingName + "'.";
						throw new FetchRuntimeException(msg);
					}					
				} else {
					String msg = "Cannot navigate. BrowserNavigation identifier contains too many 'wait' keywords: '"+ bindingName + "'.";
					throw new FetchRuntimeException(msg);
				}
			}
		}
				
		// Only unresolved inputs are considered; each value is looked up case-insensitively, also
		// checking ancestor binding sets.
		if (isForm) {
			
			requestInputMap = new HashMap();
			submitFormTextFragments = new ArrayList();
			List requestInputs = request.getRequestDeclaration().getRequestInputs();
			if (requestInputs != null) {
				Iterator requestInputIterator = requestInputs.iterator();
				while(requestInputIterator.hasNext()) {
					RequestInput requestInput = (RequestInput) requestInputIterator.next();
					boolean isResolved = requestInput.getValue().isResolved();
					if (!isResolved) {
						String inputName = requestInput.getName().getValue();
						String inputValueBindingName = requestInput.getValue().getValue();
						String inputValue = (String) bindingSet.getBindingValue(inputValueBindingName, 
								RequestBindingSet.CASE_INSENSITIVE, RequestBindingSet.CHECK_ANCESTORS);
						// The last submit or anchor input seen decides formSubmitIsAnchor; every
						// other input becomes a name-to-value entry for the form fields.
						if (inputValueBindingName.startsWith(FORM_SUBMIT_IDENTIFIER_PREFIX)) {
							submitFormTextFragments.add(inputValue);
							formSubmitIsAnchor = false;
						} else if (inputValueBindingName.startsWith(ANCHOR_IDENTIFIER_PREFIX)) {
							submitFormTextFragments.add(inputValue);
							formSubmitIsAnchor = true;
						} else {
							requestInputMap.put(inputName, inputValue);
						} 
					}
				}
			}
		}
		
		try {
			// Options are created against the response browser and carry the wait settings parsed
			// above.
			NavigationOptions navigationOptions = NavigationOptions.newNavigationOptions(true, responseBrowser);
			navigationOptions.allowBrowserAsynchronousNavigation = true; 
			navigationOptions.shouldWaitForDocumentCompleteEvent = shouldWaitForDocumentCompleteEvent;
			navigationOptions.waitTime= waitTime;
			// Order matters: a no-action binding overrides everything, and a context set to
			// navigate by URL ignores element fragments; a form declaration without any identifier
			// bindings also falls through to URL navigation.
			if (doNothingNoNavigation) {
				navigateDoNothing(request, requestBrowser, navigationOptions);
			} else if (!context.isNavigateByUrl() && isForm && !htmlElementTextFragments.isEmpty()) {
				// Field values are set before the submit so the browser posts the filled form.
				setFormInputValues(request, requestBrowser, htmlElementTextFragments, requestInputMap);
				if (formSubmitIsAnchor) {
					// The anchor is located with the submit fragments, not with the form
					// identifier fragments.
					navigateByClickingAnchor(request, requestBrowser, navigationOptions, submitFormTextFragments);
				} else {
					navigateBySubmittingForm(request, requestBrowser, navigationOptions, htmlElementTextFragments, submitFormTextFragments);
				}
			} else if (!context.isNavigateByUrl() && !isForm && !htmlElementTextFragments.isEmpty()) {
				if (isGenericClickableElement) {
					navigateByClickingElement(request, requestBrowser, navigationOptions, htmlElementTextFragments);
				} else {
					navigateByClickingAnchor(request, requestBrowser, navigationOptions, htmlElementTextFragments);
				}
			} else {
				navigateByUrl(request, urlString, requestString, requestBrowser, navigationOptions);
			}
	
			// The header is always empty, since buildResponseHeader reads nothing from the
			// browser.
			setResponseHeader(buildResponseHeader(responseBrowser));
			if (s_loggerRequest.isEnabledFor(Level.INFO)) {
				s_loggerRequest.info("Response Header");
				s_loggerRequest.info(getResponseHeader().toString());
				s_loggerRequest.info("End Of Response Header");
			}

			URL browserUrl = null;
			String browserUrlString = responseBrowser.getUrl();
			// An empty location falls back to the requested URL, which also makes the redirect
			// check below false.
			if (browserUrlString.equals("")) {
				browserUrlString = urlString;
			}
			
			try {
				browserUrl = new URL(browserUrlString);
			} catch (MalformedURLException e) {
				//browser location is not a valid URL; keep it as a parameter of a placeholder URL.
				browserUrl = new URL(VALID_URL_STRING_USED_WHEN_BROWSER_RETURNS_INVALID_LOCATION + browserUrlString);
			}
			// Redirect is decided on the raw strings, so an invalid location counts as a redirect
			// while redirectedUrl holds the placeholder URL.
			setRedirected(  ! browserUrlString.equals(urlString));
			setRedirectedUrl(browserUrl);
			
			fetchDoc = buildDocument(responseBrowser);
		} finally {
			// Runs even when navigation or document building throws, so the response browser is
			// not left blocking navigation.
			responseBrowser.setPreventNavigation(false);
		}
		
		return fetchDoc;
	}


	private void navigateByUrl(DocumentRequest request, String urlString, String requestString, AnyThreadWebBrowser requestBrowser, NavigationOptions navigationOptions) throws DocumentRequestException {
		try {
			// Method value 2 is handled as POST; every other value is handled as GET.
			boolean methodIsPost = request.getMethod() == 2;
			boolean methodIsGet = !methodIsPost;
			
			if (methodIsGet) {
				// For GET the request string is merged into the URL, and cleanup is applied only
				// to http or https URLs.
				String requestUrlAndRequestString = DocumentRequest.buildUrlAndRequestString(urlString, requestString);
				
				if (URLs.isHttpOrHttpsRequest(requestUrlAndRequestString)) {
					requestUrlAndRequestString = cleanupUrlStringHttp(requestUrlAndRequestString);
				}
				String msg = "Navigating by URL (GET): " + requestUrlAndRequestString;
				s_loggerRequest.info(msg);
				requestBrowser.navigate(requestUrlAndRequestString, null/*postData*/, null/*headers*/, navigationOptions);
			} else {
				if (URLs.isHttpOrHttpsRequest(urlString)) {
					urlString = cleanupUrlStringHttp(urlString);
				}
				String msg = "Navigating by URL (POST):\n\tURL: " + urlString + "\n\tRequest: " + requestString + "\n\tMethod: ";
				s_loggerRequest.info(msg);
				// For POST the request string is passed as the browser's post data and the URL is
				// sent unchanged apart from cleanup.
				requestBrowser.navigate(urlString, requestString, null/*headers*/, navigationOptions);
			}
		} catch (Exception e) {
			throw new DocumentRequestException(e, request);
		}
	}

	private void navigateByClickingAnchor(DocumentRequest request, AnyThreadWebBrowser requestBrowser, NavigationOptions navigationOptions, List htmlElementTextFragments) throws DocumentRequestException {
		try {
			// The anchor is located by its HTML text fragments; any failure is wrapped with the
			// request in DocumentRequestException.
			AnchorIdentifier anchorIdentifier = new AnchorIdentifier();
			anchorIdentifier.setHtmlTextFragments(htmlElementTextFragments);
			String msg = "Navigating by clicking anchor: " + anchorIdentifier;
			s_loggerRequest.info(msg);
			requestBrowser.navigateByClickingAnchor(anchorIdentifier, navigationOptions);
		} catch (Exception e) {
			throw new DocumentRequestException(e, request);
		}
	}
	
	private void navigateByClickingElement(DocumentRequest request, AnyThreadWebBrowser requestBrowser, NavigationOptions navigationOptions, List htmlElementTextFragments) throws DocumentRequestException {
		try {
			// Same pattern as anchor clicking, but matching any element by its text fragments.
			ElementIdentifier elementIdentifier = new ElementIdentifier();
			elementIdentifier.setHtmlTextFragments(htmlElementTextFragments);
			String msg = "Navigating by clicking element: " + elementIdentifier;
			s_loggerRequest.info(msg);
			requestBrowser.navigateByClickingElement(elementIdentifier, navigationOptions);
		} catch (Exception e) {
			throw new DocumentRequestException(e, request);
		}
	}

	private void navigateBySubmittingForm(DocumentRequest request, AnyThreadWebBrowser requestBrowser, NavigationOptions navigationOptions, List htmlElementTextFragments, List submitFormTextFragments) throws DocumentRequestException {
		try {
			FormIdentifier formIdentifier = new FormIdentifier();
			formIdentifier.setHtmlTextFragments(htmlElementTextFragments);
			InputIdentifier submitButtonIdentifier = null;
			// submitFormTextFragments is non-null here because this path runs only for form
			// declarations; with no submit fragments a null button identifier is passed.
			if (!submitFormTextFragments.isEmpty()) {
				submitButtonIdentifier = new InputIdentifier();
				submitButtonIdentifier.setHtmlTextFragments(submitFormTextFragments);
			}
			if (s_loggerRequest.isInfoEnabled()) {
				String msg = "Navigating by submitting form:\n\t" + formIdentifier; 
				s_loggerRequest.info(msg);
			}
			requestBrowser.navigateBySubmitttingForm(formIdentifier, submitButtonIdentifier, navigationOptions);
		} catch (Exception e) {
			throw new DocumentRequestException(e, request);
		}
	}
	
	private void navigateDoNothing(DocumentRequest request, AnyThreadWebBrowser requestBrowser, NavigationOptions navigationOptions) throws DocumentRequestException {
		try {
			// Passes only the options, so the browser applies the wait settings without
			// navigating.
			requestBrowser.navigateDoNothing(navigationOptions);
		} catch (Exception e) {
			throw new DocumentRequestException(e, request);
		}
	}

	/**
	 * Unlike the navigate helpers, exceptions from the browser here are not wrapped in
	 * DocumentRequestException.
	 */
	private void setFormInputValues(DocumentRequest request, AnyThreadWebBrowser requestBrowser, List htmlElementTextFragments, Map requestInputMap) {
		FormIdentifier formIdentifier = new FormIdentifier();
		formIdentifier.setHtmlTextFragments(htmlElementTextFragments);
		if (s_loggerRequest.isInfoEnabled()) {
			// The map is printed into a byte buffer only when info logging is on, avoiding the
			// formatting cost otherwise.
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			MapUtils.debugPrint(new PrintStream(boas), null, requestInputMap);
	
			String msg = "Setting form input values:\n\t" + formIdentifier + "\n\t" + boas.toString();
			s_loggerRequest.info(msg);
		}
		requestBrowser.setFormInputValues(formIdentifier, requestInputMap);
	}
	
	//Builds an empty header; nothing is read from the browser.
	private static DocumentHeader buildResponseHeader(AnyThreadWebBrowser browser) {
		DocumentHeader header = new DocumentHeader();
		
		return header;		
	}

	private Document buildDocument(AnyThreadWebBrowser browser) throws Exception {
		Document doc = null;
		// The retrieval time is taken before the content is read from the browser.
		Date dateRetrieved = Dates.now();
		if (shouldReturnStreamingDocument()) {
			throw new FetchRuntimeException("Streaming document not supported by WebBrowserDocumentRetriever.");
		} else {
			String contentAsString = browser.getDocumentContent();
			String charsetName = getCharset(browser);
			// Re-encodes the browser's text content with its reported charset. If the browser
			// reports no charset, getCharset returns null and the platform default charset is used.
			byte[] contents = (charsetName != null) ? contentAsString.getBytes(charsetName) : contentAsString.getBytes(); 
			doc = new Document(contents, getRequest(), getResponseHeader());
			// The Document is built before this check, so an empty page still throws rather than
			// being returned.
			if (contents.length == 0) {
				throw new EmptyDocumentException(getRequest());
			}
		}
		doc.setDateRetrieved(dateRetrieved);
		
		// A null content-type (unknown mime) is passed on as is; the behavior falls back to the
		// default when the context supplies none.
		String contentTypeHeaderString = getContentTypeHeaderString(browser);
		ContentTypeCharsetBehavior contentTypeCharsetBehavior = getDocumentRequestContext().getContentTypeCharsetBehavior();
		if (contentTypeCharsetBehavior == null) {
			contentTypeCharsetBehavior = ContentTypeCharsetBehavior.getDefaultBehavior();
		}
		doc.setContentTypeSubtypeCharsetFromHeaderStringAndBehavior(contentTypeCharsetBehavior, contentTypeHeaderString);
		
		// A web archive is attached only when the context asks for archive content to be logged.
		if (getDocumentRequestContext().shouldLogWebArchiveContent()) {
			doc.setWebArchiver(new WebArchiver(WebArchiveFactory.createWebArchive(doc)));
		}
		
		s_loggerRequest.info("------------------------------------------------------------" + Informant.LINE_SEPARATOR);
		
		return doc;
	}
	
	/**
	 * Given the browser's mime type and charset,
	 * return a content-type header string such as
	 * "text/html; charset=utf-8", or null if the mime type is unknown.
	 */
	private String getContentTypeHeaderString(AnyThreadWebBrowser browser) {
		// getCharset is called again here, so an unrecognized charset would throw from this path
		// as well.
		String contentType = getContentType(browser);
		String charset = getCharset(browser);
		String headerString = null;
		
		// A null mime type yields a null header even when a charset is known.
		if (contentType != null) {
			if (charset == null) {
				headerString = contentType;
			} else {
				headerString = contentType + "; charset=" + charset;
			}
		}
		return headerString;
	}
	
	/**
	 * Maps the browser's descriptive type names to MIME types; any other non-null name is logged
	 * and treated as text/html, and null stays null.
	 */
	private String getContentType(AnyThreadWebBrowser browser) {
		String contentType = null;
		String browserMimeType = browser.getMimeType();
		if (browserMimeType != null) {
			if (browserMimeType.equals("HTM File")) {
				contentType = "text/html";
			} else if (browserMimeType.equals("Active Server Document")) {
				contentType = "text/html";
			} else if (browserMimeType.equals("GIF Image")) {
				contentType = "image/gif";
			} else {
				String msg = new StringBuilder()
					.append("WebBrowserDocumentRetriever:  ")
					.append("Unknown browser mime type of ")
					.append("'").append(browserMimeType).append("'.  ")
					.append(" Setting content-type to 'text/html'.  ")
					.append("Location is ").append(browser.getUrl())
					.toString();
				s_logger.info(msg);
				contentType = "text/html";
			}
		}
		return contentType;
	}
	
	/**
	 * Accepts only the exact lowercase names windows-1252, iso-8859-1 and utf-8; matching is
	 * case-sensitive, so "UTF-8" throws FetchRuntimeException, and a null charset returns null.
	 */
	private String getCharset(AnyThreadWebBrowser browser) {
		String charset = null;
		String browserCharset = browser.getCharset();
		if (browserCharset != null) {
			if (browserCharset.equals("windows-1252")) {
				charset = browserCharset;
			} else if (browserCharset.equals("iso-8859-1")) {
				charset = browserCharset;
			} else if (browserCharset.equals("utf-8")) {
				charset = browserCharset;
			} else {
				String msg = new StringBuilder()
					.append("Unknown browser charset: ")
					.append("'").append(browserCharset).append("'")
					.append(" for location ").append(browser.getUrl())
					.toString();
				throw new FetchRuntimeException(msg);
				
			}
		}
		return charset;
	}
}
