/*
 * Holds settings for requests served through a web browser: separate browsers for the request and
 * the response, navigation and charset choices, the Informant used for output, and a web-access
 * switch. The cookie jar, robots.txt manager and referrer are not stored, because their getters
 * return null and their setters discard the value, so a value set and then read back comes back
 * null. Web archive logging is always off, and both error-stream methods throw
 * UnsupportedOperationException instead of giving an answer.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.informant.Informant;
import com.eldatra.webbrowser.browser.AnyThreadWebBrowser;

/**
 * A <code>DocumentRequestContext</code> for requests made through a web browser. Cookie jar, robots.txt manager and
 * referrer are not used by this context.
 */
public class WebBrowserDocumentRequestContext implements DocumentRequestContext {

    /**
     * Starts as null, as does the charset behavior, until a setter is called.
     */
    private ExtractionNavigationMode m_extractionNavigationMode;
    private ContentTypeCharsetBehavior m_contentTypeCharsetBehavior;
    /**
     * Starts as the Informant current on the constructing thread; later changes to the current
     * Informant do not reach this context unless setInformant is called.
     */
    private Informant m_informant;
    /**
     * Kept separate from the response browser; nothing here requires the two to be the same object
     * or different ones.
     */
    private AnyThreadWebBrowser m_requestWebBrowser;
    private AnyThreadWebBrowser m_responseWebBrowser;
    private boolean m_navigateByUrl;
    /**
     * Set to true in the constructor, while navigateByUrl keeps the default false.
     */
    private boolean m_allowWebAccess;

    public WebBrowserDocumentRequestContext(){
        m_informant = Informant.getCurrent();
        m_allowWebAccess = true;
    }

    public ExtractionNavigationMode getExtractionNavigationMode() {
        return m_extractionNavigationMode;
    }

    public void setExtractionNavigationMode(ExtractionNavigationMode extractionNavigationMode) {
        m_extractionNavigationMode = extractionNavigationMode;
    }

    public ContentTypeCharsetBehavior getContentTypeCharsetBehavior() {
        return m_contentTypeCharsetBehavior;
    }

    public void setContentTypeCharsetBehavior(ContentTypeCharsetBehavior contentTypeCharsetBehavior) {
        m_contentTypeCharsetBehavior = contentTypeCharsetBehavior;
    }

    public CookieJar getCookieJar() {
        // Always null; callers that read the cookie jar from this context must handle null.
        return null;
    }

    public void setCookieJar(CookieJar cookieJar) {
    }

    public RobotsTxtManager getRobotsTxtManager() {
        // Always null, whatever was passed to setRobotsTxtManager, so callers must treat null as
        // the absence of a manager.
        return null;
    }

    public void setRobotsTxtManager(RobotsTxtManager robotsTxtManager) {
    }

    public Informant getInformant() {
        return m_informant;
    }

    public void setInformant(Informant informant) {
        m_informant = informant;
    }

    public String getReferrerUrlString() {
        // Always null, so no referrer is ever reported for requests that use this context.
        return null;
    }

    public void setReferrerUrlString(String referrerUrlString) {
    }
    
    public AnyThreadWebBrowser getRequestWebBrowser() {
        return m_requestWebBrowser;
    }

    public void setRequestWebBrowser(AnyThreadWebBrowser webBrowser) {
        m_requestWebBrowser = webBrowser;
    }

    public AnyThreadWebBrowser getResponseWebBrowser() {
        return m_responseWebBrowser;
    }

    public void setResponseWebBrowser(AnyThreadWebBrowser webBrowser) {
        m_responseWebBrowser = webBrowser;
    }
    
    /** Whether or not to use the web browser to navigate by URL.  */
    public boolean isNavigateByUrl() {
        return m_navigateByUrl;
    }

    /** Whether or not to use the web browser to navigate by URL. */
    public void setNavigateByUrl(boolean navigateByUrl) {
        m_navigateByUrl = navigateByUrl;
    }

    public boolean shouldAllowWebAccess() {
        return m_allowWebAccess;
    }

    public void setShouldAllowWebAccess(boolean allowWebAccess) {
        m_allowWebAccess = allowWebAccess;
    }
    
    /**
     * Not applicable to web browser responses.
     */
    public boolean shouldLogWebArchiveContent() {
        // Fixed at false; setShouldLogWebArchiveContent does not change it.
        return false;
    }

    /**
     * Not applicable to web browser responses.
     */
    public void setShouldLogWebArchiveContent(boolean shouldLogWebArchiveContent) {
    }

    /**
     * @throws UnsupportedOperationException   Not applicable to the <code>WebBrowserDocumentRetriever</code>.
     */
    public boolean shouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable() {
        // Throws even when only reading, so callers must not query this setting on this context
        // type.
        throw new UnsupportedOperationException("shouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable() " +
                                                "is not applicable to the " +
                                                "WebBrowserDocumentRetriever implementation.");
    }

    /**
     * @throws UnsupportedOperationException   Not applicable to the <code>WebBrowserDocumentRetriever</code>.
     */
    public void setShouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable(boolean shouldUseErrorStream) {
        throw new UnsupportedOperationException("setShouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable" +
                                                "(boolean) " +
                                                "is not applicable to the " +
                                                "WebBrowserDocumentRetriever implementation.");
    }

}
