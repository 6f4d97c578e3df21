package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Streams;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.main.DocumentHeader;
import com.eldatra.wrap.document.main.webarchive.WebArchiveFactory;
import com.eldatra.wrap.document.main.webarchive.WebArchiver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Fetches a document over HTTP with Commons HttpClient, following redirects itself and reading the
 * response fully into memory; streaming documents are rejected.
 */
public class JakartaHttpClientDocumentRetriever extends AbstractDocumentRetriever {
    private static final int MAX_REDIRECTS =
        Integer.parseInt(System.getProperty("http.maxRedirects", "20"));

    public JakartaHttpClientDocumentRetriever(DocumentRequest request) {
        super(request);
    }

    public JakartaHttpClientDocumentRetriever(DocumentRequest request, boolean shouldReturnStreamingDocument, boolean streamingDocumentShouldCacheContent, OutputStream streamingDocumentOutputStreamOrNull) {
        super(request, shouldReturnStreamingDocument, streamingDocumentShouldCacheContent, streamingDocumentOutputStreamOrNull);
    }

    /**
     * HttpClient is given no timeout here, so the request must bound the wait on another thread.
     */
    public boolean supportsTimeout() {
        return false;
    }

    /**
     * Runs the request first so the response header is stored before buildDocument reads
     * Content-Encoding from it.
     */
    Document retrieveDocument(String urlString, String requestString, String referrerUrlString, String httpAcceptEncodingValues) throws Exception {
        //Start by executing the request. After the following line, the response body will be
        //available as an input stream.
        //The response header will be available as well.
        HttpMethod method = executeRequest(urlString, requestString, referrerUrlString, httpAcceptEncodingValues);

        //Build a document based on the response body.
        Document doc = buildDocument(method);

        return doc;
    }

