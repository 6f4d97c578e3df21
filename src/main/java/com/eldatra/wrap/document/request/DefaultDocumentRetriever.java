/*
 * Fetches one document for a request over a URL connection and returns it either fully read or as
 * a stream. retrieveDocument calls executeRequest, which cleans the URL, opens the connection,
 * posts any body and loops over responses. The loop stores cookies and follows 3xx redirects by
 * hand up to a limit, then keeps the final connection and its response header. buildDocument then
 * reads that connection's body, unwrapping gzip or deflate, and sets charset and archive details.
 * Static state shared by all instances holds the SSL context and trust manager used to retry
 * failed HTTPS connections, and the event broadcaster that feeds a history window. Redirect state
 * lives in the inherited request fields.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.net.https.FetchTrustManager;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Streams;
import com.eldatra.common.util.javax.URLs;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.main.DocumentHeader;
import com.eldatra.wrap.document.main.StreamingDocument;
import com.eldatra.wrap.document.main.webarchive.WebArchiveFactory;
import com.eldatra.wrap.document.main.webarchive.WebArchiver;
import com.eldatra.wrap.document.request.history.HttpRequestModification;
import com.eldatra.wrap.document.request.history.HttpTransactionHistoryFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Responsible for retrieving a document based upon a provided document request.
 */
public class DefaultDocumentRetriever extends AbstractDocumentRetriever
{
   /**
    * Read once at class load from the http.maxRedirects system property, defaulting to 20; a
    * non-numeric value makes parseInt throw during class initialization.
    */
   private static final int MAX_REDIRECTS =
      Integer.parseInt(System.getProperty("http.maxRedirects", "20"));

   //------------------------------------------------------------------------------
   // 1. Init

   static
   {
      // This is a JVM-wide static switch for every HttpURLConnection, so each 3xx reaches
      // executeRequest's loop, where cookies are stored and MAX_REDIRECTS is applied.
      HttpURLConnection.setFollowRedirects(false);
      // The field declared below has no initializer, so this assignment in the earlier static
      // block is not reset to null.
      s_eventBroadcaster = new EventBroadcaster();
   }

   // for communication purposes.
   private static EventBroadcaster s_eventBroadcaster;

   /**
    * The broadcaster is static, so showing or hiding the history window affects every retriever in
    * the JVM.
    */
   public static void setHttpTransactionHistoryVisible(boolean visible)
   {
      s_eventBroadcaster.setHttpTransactionHistoryVisible(visible);
   }

   //------------------------------------------------------------------------------
   // 2. Getting Started

   // https /////////////////////////////////////////////////////////////////////////////////

   private static SSLContext getSSLContext()
   {
      // Stays null until setTrustManager has run; openConnection skips the HTTPS retry when it is
      // null.
      return s_sslContext;
   }

   public static FetchTrustManager getTrustManager()             { return s_trustManager;  }
   /**
    * Rebuilds the context only when a different instance is passed; passing the current manager
    * again keeps the existing context. The context is only used by the fallback attempt in
    * openConnection.
    */
   public static synchronized void setTrustManager(FetchTrustManager trustManager)
   {
      try
      {
         if (s_trustManager != trustManager)
         {
            s_trustManager = trustManager;
            // No key managers are given (null), so no client certificate is offered; the given
            // trust manager alone decides which server certificates are accepted.
            s_sslContext = SSLContext.getInstance("SSL");
            s_sslContext.init(null, new TrustManager[] { trustManager }, new java.security.SecureRandom());
         }
      }
      catch (NoSuchAlgorithmException error)
      {
         // Both checked setup failures are rethrown unchecked, so callers of this setter need no
         // throws clause.
         throw new FetchRuntimeException(error);
      }
      catch (KeyManagementException error)
      {
         throw new FetchRuntimeException(error);
      }
   }
   private static SSLContext     s_sslContext;
   private static FetchTrustManager s_trustManager;

   // Get ////////////////////////////////////////////////////////////////////////////////////

