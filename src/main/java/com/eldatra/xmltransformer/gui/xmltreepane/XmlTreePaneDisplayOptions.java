/*
 * Holds the mutable display settings for the XML tree pane: whether lines wrap and at what
 * character length, whether node values and attributes are shown, and which XPath generator
 * strategy is used. The constructor sets every field to its default. The setters store values
 * exactly as given, with no range or null checks.
 */
package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.other.dom.XPathGeneratorStrategy;

public class XmlTreePaneDisplayOptions {

    /**
     * Starting wrap length set by the constructor; setWrapLinesMaxCharLength can later replace it
     * with any int.
     */
    public static final int DEFAULT_WRAP_LINES_MAX_CHAR_LENGTH = 60;

    private boolean m_wrapLines;
    private int m_wrapLinesMaxCharLength;
    private boolean m_showNodeValues;
    private boolean m_showAttributes;
    private XPathGeneratorStrategy m_xpathGeneratorStrategy;

    public XmlTreePaneDisplayOptions() {
        m_wrapLines = true;
        m_wrapLinesMaxCharLength = DEFAULT_WRAP_LINES_MAX_CHAR_LENGTH;
        m_showNodeValues = true;
        m_showAttributes = true;
        // The constructor argument is passed through unchanged, and setXPathGeneratorStrategy can
        // replace the whole strategy object.
        m_xpathGeneratorStrategy = new XPathGeneratorStrategy( 1 );
    }


    public boolean wrapLines() {
        return m_wrapLines;
    }


    public void setWrapLines( boolean wrapLines ) {
        m_wrapLines = wrapLines;
    }


    /**
     * Flips the flag through the getter and setter, so calling this twice restores the original
     * value.
     */
    public void toggleWrapLines() {
        setWrapLines( !wrapLines() );
    }


    public int getWrapLinesMaxCharLength() {
        return m_wrapLinesMaxCharLength;
    }


    public void setWrapLinesMaxCharLength( int maxCharLength ) {
        m_wrapLinesMaxCharLength = maxCharLength;
    }


    public boolean showNodeValues() {
        return m_showNodeValues;
    }


    public void setShowNodeValues( boolean showNodeValues ) {
        m_showNodeValues = showNodeValues;
    }

    public boolean showAttributes() {
        return m_showAttributes;
    }


    public void setShowAttributes( boolean showAttributes ) {
        m_showAttributes = showAttributes;
    }


    public XPathGeneratorStrategy getXPathGeneratorStrategy() {
        return m_xpathGeneratorStrategy;
    }


    public void setXPathGeneratorStrategy( XPathGeneratorStrategy xpathGeneratorStrategy ) {
        m_xpathGeneratorStrategy = xpathGeneratorStrategy;
    }

}
