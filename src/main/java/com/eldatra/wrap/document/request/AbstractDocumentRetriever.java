/*
 * Fetches the document for one DocumentRequest, consulting an optional shared database cache
 * before delegating the network fetch to a subclass's four-argument retrieveDocument. Settings
 * loaded from Fetch properties when the class loads are shared by every instance: compression,
 * premature-EOF handling, the maximum content length and the allowed content types. The intended
 * use is to call run, typically on its own thread, and then getRetrievedDocument. That call
 * rethrows the recorded error, or reports a timeout when no document was set. Response metadata
 * such as the code, header, redirect and cookies is passed through to the request object, so its
 * holder sees it.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.DatabaseProductDescriptor;
import com.eldatra.common.persistence.DbSession;
import com.eldatra.common.sql.ddl.CreateIndexStatement;
import com.eldatra.common.sql.ddl.CreateTableStatement;
import com.eldatra.common.util.javax.Strings;
import com.eldatra.common.util.javax.Throwables;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.main.DocumentHeader;
import com.eldatra.wrap.document.main.StreamingDocument;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractDocumentRetriever
	implements Runnable
{
	/**
	 * Child loggers under .request, .request.stats and .audit can be configured apart from the
	 * general logger; the compression retry warning goes to .audit.
	 */
	protected static Logger s_logger = Logger.getLogger(AbstractDocumentRetriever.class);
	protected static Logger s_loggerRequest = Logger.getLogger(AbstractDocumentRetriever.class.getName() + ".request");
	protected static Logger s_loggerRequestStats = Logger.getLogger(AbstractDocumentRetriever.class.getName() + ".request.stats");
	protected static Logger s_loggerAudit = Logger.getLogger(AbstractDocumentRetriever.class.getName() + ".audit");

	public static final String MIME_BOUNDARY = "---------------------------1a3ebd7e51d8";
	public static final String USER_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.1.4322)"; // emulates Internet Explorer 6

	public static final String PROPERTY_ACCEPT_CONTENT_TYPES = "wrap.document.request.acceptContentTypes";
	public static final String PROPERTY_MAX_CONTENT_LENGTH = "wrap.document.request.maxContentLength";
	public static final String PROPERTY_DO_NOT_ACCEPT_COMPRESSED = "wrap.document.request.doNotAcceptCompressed";
	public static final String PROPERTY_SHOULD_IGNORE_PREMATURE_EOF_DURING_INPUT_STREAM_READING = "wrap.document.request.shouldIgnorePrematureEOFDuringInputStreamReading";

	/**
	 * URL and request strings are stored in two columns each: the first 100 characters in a short
	 * column that is indexed, and the rest in an 8000-wide column. For example, a 130-character
	 * URL becomes 100 + 30.
	 */
	private static final int CACHE_TABLE_PART1_LENGTH = 100;
	private static final int LONG_CHAR_LENGTH = 8000;
	private static final int LONG_BINARY_LENGTH = Integer.MAX_VALUE; 

	/**
	 * A null value means the cache is off, which is what isDbCacheUsed tests; setDbCacheOn assigns
	 * it only after the table check succeeds.
	 */
	private static DbSession s_dbSession = null;
	private static String s_dbCacheTableName = null;
	private static boolean s_shouldAcceptCompressed = false;
	private static Set<String> s_allowedContentTypes;
	private static Set<String> s_allowedContentTypeSubtypes;
	private static int s_maxContentLengthAllowed;
	/**
	 * Although it has an instance-style prefix, this field is static, so the setter changes
	 * behaviour for every retriever.
	 */
	private static boolean m_shouldIgnorePrematureEOFDuringInputStreamReading;

	private DocumentRequest m_request;
	/**
	 * These fields are written by the thread running run and read by the caller through
	 * getRetrievedDocument; the synchronized accessors keep that handoff visible across threads.
	 */
	private Document m_document;
	private DocumentRequestException m_error;
	private boolean m_shouldReturnStreamingDocument = false;
	private boolean m_streamingDocumentShouldCacheContent = false;
	private OutputStream m_streamingDocumentOutputStream = null;


	/**
	 * Runs once at class load. An exception here, such as a non-numeric max length failing
	 * Integer.parseInt, surfaces as an ExceptionInInitializerError and leaves the class unusable.
	 */
	static
	{
		String doNotAcceptCompressed = Fetch.getFetchProperty(AbstractDocumentRetriever.PROPERTY_DO_NOT_ACCEPT_COMPRESSED);

		// If the property is absent, compressed responses are accepted. Boolean.valueOf accepts
		// "true" in any letter case, so only that value disables compression.
		if (doNotAcceptCompressed == null)
			s_shouldAcceptCompressed = true;
		else
			s_shouldAcceptCompressed = ! Boolean.valueOf(doNotAcceptCompressed).booleanValue();

		String shouldIgnorePrematureEOFDuringInputStreamReading = Fetch.getFetchProperty(PROPERTY_SHOULD_IGNORE_PREMATURE_EOF_DURING_INPUT_STREAM_READING);

		if (shouldIgnorePrematureEOFDuringInputStreamReading == null)
			m_shouldIgnorePrematureEOFDuringInputStreamReading = false;
		else
			m_shouldIgnorePrematureEOFDuringInputStreamReading = Boolean.valueOf(shouldIgnorePrematureEOFDuringInputStreamReading).booleanValue();

		String maxContentLengthString = Fetch.getFetchProperty(AbstractDocumentRetriever.PROPERTY_MAX_CONTENT_LENGTH);

		if (maxContentLengthString == null)
			s_maxContentLengthAllowed = Integer.MAX_VALUE;
		else
			s_maxContentLengthAllowed = Integer.parseInt(maxContentLengthString);

		String allowedContentTypesString = Fetch.getFetchProperty(AbstractDocumentRetriever.PROPERTY_ACCEPT_CONTENT_TYPES);
		// StringUtils.split returns null for a null input, so a missing property leaves both sets
		// null (no restriction). A blank value yields an empty array, whose empty sets are then
		// nulled below.
		String[] allowedContentTypes = StringUtils.split(allowedContentTypesString, ",");

		if (allowedContentTypes != null)
		{
			s_allowedContentTypes = new HashSet<String>();
			s_allowedContentTypeSubtypes = new HashSet<String>();

			boolean allowAllTypes = false;

			for (String allowedContentType : allowedContentTypes)
			{
				allowedContentType = allowedContentType.trim().toLowerCase();

				if (allowedContentType.equals("*/*"))
					allowAllTypes = true;
				else if (allowedContentType.endsWith("/*"))
				{
					String contentTypeOnly = StringUtils.substringBeforeLast(allowedContentType, "/*");

					s_allowedContentTypes.add(contentTypeOnly);
				}
				else
				{
					s_allowedContentTypeSubtypes.add(allowedContentType);
				}
			}

			if (allowAllTypes)
			{
				s_allowedContentTypes = null;
				s_allowedContentTypeSubtypes = null;
			}
			else
			{
				// Empty sets are turned into null so that contentTypeSubtypeIsAllowed treats that
				// dimension as unrestricted rather than rejecting everything.
				if (s_allowedContentTypes.isEmpty())
					s_allowedContentTypes = null;

				if (s_allowedContentTypeSubtypes.isEmpty())
					s_allowedContentTypeSubtypes = null;
			}
		}
	}

	/**
	 * Returns the maximum number of bytes allowed to be received for a request.
	 * @return the maximum number of bytes allowed to be received for a request.
	 */
	public static int getMaximumContentLengthAllowed()
	{
		return s_maxContentLengthAllowed;
	}

	public static boolean contentTypeSubtypeIsAllowed(String httpContentTypeHeaderString)
	{
		boolean allowed = true;

		// if no list of content types/subtypes to restrict, then everything is allowed.
		if ((s_allowedContentTypes != null) || (s_allowedContentTypeSubtypes != null))
		{
			String contentTypeSubtypeCharset[] = Document.findContentTypeSubtypeCharsetFromHeaderString(httpContentTypeHeaderString);
			String contentType = contentTypeSubtypeCharset[0];

			allowed = false;

			if ((s_allowedContentTypes != null) && s_allowedContentTypes.contains(contentType))
				allowed = true;
			else if ((s_allowedContentTypeSubtypes != null) && s_allowedContentTypeSubtypes.contains(contentType + "/" + contentTypeSubtypeCharset[1]))
				allowed = true;
		}

		return allowed;
	}

	public static String getCacheTableName()
	{
		return s_dbCacheTableName;
	}

	public static DbSession getDbSession()
	{
		return s_dbSession;
	}

	public static void setShouldAcceptCompressed(boolean shouldAccept)
	{
		s_shouldAcceptCompressed = shouldAccept;
	}

	public static boolean shouldAcceptCompressed()
	{
		return s_shouldAcceptCompressed;
	}

	public static void setShouldIgnorePrematureEOFDuringInputStreamReading(boolean shouldIgnorePrematureEOFDuringInputStreamReading)
	{
		m_shouldIgnorePrematureEOFDuringInputStreamReading = shouldIgnorePrematureEOFDuringInputStreamReading;
	}

	public static boolean shouldIgnorePrematureEOFDuringInputStreamReading()
	{
		return m_shouldIgnorePrematureEOFDuringInputStreamReading;
	}

	public static boolean isDbCacheUsed()
	{
		return (s_dbSession != null);
	}

	/**
	 * Closes the current session before dropping it; being synchronized, it cannot interleave with
	 * setDbCacheOn or clearDbCache.
	 */
	public static synchronized void setDbCacheOff()
	{
		if (s_dbSession != null)
			s_dbSession.closeSession();

		s_dbSession = null;
		s_dbCacheTableName = null;
	}

	public static synchronized void setDbCacheOn(String aDataSourceConnectionName, String aUserName, String aPassword, String aCacheTableName)
	{
		setDbCacheOn(aDataSourceConnectionName, aUserName, aPassword, null, aCacheTableName);
	}

	/**
	 * Rejects a blank connection or table name, then opens a session, using the driver-class
	 * constructor only when a driver name is given. If the table is missing from the connection
	 * metadata, the table and its index are created. The static fields are assigned only at the
	 * end, so a failure leaves the previous cache setting in place.
	 */
	public static synchronized void setDbCacheOn(String aDataSourceConnectionName, String aUserName, String aPassword, String aDriverClassName, String aCacheTableName)
	{
		if ((aDataSourceConnectionName == null) || (aDataSourceConnectionName.trim().length() <= 0) || (aCacheTableName == null) || (aCacheTableName.trim().length() <= 0))
			throw new FetchRuntimeException("Unable to turn cache on without a valid connection name and cache table name: CacheTableName = " + aCacheTableName + ", ConnectionName = " + aDataSourceConnectionName);

		DbSession dbSession = null;

		if ((aDriverClassName == null) || (aDriverClassName.trim().length() <= 0))
			dbSession = new DbSession(aDataSourceConnectionName, aUserName, aPassword);
		else
			dbSession = new DbSession(aDataSourceConnectionName, aUserName, aPassword, aDriverClassName);

		String sql = null;

		try
		{
			Connection connection = dbSession.getAvailableConnection();
			ResultSet rs = connection.getMetaData().getTables(null, null, aCacheTableName, null);
			// An empty metadata result means no table with this name exists, so it must be
			// created.
			boolean needTable = !rs.next();

			rs.close();
			dbSession.releaseConnection(connection);

			if (needTable)
			{
				DatabaseProductDescriptor descriptor = DatabaseProductDescriptor.getInstance(dbSession);
				CreateTableStatement statement = new CreateTableStatement(aCacheTableName);

				// These columns mirror the two-part split made by splitString for both the URL and
				// the request input, so stored keys and lookups line up.
				statement.addField("baseUrlPart1", 1, CACHE_TABLE_PART1_LENGTH, false);
				statement.addField("baseUrlPart2", 1, LONG_CHAR_LENGTH, false);
				statement.addField("requestInputPart1", 1, CACHE_TABLE_PART1_LENGTH, false);
				statement.addField("requestInputPart2", 1, LONG_CHAR_LENGTH, false);

				statement.addField("method", 1, 4, false);
				statement.addField("dateRetrieved", 4, false);
				statement.addField("contentType", 1, 50, false);
				statement.addField("charset", 1, 50, false);
				statement.addField("redirected", 1, 5, false);
				statement.addField("redirectedUrl", 1, LONG_CHAR_LENGTH, false);
				statement.addField("content", 0, LONG_BINARY_LENGTH, false);

				dbSession.executeUpdate(statement.toString(descriptor));

				// Indexes the two short part-1 columns, which the lookup's equality conditions
				// match on first.
				CreateIndexStatement statement2 = new CreateIndexStatement("IDX_" + aCacheTableName, aCacheTableName);

				statement2.addField("baseUrlPart1");
				statement2.addField("requestInputPart1");

				dbSession.executeUpdate(statement2.toString(descriptor));
			}
		}
		catch (SQLException e)
		{
			// SQL failures are rethrown unchecked, and the cache is not switched on.
			throw new FetchRuntimeException(e);
		}

		s_dbSession = dbSession;
		s_dbCacheTableName = aCacheTableName;
	}

	/**
	 * Does nothing when the cache is off; otherwise deletes every row in the cache table and keeps
	 * the cache enabled.
	 */
	public static synchronized void clearDbCache()
	throws SQLException
	{
		if (s_dbSession == null)
			return;

		s_dbSession.executeUpdate("delete from " + s_dbCacheTableName);
	}

	public AbstractDocumentRetriever(DocumentRequest request)
	{
		this(request, false, false, null);
	}

	/**
	 * The streaming flags and output stream shape only the document built from a cache hit here;
	 * they are exposed through getters for subclasses building network results.
	 */
	public AbstractDocumentRetriever(DocumentRequest request, boolean shouldReturnStreamingDocument, boolean streamingDocumentShouldCacheContent, OutputStream streamingDocumentOutputStreamOrNull)
	{
		m_request = request;
		m_shouldReturnStreamingDocument = shouldReturnStreamingDocument;
		m_streamingDocumentShouldCacheContent = streamingDocumentShouldCacheContent;
		m_streamingDocumentOutputStream = streamingDocumentOutputStreamOrNull;
	}

	/**
	 * Tells callers whether this retriever's network fetch can honour a timeout.
	 */
	public abstract boolean supportsTimeout();

	public DocumentRequest getRequest()
	{
		return m_request;
	}

	public boolean shouldReturnStreamingDocument()
	{
		return m_shouldReturnStreamingDocument;
	}

	public boolean streamingDocumentShouldCacheContent()
	{
		return m_streamingDocumentShouldCacheContent;
	}

	public OutputStream getStreamingDocumentOutputStream()
	{
		return m_streamingDocumentOutputStream;
	}

	public Informant getInformant()
	{
	    return m_request.getInformant();
	}
	
	public DocumentRequestContext getDocumentRequestContext()
	{
		return m_request.getDocumentRequestContext();
	}
	
	public void setResponseHeader(DocumentHeader header)
	{
		m_request.setResponseHeader(header);
	}

	public DocumentHeader getResponseHeader()
	{
		return m_request.getResponseHeader();
	}
	
	public void setResponseCode(int responseCode)
	{
		m_request.setResponseCode(responseCode);
	}

	public int getResponseCode()
	{
		return m_request.getResponseCode();
	}
	
	public void setRedirected(boolean isRedirected)
	{
		m_request.setRedirected(isRedirected);
	}

	public boolean isRedirected()
	{
		return m_request.isRedirected();
	}

	public void setRedirectedUrl(URL redirectedUrl)
	{
		m_request.setRedirectedUrl(redirectedUrl);
	}

	public URL getRedirectedUrl()
	{
		return m_request.getRedirectedUrl();
	}
	
	public void setCookiesSent(String cookiesString)
	{
		m_request.setCookiesSent(cookiesString);
	}

	public String getCookiesSent()
	{
		return m_request.getCookiesSent();
	}
	
	/**
	 * Catching Throwable ensures that any failure, including Errors, is recorded for the waiting
	 * caller instead of being lost on this thread.
	 */
	@Override
	public void run()
	{
		try
		{
			Document document = retrieveDocument();
			
			setRetrievedDocument(document);
		}
		catch (SocketTimeoutException e)
		{
		    // no error is set here; getRetrievedDocument reports the missing document as a timeout
		}
	    catch (Throwable e)
		{
			setError(e);
		}
	}

	/**
	 * A recorded error takes precedence. A missing document is reported as
	 * RequestTimedOutException and is also recorded, so later calls throw that same exception.
	 */
	synchronized Document getRetrievedDocument()
	throws DocumentRequestException
	{
		if (m_error != null)
			throw m_error;

		if (m_document == null)
		{
			DocumentRequestException e = new RequestTimedOutException(getRequest());
			
			setError(e);
			
			throw e;
		}

		return m_document;
	}

	synchronized void setRetrievedDocument(Document document)
	{
		m_document = document;
	}

	/**
	 * Normalises any failure to a DocumentRequestException. A FileNotFoundException becomes
	 * DocumentNotFoundException, other Exceptions are wrapped directly, and non-Exception
	 * throwables are first wrapped in FetchRuntimeException. Every branch leaves e as a
	 * DocumentRequestException, which makes the final cast valid.
	 */
	synchronized void setError(Throwable e)
	{
		if (e instanceof DocumentRequestException)
		{
			// do nothing
		}
		else if (e instanceof FileNotFoundException)
		{
			e = new DocumentNotFoundException((FileNotFoundException)e, getRequest());
		}
		else if (e instanceof Exception)
		{
			e = new DocumentRequestException((Exception)e, getRequest());
		}
		else
		{
			e = new DocumentRequestException(new FetchRuntimeException(e), getRequest());
		}
			
		m_error = (DocumentRequestException) e;
	}

	/**
	 * Tries the cache first. On a miss it fetches through the subclass (unless web access is
	 * disallowed), retrying once without compression on a truncated zlib stream, and stores the
	 * fresh result in the cache. Cache hits are not stored again.
	 */
	private Document retrieveDocument()
	throws Exception
	{
		String methodString = getRequest().getMethodAsString();
		String urlString = getRequest().getUrlString();
		String requestString = getRequest().getRequestString();
		String referrerUrlString = getRequest().getReferrerUrlString();

		s_loggerRequest.info("------------------------------------------------------------");
		s_loggerRequest.info("Initial URL: " + urlString + "\n\tRequest: " + requestString + "\n\tMethod: " + methodString);

		Document doc = retrieveDocumentFromCache(urlString, requestString);

		if (doc != null)
			s_loggerRequest.info("Retrieved document from cache.");
		else
		{
			// When the request context forbids web access, a cache miss is reported as not found
			// rather than fetched.
			if (! getRequest().getDocumentRequestContext().shouldAllowWebAccess())
			{
				String msg = "Document not found in cache.";
					
				throw new DocumentNotFoundException(msg, getRequest());
			}

			String httpAcceptEncodingValues = null;

			if (shouldAcceptCompressed())
				httpAcceptEncodingValues = "gzip, deflate";

			try
			{
				doc = retrieveDocument(urlString, requestString, referrerUrlString, httpAcceptEncodingValues);
			}
			catch (EOFException e)
			{
				// A retry happens only when compression was requested and the EOFException message
				// matches the truncated-zlib text. The second attempt sends no Accept-Encoding
				// value, and if it fails the exception propagates.
				boolean tryAgainWithoutCompression = (httpAcceptEncodingValues != null) && StringUtils.contains(e.getMessage(), "Unexpected end of ZLIB input stream");

				if (! tryAgainWithoutCompression)
					throw e;

				// ok, try again without compression
				s_loggerAudit.warn("Retrying retrieval without compression because of error: " + e.getMessage());

				httpAcceptEncodingValues = null;

				doc = retrieveDocument(urlString, requestString, referrerUrlString, httpAcceptEncodingValues);
			}

			// Does nothing when the cache is off.
			storeDocumentToCache(methodString, urlString, requestString, doc);
		}

		return doc;
	}

	/**
	 * Subclasses fetch over the network. The httpAcceptEncodingValues argument is either "gzip,
	 * deflate" or null when no compression should be requested.
	 */
	abstract Document retrieveDocument(String urlString, String requestString, String referrerUrlString, String httpAcceptEncodingValues)
	throws Exception;

	/**
	 * Returns null when the cache is off or no row matches. The key is the split URL, the split
	 * request string and the HTTP method. A hit also copies the stored redirect flag and URL onto
	 * the request, as a live fetch would.
	 */
	private Document retrieveDocumentFromCache(String urlString, String requestString)
	throws SQLException
	{
		Document doc = null;

		if (s_dbSession != null)
		{
			String[] urlSplitStrings = splitString(urlString, CACHE_TABLE_PART1_LENGTH);
			String[] requestSplitStrings = splitString(requestString, CACHE_TABLE_PART1_LENGTH);

			StringBuffer sb = new StringBuffer(120);

			sb.append("select dateRetrieved, contentType, charset, redirected, redirectedUrl, content from ");
			sb.append(s_dbCacheTableName);
			sb.append(" where baseUrlPart1 = ? and baseUrlPart2 = ? and requestInputPart1 = ? and requestInputPart2 = ? and method = ?");

			PreparedStatement preparedStatement = null;

			try
			{
				preparedStatement = s_dbSession.getPreparedStatement(sb.toString());

				preparedStatement.setString(1, urlSplitStrings[0]);
				preparedStatement.setString(2, urlSplitStrings[1]);
				preparedStatement.setString(3, requestSplitStrings[0]);
				preparedStatement.setString(4, requestSplitStrings[1]);
				preparedStatement.setString(5, getRequest().getMethodAsString());

				ResultSet rs = preparedStatement.executeQuery();

				if (rs.next())
				{
					Timestamp timestamp = rs.getTimestamp(1);
					Date date = new Date(timestamp.getTime());
					String contentTypeSubtype = rs.getString(2);
					String charset = rs.getString(3);
					// The redirect flag is stored as the text from String.valueOf, so "true" reads
					// back as true and anything else as false.
					boolean redirected = Boolean.valueOf(rs.getString(4)).booleanValue();
					String redirectedUrl = rs.getString(5);
					byte[] contents = rs.getBytes(6);

					try
					{
						setRedirected(redirected);
						setRedirectedUrl(new URL(redirectedUrl));
					}
					catch (MalformedURLException e)
					{
						throw new FetchRuntimeException(e);
					}
					
					// A streaming request receives a StreamingDocument over the cached bytes,
					// passing on the caching flag and output stream; otherwise a fully loaded
					// Document is built.
					if (m_shouldReturnStreamingDocument)
					{
						InputStream inputStream = new ByteArrayInputStream(contents);

						doc = new StreamingDocument(inputStream, getRequest(), new DocumentHeader(), m_streamingDocumentShouldCacheContent, m_streamingDocumentOutputStream);
					}
					else
						doc = new Document(contents, getRequest(), new DocumentHeader());

					doc.setDateRetrieved(date);

					// The stored "type/subtype" text is split at the first slash, so "text/html"
					// gives "text" and "html".
					String contentType = StringUtils.substringBefore(contentTypeSubtype, "/");
					String contentSubtype = StringUtils.substringAfter(contentTypeSubtype, "/");

					doc.setContentTypeSubtype(contentType, contentSubtype);
					doc.setCharset(charset);
				}
			}
			finally
			{
				s_dbSession.closePreparedStatement(preparedStatement);
			}
		}

		return doc;
	}

	/**
	 * Inserts one row keyed exactly like the lookup in retrieveDocumentFromCache. The redirect
	 * flag and URL are read from the request, as recorded during retrieval.
	 */
	private void storeDocumentToCache(String methodString, String urlString, String requestString, Document doc)
	throws SQLException
	{
		if (s_dbSession == null)
			return;

		String[] urlSplitStrings = splitString(urlString, CACHE_TABLE_PART1_LENGTH);
		String[] requestSplitStrings = splitString(requestString, CACHE_TABLE_PART1_LENGTH);

		StringBuffer sb = new StringBuffer();

		sb.append("insert into ");
		sb.append(s_dbCacheTableName);
		sb.append(" (baseUrlPart1, baseUrlPart2, requestInputPart1, requestInputPart2, method, dateRetrieved, contentType, charset, redirected, redirectedUrl, content) ");
		sb.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
		sb.append(")");

		PreparedStatement preparedStatement = null;

		try
		{
			preparedStatement = s_dbSession.getPreparedStatement(sb.toString());

			preparedStatement.setString(1, urlSplitStrings[0]);
			preparedStatement.setString(2, urlSplitStrings[1]);
			preparedStatement.setString(3, requestSplitStrings[0]);
			preparedStatement.setString(4, requestSplitStrings[1]);
			preparedStatement.setString(5, methodString);
			preparedStatement.setTimestamp(6, new Timestamp(doc.getDateRetrieved().getTime()));
			preparedStatement.setString(7, doc.getContentTypeAndSubtype());
			preparedStatement.setString(8, doc.getCharset());
			preparedStatement.setString(9, String.valueOf(isRedirected()));
			preparedStatement.setString(10, getRedirectedUrl().toExternalForm());
			// The content is bound as LONGVARBINARY to match the large binary column created in
			// setDbCacheOn.
			preparedStatement.setObject(11, doc.getContentAsBytes(), java.sql.Types.LONGVARBINARY);

			preparedStatement.executeUpdate();
		}
		finally
		{
			s_dbSession.closePreparedStatement(preparedStatement);
		}
	}

	protected void printError(Throwable e, boolean includeStackTrace)
	{
		if (includeStackTrace)
			s_logger.error(Throwables.getStackTraceAsString(e));
		else
			s_logger.error(e.toString());
	}

	/**
	 * For HTTP URLs, spaces are encoded as %20 and line breaks are removed.
	 */
	public static String cleanupUrlStringHttp(String urlString)
	{
		return cleanupUrlString(urlString, true, true);
	}

	public static String cleanupUrlString(String urlString, boolean encodeSpaces, boolean stripNewLinesAndCarriageReturns)
	{
		if (encodeSpaces)
			urlString = Strings.replace(urlString, " ", "%20");

		if (stripNewLinesAndCarriageReturns)
			urlString = Strings.stripNewLinesAndCarriageReturns(urlString);

		return urlString;
	}

	/**
	 * Splits at lengthOfFirstPart. With 100, a 250-character string yields characters 0 to 99 and
	 * 100 to 249, while a 40-character or empty string yields the whole string plus the
	 * placeholder. Store and lookup both use this method, so their keys match; a null input fails
	 * on length().
	 */
	public static String[] splitString(String aString, int lengthOfFirstPart)
	{
		String[] results = new String[2];

		// Clamping ensures substring never runs past the end, and any string no longer than the
		// limit takes the first branch.
		lengthOfFirstPart = Math.min(aString.length(), lengthOfFirstPart);

		if (aString.length() <= lengthOfFirstPart)
		{
			results[0] = aString;
			results[1] = " "; // a single space stands in for an empty second part
		}
		else
		{
			results[0] = aString.substring(0, lengthOfFirstPart);
			results[1] = aString.substring(lengthOfFirstPart, aString.length());
		}

		return results;
	}
}