   public static String getCharsetNameForPostData()
   {
      // POST bodies are encoded with the JVM's file.encoding property, so the bytes sent depend on
      // how the JVM was started.
      return System.getProperty("file.encoding"); // ISO-8859-1, UTF8
   }

   //------------------------------------------------------------------------------
   // Constructor

   public DefaultDocumentRetriever(DocumentRequest request)
   {
      super(request);
   }

   /**
    * The streaming flags and output stream are kept by the superclass and read back in
    * buildDocument through shouldReturnStreamingDocument and related getters.
    */
   public DefaultDocumentRetriever(DocumentRequest request,
                                   boolean shouldReturnStreamingDocument,
                                   boolean streamingDocumentShouldCacheContent,
                                   OutputStream streamingDocumentOutputStreamOrNull)
   {
      super(request, shouldReturnStreamingDocument, streamingDocumentShouldCacheContent, streamingDocumentOutputStreamOrNull);
   }

   //------------------------------------------------------------------------------

   @Override
   public boolean supportsTimeout()
   {
      // Returns true because openConnection sets both the connect and read timeouts from the
      // request's instance timeout.
      return true;
   }

   /*
    * Gets the content for the given URL and stores the response header String and content byte array
    * in this Fetch instance.
    *
    * Processing:
    *  1) Open connection to URL.
    *  2) Follow redirects
    *  2.1) Jump back to step 1 upon redirect
    *  3) Set cookie if response header contains cookie.
    *  4) Set response header String based on response from open connection.
    *  5) Get content
    *  5.1) Decompress content if applicable
    */
   @Override
   Document retrieveDocument(String urlString, String requestString, String referrerUrlString, String httpAcceptEncodingValues)
      throws Exception
   {
      // Stays null unless debug logging is on; executeRequest and buildDocument check for null
      // before recording into it.
      RequestStatistics requestStats = null;
      if (s_loggerRequestStats.isDebugEnabled())
      {
         requestStats = new RequestStatistics();
         requestStats.setTimeStarted(System.currentTimeMillis());
         requestStats.setUrlString(getRequest().getUrlString());
         requestStats.setQueryString(getRequest().getRequestString());
         requestStats.setMethod(getRequest().getMethodAsString());
      }

      // Returns the final, non-redirect connection, with the response code and header already
      // stored on this retriever.
      URLConnection urlConnection = executeRequest(urlString, requestString, referrerUrlString, httpAcceptEncodingValues, requestStats);

      Document document = buildDocument(urlConnection, requestStats);

      if (s_loggerRequestStats.isDebugEnabled())
      {
         requestStats.setTimeFinished(System.currentTimeMillis());
         s_loggerRequestStats.debug(requestStats.toDebugString());
      }
      
      return document;
   }