    /**
     * Method code 1 is sent as GET with the request string appended as a query; any other code is
     * sent as POST with the request string as its body.
     */
    private HttpMethod executeRequest(String urlString, String requestString, String referrerUrlString, String httpAcceptEncodingValues) throws Exception {

        boolean methodIsGet = (getRequest().getMethod() == 1);
        boolean methodIsPost = (getRequest().getMethod() == 2);

        urlString = cleanupUrlStringHttp(urlString);
        // A POST body is left as given, since it is sent as the entity and not as part of the URL.
        if (!methodIsPost) requestString = cleanupUrlStringHttp(requestString);
        if (referrerUrlString != null) referrerUrlString = cleanupUrlStringHttp(referrerUrlString);


        // Assumes requestString is non-null for GET; an empty string adds no "?" to the URL.
        if (methodIsGet && requestString.length() > 0) {
            urlString = new StringBuffer().append(urlString).append("?").append(requestString).toString();
        }

        //Object to hold temporary reference to the method
        HttpMethod requestMethod = null;

        //Initialize the redirection member variables
        setRedirected(false);
        // Resolving the URL here means a malformed urlString fails before any connection is made.
        setRedirectedUrl(new URL(urlString));

        //All requests initiated by this method will be either GET or POST
        if (methodIsGet) {
            requestMethod = new GetMethod(getRedirectedUrl().toExternalForm());
        } else {
            requestMethod = new PostMethod(getRedirectedUrl().toExternalForm());
            ((PostMethod) requestMethod).setRequestBody(requestString);
        }

        //Disable default following of redirects.
        //We will deal with redirects outselves.
        requestMethod.setFollowRedirects(false);

        //Disable Expect: 100-Continue.
        if (requestMethod instanceof EntityEnclosingMethod) {
            ((EntityEnclosingMethod) requestMethod).setUseExpectHeader(false);
        }

        //Set request properties for the current request
        setRequestProperties(requestMethod, getRedirectedUrl(), referrerUrlString, httpAcceptEncodingValues);

        //Create HttpClient object.
        HttpClient httpClient = new HttpClient();

        //Set the cookie policy
        httpClient.getState().setCookiePolicy(0);

        //Number of redirects followed, limited as in DefaultDocumentRetriever
        int redirectCount = 0;

        //Execute the request and follow redirects if any
        while (true) {
            //Execute the request
            //Method  returns the response code
            setResponseCode(httpClient.executeMethod(requestMethod));

            //Process response
            processResponse(requestMethod);

            // The status line is logged after processResponse so cookies from each hop are already
            // stored.
            getInformant().println("JakartaHttpClientDocumentRetriever:\tResponse: " + getResponseCode() + " " + requestMethod.getStatusLine().toString(), 2);

            // Every 3xx code counts as a redirect, including 304, so a 3xx without a Location
            // header makes getResponseHeader return null and the loop throws.
            if (getResponseCode() >= 300 && getResponseCode() < 400) {
                if (redirectCount >= MAX_REDIRECTS) {
                    throw new DocumentRequestException("Maximum redirects exceeded: " + redirectCount, getRequest());
                }
                redirectCount++;

                //Store the referrer info for the next request
                URL previousUrl = getRedirectedUrl();

                //Add header
                setRedirected(true);
                String newLocation = cleanupUrlStringHttp(requestMethod.getResponseHeader("Location").getValue());
                setRedirectedUrl(new URL(getRedirectedUrl(), newLocation));

                getInformant().println("JakartaHttpClientDocumentRetriever:\tRedirected URL: " + getRedirectedUrl().toString(), 2);

                //Close the input stream of this request
                requestMethod.getResponseBody();
                // The body is drained before release so the pooled connection can be reused for
                // the next hop.
                requestMethod.releaseConnection();

                //Redirection follows get
                requestMethod = new GetMethod(getRedirectedUrl().toExternalForm());

                //Set request properties
                setRequestProperties(requestMethod, getRedirectedUrl(), previousUrl.toExternalForm(), httpAcceptEncodingValues);
            } else if (getResponseCode() == 401) {
                // A 401 ends retrieval at once; no authentication retry is made beyond the Basic
                // header built from the URL's user info.
                throw new NotAuthorizedException(getRequest());
            } else {
                //We are done with redirects
                break;
            }
        }//End of while

        //Put the response in map form in member variable(s)
        setResponseHeader(buildResponseHeader(requestMethod));
        // Level 3 prints the final header once; processResponse prints every hop's header only at
        // level 4 and above.
        if (getInformant().getLogLevel() == 3) {
            getInformant().println("JakartaHttpClientDocumentRetriever:\tResponse Header");
            getInformant().println(getResponseHeader().toString());
            getInformant().println("JakartaHttpClientDocumentRetriever:\tEnd Of Response Header");
        }

        // The returned method still holds an open connection, which buildDocument releases.
        return requestMethod;
    }

