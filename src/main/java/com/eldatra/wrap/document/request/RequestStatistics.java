/*
 * Holds the timing, size, content-type and request details of one document request and renders
 * them as one comma-separated row through toDebugString, with its columns in the same order as
 * getDebugStringHeader. Every value is a plain field filled by a setter except the elapsed time,
 * which is finish minus start. The URL, redirected URL and query string pass through escapeString
 * first, so commas or line breaks inside them cannot split a row or add a column.
 */
package com.eldatra.wrap.document.request;

import org.apache.commons.lang.StringUtils;

/**
 * Statistics related to a <code>DocumentRequest</code>.
 */
public class RequestStatistics {

    /**
     * Column delimiter for both the header and each data row; every column, the last included, is
     * followed by it, so both rows end with a comma.
     */
    public static final String SEPARATOR = ",";

    /**
     * escapeString puts this in place of each comma found in an escaped value.
     */
    public static final String ESCAPED_SEPARATOR = " ";

    /**
     * Each of these two characters is replaced on its own, by position, with the matching
     * character of ESCAPED_NEWLINE_CHARACTERS.
     */
    public static final String NEWLINE_CHARACTERS = "\n\r";

    /**
     * Two characters, one for each entry of NEWLINE_CHARACTERS, so the search and replacement
     * strings built in escapeString have equal length.
     */
    public static final String ESCAPED_NEWLINE_CHARACTERS = "  ";

    /** Page size that may be passed to setPageSizeCompressed(int) when the page size is unknown. */
    public static final int UNKNOWN_PAGE_SIZE = -1;

    private String m_urlString;
    private String m_redirectedUrlString;
    private int m_redirectCount;
    private long m_timeStarted;
    private long m_timeFinished;
    private int m_pageSizeUncompressed;
    /**
     * Holds UNKNOWN_PAGE_SIZE when the compressed size could not be found; toDebugString then
     * prints Unknown instead of the number.
     */
    private int m_pageSizeCompressed;
    private String m_compressionType;
    private String m_contentType;
    private String m_contentSubtype;
    private String m_charset;
    private String m_method;
    private String m_queryString;

    public String getUrlString() {
        return m_urlString;
    }

    public void setUrlString(String urlString) {
        m_urlString = urlString;
    }

    public String getRedirectedUrlString() {
        return m_redirectedUrlString;
    }

    public void setRedirectedUrlString(String redirectedUrlString) {
        m_redirectedUrlString = redirectedUrlString;
    }

    public int getRedirectCount() {
        return m_redirectCount;
    }

    public void setRedirectCount(int redirectCount) {
        m_redirectCount = redirectCount;
    }

    public long getElapsedTime() {
        // Worked out on each call from the two stored times; while the finish time is still at its
        // default of 0, the result is the negated start time.
        return getTimeFinished() - getTimeStarted();
    }
    
    public long getTimeStarted() {
        return m_timeStarted;
    }

    public void setTimeStarted(long timeStarted) {
        m_timeStarted = timeStarted;
    }

    public long getTimeFinished() {
        return m_timeFinished;
    }

    public void setTimeFinished(long timeFinished) {
        m_timeFinished = timeFinished;
    }

    public int getPageSizeUncompressed() {
        return m_pageSizeUncompressed;
    }

    public void setPageSizeUncompressed(int pageSizeUncompressed) {
        m_pageSizeUncompressed = pageSizeUncompressed;
    }

    public int getPageSizeCompressed() {
        return m_pageSizeCompressed;
    }

    /**
     * @param pageSizeCompressed   The page size in bytes. Note that <code>UNKNOWN_PAGE_SIZE</code> may be passed for
     *                             this argument if the page size is unknown.
     */
    public void setPageSizeCompressed(int pageSizeCompressed) {
        m_pageSizeCompressed = pageSizeCompressed;
    }

    public String getCompressionType() {
        return m_compressionType;
    }

    public void setCompressionType(String compressionType) {
        m_compressionType = compressionType;
    }

    public String getContentType() {
        return m_contentType;
    }

    public void setContentType(String contentType) {
        m_contentType = contentType;
    }

    public String getContentSubtype() {
        return m_contentSubtype;
    }

    public void setContentSubtype(String contentSubtype) {
        m_contentSubtype = contentSubtype;
    }

    public String getCharset() {
        return m_charset;
    }

    public void setCharset(String charset) {
        m_charset = charset;
    }

    public String getMethod() {
        return m_method;
    }

    public void setMethod(String method) {
        m_method = method;
    }

    public String getQueryString() {
        return m_queryString;
    }

    public void setQueryString(String queryString) {
        m_queryString = queryString;
    }

    public String toDebugString() {
        String pageSizeCompressedString = "Unknown";
        // Only the compressed size has a sentinel check; the uncompressed size is printed as
        // stored, so a -1 there would appear literally.
        if (getPageSizeCompressed() != UNKNOWN_PAGE_SIZE){
            pageSizeCompressedString = String.valueOf(getPageSizeCompressed());
        }
        // Column order must stay in step with getDebugStringHeader. Only the three free-text
        // fields are escaped. A null field becomes the text null through string concatenation, and
        // so does a null that escapeString hands back.
        return escapeString(getUrlString()) + SEPARATOR +
               escapeString(getRedirectedUrlString()) + SEPARATOR +
               getRedirectCount() + SEPARATOR +
               getElapsedTime() + SEPARATOR +
               getTimeStarted() + SEPARATOR +
               getTimeFinished() + SEPARATOR +
               getPageSizeUncompressed() + SEPARATOR +
               pageSizeCompressedString + SEPARATOR +
               getCompressionType() + SEPARATOR +
               getContentType() + SEPARATOR +
               getContentSubtype() + SEPARATOR +
               getCharset() + SEPARATOR +
               getMethod() + SEPARATOR +
               escapeString(getQueryString()) + SEPARATOR;
    }
    
    public static String getDebugStringHeader() {
        // Header row for the debug output; each name sits at the same position as its value in
        // toDebugString, e.g. pageSizeCompressed is the eighth column in both.
        return "urlString" + SEPARATOR +
               "redirectedUrlString" + SEPARATOR +
               "redirectCount" + SEPARATOR +
               "timeElapsed" + SEPARATOR +
               "timeStarted" + SEPARATOR +
               "timeFinished" + SEPARATOR +
               "pageSizeUncompressed" + SEPARATOR +
               "pageSizeCompressed" + SEPARATOR +
               "compressionType" + SEPARATOR +
               "contentType" + SEPARATOR +
               "contentSubtype" + SEPARATOR +
               "charset" + SEPARATOR +
               "method" + SEPARATOR +
               "queryString" + SEPARATOR;
    }

    private String escapeString(String unescapedString) {
        // Maps characters one for one by position, so comma, newline and carriage return each
        // become a single space; "a,b\nc" becomes "a b c". StringUtils.replaceChars returns null
        // for a null input.
        return StringUtils.replaceChars(unescapedString, SEPARATOR + NEWLINE_CHARACTERS, ESCAPED_SEPARATOR + ESCAPED_NEWLINE_CHARACTERS);
    }
}
