/*
 * Carries a page's text between extraction rules, together with either a token range into that
 * text or an already extracted string, plus an arbitrary attached object. getContent resolves the
 * text from whichever of these was supplied.
 */
package com.eldatra.wrap.extract.core;

/**
 * Used to pass results between extraction rules.
 */
public class ExtractionResults {

    private Range m_range;
    private String m_pageContent;
    private String m_content;
    private Object m_obj;

    // ----------------------------------------------------------------------
    //
    // Constructors
    //
    // ----------------------------------------------------------------------

    /**
     * Create an ExtractionResults without a range.
     */
    public ExtractionResults(String pageContent) {
        m_pageContent = pageContent;
    }

    /**
     * Package-private, so only code in this package builds results from a range.
     */
    ExtractionResults(String pageContent, Range r) {
        m_pageContent = pageContent;
        m_range = r;
    }

    public ExtractionResults(String pageContent, String content) {
        m_pageContent = pageContent;
        m_content = content;
    }

    // ----------------------------------------------------------------------
    //
    // Public Methods
    //
    // ----------------------------------------------------------------------

    Range getRange() {
        return m_range;
    }

    public String getPageContent() {
        return m_pageContent;
    }

    /**
     * An explicit content string wins. Otherwise the range is cut out of the page text through
     * ExtractionAlgorithm, and with neither of them the result is the empty string, not null.
     */
    public String getContent() {
        if (m_content != null) {
            // return the content given at construction
            return m_content;
        }
        if (getRange() == null) return "";
        return ExtractionAlgorithm.getContent(getPageContent(), getRange());
    }

    public void setObject(Object o) {
        m_obj = o;
    }

    public Object getObject() {
        return m_obj;
    }

}