   private URLConnection executeRequest(String urlString,
                                        String requestString,
                                        String referrerUrlString,
                                        String httpAcceptEncodingValues,
                                        RequestStatistics requestStats)
      throws Exception
   {
      // Method code 1 is treated as GET and code 2 as POST; any other code gets neither a query
      // string nor a body.
      boolean methodIsGet = getRequest().getMethod() == 1;
      boolean methodIsPost = getRequest().getMethod() == 2;

      boolean isHttp = URLs.isHttpOrHttpsRequest(urlString);
      if (isHttp)
      {
         // For HTTP(S), the URL, the referrer and (except for POST) the request string go through
         // the HTTP cleanup; other schemes use the general cleanup below.
         urlString = AbstractDocumentRetriever.cleanupUrlStringHttp(urlString);
         if (!methodIsPost) // For now, our HTTP request string processing for POST data sends '#' chars along with the rest of the data.
         {
            requestString = AbstractDocumentRetriever.cleanupUrlStringHttp(requestString);
         }
         if (referrerUrlString != null)
         {
            referrerUrlString = AbstractDocumentRetriever.cleanupUrlStringHttp(referrerUrlString);
         }
      }
      else
      {
         urlString = cleanupUrlString(urlString, false, true);
      }

      if (methodIsGet && requestString.length() > 0)
      {
         urlString += '?' + requestString;
      }

      // Must run before openConnection, which opens getRedirectedUrl() rather than its urlString
      // argument; the false flag also lets openConnection set the POST method.
      setRedirected(false);
      setRedirectedUrl(new URL(urlString));

      URLConnectionAndRequestString uconAndRequestString = openConnection(urlString, requestString, referrerUrlString, httpAcceptEncodingValues);
      URLConnection ucon = uconAndRequestString.urlConnection;
      // The history window may have rewritten the request string, so the returned string, not the
      // original, is what gets posted.
      requestString = uconAndRequestString.requestString;

      if (methodIsPost) // send post data to HttpURLConnection
      {
         // The body is written once, before the loop; redirect hops never resend it. The cast
         // assumes POST is only used with HTTP URLs.
         postRequest((HttpURLConnection)ucon, requestString);
      }

      int redirectCount = 0;

      boolean done = false;
      while (!done)
      {
         // Runs for every response, including intermediate redirects, so Set-Cookie headers on a
         // 3xx are stored before the next hop asks the jar for cookies.
         processResponse(ucon);

         if (ucon instanceof HttpURLConnection)
         {
            setResponseCode(((HttpURLConnection)ucon).getResponseCode());
            // HttpURLConnection reports -1 when the reply is not valid HTTP; the raw body is
            // appended to the exception message.
            if (getResponseCode() == -1)
            {
               String msg = "Invalid response code. Response is not valid HTTP. Content:\n";
               msg += new String(Streams.inputStreamAsByteArray(ucon.getInputStream()));
               throw new DocumentRequestException(msg, getRequest());
            }

            s_loggerRequest.info("Response: " + getResponseCode() + ' ' + ((HttpURLConnection)ucon).getResponseMessage());

            // A 304 is treated as a failure whose message is just the code.
            if (getResponseCode() == 304)
            {
               String msg = "304";
               throw new DocumentRequestException(msg, getRequest());
            }
            else if (getResponseCode() >= 300 && getResponseCode() < 400)
            {
               // With the default of 20, redirects at counts 0 to 19 are followed; a 21st 3xx
               // arrives with redirectCount 20 and throws.
               if (redirectCount >= MAX_REDIRECTS)
               {
                  String msg = "Maximum redirectes exceeded: " + redirectCount;
                  throw new DocumentRequestException(msg, getRequest());
               }

               // Process redirect

               URL previousUrl = getRedirectedUrl();

               setRedirected(true);
               redirectCount++;
               String newLocation = AbstractDocumentRetriever.cleanupUrlStringHttp(ucon.getHeaderField("Location"));
               setRedirectedUrl(new URL(getRedirectedUrl(), newLocation));
               s_loggerRequest.info("Redirected URL: " + getRedirectedUrl().toString());

               // Reports the redirect response to the history window before the connection is
               // replaced.
               s_eventBroadcaster.responseProcessed(ucon);

               // The next hop sends an empty request string. Because isRedirected is now true,
               // openConnection does not set POST, so the new request goes out without the POST
               // method.
               uconAndRequestString = openConnection(getRedirectedUrl().toExternalForm(), "", previousUrl.toExternalForm(), httpAcceptEncodingValues);
               ucon = uconAndRequestString.urlConnection;
               requestString = uconAndRequestString.requestString;
            }
            else if (getResponseCode() == 401)
            {
               // Any other code, such as 200, 404 or 500, ends the loop, and buildDocument decides
               // whether a body can be read.
               throw new NotAuthorizedException(getRequest());
            }
            else
            {
               done = true;
            }
         }
         else
         {
            // Non-HTTP connections, such as file or FTP, have no response code, so there is a
            // single pass.
            done = true;
         }
      }

      if (requestStats != null)
      {
         requestStats.setRedirectedUrlString(getRedirectedUrl().toExternalForm());
         requestStats.setRedirectCount(redirectCount);
      }

      // Only the final connection's headers are kept; headers from redirect responses are only
      // logged and sent to history.
      setResponseHeader(buildResponseHeader(ucon));

      s_eventBroadcaster.responseProcessed(ucon);

      return ucon;
   }

   //------------------------------------------------------------------------------
   // 7. HTTP

