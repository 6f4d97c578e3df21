package com.eldatra.xmltransformer.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.w3c.dom.Document;

/**
 * A representation of a document that's in the process of being transformed.
 *
 */
public class TransformedDocument implements Cloneable {


// Constants

	public static final int FORMAT_UNKNOWN = 0;
	
	/**
	 * Indicates that this document only contains text, but no formatting
	 */
	public static final int FORMAT_PLAIN_TEXT = 1;
	
	/**
	 * Indicates that this document has two representations: plain text and HTML
	 */
	public static final int FORMAT_HTML = 2;	
	
	/**
	 * Indicates that this document has three representations: plain text, HTML, and XML
	 */
	public static final int FORMAT_XML = 3;	
	

// Data Members

	/**
	 * The current plain text representation of this document, if available
	 */
	private String m_text;

	/**
	 * The current styled document representation of this document, if available
	 */
	private StyledDocument m_styledDocument;

	/**
	 * The current XML document representation of this document, if available
	 */
	private Document m_xmlDocument;

	/**
	 * The current representation of the format of this document, available
	 */
	private int m_format;
	
	
// Constructors

	/**
	 * Creates a new TransformedDocument with the given body of text.  This constructor is
	 * intended for instantiating a new TransformedDocument instance whose representation
	 * format is only plain text.
	 */	
	public TransformedDocument(String text) {
		this(TransformedDocument.FORMAT_PLAIN_TEXT, text, null, null);
	}

	/**
	 * Creates a new TransformedDocument with the given styled document.  This constructor is
	 * intended for instantiating a new TransformedDocument instance whose representation
	 * format is only styled document.
	 */	
	public TransformedDocument(StyledDocument styledDoc) {
		this(TransformedDocument.FORMAT_PLAIN_TEXT, null, styledDoc, null);
	}

	/**
	 * Creates a new TransformedDocument with the given XML document.  This constructor is
	 * intended for instantiating a new TransformedDocument instance whose representation
	 * format is only XML.
	 */	
	public TransformedDocument(Document xmlDoc) {
		this(TransformedDocument.FORMAT_XML, null, null, xmlDoc);
	}

	/**
	 * Creates a new TransformedDocument with the given body of text and XML document.  
	 * This constructor is intended for instantiating a new TransformedDocument instance 
	 * whose representation format is plain text and XML.
	 */	
	public TransformedDocument(String text, Document xmlDoc) {
		this(TransformedDocument.FORMAT_XML, text, null, xmlDoc);
	}
	
	/**
	 * Creates a new TransformedDocument with the given styled document and XML document.  
	 * This constructor is intended for instantiating a new TransformedDocument instance 
	 * whose representation format is all three: plain text, styled document, and XML.
	 */	
	public TransformedDocument(StyledDocument styledDoc, Document xmlDoc) {
		this(TransformedDocument.FORMAT_XML, null, styledDoc, xmlDoc);
	}
	
	/**
	 * Creates a new TransformedDocument with the given body of text.  This constructor is
	 * intended for instantiating a new TransformedDocument instance whose representation
	 * format is only plain text.  The representation format of the document may optionally
	 * be specified.
	 */	
	public TransformedDocument(int format, String text) {
		this(format, text, null, null);
	}

	/**
	 * Creates a new TransformedDocument with the given styled document.  This constructor is
	 * intended for instantiating a new TransformedDocument instance whose representation
	 * format is only styled document.  The representation format of the document may optionally
	 * be specified.
	 */	
	public TransformedDocument(int format, StyledDocument styledDoc) {
		this(format, null, styledDoc, null);
	}

	/**
	 * Creates a new TransformedDocument with the given body of text and XMl document.  This 
	 * constructor is intended for instantiating a new TransformedDocument instance whose 
	 * representation format may be plain text and/or XML and/or styled document.
	 */	
	private TransformedDocument(int format, String text, StyledDocument styledDoc, Document xmlDoc) {
		// Each representation is stored exactly as given. A null one is built by its getter on
		// first use and then cached, so editing one representation later does not update another
		// that was already built.
		m_text            = text;
		m_styledDocument  = styledDoc;
		m_xmlDocument     = xmlDoc;

		// derive an unknown format from the representations that were given
		if (format == TransformedDocument.FORMAT_UNKNOWN) {
			if (xmlDoc != null) {
				format = TransformedDocument.FORMAT_XML;
			}
			else {
				format = TransformedDocument.FORMAT_PLAIN_TEXT;
			}
		}

		m_format = format;
	}


// Custom Method(s)
	
