/*
 * Mutable settings shared by a document request: navigation mode, content-type charset behavior,
 * the cookie jar, a RobotsTxtManager, an informant, the referrer URL, and flags for web access,
 * logging of web archive content and reading the error stream. Each property pairs a getter with a
 * setter, so an implementation holds state that callers can change between requests.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.informant.Informant;

public interface DocumentRequestContext {

    public ExtractionNavigationMode getExtractionNavigationMode();
    public void setExtractionNavigationMode(ExtractionNavigationMode extractionNavigationMode);

    public ContentTypeCharsetBehavior getContentTypeCharsetBehavior();
    public void setContentTypeCharsetBehavior(ContentTypeCharsetBehavior contentTypeCharsetBehavior);

    public CookieJar getCookieJar();
    public void setCookieJar(CookieJar cookieJar);

    public RobotsTxtManager getRobotsTxtManager();
    public void setRobotsTxtManager(RobotsTxtManager robotsTxtManager);

    public Informant getInformant();
    public void setInformant(Informant informant);

    public String getReferrerUrlString();
    public void setReferrerUrlString(String urlString);

    public boolean shouldAllowWebAccess();
    public void setShouldAllowWebAccess(boolean shouldAllowWebAccess);

    public boolean shouldLogWebArchiveContent();
    public void setShouldLogWebArchiveContent(boolean shouldLogWebArchiveContent);

    /** If set to true, the connection's error stream is read when its input stream is not available.
     */
    public boolean shouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable();
    public void setShouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable(boolean shouldUseHttpUrlConnectionErrorStreamIfInputStreamNotAvailable);

}