   private static class URLConnectionAndRequestString
   {
      public URLConnection urlConnection;
      public String requestString;
   }

   /**
    * Tries first with the JVM's default socket factory and hostname verifier. On an IOException
    * for an https URL, it retries once with the installed SSL context's factory and the trust
    * manager as hostname verifier, but only if both are set and the manager accepts the error.
    * Otherwise it rethrows the original error.
    */
   protected URLConnectionAndRequestString openConnection(String urlString,
                                                          String requestString,
                                                          String referrerUrlString,
                                                          String httpAcceptEncodingValues)
      throws IOException
   {
      try
      {
         return openConnection(urlString, requestString, referrerUrlString, httpAcceptEncodingValues, null, null);
      }
      catch (IOException error)
      {
         if (URLs.isHttpsRequest(urlString))
         {
            FetchTrustManager trustManager = getTrustManager();
            SSLContext sslContext = getSSLContext();
            if (trustManager != null && sslContext != null)
            {
               if (trustManager.shouldTryToOpenSecureConnectionAfterError(error))
               {
                  // This second call sits outside the try, so a failure here propagates with no
                  // further retry.
                  return openConnection(urlString, requestString, referrerUrlString, httpAcceptEncodingValues, sslContext.getSocketFactory(), trustManager);
               }
            }
         }

         throw error;
      }
   }

   protected URLConnectionAndRequestString openConnection(String urlString,
                                                          String requestString,
                                                          String referrerUrlString,
                                                          String httpAcceptEncodingValues,
                                                          SSLSocketFactory sslSocketFactory,
                                                          HostnameVerifier hostnameVerifier)
      throws IOException
   {
      // Opens getRedirectedUrl(), so callers must set it first; urlString is only passed on to the
      // broadcaster.
      URLConnection ucon = getRedirectedUrl().openConnection();
      // The same per-request value, in milliseconds, bounds both connecting and each read.
      ucon.setConnectTimeout((int)getRequest().getInstanceTimeout());
      ucon.setReadTimeout((int)getRequest().getInstanceTimeout());

      // Only non-null overrides are applied; otherwise the connection keeps the JVM defaults.
      if (ucon instanceof HttpsURLConnection)
      {
         if (sslSocketFactory != null)
         {
            ((HttpsURLConnection)ucon).setSSLSocketFactory(sslSocketFactory);
         }
         if (hostnameVerifier != null)
         {
            ((HttpsURLConnection)ucon).setHostnameVerifier(hostnameVerifier);
         }
      }

      // Headers are set before the broadcaster call, so the history window sees them and can
      // change them.
      setRequestProperties(ucon, getRedirectedUrl(), referrerUrlString, httpAcceptEncodingValues);

      // The method is set before the history sees the connection; a redirect is followed by GET.
      if (getRequest().getMethod() == 2) // POST
      {
         ((HttpURLConnection)ucon).setDoOutput(true);
         // Only the first request of a chain uses POST. Output is still enabled on redirect hops,
         // but no body is written for them.
         if (!isRedirected())
         {
            ((HttpURLConnection)ucon).setRequestMethod("POST");
         }
      }

      // Returns null when the history window is hidden or the connection is not HTTP, in which
      // case nothing is modified.
      HttpRequestModification requestModification =
         s_eventBroadcaster.aboutToExecuteRequest(ucon, urlString, requestString);

      if (requestModification != null)
      {
         requestString = requestModification.modifyRequestString(requestString, ucon);
         requestModification.modifyRequestProperties(ucon);
      }

      // Request properties and the request string can no longer change after this point. connect
      // is a protected hook, so subclasses can intercept the actual connect.
      connect(ucon);

      // Store pieces of information

      URLConnectionAndRequestString urlConnectionAndRequestString = new URLConnectionAndRequestString();
      urlConnectionAndRequestString.urlConnection = ucon;
      urlConnectionAndRequestString.requestString = requestString;
      return urlConnectionAndRequestString;
   }

   protected void connect(URLConnection urlConnection)
      throws IOException
   {
      urlConnection.connect();
   }