    /**
     * Decodes the body according to Content-Encoding, builds the Document and releases the
     * connection; the connection is not released if an exception is thrown first.
     */
    private Document buildDocument(HttpMethod requestMethod) throws Exception {

        Document doc = null;

        //Raise an error for streaming documents.
        if (shouldReturnStreamingDocument()) {
            throw new FetchRuntimeException("JakartaHttpClientDocumentRetriever does not currently support streaming documents.");
        }

        //Get the input stream for the document.
        InputStream contentsStream = requestMethod.getResponseBodyAsStream();

        byte[] contents = null;

        if (contentsStream == null) {
            contents = new byte[0];
        } else {
            //Take care of content decompression if necessary
            String contentEncodingHeader = getResponseHeader().getOne("Content-Encoding");
            if (contentEncodingHeader != null) {
                if (contentEncodingHeader.equalsIgnoreCase("gzip")) {
                    contentsStream = new GZIPInputStream(contentsStream);
                } else if (contentEncodingHeader.equalsIgnoreCase("deflate")) {
                    contentsStream = new InflaterInputStream(contentsStream, new Inflater());
                } else {
                    // Any Content-Encoding value other than gzip or deflate is rejected, so the
                    // caller must not advertise other encodings in Accept-Encoding.
                    throw new FetchRuntimeException("Unsupported Content-Encoding value in response header: " + contentEncodingHeader);
                }
            }

            //Read contents from the HTTP response stream
            contents = Streams.inputStreamAsByteArray(contentsStream);
        }

        //Build a Document object from the response
        //and set the character encoding.
        doc = new Document(contents, getRequest(), getResponseHeader());
        // A Document is still built before the check, but an empty body always ends in
        // EmptyDocumentException, including when the response has no body stream.
        if (contents.length == 0) {//Peer web server responded saying that the content is empty
            //throw an exception.
            throw new EmptyDocumentException(getRequest());
        }
        doc.setDateRetrieved(Dates.now());

        //Set the content type subtype and character encoding
        Header header = requestMethod.getResponseHeader("Content-Type");
        // A missing Content-Type header is passed on as an empty string, leaving the choice to the
        // charset behavior.
        String headerStr = "";
        if (header != null) {
            headerStr = header.getValue();
        }
        ContentTypeCharsetBehavior contentTypeCharsetBehavior = getDocumentRequestContext().getContentTypeCharsetBehavior();
        // Falls back to the default behavior when the request context has none configured.
        if (contentTypeCharsetBehavior == null) contentTypeCharsetBehavior = ContentTypeCharsetBehavior.getDefaultBehavior();
        doc.setContentTypeSubtypeCharsetFromHeaderStringAndBehavior(contentTypeCharsetBehavior, headerStr);

        //Create a WebArchive for the document if we are configured to do so
        if (getDocumentRequestContext().shouldLogWebArchiveContent()) {
            // The web archive is built only after the content type and charset are set on the
            // document.
            doc.setWebArchiver(new WebArchiver(WebArchiveFactory.createWebArchive(doc)));
        }

        //Release the resources associated with the request to the connection pool.
        requestMethod.releaseConnection();

        //Print a log message
        getInformant().println("------------------------------------------------------------" + Informant.LINE_SEPARATOR, 2);

        return doc;
    }

    /**
     * Builds the per-request headers; because a HashMap is used, they are applied in no fixed
     * order.
     */
    private Map buildRequestPropertyMap(HttpMethod method, URL destinationUrl, String referrerUrlString, String httpAcceptEncodingValues) {
        Map requestPropertyMap = new HashMap();

        //Put user agent string.
        requestPropertyMap.put("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");

        //Put referrer
        if (referrerUrlString != null) {
            requestPropertyMap.put("Referer", referrerUrlString);
        }

        //Put in the encoding scheme or schemes that we understand
        if (httpAcceptEncodingValues != null) {
            String acceptValueString = "";
            // Any Accept-Encoding already on the method is combined with the caller's values,
            // separated by ", ".
            Header acceptValue = method.getRequestHeader("Accept-Encoding");
            if (acceptValue != null) {
                acceptValueString = acceptValue.toExternalForm();
            }
            if (acceptValueString.trim().equals("")) {
                acceptValueString = httpAcceptEncodingValues;
            } else {
                acceptValueString = new StringBuffer().append(acceptValueString).append(", ").append(httpAcceptEncodingValues).toString();
            }

            requestPropertyMap.put("Accept-Encoding", acceptValueString);
        }

        //Put Content-Type value if this is a POST request
        if (method instanceof PostMethod) {
            if (getRequest().getRequestDeclaration().isMultiPartEncoded()) {
                // The multipart boundary is fixed, so any multipart body must be built with this
                // same boundary.
                requestPropertyMap.put("Content-Type", "multipart/form-data; boundary=---------------------------1a3ebd7e51d8");
            } else {
                requestPropertyMap.put("Content-Type", "application/x-www-form-urlencoded");
            }
        }

        //Configure some more properties
        requestPropertyMap.put("accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
        // Keep-alive lets the connection be reused across redirect hops.
        requestPropertyMap.put("Connection", "keep-alive");

        //Add the cookies (if any) from the cookie jar
        if (getRequest().getCookieJar() != null) {
            // Cookies are looked up for each destination URL, so a redirect to another host gets
            // that host's cookies.
            String cookieValue = getRequest().getCookieJar().getCookieString(destinationUrl);
            if (cookieValue != null) {
                requestPropertyMap.put("Cookie", cookieValue);
            }
        }

        //Add the authorization header if userInfo was specified
        String userInfo = destinationUrl.getUserInfo();
        if (userInfo != null) {
            // User info is URL-decoded before Base64 encoding, so "a%40b:pw" is sent as the
            // credentials of user "a@b".
            userInfo = EncodeUtil.decodeUrl(userInfo);
            String authorizationValue = new StringBuffer().append("Basic ").append(EncodeUtil.encodeBase64(userInfo)).toString();
            // Set directly on the method and not through the map, so the Authorization branch in
            // setRequestProperties never runs.
            method.setRequestHeader("Authorization", authorizationValue);
        }

        return requestPropertyMap;
    }

    //Configures the request with the properties provided.
    private void setRequestProperties(HttpMethod method, URL destinationUrl, String referrerUrlString, String httpAcceptEncodingValues) throws BindingNotFoundException {

        //Build a map of request properties
        Map requestPropertyMap = buildRequestPropertyMap(method, destinationUrl, referrerUrlString, httpAcceptEncodingValues);

        //Process requestPropertyMap, log properties if debugging,
        Iterator iterator = requestPropertyMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String property = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (property.equals("Cookie")) {
                getInformant().println("JakartaHttpClientDocumentRetriever:\tSending request header Cookie=" + value, 3);
                // Records the cookies sent with the latest request; each redirect hop overwrites
                // the value.
                setCookiesSent(value);
            }
            if (property.equals("Authorization")) {
                getInformant().println("JakartaHttpClientDocumentRetriever:\tSending request header Authorization", 3);
            }
            // setRequestHeader replaces any existing value, so headers from an earlier request are
            // not duplicated.
            method.setRequestHeader(property, value);
        }
    }

