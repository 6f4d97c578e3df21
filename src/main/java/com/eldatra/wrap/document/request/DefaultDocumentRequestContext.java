package com.eldatra.wrap.document.request;

import com.eldatra.common.informant.Informant;

/**
 * Default implementation of DocumentRequestContext.
 */
public class DefaultDocumentRequestContext
	implements DocumentRequestContext
{
	/**
	 * Extraction navigation mode, charset behavior, cookie jar and referrer have no defaults and
	 * stay null until their setters are called.
	 */
	private ExtractionNavigationMode m_extractionNavigationMode;
	private ContentTypeCharsetBehavior m_contentTypeCharsetBehavior;
	private CookieJar m_cookieJar;
	private RobotsTxtManager m_robotsTxtManager;
	private Informant m_informant;
	private String m_referrerUrlString;
	private boolean m_allowWebAccess;
	private boolean m_shouldLogWebArchiveContent;
	private boolean m_useHttpUrlConnectionErrorStreamIfInputStreamNotAvailable;

	/**
	 * Creates a new instance.
	 *
	 * By default, this instance will not obey robots.txt directives, and will
	 * use the {@link Informant} that is current at the time this instance
	 * is created.
	 */
	public DefaultDocumentRequestContext()
	{
		// The informant is captured once here; later changes to the current Informant do not reach
		// this instance unless setInformant is called.
		m_informant = Informant.getCurrent();
		// Web access is allowed by default, while archive logging and the error stream fallback
		// are both off until set.
		m_allowWebAccess = true;
		m_shouldLogWebArchiveContent = false;
		// A null manager means no robots.txt handling, the default stated above.
		m_robotsTxtManager = null;
		m_useHttpUrlConnectionErrorStreamIfInputStreamNotAvailable = false;
	}

	/**
	 * Returns the ExtractionNavigationMode to use for document navigation
	 * during extraction.
	 */
	public ExtractionNavigationMode getExtractionNavigationMode()
	{
		return(m_extractionNavigationMode);
	}

	/**
	 * Sets the ExtractionNavigationMode to use for document navigation during
	 * extraction.
	 */
	public void setExtractionNavigationMode(ExtractionNavigationMode extractionNavigationMode)
	{
		m_extractionNavigationMode = extractionNavigationMode;
	}

	/**
	 * Returns the {@link ContentTypeCharsetBehavior} to use when reading
	 * character based content from a document.
	 */
	public ContentTypeCharsetBehavior getContentTypeCharsetBehavior()
	{
		return (m_contentTypeCharsetBehavior);
	}

	/**
	 * Sets the {@link ContentTypeCharsetBehavior} to use when reading
	 * character based content from a document.
	 */
	public void setContentTypeCharsetBehavior(ContentTypeCharsetBehavior contentTypeCharsetBehavior)
	{
		m_contentTypeCharsetBehavior = contentTypeCharsetBehavior;
	}

	/**
	 * Get the CookieJar to use when processing any cookies for this
	 * document request.
	 */
	public CookieJar getCookieJar()
	{
		return(m_cookieJar);
	}

	/**
	 * Set the CookieJar to use when processing any cookies for this
	 * document request.
	 */
	public void setCookieJar(CookieJar cookieJar)
	{
		// No listener bookkeeping happens here; the jar is kept as given, and null means no jar is
		// supplied to the request.
		m_cookieJar = cookieJar;
	}

	/**
	 * Return the RobotsTxtManager to use for this document request,
	 * or null if no RobotsTxtManager should be used.
	 */
	public RobotsTxtManager getRobotsTxtManager()
	{
		return(m_robotsTxtManager);
	}

	/**
	 * Set the RobotsTxtManager to use for this document request,
	 * or null if no RobotsTxtManager should be used.
	 */
	public void setRobotsTxtManager(RobotsTxtManager robotsTxtManager)
	{
		m_robotsTxtManager = robotsTxtManager;
	}

	/**
	 * Returns the currently configured {@link Informant}
	 * for use with web interactions.
	 */
	public Informant getInformant()
	{
		return(m_informant);
	}

	/**
	 * Sets the currently configured {@link Informant}
	 * for use with web interactions.
	 */
	public void setInformant(Informant informant)
	{
		m_informant = informant;
	}

	/**
	 * Gets the referrer URL String value that will be submitted
	 * as the referrer value with the document request.
	 */
	public String getReferrerUrlString()
	{
		return(m_referrerUrlString);
	}

	/**
	 * Sets the referrer URL String value that will be submitted
	 * as the referrer value with the document request.
	 */
	public void setReferrerUrlString(String referrerUrlString)
	{
		m_referrerUrlString = referrerUrlString;
	}

	/**
	 * Returns true if this context reports that web access can
	 * be performed, false if this context reports that web access
	 * should be avoided.
	 *
	 * Note: If this context attributes takes effect, it is up to
	 * the implementation of the DocumentRequest implementation
	 * to consult this attribute and involve itself as it desires.
	 */
	public boolean shouldAllowWebAccess()
	{
		// This flag is only advisory; it has effect only when a DocumentRequest implementation
		// chooses to read it.
		return(m_allowWebAccess);
	}

	/**
	 * Sets whether a DocumentRequest should allow web
	 * access if an underlying implementation decides to
	 * consult this attribute value.
	 */
	public void setShouldAllowWebAccess(boolean allowWebAccess)
	{
		m_allowWebAccess = allowWebAccess;
	}

	/**
	 * Returns true if the web archive content should be logged for this
	 * request, false if not.
	 */
	public boolean shouldLogWebArchiveContent()
	{
		return(m_shouldLogWebArchiveContent);
	}

	/**
	 * Sets whether or not web archive content should be logged.
	 */
	public void setShouldLogWebArchiveContent(boolean shouldLogWebArchiveContent)
	{
		m_shouldLogWebArchiveContent = shouldLogWebArchiveContent;
	}

	/**
	 * Returns true if this context reports that the HttpURLConnection error
	 * stream should be used if the HttpURLConnection input stream is not
	 * available, false if not.
	 *
	 * The default implementation returns false.
	 */
	public boolean shouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable()
	{
		// False unless the setter has been called, matching the default set in the constructor.
		return(m_useHttpUrlConnectionErrorStreamIfInputStreamNotAvailable);
	}

	/**
	 * Sets whether a DocumentRequest should use the HttpURLConnection error
	 * stream if the input stream is not available.
	 */
	public void setShouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable(boolean useHttpUrlConnectionErrorStreamIfInputStreamNotAvailable)
	{
		m_useHttpUrlConnectionErrorStreamIfInputStreamNotAvailable = useHttpUrlConnectionErrorStreamIfInputStreamNotAvailable;
	}
}