   /**
    * No-op for non-HTTP connections.
    */
   protected void disconnect(URLConnection urlConnection)
   {
      if (urlConnection instanceof HttpURLConnection)
      {
         ((HttpURLConnection)urlConnection).disconnect();
      }
   }

   //------------------------------------------------------------------------------
   // 5. Get Content

   private Document buildDocument(URLConnection urlConnection, RequestStatistics requestStats)
      throws Exception
   {
      Document doc = null;
      InputStream contentsStream = null;
      boolean closeContentsStreamWhenDone = true;
      // The retrieval date is taken before the body is read, so it marks the start of reading, not
      // the end.
      Date dateRetrieved = Dates.now();

      String contentTypeHeaderString = urlConnection.getContentType();
      // A "content/unknown" type is treated the same as a missing header (null) by both the
      // allowed-type check and the later charset step.
      if (StringUtils.isNotBlank(contentTypeHeaderString) &&
          contentTypeHeaderString.startsWith("content/unknown") )
      {
         contentTypeHeaderString = null;
      }

      // The content type is rejected before any body bytes are read.
      if (!contentTypeSubtypeIsAllowed(contentTypeHeaderString))
      {
         throw new FetchRuntimeException("Document not retrieved because content-type is not an accepted value.  content-type = " +
                                               contentTypeHeaderString + "  url = " + getRequest().getRedirectedUrl());
      }

      try
      {
         try
         {
            contentsStream = urlConnection.getInputStream();
         }
         catch (IOException error)
         {
            // When the context allows it, an HTTP error body (for example a 404 page) is used as
            // the document. If no error stream exists either, the original IOException is
            // rethrown.
            if (urlConnection instanceof HttpURLConnection &&
                getDocumentRequestContext().shouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable())
            {
               contentsStream = ((HttpURLConnection)urlConnection).getErrorStream();
            }
            if (contentsStream == null)
            {
               throw error;
            }
         }

         // Reads the header stored at the end of executeRequest, not the connection itself.
         String contentEncodingHeader = getResponseHeader().getOne("Content-Encoding");
         if (contentEncodingHeader != null)
         {
            // Values are compared case-insensitively. Any value other than gzip or deflate,
            // including a combined list such as "gzip, deflate", throws below.
            if (contentEncodingHeader.equalsIgnoreCase("gzip"))
            {
               contentsStream = new GZIPInputStream(contentsStream);
            }
            else if (contentEncodingHeader.equalsIgnoreCase("deflate"))
            {
               contentsStream = new InflaterInputStream(contentsStream, new Inflater());
            }
            else
            {
               throw new FetchRuntimeException("Unsupported Content-Encoding value in response header: " + contentEncodingHeader);
            }
         }

         if (requestStats != null)
         {
            if (contentEncodingHeader == null)
            {
               requestStats.setCompressionType("");
            }
            else
            {
               requestStats.setCompressionType(contentEncodingHeader);
            }
         }

         // Ownership of the stream passes to the StreamingDocument, so the finally block must not
         // close it.
         if (shouldReturnStreamingDocument())
         {
            closeContentsStreamWhenDone = false;
            doc = new StreamingDocument(contentsStream, getRequest(), getRequest().getResponseHeader(),
                    streamingDocumentShouldCacheContent(), getStreamingDocumentOutputStream());
         }
         else
         {
            int maxContentLength = AbstractDocumentRetriever.getMaximumContentLengthAllowed();
            // At most maxContentLength bytes are read. Premature EOF may be ignored, depending on
            // the inherited flag.
            byte[] contents = Streams.inputStreamAsByteArray(contentsStream, shouldIgnorePrematureEOFDuringInputStreamReading(), maxContentLength);
            if (contents.length == 0)
            {
               // Only fully read documents are checked for emptiness; streaming documents are not.
               throw new EmptyDocumentException(getRequest());
            }
            else if (contents.length >= maxContentLength)
            {
               // Content-Length is only used for the message, giving for example "5000 bytes" or
               // "unknown".
               String responseHeaderContentLength = getResponseHeader().getOne("Content-Length");
               if (responseHeaderContentLength == null)
               {
                  responseHeaderContentLength = "unknown";
               }
               else
               {
                  responseHeaderContentLength = responseHeaderContentLength + " bytes";
               }
               throw new FetchRuntimeException("Content length exceeds maximum allowed. actual length = " + responseHeaderContentLength + ", maximum length = "
                                               + maxContentLength + " bytes, url = " + getRequest().getRedirectedUrl());
            }
            doc = new Document(contents, getRequest(), getResponseHeader());
         }
      }
      finally
      {
         // Closing the outer stream also closes any gzip or inflater wrapper. This runs on every
         // exception path above, except for streams already handed to a StreamingDocument.
         if (closeContentsStreamWhenDone && contentsStream != null)
         {
            contentsStream.close();
         }
      }

      doc.setDateRetrieved(dateRetrieved);

      // Falls back to the default behavior when the context supplies none. The header passed on
      // may be null, as set above.
      ContentTypeCharsetBehavior contentTypeCharsetBehavior = getDocumentRequestContext().getContentTypeCharsetBehavior();
      if (contentTypeCharsetBehavior == null)
      {
         contentTypeCharsetBehavior = ContentTypeCharsetBehavior.getDefaultBehavior();
      }
      doc.setContentTypeSubtypeCharsetFromHeaderStringAndBehavior(contentTypeCharsetBehavior, contentTypeHeaderString);

      if (getDocumentRequestContext().shouldLogWebArchiveContent())
      {
         // Built from the finished document, so it needs the charset that was set just before.
         doc.setWebArchiver(new WebArchiver(WebArchiveFactory.createWebArchive(doc)));
      }

      if (requestStats != null)
      {
         requestStats.setContentType(doc.getContentType());
         requestStats.setContentSubtype(doc.getContentSubtype());
         requestStats.setCharset(doc.getCharset());
         // A streaming document is left unread for its caller.
         requestStats.setPageSizeUncompressed(shouldReturnStreamingDocument() ? -1 : doc.size());
         requestStats.setPageSizeCompressed(-1); // We are not able to determine the exact number of
                                                 // bytes read when using 'InflaterInputStream' and 'GZIPInputStream'.
      }

      // Writes a separator line that ends this request's log block.
      s_loggerRequest.info("------------------------------------------------------------" + Informant.LINE_SEPARATOR);

      return doc;
   }

