package com.eldatra.xmltransformer.data;

/**
 * Holds a single XPath expression string.
 *
 */
public class XPathExpression {
	
	
// Data Members

	/**
	 * This object's representation as a String.  This class does not
	 * validate the value of this String.
	 */
	private String m_xPathString;


// Constructors

	public XPathExpression(String xPathString) {
		m_xPathString = xPathString;
	}


// Getter/Setter Accessor Method(s)
	
	public String getXPathString() {
		return m_xPathString;
	}
	
	/**
	 * The instance is shared by reference, so changing the string here changes every
	 * XPathNodeRetriever that holds this instance.
	 */
	public void setXPathString(String xPathString) {
		m_xPathString = xPathString;
	}
	
	
}