	/**
	 * Returns a String representation of this document, if this document is itself currently
	 * in a String representation, only the String representation will be returned; if this
	 * document itself is currently in a styled document representation, then the String
	 * representation will be derived by simply stripping all formatting away, and returning
	 * only the text.
	 */
	public String getText() {
		// The text is derived once and cached. If the XML or styled document is edited afterwards,
		// the cached text is still returned. When no representation exists, this returns null.
		if (m_text == null) {
			// XML is preferred over the styled document, but only when the format is FORMAT_XML.
			// With any other format, a supplied XML document is ignored here.
			if ( (m_format == TransformedDocument.FORMAT_XML) && (m_xmlDocument != null) ) {
				m_text = Nodes.toString(m_xmlDocument, false, true);
			}
			else if (m_styledDocument != null) {
				try {
					// Reading from offset 0 for getLength() characters takes the whole content as
					// plain text and drops all attributes.
					m_text = m_styledDocument.getText(0, m_styledDocument.getLength());
				} catch (BadLocationException e) {
					// The checked BadLocationException is wrapped so that the getters need no
					// throws clause.
					throw new FetchRuntimeException(e);
				}
			}
		}
		return m_text;
	}

	/**
	 * Returns a StyledDocument representation of this document, if this document is itself
	 * currently in an XMl or styled document representation, only the StyledDocument
	 * representation will be returned; if this document itself is currently in a String 
	 * representation, then the styled document representation will be built from the 
	 * current String representation.
	 */
	public StyledDocument getStyledDocument() {
		if (m_styledDocument == null) {

			// first check for Xml document as that may have formating to keep
			if ( (m_format == TransformedDocument.FORMAT_XML) && (m_xmlDocument != null) ) {				
				// The serialized XML is inserted as one unstyled run of text, so the styled
				// document contains the markup itself.
				String htmlStr = Nodes.toString(m_xmlDocument, false, false);
				m_styledDocument = new DefaultStyledDocument();
				try {
					m_styledDocument.insertString(0, htmlStr, null);
				} catch (BadLocationException e) {
					throw new FetchRuntimeException(e);
				}
			}
			else if (m_text != null) {
				m_styledDocument = new DefaultStyledDocument();
				try {
					m_styledDocument.insertString(0, m_text, null);
				} catch (BadLocationException e) {
					throw new FetchRuntimeException(e);
				}
			}
		}
		return m_styledDocument;
	}
	
	/**
	 * Returns an XML representation of this document.  If this document has already
	 * been created, it is returned; if the document exists as styled document, it will
	 * be converted to an XML document; finally, if the document only existes in text
	 * form, it will be parsed into an XML document.
	 */
	public Document getXmlDocument() {
		// A missing XML document is built only when the format is FORMAT_XML; for any other format
		// this returns null. Styled content is parsed in preference to m_text, and either must
		// hold well-formed XML.
		if ( (m_xmlDocument == null) && (m_format == TransformedDocument.FORMAT_XML) ) {
			if (m_styledDocument != null) {
				try {
					String xmlStr = m_styledDocument.getText(0, m_styledDocument.getLength());
					m_xmlDocument = Nodes.parse(xmlStr, true);
				}
				catch (BadLocationException e) {
					throw new FetchRuntimeException(e);
				}
			}
			else if (m_text != null) {
				m_xmlDocument = Nodes.parse(m_text, true);
			}
		}
		return m_xmlDocument;
	}
	
	public int getFormat() {
		return m_format;
	}
	
	/**
	 * The constructor resolves FORMAT_UNKNOWN, so this returns true for every instance.
	 */
	public boolean isFormatKnown() {
		return (m_format != TransformedDocument.FORMAT_UNKNOWN);
	}
	
	public boolean isFormat(int format) {
		return (m_format == format);
	}
	
	
	/**
	 * Returns a copy of this document with cloned XML and styled document representations.
	 */
	public Object clone() throws CloneNotSupportedException {
		// get our objects cloned
		Document xmlDocClone = null;
		// The XML and styled documents are copied so that the clone can be edited independently.
		// m_text is an immutable String and is shared.
		if (m_xmlDocument != null) {
			xmlDocClone = Nodes.clone(m_xmlDocument);
		}		
		
		// ...and our style document			
		StyledDocument styledDocClone = null;
		if (m_styledDocument != null) {
			String xmlStr;
			try {
				xmlStr = m_styledDocument.getText(0, m_styledDocument.getLength());
				// Only the characters are copied, so character attributes in the source styled
				// document do not reach the clone.
				styledDocClone = new DefaultStyledDocument();
				styledDocClone.insertString(0, xmlStr, null);
			} catch (BadLocationException e) {
				throw new FetchRuntimeException(e);
			}
		}

		// build our new object
		TransformedDocument transformedDocument = new TransformedDocument(m_format, m_text, styledDocClone, xmlDocClone);

		return transformedDocument;
	}
	
}