   //------------------------------------------------------------------------------
   // 6. Processing Steps

   /**
    * @param destinationUrl Used to include cookies.
    */
   private Map buildRequestPropertyMap(URLConnection ucon,
                                              URL destinationUrl,
                                              String referrerUrlString,
                                              String httpAcceptEncodingValues)
   {
      // Only HTTP connections get headers, so the map is empty for other schemes. All keys and
      // values are Strings, as setRequestProperties assumes.
      Map requestPropertyMap = new HashMap();

      if (ucon instanceof HttpURLConnection) // skip if über-URL (like FTP)
      {
         // A fixed browser-style User-Agent string is sent on every HTTP request.
         requestPropertyMap.put("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.1.4322)");

         if (referrerUrlString != null)
         {
            requestPropertyMap.put("Referer", referrerUrlString);
         }

         if (getRequest().getRequestDeclaration().isMultiPartEncoded())
         {
            // A fixed boundary is declared, so the multipart body that is posted has to use the
            // same boundary text.
            requestPropertyMap.put("Content-Type", "multipart/form-data; boundary=---------------------------1a3ebd7e51d8");
         }

         if (httpAcceptEncodingValues != null)
         {
            // If the connection already has an Accept-Encoding value, the new values are appended:
            // "gzip" plus "deflate" gives "gzip, deflate".
            String acceptValue = ucon.getRequestProperty("Accept-Encoding");
            if (acceptValue != null && !acceptValue.trim().equals(""))
            {
               acceptValue += ", " + httpAcceptEncodingValues;
            }
            else
            {
               acceptValue = httpAcceptEncodingValues;
            }
            requestPropertyMap.put("Accept-Encoding", acceptValue);
         }

         if (getRequest().getCookieJar() != null)
         {
            // Cookies are chosen for destinationUrl, which is the current hop's URL, so each
            // redirect target gets its own cookies, including ones stored from earlier redirect
            // responses.
            String cookieValue = getRequest().getCookieJar().getCookieString(destinationUrl);
            if (cookieValue != null)
            {
               requestPropertyMap.put("Cookie", cookieValue);
            }
         }

         // Authorization

         String userInfo = destinationUrl.getUserInfo();
         if (userInfo != null)
         {
            userInfo = EncodeUtil.decodeUrl(userInfo);
            String authorizationValue = "Basic " + EncodeUtil.encodeBase64(userInfo);
            requestPropertyMap.put("Authorization", authorizationValue);
         }
      }

      return requestPropertyMap;
   }