    /**
     * Header names are copied as sent; when a name repeats, what is kept depends on
     * DocumentHeader.put.
     */
    private DocumentHeader buildResponseHeader(HttpMethod userMethod) {
        //Construct a map with HeaderValue objects from the header properties
        DocumentHeader docHeader = new DocumentHeader();
        Header[] headers = userMethod.getResponseHeaders();
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
            docHeader.put(header.getName(), header.getValue());
        }

        return docHeader;
    }

    private void processResponse(HttpMethod requestMethod) {

        // Building the header map here is costly, so it is done only at the most verbose log
        // level.
        if (getInformant().getLogLevel() >= 4) {
            getInformant().println("JakartaHttpClientDocumentRetriever:\tResponse Header");
            getInformant().println(buildResponseHeader(requestMethod).toString());
            getInformant().println("JakartaHttpClientDocumentRetriever:\tEnd Of Response Header");
        }

        //If there is no cookie jar, do nothing.
        if (getRequest().getCookieJar() == null) return;

        Header[] headers = requestMethod.getResponseHeaders();
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
            if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                String value = header.getValue();
                getInformant().println("JakartaHttpClientDocumentRetriever:\tResponse Set-Cookie=" + value, 3);

                //The server sent a cookie, attempt to store it in the cookie jar.
                HttpCookie cookie = null;
                try {
                    // Cookies are stored against the URL of this hop, not the final URL, so the
                    // domain and path checks use the host that set them.
                    cookie = getRequest().getCookieJar().setCookie(new URL(requestMethod.getURI().getURI()), value);
                } catch (URIException ue) {
                    throw new FetchRuntimeException(ue);
                } catch (MalformedURLException mue) {
                    throw new FetchRuntimeException(mue);
                }

                if (cookie == null) {
                    getInformant().println("JakartaHttpClientDocumentRetriever:\tClient cookie rejected = " + value, 3);
                } else {
                    getInformant().println("JakartaHttpClientDocumentRetriever:\tClient cookie stored = " + cookie.toDisplayString(), 3);
                }
            }
        }

    }

}
