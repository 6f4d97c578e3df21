package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.util.javax.Throwables;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.main.DocumentHeader;
import com.eldatra.wrap.document.main.StreamingDocument;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a request to retrieve a document.
 * 
 * <p>The {@link RequestDeclaration} describes what to send to the server and how
 * (method, url, inputs, encoding). The {@link RequestBindingSet} supplies the values
 * for the declared inputs. The {@link DocumentRequestContext} supplies the informant,
 * the cookie jar, the robots.txt manager and the referrer.</p>
 * 
 * <p>Calling {@link #getDocument} retrieves the document, applying the configured
 * timeout, retry and robots.txt settings.</p>
 * 
 * <p>If a parameter cited in the RequestDeclaration is not found in the binding set,
 * a {@link BindingNotFoundException} is thrown.</p>
 */

public class DocumentRequest implements Xmlizable {

	/**
	 * Marks a request with no HTTP response code yet; it is written to XML as "".
	 */
	public static final int NO_RESPONSE_CODE = -1;
	
	// Default number of milliseconds to wait for a document before giving up
	private static long s_timeout = 300000;
	
	// Default maximum number of fetch attempts when a retryable error occurs
	private static int s_maxAttempts = 1;
	
	// Default number of milliseconds to wait between fetch attempts
	private static long s_pauseBetweenAttempts = 0;
	
	private static Set s_errorTypesToRetry = null;
	private static Set s_errorMessagesToRetry = null;
	private static Set s_responseCodesToRetry = null;
	
	private RequestDeclaration m_requestDeclaration;
	private RequestBindingSet m_requestBindingSet;
	private boolean m_redirected;
	private URL m_redirectedUrl;
	private String m_cookiesSent;
	private int m_responseCode = DocumentRequest.NO_RESPONSE_CODE;
	private DocumentHeader m_responseHeader;
	
	// Does not get serialized to XML - only for runtime controls
	private long m_instanceTimeout;
	
	// Does not get serialized to XML - only for runtime controls
	private int m_instanceMaxAttempts;
	
	// Does not get serialized to XML - only for runtime controls
	private long m_instancePauseBetweenAttempts;
	
	// Does not get serialized to XML - only for runtime controls
	private Set m_instanceErrorTypesToRetry = null;
	private Set m_instanceErrorMessagesToRetry = null;
	private Set m_instanceResponseCodesToRetry = null;
	
	private boolean m_shouldTranslateHtmlSelectValues;
	private boolean m_shouldValidateHtmlSelectValues;
	
	private DocumentRequestContext m_documentRequestContext;
	
	/**
	 * Misc. main for testing.
	 */
	public static void main(String[] args) throws DocumentRequestException {
		for(int i = 0; i < args.length; i ++) {
			String urlPlusQueryString = args[i];
			System.out.println("=======================================");
			System.out.println("Request "+i+":  "+urlPlusQueryString);
			System.out.println();
			
			DocumentRequest request = RequestDeclaration.newInstance(urlPlusQueryString).makeRequest();

			Document document = request.getDocument();
			System.out.println(document.getContent());
			System.out.println("=======================================");
		}
		
	}
	
	public DocumentRequest(RequestDeclaration declaration) {  
		this(declaration, new RequestBindingSet());
	}  // end constructor
	
	
	public DocumentRequest(RequestDeclaration declaration, RequestBindingSet bindingSet) {
		this(declaration, bindingSet, new DefaultDocumentRequestContext());
		
	}
		
	public DocumentRequest(RequestDeclaration declaration, DocumentRequestContext documentRequestContext) {  
		this(declaration, new RequestBindingSet(), documentRequestContext);
	}  // end constructor
	

	/** 
	 * Creates a request for the given declaration, binding set and context.
	 * Timeout and retry settings start from the current static defaults.
	 */
	public DocumentRequest(RequestDeclaration declaration, RequestBindingSet bindingSet, 
			DocumentRequestContext documentRequestContext) {
			
		m_requestDeclaration = declaration;
		m_requestBindingSet = bindingSet;
		m_documentRequestContext = documentRequestContext;
		
		m_redirected = false;
		
		m_shouldTranslateHtmlSelectValues = true;
		m_shouldValidateHtmlSelectValues = false;
		
		// Instances copy the static defaults at construction, so later calls to the static setters
		// affect only requests created afterwards.
		m_instanceTimeout = s_timeout;
		m_instanceMaxAttempts = s_maxAttempts;
		m_instancePauseBetweenAttempts = s_pauseBetweenAttempts;
		
		// The retry sets are shared by reference with the static defaults, not copied, so changing
		// a set's contents affects every request built from it.
		m_instanceErrorTypesToRetry = s_errorTypesToRetry;
		m_instanceErrorMessagesToRetry = s_errorMessagesToRetry;
		m_instanceResponseCodesToRetry = s_responseCodesToRetry;
	}  // end constructor

	
	public RequestDeclaration getRequestDeclaration() {
		return m_requestDeclaration;
	}

	public RequestBindingSet getRequestBindingSet() {
		return m_requestBindingSet;
	}

	public DocumentRequestContext getDocumentRequestContext() {
		return m_documentRequestContext;
	}
	

	public Informant getInformant() {
		return getDocumentRequestContext().getInformant();
	}
	public CookieJar getCookieJar() {
		return getDocumentRequestContext().getCookieJar();
	}

	public RobotsTxtManager getRobotsTxtManager() {
		return getDocumentRequestContext().getRobotsTxtManager();
	}
	
  private void setReferrerUrlString(String referrerUrlString) {
		getDocumentRequestContext().setReferrerUrlString(referrerUrlString);
	}
	/**
	 * A proxy connector request takes its referrer from its own bound input instead of the shared
	 * context.
	 */
	public String getReferrerUrlString() {
		if (isProxyConnectorRequest()) {
			return getProxyConnectorReferrerUrlString();
		}
		else {
			return getDocumentRequestContext().getReferrerUrlString();
		}
	}
	
	public void setCookiesSent(String cookiesString) {
		m_cookiesSent = cookiesString;
	}
	
	public String getCookiesSent() {
		return m_cookiesSent;
	}

	/**
	 * Will be NULL if the Request has been created but the Document has not yet been retrieved.
	 */
	public void setResponseHeader(DocumentHeader header) {
		m_responseHeader = header;
	}

	/**
	 * Will be NULL if the Request has been created but the Document has not yet been retrieved.
	 */
	public DocumentHeader getResponseHeader() {
		return m_responseHeader;
	}
	
	void setResponseCode(int responseCode) {
		m_responseCode = responseCode;
	}
	
	public int getResponseCode() {
		return m_responseCode;
	}
	
	void setRedirected(boolean isRedirected) {
		m_redirected = isRedirected;
	}
	
	public boolean isRedirected() {
		return m_redirected;
	}

	public void setRedirectedUrl(URL redirectedUrl) {
		m_redirectedUrl = redirectedUrl;
	}
	
	public URL getRedirectedUrl() {
		return m_redirectedUrl;
	}

	public static void setTimeout(long milliseconds) {
		s_timeout = milliseconds;
	}
	
	public static long getTimeout() {
		return s_timeout;
	}
	
	public static void setMaxAttempts(int maxAttempts) {
		s_maxAttempts = maxAttempts;
	}
	
	public static int getMaxAttempts() {
		return s_maxAttempts;
	}
	
	
	public static void setErrorTypesToRetry(Set errorTypesToRetry) {
		s_errorTypesToRetry = errorTypesToRetry;
	}

	public static Set getErrorTypesToRetry() {
		return s_errorTypesToRetry;
	}
	
	public static void setErrorMessagesToRetry(Set errorMessagesToRetry) {
		s_errorMessagesToRetry = errorMessagesToRetry;
	}

	public static Set getErrorMessagesToRetry() {
		return s_errorMessagesToRetry;
	}
	
	public static void setResponseCodesToRetry(Set responseCodesToRetry) {
		s_responseCodesToRetry = responseCodesToRetry;
	}

	public static Set getResponseCodesToRetry() {
		return s_responseCodesToRetry;
	}
	
	public static void setPauseBetweenAttempts(long milliseconds) {
		s_pauseBetweenAttempts = milliseconds;
	}
	
	public static long getPauseBetweenAttempts() {
		return s_pauseBetweenAttempts;
	}
	
	public void setInstanceTimeout(long milliseconds) {
		m_instanceTimeout = milliseconds;
	}
	
	public long getInstanceTimeout() {
		return m_instanceTimeout;
	}
	
	public void setInstanceMaxAttempts(int maxAttempts) {
		m_instanceMaxAttempts = maxAttempts;
	}
	
	public int getInstanceMaxAttempts() {
		return m_instanceMaxAttempts;
	}
	
	public void setInstancePauseBetweenAttempts(long milliseconds) {
		m_instancePauseBetweenAttempts = milliseconds;
	}
	
	public long getInstancePauseBetweenAttempts() {
		return m_instancePauseBetweenAttempts;
	}
	
	public void setInstanceErrorTypesToRetry(Set errorTypesToRetry) {
		m_instanceErrorTypesToRetry = errorTypesToRetry;
	}

	public Set getInstanceErrorTypesToRetry() {
		return m_instanceErrorTypesToRetry;
	}
	
	public void setInstanceErrorMessagesToRetry(Set errorMessagesToRetry) {
		m_instanceErrorMessagesToRetry = errorMessagesToRetry;
	}

	public Set getInstanceErrorMessagesToRetry() {
		return m_instanceErrorMessagesToRetry;
	}
	
	public void setInstanceResponseCodesToRetry(Set responseCodesToRetry) {
		m_instanceResponseCodesToRetry = responseCodesToRetry;
	}
	
	public Set getInstanceResponseCodesToRetry() {
		return m_instanceResponseCodesToRetry;
	}
	
	public void setShouldTranslateHtmlSelectValues(boolean shouldTranslate) {
		m_shouldTranslateHtmlSelectValues = shouldTranslate;		
	}
	
	public boolean shouldTranslateHtmlSelectValues() {
		return m_shouldTranslateHtmlSelectValues;		
	}
	
	public void setShouldValidateHtmlSelectValues(boolean shouldValidate) {
		m_shouldValidateHtmlSelectValues = shouldValidate;		
	}
	
	public boolean shouldValidateHtmlSelectValues() {
		return m_shouldValidateHtmlSelectValues;		
	}

	
	/**
	 * Returns the request in string format.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("{\n\tMETHOD="+getMethod()+" URL="+getRequestDeclaration().getUrl()+" Redirected URL="+getRedirectedUrl()+"\n");
		sb.append(getRequestBindingSet().toString());
		sb.append("}");
		return sb.toString();
	}
	
	public boolean isProxyConnectorRequest() {
		return getRequestDeclaration().isProxyConnectorRequestDeclaration();
	}
	
	public int getProxyConnectorMethod() {
		// Maps GET to 1 and POST to 2, the same numbers getRequestString tests for POST; any other
		// or missing method gives -1.
		int methodAsInteger = -1;
		String method = getProxyConnectorMethodAsString();
		if (method == null) {
			methodAsInteger = -1;
		}
		else if (method.equals("GET")) {
			methodAsInteger = 1;
		}
		else if (method.equals("POST")) {
			methodAsInteger = 2;
		}
		else {
			methodAsInteger = -1;
		}
		return methodAsInteger;
	}
	
	public String getProxyConnectorMethodAsString() {
		RequestInput requestInput = getRequestDeclaration().getProxyConnectorMethodRequestInput();
		return getProxyConnectorValue(requestInput);
	}
	
 
	public String getProxyConnectorUrl() {
		RequestInput requestInput = getRequestDeclaration().getProxyConnectorUrlRequestInput();
		return getProxyConnectorValue(requestInput);
	}
	
 
	public String getProxyConnectorPostData() {
		RequestInput requestInput = getRequestDeclaration().getProxyConnectorPostDataRequestInput();
		return getProxyConnectorValue(requestInput);
	}
	
 
	public String getProxyConnectorHeaderString() {
		RequestInput requestInput = getRequestDeclaration().getProxyConnectorHeaderStringRequestInput();
		return getProxyConnectorValue(requestInput);
	}
	
  	
	public String getProxyConnectorReferrerUrlString() {
		RequestInput requestInput = getRequestDeclaration().getProxyConnectorReferrerUrlRequestInput();
		return getProxyConnectorValue(requestInput);
	}

	
	public String getProxyConnectorValue(RequestInput requestInput) {
		String value = null;
		if (requestInput != null) {
			try {
				// Errors from a missing binding are rethrown unchecked, so proxy connector getters
				// do not declare BindingNotFoundException.
				value = requestInput.getResolvedValue(m_requestBindingSet, false, false, false);
			}
			catch (BindingNotFoundException bze) {
				throw new FetchRuntimeException(bze);
			}
		}
		return value;
	}
	
	public int getMethod() {
		if (isProxyConnectorRequest()) {
			return getProxyConnectorMethod();
		}
		else {
			return m_requestDeclaration.getMethod();
		}
	}
	
	public String getMethodAsString() {
		if (isProxyConnectorRequest()) {
			return getProxyConnectorMethodAsString();
		}
		else {
			return m_requestDeclaration.getMethodAsString();
		}
	}
	
	public Collection getRequestInputs() {
		return m_requestDeclaration.getRequestInputs();
	}
	
	public String getUrlString() throws BindingNotFoundException {
		if (isProxyConnectorRequest()) {
			return getProxyConnectorUrl();
		}
		
		return m_requestDeclaration.getUrl().resolveValue(m_requestBindingSet);
	}
	
	public String getFormName() throws BindingNotFoundException {
		String formName = null;
		RequestPiece requestPiece = m_requestDeclaration.getFormNameAsRequestPiece();
		if (requestPiece != null) {
			formName = requestPiece.resolveValue(m_requestBindingSet);
		}
		return formName;
	}
	
	public String getRequestString() throws BindingNotFoundException {
		String requestString;
		
		if (isProxyConnectorRequest()) {
			// 2 is the POST method
			if (getProxyConnectorMethod() == 2) {
				requestString = getProxyConnectorPostData(); 
			}
			else {
				requestString = "";
			}
		}
		else {		
			boolean isMultiPartEncoded = getRequestDeclaration().isMultiPartEncoded();
			List requestStringPieces = new ArrayList();
			Collection inputs = getRequestInputs();
			if (inputs != null) {
				for (Iterator i = inputs.iterator(); i.hasNext(); ) {
					RequestInput requestInput = (RequestInput)i.next();
					String requestInputAsString = requestInput.getResolvedString(m_requestBindingSet, isMultiPartEncoded, m_shouldTranslateHtmlSelectValues, m_shouldValidateHtmlSelectValues);
					// Inputs that resolve to blank text are dropped, so they add no empty "&"
					// separators or empty parts.
					if (requestInputAsString.trim().length() != 0) {
						requestStringPieces.add(requestInputAsString);
					}
				}
			}
			if (isMultiPartEncoded) {
				// Multipart parts are joined with no separator and then followed by the closing
				// boundary line; each part is expected to carry its own boundary.
				requestString = StringUtils.join(requestStringPieces.iterator(), "");
				requestString += "-----------------------------1a3ebd7e51d8--\r\n";
			}
			else {
				requestString = StringUtils.join(requestStringPieces.iterator(), "&");
			}
		}
		
		return requestString;
	}
	
	public static String buildUrlAndRequestString(String urlString, String requestString) {
		// A null or blank request string returns the URL with no "?".
		if ((requestString == null) || (requestString.trim().length() == 0)) {
			return urlString;
		}
		else {
			return urlString + "?" + requestString;
		}
	}
	
	public String getUrlAndRequestString() throws BindingNotFoundException {		
		return buildUrlAndRequestString(getUrlString(), getRequestString());
	}
	
	

    
  /**
	 * Returns the page the request pointed us to.
	 *  
	 */
	public Document getDocument()  throws DocumentRequestException {
		try {
			return getDocument(null);
		} catch (ProgressCancelledException e) {
			// Without a process, the single-attempt path never calls cancelIfRequested, so this
			// exception is not expected here.
			throw new FetchRuntimeException(e);  // should not happen: without a process there is nothing to cancel
		}
	}
	

	
	/**
	 * Returns the page the request pointed us to as a StreamingDocument.
	 *  
	 */
	public StreamingDocument getStreamingDocument(boolean shouldCacheContent, OutputStream outputStreamOrNull)  throws DocumentRequestException {
		try {
			return getStreamingDocument(null, shouldCacheContent, outputStreamOrNull);
		} catch (ProgressCancelledException e) {
			throw new FetchRuntimeException(e);  // should not happen: without a process there is nothing to cancel
		}
	}
	
	/**
	 * Returns the page the request pointed us to.
	 * 
	 * @throws ProgressCancelledException If process is not null and a cancel was requested.
	 */
	public Document getDocument(ProgressNotifier.Process process)  throws DocumentRequestException, ProgressCancelledException {
		return getDocument(process, false, false, null);
	}

	
	
	/**
	 * Returns the page the request pointed us to as a StreamingDocument.
	 * 
	 * @throws ProgressCancelledException If process is not null and a cancel was requested.
	 */
	public StreamingDocument getStreamingDocument(ProgressNotifier.Process process, boolean shouldCacheContent, OutputStream outputStreamOrNull)  throws DocumentRequestException, ProgressCancelledException {
		return (StreamingDocument)getDocument(process, true, shouldCacheContent, outputStreamOrNull);
	}

	private Document getDocument(ProgressNotifier.Process process, boolean shouldReturnStreamingDocument, boolean streamingDocumentShouldCacheContent, OutputStream outputStreamOrNull)  throws DocumentRequestException, ProgressCancelledException {
		
		RobotsTxtManager robotsTxtManager = getDocumentRequestContext().getRobotsTxtManager();
		
		if ((robotsTxtManager != null) && robotsTxtManager.respectRobotsTxt()) {
			try {
				// The robots.txt check runs once, before any attempt, and is not repeated on
				// retries.
				if (!robotsTxtManager.allowAccess(getUrlString())) {
					throw new RobotsTxtException(this);
				}
			}
			catch (BindingNotFoundException bze) {
				throw new FetchRuntimeException(bze);
			}
		}
		
		int attempt = 0;
		int maxAttempts = getInstanceMaxAttempts();
		long pauseBetweenAttempts = getInstancePauseBetweenAttempts();
		Document doc = null;
		
		boolean tryAgain = true;
		while (tryAgain) {
			
			attempt++;
			tryAgain = false;
			
			// If we have another attempt in this process, pause between attempts.
			if ((attempt > 1) && (pauseBetweenAttempts != 0)) {
				try {
					Thread.sleep(pauseBetweenAttempts);
				} catch (InterruptedException ie) {
					throw new DocumentRequestException(ie, this);
				}
			}
		
			
			// Start an attempt
			try {
				doc = getDocumentSingleAttempt(process, shouldReturnStreamingDocument, streamingDocumentShouldCacheContent, outputStreamOrNull);
			}
			// If a process cancelled exception is thrown, rethrow it to the caller - the user requested an abort. 
			catch (ProgressCancelledException pce) {
				throw pce;
			}
			
			catch (DocumentRequestException dre) {
				// A retry happens only while attempt < maxAttempts, so maxAttempts of 1 (the
				// default) or less means a single attempt with no retry.
				if (attempt < maxAttempts) {
					tryAgain = shouldTryToFetchAgain(dre);
				}
				
				if (!tryAgain) {  // No attempts left, or the error is not one to retry
					throw dre;
				}
			}	
		}  // This ends an attempt at a document retrieval.
		
		// If redirected 
		if (isRedirected() && (robotsTxtManager != null) && robotsTxtManager.respectRobotsTxt()) {
			if (!robotsTxtManager.allowAccess(getRedirectedUrl())) {
				throw new RobotsTxtException(this, true);  // throw redirected version of RobotsTxtException
			}
		}

		
		return doc;
	}
	
	private boolean shouldTryToFetchAgain(DocumentRequestException dre) {
		boolean tryAgain = false;
		Set errorTypesToRetry = getInstanceErrorTypesToRetry();
		Set errorMessageFragmentsToRetry = getInstanceErrorMessagesToRetry();
		Set responseCodesToRetry = getInstanceResponseCodesToRetry();

		
		// Matching is done on the wrapped cause when there is one, so the configured type names
		// and message fragments refer to the underlying exception, not to the
		// DocumentRequestException.
		Throwable throwable = dre.getWrappedThrowable();
		if (throwable == null) {
			throwable = dre;
		}				
		
		// Check the type of exception
		if (errorTypesToRetry != null) {
			String errorType = throwable.getClass().getName();
			// Compares fully qualified class names exactly, so a subclass of a listed type does
			// not match.
			if (errorTypesToRetry.contains(errorType)) {
				tryAgain = true;
			}
		}
		
		
		// Check the error message contents
		if ((!tryAgain) && (errorMessageFragmentsToRetry != null)) {

			final String thisErrorMessage = throwable.getMessage();
			Predicate containsPredicate = new Predicate() {
				public boolean evaluate(Object o) {
					String errorMessageFragment = (String)o;
					// A message fragment matches anywhere in the message. A null message matches
					// no fragment.
					boolean contains = StringUtils.contains(thisErrorMessage, errorMessageFragment);
					return contains;
				}
			};
			if (CollectionUtils.exists(errorMessageFragmentsToRetry, containsPredicate)) {					
				tryAgain = true;
			}
		}

		
		// Check the HTTP response code
		if ((!tryAgain)  && (responseCodesToRetry != null)) { 
			DocumentRequest request = dre.getRequest();
			if (request != null) {
				int responseCode = request.getResponseCode();
				// A request that never got a response keeps -1 and is never retried by code.
				if (responseCode != DocumentRequest.NO_RESPONSE_CODE) {
					// The set must hold Integer values; a set of String codes never matches.
					if (responseCodesToRetry.contains(new Integer(responseCode))) {
						tryAgain = true;
					}
				}
			}	
		}
		
		return tryAgain;
	}
	
	
	/**
	 * Makes a single attempt at retrieving the document, either on this thread
	 * or on a separate retriever thread bounded by the instance timeout.
	 * @throws ProgressCancelledException If process is not null and a cancel was requested.
	 */
	private Document getDocumentSingleAttempt(ProgressNotifier.Process process, boolean shouldReturnStreamingDocument, boolean streamingDocumentShouldCacheContent, OutputStream outputStreamOrNull) throws DocumentRequestException, ProgressCancelledException {

		long timeout = getInstanceTimeout();
		AbstractDocumentRetriever documentRetriever = getDocumentRetriever(shouldReturnStreamingDocument, streamingDocumentShouldCacheContent, outputStreamOrNull);
		// Runs inline only when there is no process to poll for cancellation and the retriever
		// enforces the timeout itself; otherwise a separate thread is needed so the join can bound
		// the wait.
		boolean useThisThreadToRetrieve = ((process == null) && (documentRetriever.supportsTimeout()));

		if (useThisThreadToRetrieve) {
			documentRetriever.run();
		}
		else {
						
			class RetrieverThread extends Thread {
				public RetrieverThread(Runnable runnable, String name) {
					super(runnable, name);
				}
				
				public void interrupt() {
					String msg = "==================================";
					msg += "\nINTERRUPT() OCCURRED IN DocumentRequest.RetrieverThread";
					msg += "\n" + Throwables.getCurrentStackTraceAsString();
					msg += "\n==================================";
					System.err.println(msg);
					super.interrupt();
				}
			}

			Thread t = new RetrieverThread(documentRetriever, "DocRetriever");
			t.setDaemon(true);  // do not keep the JVM alive for this thread
			t.start();  // This runs the runnable.
			
			if (process == null) {
				try {
					// join(0) waits forever, so an instance timeout of 0 means no limit on this
					// path.
					t.join(timeout);
				} catch (InterruptedException ie) {
					throw new DocumentRequestException(ie, this);
				}
			}
			else {
				long startTime = System.currentTimeMillis();
				// Joins in slices of at most one second so a cancel request is noticed within
				// about a second. For example, a 300000 ms timeout gives up to 300 slices of 1000
				// ms; a 400 ms timeout gives a single 400 ms slice.
				long interval = Math.min(timeout, 1000);
				// The condition runs after each join, so the body always runs at least once. The
				// loop ends when the thread finishes or the elapsed time reaches the timeout,
				// whichever comes first. Once it ends, the thread is not stopped and may keep
				// running as a daemon.
				for (boolean keepFetching = true; keepFetching; keepFetching = (t.isAlive() && ((System.currentTimeMillis() - startTime) < timeout))) {  // KEEP FETCHING if thread is alive AND we are still under timeout
					try {
						t.join(interval);
					} catch (InterruptedException ie) {
						throw new DocumentRequestException(ie, this);
					}
					
					// Gives an opportunity to abort user-cancelled thread
					process.cancelIfRequested();
				}
			}		
		}
		
		// After a timeout the retriever thread may still be running, so this can return whatever
		// the retriever holds at that moment, possibly null.
		return documentRetriever.getRetrievedDocument();
	}
		

	/**
	 * Returns an optimum document retriever for getting the response from this request.
	 * @return Will not be null.
	 */
	private AbstractDocumentRetriever getDocumentRetriever(boolean shouldReturnStreamingDocument, boolean streamingDocumentShouldCacheContent, OutputStream outputStreamOrNull) {
		
		AbstractDocumentRetriever documentRetriever = null;
		
		// Make one of the special requests
		ExtractionNavigationMode extractionNavigationMode = getDocumentRequestContext().getExtractionNavigationMode();
		if (extractionNavigationMode != null) {
			if (extractionNavigationMode.isExtractionRenderedHtml() || extractionNavigationMode.isNavigationByHtml()) {
				documentRetriever = new WebBrowserDocumentRetriever(this);
			}
		}
		
		// No special request retriever made, make the default
		if (documentRetriever == null) {
			documentRetriever = new DefaultDocumentRetriever(this, shouldReturnStreamingDocument, streamingDocumentShouldCacheContent, outputStreamOrNull);
		}
		
		return documentRetriever;
	}

	
	/**
	 * Given known information in the bindingset,
	 * returns a map of the input names to their values.
	 * 
	 */
	public Map getInputNameToValueMap(boolean includeResolved, boolean includeUnresolved) throws BindingNotFoundException {
		Map inputNameToValueMap = new HashMap();
		RequestBindingSet bindingSet = getRequestBindingSet();
		
		// A request without a form has no inputs.
		if (getRequestInputs() == null) {
			return inputNameToValueMap;
		}
		for (Iterator iter = getRequestInputs().iterator(); iter.hasNext(); ) {
			RequestInput input = (RequestInput)iter.next();
			boolean isResolved = input.getValue().isResolved();
			// Includes an input only if its resolved state matches a flag that is set; with both
			// flags false, the map is always empty.
			if (((isResolved == true) && (includeResolved == true))
			 || ((isResolved == false) && (includeUnresolved == true)) ) {
				String inputName = input.getResolvedName(bindingSet, false);
				String inputValue = input.getResolvedValue(bindingSet, false, false, false);
				// Inputs that resolve to the same name overwrite each other, and the last one in
				// iteration order wins.
				inputNameToValueMap.put(inputName, inputValue);
			}
		}
		return inputNameToValueMap;		
	}
	
	public static DocumentRequest fromXmlNode(Node xmlNode) {
		return fromXmlNode(xmlNode, true);
	}


	/**
	 * Rebuilds a request from a Document or Element node as written by {@link #toXmlNode}.
	 */
	public static DocumentRequest fromXmlNode(Node xmlNode, boolean doesNotIncludeBase64) {
		Element containerElement;
		short nodeType = xmlNode.getNodeType();
		if (nodeType == Node.DOCUMENT_NODE) {
			org.w3c.dom.Document xmlDoc = (org.w3c.dom.Document)xmlNode;
			containerElement = xmlDoc.getDocumentElement();
		}
		else if (nodeType == Node.ELEMENT_NODE) {
			containerElement = (Element)xmlNode;
		}
		else {
			throw new FetchRuntimeException("Node is neither a Document nor an Element: '"+Nodes.getNameAndType(xmlNode)+"'");
		}

		DocumentRequest documentRequest = null;
		RequestDeclaration requestDeclaration = null;
		RequestBindingSet requestBindingSet = null;
		DocumentHeader documentHeader = null;
		String redirectedUrl = null;
		String referrerUrl = null;
		String cookiesSent = null;
		String responseCode = null;
		String url = null;
		String method = null;
		
		// Only Element children are read; text or comment nodes between elements (such as
		// indentation whitespace) are skipped.
		for (Node child = containerElement.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element)child;
			String elementName = element.getNodeName();
			String elementValue = Nodes.getChildTextNodeValue(element);
			
			if (elementName.equalsIgnoreCase("Method")) {
				method = elementValue;
			}

			if (elementName.equalsIgnoreCase("Url")) {
				url = elementValue;
			}

			if (elementName.equalsIgnoreCase("RequestString")) {
			}

			if (elementName.equalsIgnoreCase("RedirectedUrl")) {
				redirectedUrl = elementValue;
			}

			if (elementName.equalsIgnoreCase("ReferrerUrl")) {
				referrerUrl = elementValue;
			}
			
			if (elementName.equalsIgnoreCase("CookiesSent")) {
				cookiesSent = elementValue;
			}
			
			if (elementName.equalsIgnoreCase("ResponseCode")) {
				responseCode = elementValue;
			}
			
			if (elementName.equalsIgnoreCase("ResponseHeader")) {
				documentHeader = DocumentHeader.fromXmlNode(element);
			}
			
			if (elementName.equalsIgnoreCase("RequestDeclaration")) {
				requestDeclaration = RequestDeclaration.fromXmlNode(element);
			}
			
			if (elementName.equalsIgnoreCase("RequestBindingSet")) {
				boolean shouldIgnoreNamePrefixes = false;
				Node shouldIgnoreNamePrefixesNode = null;
				
				NodeList bindingsNodes = null;
				try {
					bindingsNodes = XPathAPI.selectNodeList(element, "Bindings");
					shouldIgnoreNamePrefixesNode = XPathAPI.selectSingleNode(element, "ShouldIgnoreNamePrefixes");
				} catch (TransformerException te) {
					throw new FetchRuntimeException(te);
				}
				
				if (shouldIgnoreNamePrefixesNode != null) {
					String shouldIgnoreNamePrefixesString = Nodes.getChildTextNodeValue(shouldIgnoreNamePrefixesNode);
					shouldIgnoreNamePrefixes = Boolean.valueOf(shouldIgnoreNamePrefixesString).booleanValue();
				}
				
				RequestBindingSet parent = null;
				// Each Bindings node, highest ancestor first, becomes a set whose parent is the
				// set before it; the last one is the request's binding set. The
				// ShouldIgnoreNamePrefixes flag is applied to every one.
				for (int i = 0; i < bindingsNodes.getLength(); i++) {
					requestBindingSet = new RequestBindingSet(parent);

					Node bindingsNode = bindingsNodes.item(i);
					requestBindingSet.addBindings(RequestBindingSet.fromXmlNode(bindingsNode));
					requestBindingSet.setShouldIgnoreNamePrefixes(shouldIgnoreNamePrefixes);
					parent = requestBindingSet;
				}
			}
		}	
		
		documentRequest = new DocumentRequest(requestDeclaration, requestBindingSet);
		documentRequest.setResponseHeader(documentHeader);
		
		// Must reconstitute the URL object that is stored by the document request...
		try {
			// Relies on toXmlNode always writing a RedirectedUrl element ("" when not redirected);
			// if that element is absent, redirectedUrl is null and this line throws
			// NullPointerException. The same holds for Method when the value is "".
			if (!redirectedUrl.equals("")) {
				documentRequest.setRedirectedUrl(new URL(redirectedUrl));
			}
			else {
				// A method other than GET or POST leaves the redirected URL unset.
				if (method.equals("GET")) {
					documentRequest.setRedirectedUrl(new URL(url));
				}
				else if (method.equals("POST")) {
					documentRequest.setRedirectedUrl(new URL(StringUtils.substringBefore(url, "?")));
				}
			}
		}
		catch (MalformedURLException mue) {
			throw new FetchRuntimeException(mue);
		}
		// Writes into the shared context object, not into this request, so every request sharing
		// that context sees the new referrer.
		documentRequest.setReferrerUrlString(referrerUrl);
		documentRequest.setCookiesSent(cookiesSent);
		// An empty ResponseCode element is how toXmlNode writes NO_RESPONSE_CODE, so it leaves the
		// default of -1 in place.
		if (responseCode != null && !responseCode.equals("")) {
			documentRequest.setResponseCode(new Integer(responseCode).intValue());
		}
		
		
		return documentRequest;
	}
	
	public Node toXmlNode(String nodeName, org.w3c.dom.Document xmlDoc) {
		return toXmlNode(nodeName, xmlDoc, null);
	}
	
	public Node toXmlNode(String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options) {
		
		boolean includeCookiesSent = true;
		boolean includeReferrerUrl = true;
		boolean includeResponseCode = true;
		boolean includeResponseHeader = false;
		boolean includeRequestDeclaration = false;
		boolean includeBindings = false;
		
		if (options != null) {
			// Minimum and maximum set the defaults first; the explicit Include options below then
			// override individual fields.
			if (options.isMinimum()) {
				includeCookiesSent = false;
				includeReferrerUrl = false;
				includeResponseCode = false;
				includeResponseHeader = false;
				includeRequestDeclaration = false;
				includeBindings = false;
			}
			else if (options.isMaximum()) {
				includeCookiesSent = true; 
				includeReferrerUrl = true;
				includeResponseCode = true;
				includeResponseHeader = true;
				includeRequestDeclaration = true;
				includeBindings = true;
			}

			if (options.contains("IncludeCookiesSent")) {
				includeCookiesSent = options.getBoolean("IncludeCookiesSent");
			}
			if (options.contains("IncludeReferrerUrl")) {
				includeReferrerUrl = options.getBoolean("IncludeReferrerUrl");
			}
			if (options.contains("IncludeResponseCode")) {
				includeResponseCode = options.getBoolean("IncludeResponseCode");
			}
			if (options.contains("IncludeResponseHeader")) {
				includeResponseHeader = options.getBoolean("IncludeResponseHeader");
			}
			if (options.contains("IncludeRequestDeclaration")) {
				includeRequestDeclaration = options.getBoolean("IncludeRequestDeclaration");
			}
			if (options.contains("IncludeBindings")) {
				includeBindings = options.getBoolean("IncludeBindings");
			}
		}

		if (nodeName == null) {
			nodeName = "Request";
		}
		Element rootNode = xmlDoc.createElement(nodeName);
		
		// Method
		rootNode.appendChild(Nodes.newElement(xmlDoc, "Method", getMethodAsString()));
		
		// URL (the unresolved declared value if a binding is missing)
		String originalUrlString = "";
		try {
			originalUrlString = getUrlString();
			rootNode.appendChild(Nodes.newElement(xmlDoc, "Url", originalUrlString));
		} 
		catch (BindingNotFoundException bnfe) {
			// On a missing binding, the unresolved declared URL is written so the XML can still be
			// produced.
			rootNode.appendChild(Nodes.newElement(xmlDoc, "Url", getRequestDeclaration().getUrl().getValue()));
		}

		// RequestString (the binding error if a binding is missing)
		try {
			rootNode.appendChild(Nodes.newElement(xmlDoc, "RequestString", getRequestString()));
		} 
		catch (BindingNotFoundException bnfe) {                                                                        
			// On a missing binding, the RequestString element holds the binding error instead of
			// query text.
			rootNode.appendChild(bnfe.toXmlNode("RequestString", xmlDoc, options));
		}

		// Redirected URL ("" if not redirected)
		String redirectedUrlString = "";
		if (isRedirected()) {
			// Assumes a redirected request also has a redirected URL set; otherwise this throws
			// NullPointerException.
			redirectedUrlString = getRedirectedUrl().toExternalForm();
		}
		rootNode.appendChild(Nodes.newElement(xmlDoc, "RedirectedUrl", redirectedUrlString));

		// Referrer URL (empty element for nulls)
		if (includeReferrerUrl) {
			Element childNode = (Element)rootNode.appendChild(Nodes.newElement(xmlDoc, "ReferrerUrl"));
			if (getReferrerUrlString() != null) {
				childNode.appendChild(xmlDoc.createTextNode(getReferrerUrlString()));
			}
		}
		
		// Cookies string that was sent (empty element for nulls)
		if (includeCookiesSent) {
			Element childNode = (Element)rootNode.appendChild(Nodes.newElement(xmlDoc, "CookiesSent"));
			if (getCookiesSent() != null) {
				childNode.appendChild(xmlDoc.createTextNode(getCookiesSent()));
			}	
		}

		// Response Code ("" if not set)
		if (includeResponseCode) {
			String responseCodeString =  "";
			if (getResponseCode() != DocumentRequest.NO_RESPONSE_CODE) {
				responseCodeString = String.valueOf(getResponseCode());
			}
			rootNode.appendChild(Nodes.newElement(xmlDoc, "ResponseCode", responseCodeString));
		}
		
		// Response Header ("nothing" for nulls)
		if (includeResponseHeader) {
			if (getResponseHeader() != null) {
				rootNode.appendChild(getResponseHeader().toXmlNode("ResponseHeader", xmlDoc, options));
			}
		}

		
		// Request Declaration
		if (includeRequestDeclaration) {
			rootNode.appendChild(getRequestDeclaration().toXmlNode("RequestDeclaration", xmlDoc, options));
		}
		
		// Request Binding Set
		if (includeBindings) {
			if (getRequestBindingSet() != null) {
				XmlOptions localOptions;
				if (options == null) {
					localOptions = new XmlOptions();
				}
				else {
					localOptions = (XmlOptions)options.clone();
				}
				// The clone keeps the caller's options unchanged while ancestors are always
				// written, so fromXmlNode can rebuild the parent chain from several Bindings
				// nodes.
				localOptions.put("IncludeAncestors", true);
				rootNode.appendChild(getRequestBindingSet().toXmlNode("RequestBindingSet", xmlDoc, localOptions));
			}
		}

		return rootNode;
	}
	

	/**
	 * Returns a string representation of summary information about this object.
	 */	
	public String getSummaryString() {
		
		StringBuffer returnBuffer = new StringBuffer();
		
		String value = "";
		
		try {
			returnBuffer.append("URL: ");
			// Each getter is called twice here, so bindings are resolved twice.
			if (getUrlString() != null) {
				value = getUrlString();
				if (value.equals("")) {
					value = "none";
				}
			}
			else {
				value = "none";
			}
			returnBuffer.append(value);
			returnBuffer.append("\r\n");
	
			
			returnBuffer.append("Method: ");
			value = getMethodAsString();
			// getMethodAsString can be null for a proxy connector request with no method input,
			// and then this line throws NullPointerException.
			if (value.equals("")) {
				value = "none";
			}
			returnBuffer.append(value);
			returnBuffer.append("\r\n");
	
			returnBuffer.append("Query Data: ");
			if (getRequestString() != null) {
				value = getRequestString();
				if (value.equals("")) {
					value = "none";
				}
			}
			else {
				value = "none";
			}
			returnBuffer.append(value);
			returnBuffer.append("\r\n");		
	
			returnBuffer.append("Cookies: ");
			if (getCookiesSent() != null) {
				value = getCookiesSent();
				if (value.equals("")) {
					value = "none";
				}
			}
			else {
				value = "none";
			}
			returnBuffer.append(value);
		} 
		catch (BindingNotFoundException bnfe) {
			throw new FetchRuntimeException(bnfe);
		}
	
		return returnBuffer.toString();
	}



}  // end class