   private void setRequestProperties(URLConnection ucon,
                                     URL destinationUrl,
                                     String referrerUrlString,
                                     String httpAcceptEncodingValues)
   {
      // Proxy connector requests take their headers from the request's header string instead, so
      // none of the default User-Agent, Referer or Authorization headers are added for them.
      if (getRequest().isProxyConnectorRequest())
      {
         setProxyConnectorRequestProperties(ucon, destinationUrl, referrerUrlString, httpAcceptEncodingValues);
      }
      else
      {
         Map requestPropertyMap = buildRequestPropertyMap(ucon, destinationUrl, referrerUrlString, httpAcceptEncodingValues);
         Iterator i = requestPropertyMap.entrySet().iterator();
         while (i.hasNext())
         {
            Map.Entry entry = (Map.Entry)i.next();
            String property = (String)(entry.getKey());
            String value = (String)(entry.getValue());

            // Records the Cookie value that is sent, while the Authorization value is never
            // logged.
            if (property.equals("Cookie"))
            {
               s_loggerRequest.info("Sending request header Cookie=" + value);
               setCookiesSent(value);
            }
            if (property.equals("Authorization"))
            {
               s_loggerRequest.info("Sending request header Authorization");
            }

            // setRequestProperty replaces any earlier value for the same name on this connection.
            ucon.setRequestProperty(property, value);
         }  
      }
   }

   private void setProxyConnectorRequestProperties(URLConnection ucon,
                                                   URL destinationUrl,
                                                   String referrerUrlString,
                                                   String httpAcceptEncodingValues)
   {
      // The split list must alternate header name and value. An odd count makes the second next()
      // throw NoSuchElementException.
      Set headersAdded = new HashSet();
      String httpConnectorHeaderString = getRequest().getProxyConnectorHeaderString();
      List headerNameValueList = URLs.splitTextByCRLF(httpConnectorHeaderString);
      Iterator iter = headerNameValueList.iterator();
      while (iter.hasNext())
      {
         String header = (String)iter.next();
         String value = (String)iter.next();

         if (header.toLowerCase().equals("accept-encoding"))
         {
            continue;
         }

         // The first occurrence of a name replaces any default value; later occurrences of the
         // same exact name are added as extra values.
         if (headersAdded.contains(header))
         {
            ucon.addRequestProperty(header, value);
         }
         else
         {
            ucon.setRequestProperty(header, value);
            headersAdded.add(header);
         }
      }

      if (getRequest().getCookieJar() != null)
      {
         String cookieValue = getRequest().getCookieJar().getCookieString(destinationUrl);
         if (cookieValue != null)
         {
            s_loggerRequest.info("Sending request header Cookie=" + cookieValue);
            setCookiesSent(cookieValue);
            // Added rather than set, so a Cookie header from the connector string is kept next to
            // the jar's cookies.
            ucon.addRequestProperty("Cookie", cookieValue);
         }
      }

      if (httpAcceptEncodingValues != null)
      {
         // Any Accept-Encoding from the connector string was skipped above. If no values are
         // passed here, no Accept-Encoding header is sent at all.
         ucon.setRequestProperty("Accept-Encoding", httpAcceptEncodingValues);
      }
   }

   //------------------------------------------------------------------------------
   // 8. Post Request

   private void postRequest(HttpURLConnection hucon, String requestString)
      throws IOException
   {
      // Writes the whole body in the charset from getCharsetNameForPostData. It is called after
      // connect and before the response code is read.
      OutputStream os = hucon.getOutputStream();
      os.write(requestString.getBytes(getCharsetNameForPostData()));
      os.close();
   }

   //------------------------------------------------------------------------------
   // 10. HTTP History Viewer Data

   private static DocumentHeader buildResponseHeader(URLConnection ucon)
   {
      DocumentHeader header = new DocumentHeader();

      // Index 0 is handled on its own because HttpURLConnection usually has no key there (it holds
      // the status line). Starting the null-terminated loop at 0 would then end it at once.
      int i = 0;
      String key = ucon.getHeaderFieldKey(i);
      if (key != null)
      {
         String value = ucon.getHeaderField(i);
         header.put(key, value);
      }

      i = 1;
      key = ucon.getHeaderFieldKey(i);
      // Stops at the first null key. For example, with keys at indices 1 to 5, index 6 ends the
      // loop.
      while (key != null)
      {
         String value = ucon.getHeaderField(i);
         header.put(key, value);

         i++;
         key = ucon.getHeaderFieldKey(i);
      }

      return header;
   }

   //------------------------------------------------------------------------------
   // 11. Process Response

   /*
    * Cookie handling
    * 1) Get cookie
    * 2) Set cookie if response header contains cookie.
    */
   private void processResponse(URLConnection ucon)
   {
      // Print Response Header

      if (s_loggerRequest.isEnabledFor(Level.INFO))
      {
         s_loggerRequest.info("Response Header");
         s_loggerRequest.info(buildResponseHeader(ucon).toString());
         s_loggerRequest.info("End Of Response Header");
      }

      // Without a cookie jar, Set-Cookie headers are ignored.
      if (getRequest().getCookieJar() == null)
      {
         return;
      }

      // Store Cookies

      int i = 1;
      boolean continueProcessing = true;
      while (continueProcessing)
      {
         String key = ucon.getHeaderFieldKey(i);
         if (key == null)
         {
            continueProcessing = false;
            continue;
         }

         if (key.equalsIgnoreCase("Set-Cookie"))
         {
            String value = ucon.getHeaderField(i);
            s_loggerRequest.info("Response Set-Cookie=" + value);
            // Stored against the URL of the connection that sent it, so the jar judges the cookie
            // by the hop that set it. A null result means the jar rejected it.
            HttpCookie cookie = getRequest().getCookieJar().setCookie(ucon.getURL(), value);
            if (cookie == null)
            {
               s_loggerRequest.info("Client cookie rejected = " + value);
            }
            else
            {
               s_loggerRequest.info("Client cookie stored = " + cookie.toDisplayString());
            }
         }

         i++;
      }
   }

   /**
    * Single static instance. Every call is a no-op while no frame exists; the frame is created
    * lazily when the history is first shown.
    */
   private static class EventBroadcaster
   {
      private HttpTransactionHistoryFrame m_frame = null;

      public EventBroadcaster()
      {}

      public void setHttpTransactionHistoryVisible(boolean visible)
      {
         // Hiding disposes of the frame and drops it, so showing it again creates a new frame
         // instance.
         if (!visible)
         {
            if (m_frame != null)
            {
               m_frame.setVisible(false);
               m_frame.dispose();
               m_frame = null;
            }
         }
         else
         {
            if (m_frame == null)
            {
               m_frame = new HttpTransactionHistoryFrame();
            }
            m_frame.setVisible(true);
         }
      }

      public HttpRequestModification aboutToExecuteRequest(URLConnection ucon, String urlString, String requestString)
      {
         // Only HTTP connections are reported to the frame.
         if (m_frame != null && (ucon instanceof HttpURLConnection))
         {
            return m_frame.aboutToExecuteRequest((HttpURLConnection)ucon, requestString);
         }

         return null;
      }

      public void responseProcessed(URLConnection ucon)
      {
         if (m_frame != null && (ucon instanceof HttpURLConnection))
         {
            m_frame.responseProcessed((HttpURLConnection)ucon);
         }
      }
   }
}
