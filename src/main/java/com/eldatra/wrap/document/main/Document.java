package com.eldatra.wrap.document.main;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Charsets;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.common.util.misc.RegExps;
import com.eldatra.common.xml.XmlEncodingDetector;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;
import com.eldatra.wrap.document.main.webarchive.WebArchiver;
import com.eldatra.wrap.document.request.BindingNotFoundException;
import com.eldatra.wrap.document.request.ContentTypeCharsetBehavior;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestBindingSet;
import com.eldatra.wrap.document.request.RequestDeclaration;
import com.eldatra.wrap.document.request.RequestDeclarationFactory;
import com.eldatra.wrap.document.request.RequestOutcome;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Matcher;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Document provides an encapsulation for retrieved documents.  The document
 * includes a byte[] of document content or String of character content, as
 * well as the DocumentRequest that was used to request the document and a
 * DocumentHeader of meta-information about the document.
 */
public class Document implements RequestOutcome, Xmlizable {
	
	/** Content Type constants */
	public static final String APPLICATION = "application";
	public static final String IMAGE = "image";
	public static final String TEXT = "text";
	
	/** Content Subtype constants */
	public static final String GIF = "gif";
	public static final String HTML = "html";
	public static final String JPG = "jpg";
	public static final String JPEG = "jpeg";
	public static final String PLAIN = "plain";
	public static final String XML = "xml";
	
	/** Default content type, subtype, and charset used by the Document class. */
	public static final String DEFAULT_CONTENT_TYPE = TEXT;
	public static final String DEFAULT_CONTENT_SUBTYPE = PLAIN;
	public static final String DEFAULT_CHARSET = "Windows-1252";
	
	/**
	 * Regular expressions to identify a Content-Type header found within HTML document
	 * contents, if it is present.
	 */
	private static final Pattern HTML_CONTENT_TYPE_HEADER_REGULAR_EXPRESSION1 =
		RegExps.compilePattern(
			"meta[^>]*content-type[^>]*" +
			"content" + // '=' optional horizontal whitespace in between
			"\\s*=\\s*[\"\']" +  // content= value must be quoted
			"([^>]*)" + // content of meta tag always terminated by a '>'
			"[\"\']\\s*[/]?>"  // end of meta tag
		);
	private static final Pattern HTML_CONTENT_TYPE_HEADER_REGULAR_EXPRESSION2 =
		RegExps.compilePattern(
			"meta[^>]*" +
			"content" + // '=' optional horizontal whitespace in between
			"\\s*=\\s*[\"\']" +  // content= value must be quoted
			"([^>\"'']*)" + // content of meta tag always terminated by a '>'
			"[\"\'][^>]*" +
			"content-type[^>]*[/]?>" // content-type attribute follows the content attribute
		);
	
	
	/** The content of the document as a byte array. */
	protected byte[] m_byteContent;
	
	/** The content of the document as a string with character encoding applied. */
	protected String m_characterContent;
	
	/** WebArchive copy of this document's contents. */
	protected WebArchiver m_webArchiver;

	/** The document request. */
	private DocumentRequest m_request;
	
	/** The document header. */
	private DocumentHeader m_header;

	/** Content type; null until set, then detected from the content when first asked for. */
	private String m_contentType;

	/** Content subtype. */
	private String m_contentSubtype;

	/** The charset for this document; null until set, then detected as the content type is. */
	private String m_charset;
	
	/** The date the document was retrieved. */
	private Date m_dateRetrieved = Dates.now();

	/**
	 * Create a Document initialized with binary content, request and header.
	 *
	 * @param content
	 * @param request the original request
	 * @param header the response header
	 */
	public Document (byte[] content, DocumentRequest request, DocumentHeader header) {
		this (request, header);
		m_byteContent = content;
	}

	/**
	 * Create a Document initialized with character content, request and header.
	 * The content is assumed to be a String of text and not raw bytes.
	 *
	 * @param content
	 * @param request the original request
	 * @param header the response header
	 */
	public Document (String content, DocumentRequest request, DocumentHeader header) {
		this (request, header);
		m_characterContent = content;
	}
	
	/**
	 * Create a Document.
	 * @param request
	 * @param header
	 */
	protected Document (DocumentRequest request, DocumentHeader header) {
		m_request = request;
		m_header = header;
	}
	
	/**
	 * Load a document from a given filePath.
	 * Files may be stored in an xml format with headers and additional document data
	 * information, or may be stored as raw document data.
	 * 
	 * @param filePath
	 * @param isXmlDocumentStructureFile
	 * @return Document
	 */
	public static Document loadFromFile (String filePath, boolean isXmlDocumentStructureFile) {
		Document document = null;

		File documentFile = new File (filePath);
		
		if (documentFile.exists() == false) {
			throw new FetchRuntimeException ("File does not exist: '" + filePath + "'");
		}
		
		try {
			byte [] contents = Files.contentsAsByteArray (filePath);
			
			if (isXmlDocumentStructureFile) {
				// Structure files are always parsed as UTF-8, whatever charset the stored document
				// declares.
				document = DocumentSaver.createDocumentFromBytes (contents, "UTF-8");
			} else {
				// A raw file has no request or header, so getURL, getHeader-based XML output and
				// similar calls fail on documents loaded this way.
				document = new Document (contents, null, null);
				
				document.setContentTypeToTextHtml();
				document.setCharset (Document.DEFAULT_CHARSET);
			}
			
		} catch (IOException e) {
			throw new FetchRuntimeException (e);
		}
		
		return document;
	}
	
	/**
	 * Save this document to a file with document format version 3.
	 * @param destinationPath
	 */
	public void save (String destinationPath) {
		save (destinationPath, 3);
	}
	
	/**
	 * Save this document to a file with the given version of document format specifications.
	 * Version 0 writes the raw document contents.
	 * @param destinationPath
	 * @param fileFormatVersion
	 */
	public void save (String destinationPath, int fileFormatVersion) {
		byte [] newFileByte = null;
		
		// Version 0 needs byte content; a Document built from a String throws here.
		if (fileFormatVersion == 0) {
			newFileByte = getContentAsBytes();
		} else {
			newFileByte = DocumentSaver.getPersistentBytesOfDocument (this, fileFormatVersion);
		}
		
		File documentOutputFile = new File (destinationPath);

		// An existing file is overwritten rather than appended to, so repeated saves never
		// accumulate content.
		if (documentOutputFile.exists()) {
			Files.replaceContents (documentOutputFile, newFileByte);
		} else {
			Files.append (documentOutputFile, newFileByte);
		}
	}
	
	/**
	 * Save this document to a file in the document contents format.
	 * @param destinationPath
	 */
	public void export (String destinationPath) {
		File documentOutputFile = new File (destinationPath);
		
		if (documentOutputFile.exists()) {
			Files.replaceContents (documentOutputFile, getContentAsBytes());
		} else {
			Files.append (documentOutputFile, getContentAsBytes());
		}
	}

	/**
	 * Get the document content.  Text documents are returned as a string.
	 * Binary documents are decoded into a string using the document's charset.
	 *
	 * @return String
	 * @see getContentAsBytes()
	 */
	public String getContent() {
		if (m_characterContent == null) {

			try {
				// The decoded string is cached. setCharset clears it, so the next call decodes the
				// bytes again with the new charset. A Document built from a String has no bytes,
				// and this line throws if the cache has been cleared.
				m_characterContent = new String (getContentAsBytes(), getCharset());
			} catch (UnsupportedEncodingException e) {
				throw new FetchRuntimeException (e);
			}
		}

		return m_characterContent;
	}
	
	/**
	 * Get the binary document content, Base64 encoded.
	 *
	 * @return String
	 * @see getContentAsBytes()
	 */
	public String getContentAsBytesBase64Encoded() {
		String base64EncodedBytes;
		
		base64EncodedBytes = EncodeUtil.encodeBase64 (getContentAsBytes());
		
		return base64EncodedBytes;
	}
	
	/**
	 * Every NUL char is replaced by a space, so the string length is unchanged.
	 */
	protected static String fixZeroBytesForCPlusPlus (String aString) {
		// zero bytes screw up the C++ implementation's API (null-terminated char strings)
		
		return aString.replace ((char) 0, ' ');
	}
	
	/** Returns the URL that this document came from as a java.net.URL object. */
	public URL getURL() {
		// The request's redirected URL: where a fetched page ended, or a saved document's Url.
		// Documents loaded from raw files (sample pages) have no request, hence no URL.
		return (getRequest() == null) ? null : getRequest().getRedirectedUrl();
	}
	
	/** Returns the URL that this document came from as a String. */
	public String getURLString() {
		URL url;
		
		url = getURL();
		
		if (url == null) {
			return "";
		} else {
			return url.toString();
		}
	}
	
	/** Returns the URL that was associated with this document, plus any post-data included,
	 *  as a String.
	 *  
	 * @throws BindingNotFoundException */
	public String getURLStringIncludingPostData()
		throws BindingNotFoundException {

		// A redirected request reports the final URL, so its post data is not included.
		if (getRequest().isRedirected()) {
			return getURLString();
		} else {
			return getRequest().getUrlAndRequestString();
		}
	}
	
	/** @return  A DocumentRequest object that was used in order to retrieve this document. */
	@Override
	public DocumentRequest getRequest() {
		return m_request;
	}
	
	/** Returns the response headers for this document. */
	public DocumentHeader getHeader() {
		return m_header;
	}

	/** Return the document content as a String. */
	@Override
	public String toString() {
		return getContent();
	}
	
	/** Set the date this document was retrieved. */
	public void setDateRetrieved (Date dateRetrieved) {
		m_dateRetrieved = dateRetrieved;
	}
	
	/** Return the date this document was retrieved. */
	public Date getDateRetrieved() {
		return m_dateRetrieved;
	}
	
	/** Get document content.  Binary documents are returned raw. */
	public byte[] getContentAsBytes() {
		if (m_byteContent == null) {
			throw new FetchRuntimeException ("Binary content is not available");
		} else {
			return m_byteContent;
		}
	}

	/** Sets the webarchiver for this document. */
	public void setWebArchiver (WebArchiver webArchiver) {
		m_webArchiver = webArchiver;
	}
	
	/** Returns the web archiver for this document. */
	public WebArchiver getWebArchiver() {
		return m_webArchiver;
	}
	
	/** @return  True if this document has binary content as opposed to character content. */
	public boolean hasBinaryContent() {
		return m_byteContent != null;
	}

	/** Returns the size of this document. */
	public int size() {
		if (m_byteContent != null) {
			return m_byteContent.length;
		} else {
			// For character content this counts chars, not encoded bytes.
			return getContent().length();
		}
	}

	/**
	 * Get the document type.  This is specified part of the Content-Type header but it may be necessary to parse
	 * the document to determine its type.
	 *
	 * @return the document type; i.e. an html document would return text
	 */
	public String getContentType() {
		String[] contentTypeSubtype;
		
		// A document built without a header is typed by its content; content that shows neither
		// XML nor HTML is text/plain.
		if (m_contentType == null) {
			contentTypeSubtype = detectContentTypeSubtypeFromDocumentContent();
			
			if (contentTypeSubtype[0] != null) {
				setContentTypeSubtype (contentTypeSubtype[0], contentTypeSubtype[1]);
			} else {
				setContentTypeSubtype (TEXT, PLAIN);
			}
		}

		return m_contentType;
	}
	
	/**
	 * Get the document subtype.  This is specified part of the Content-Type header but it may be necessary to parse
	 * the document to determine its type.
	 *
	 * @return subType the document subtype; i.e. an html document would return html
	 */
	public String getContentSubtype() {
		String[] contentTypeSubtype;
		
		if (m_contentSubtype == null) {
			contentTypeSubtype = detectContentTypeSubtypeFromDocumentContent();
			
			if (contentTypeSubtype[0] != null) {
				setContentTypeSubtype (contentTypeSubtype[0], contentTypeSubtype[1]);
			} else {
				setContentTypeSubtype (TEXT, PLAIN);
			}
		}

		return m_contentSubtype;
	}
	
	public String getContentTypeAndSubtype() {
		return (getContentType() + '/' + getContentSubtype());
	}
	
	public void setContentTypeSubtypeCharsetFromHeaderString (String httpResponseHeaderString) {
		String contentType, contentSubtype;
		String charsetString;
		String[] contentTypeSubtypeCharset = 
			findContentTypeSubtypeCharsetFromHeaderString (httpResponseHeaderString);
		
		contentType = contentTypeSubtypeCharset[0];
		contentSubtype = contentTypeSubtypeCharset[1];
		charsetString = contentTypeSubtypeCharset[2];
		
		if (StringUtils.isNotBlank (contentType)) {
			setContentTypeSubtype (contentType, contentSubtype);
		}
		
		if (StringUtils.isNotBlank (charsetString)) {
			setCharset (charsetString);
		}
	}
	
	public void setContentTypeSubtypeFromHeaderString (String httpResponseHeaderString) {
		String contentType, contentSubtype;
		String charsetString;
		String[] contentTypeSubtypeCharset = 
			findContentTypeSubtypeCharsetFromHeaderString (httpResponseHeaderString);
		
		contentType = contentTypeSubtypeCharset[0];
		contentSubtype = contentTypeSubtypeCharset[1];
		charsetString = contentTypeSubtypeCharset[2];
		
		if (StringUtils.isNotBlank (contentType)) {
			setContentTypeSubtype (contentType, contentSubtype);
		}
	}
	
	public void setCharsetFromHeaderString (String httpResponseHeaderString) {
		String contentType, contentSubtype;
		String charsetString;
		String[] contentTypeSubtypeCharset = 
			findContentTypeSubtypeCharsetFromHeaderString (httpResponseHeaderString);
		
		contentType = contentTypeSubtypeCharset[0];
		contentSubtype = contentTypeSubtypeCharset[1];
		charsetString = contentTypeSubtypeCharset[2];
		
		if (StringUtils.isNotBlank (charsetString)) {
			setCharset (charsetString);
		}
	}
	
	public void setContentTypeSubtypeCharsetFromHeaderStringAndBehavior (
		ContentTypeCharsetBehavior contentTypeCharsetBehavior, String httpResponseHeaderString) {
		
		String contentType = null, contentSubtype = null;
		String charsetString = null;
		
		if (contentTypeCharsetBehavior.useHttpResponseHeader()) {
			String[] contentTypeSubtypeCharset = 
				findContentTypeSubtypeCharsetFromHeaderString (httpResponseHeaderString);
			
			contentType = contentTypeSubtypeCharset[0];
			contentSubtype = contentTypeSubtypeCharset[1];
			charsetString = contentTypeSubtypeCharset[2];
			
			// Unlike setContentTypeSubtypeFromHeaderString, this method requires both type and
			// subtype to be non-blank before applying them.
			if (StringUtils.isNotBlank (contentType) && StringUtils.isNotBlank (contentSubtype)) {
				setContentTypeSubtype (contentType, contentSubtype);
			}
		}
		
		// The charset is sniffed from the content only when the header gave none. contentType and
		// contentSubtype here are the header values, or null when the header is not used, so XML
		// detection may then depend on the content alone. The content of a stream not read yet is
		// left to its reader.
		if (StringUtils.isBlank (charsetString) && contentTypeCharsetBehavior.useDocumentContent()) {
			if (m_byteContent != null) {
				charsetString = detectCharsetFromDocumentContent (contentType, contentSubtype, m_byteContent);
			} else if (m_characterContent != null) {
				charsetString = detectCharsetFromDocumentContent (contentType, contentSubtype, getContent());
			}
		}
		
		// The behavior's default type is applied whenever the header gave no type, even if the
		// header was used and its type was valid but its subtype was blank.
		if (StringUtils.isBlank (contentType)) {
			setContentTypeSubtype (contentTypeCharsetBehavior.getContentType(),
				contentTypeCharsetBehavior.getContentSubtype());
		}
		
		if (StringUtils.isBlank (charsetString)) {
			charsetString = contentTypeCharsetBehavior.getCharset();
		}
		// The charset is always set here, so a behavior that gives a blank default charset ends in
		// setCharset(null) or an unsupported name and throws.
		setCharset (charsetString);
	}
	
	/**
	 * Given the Content-Type header string, this method finds and returns the type, subtype, and charset.
	 * 
	 * @param headerString
	 * @return String []
	 */
	public static String[] findContentTypeSubtypeCharsetFromHeaderString (String headerString) {
		String contentType = null, contentSubtype = null;
		String charset = null;
		String parameter;
		String [] pieces;
		String typeSubtype;
		String name;
		
		// example: "text/html; charset=iso-8859-1"
		
		if (StringUtils.isNotBlank (headerString)) {
			// StringUtils.split drops empty tokens, so ";charset=x" yields only one piece, which
			// is then read as the type/subtype.
			pieces = StringUtils.split (headerString, ";");
			typeSubtype = pieces[0].trim();
			
			// A value with no '/' yields the whole value as the type and an empty subtype.
			// setContentTypeSubtype then rejects it with code 2.
			contentType = StringUtils.substringBefore (typeSubtype, "/");
			contentSubtype = StringUtils.substringAfter (typeSubtype, "/");
			
			// Only the first charset parameter that is recognized and supported is used; the loop
			// stops once charset is set. An unsupported charset is reset to null, so the loop
			// keeps looking.
			for (int i = 1; charset == null && i < pieces.length; i++) {
				parameter = pieces[i];

				name = StringUtils.substringBefore (parameter, "=").trim();
				
				if (name.equalsIgnoreCase ("charset")) {
					charset = StringUtils.strip (StringUtils.substringAfter (parameter, "=").trim(), "\"");

					if (charset != null && Charsets.isSupported (charset) == false) {
						// charset supplied in header isn't supported
						charset = null;
					}
				}
			}
		}
		
		return new String[] {contentType, contentSubtype, charset};
	}

	private void validateContentType() {
		if (m_contentType == null || m_contentType.equals ("")) {
			throw InvalidContentTypeException.newInstance (1, this);
		}

		if (m_contentSubtype == null || m_contentSubtype.equals ("")) {
			throw InvalidContentTypeException.newInstance (2, this);
		}

		// Non-text types other than the listed images also fall through to the final return, so
		// only an empty or null type or subtype is rejected here.
		if (m_contentType.equals (TEXT)) {
			// all text subtypes are acceptable

			return;
		}

		if (m_contentType.equals (IMAGE) &&
			(m_contentSubtype.equals (GIF) || m_contentSubtype.equals (JPEG) || m_contentSubtype.equals (JPG))) {
			// image/gif, image/jpeg and image/jpg are acceptable (even though jpg is not a valid MIME type)

			return;
		}

		return;
	}
	
	private void validateCharset() {
		if (m_charset == null) {
			throw InvalidCharsetException.newInstance (1, this);
		} else if (Charsets.isSupported (m_charset) == false) {
			if (Charsets.isLegalName (m_charset) == false) {
				throw InvalidCharsetException.newInstance (2, this);
			} else {
				throw InvalidCharsetException.newInstance (3, this);
			}
		}
	}

	/** Sets the content type to text/plain. */
	public void setContentTypeToTextPlain() {
		setContentTypeSubtype (TEXT, PLAIN);
	}

	/** Sets the content type to text/html. */
	public void setContentTypeToTextHtml() {
		setContentTypeSubtype (TEXT, HTML);
	}

	/** Sets the content type to image/gif. */
	public void setContentTypeToGIF() {
		setContentTypeSubtype (IMAGE, GIF);
	}

	/** Sets the content type to image/jpeg. */
	public void setContentTypeToJPEG() {
		setContentTypeSubtype (IMAGE, JPEG);
	}
	
	/**
	 * Both fields are assigned before validation, so invalid values remain stored when the
	 * exception is thrown.
	 */
	public void setContentTypeSubtype (String contentType, String contentSubtype) {
		m_contentType = contentType;
		m_contentSubtype = contentSubtype;

		validateContentType();
	}

	/**
	 * Set the charset for this document.
	 * The character encoding name must be an IANA character encoding name
	 * and must be available in the character encodings provided by the java
	 * runtime environment being used.
	 * This is implied in the requirement to use only charsets found in
	 * com.eldatra.common.util.javax.Charsets.
	 *
	 * @param charsetName the character encoding name
	 */
	public void setCharset (String charsetName) {
		// The character content is cleared only when the charset actually changes, so a cached
		// decoded string is never kept under the wrong charset. Setting the same value again keeps
		// the cache and skips validation.
		if (ObjectUtils.equals (charsetName, m_charset) == false) {
			m_charset = charsetName;
			m_characterContent = null;
	
			// Validation runs after the field is assigned, so an unsupported name throws but stays
			// stored in m_charset.
			validateCharset();
		}
	}
	
	/**
	 * Get the charset for this document.
	 *
	 * @return String
	 */
	public String getCharset() {
		String charset;
		
		// A document whose charset was never set takes the one its content declares (XML
		// declaration or META tag), else the default. setCharset(null) throws from validateCharset.
		if (m_charset == null) {
			charset = detectCharsetFromDocumentContent();
			
			if (charset != null) {
				setCharset (charset);
			} else {
				setCharset (Document.DEFAULT_CHARSET);
			}
		}
		
		return m_charset;
	}
	
	public static void removeCustomOptions (XmlOptions options) {
		options.remove ("IncludeDateRetrieved");
		options.remove ("IncludeBindings");
		options.remove ("IncludeUrl");
		options.remove ("IncludeContent");
		options.remove ("IncludeRequest");
		options.remove ("IncludeHeader");
	}

	/**
	 * Get the document as an xml node
	 * @param nodeName - the desired root element name
	 * @param xmlDoc - the document context
	 * @return Node
	 */

	public Node toXmlNode (String nodeName, org.w3c.dom.Document xmlDoc) {
		return toXmlNode (nodeName, xmlDoc, null);
	}
	
	/**
	 * The following XmlOptions keys are supported by this object:
	 *     IncludeRequest (defaults to false)
	 *     IncludeUrl (defaults to true)
	 *     IncludeContent (defaults to true)
	 *     IncludeBindings (defaults to false)
	 *     IncludeHeader (defaults to true)
	 *     IncludeDateRetrieved (defaults to true)
	 *     IncludeBase64EncodedContent (defaults to false)
	 *     LogWebArchiveContent (defaults to false)
	 */
	@Override
	public Node toXmlNode (String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options) {
		Element rootNode;
		Node contentNode;
		boolean includeDateRetrieved;
		boolean includeBindings;
		boolean includeUrl;
		boolean includeContent;
		boolean includeBase64EncodedContent, includeRequest;
		boolean includeHeader, includeContentType, includeContentSubtype, includeEncoding;
		boolean includePersistantFileFormatVersion, logWebArchiveContent;
		
		// set defaults:
		includeDateRetrieved = true;
		includeBindings = false;
		includeUrl = true;
		includeContent = true;
		includeRequest = false;
		includeBase64EncodedContent = false;
		includeHeader = true;
		includeContentType = true;
		includeContentSubtype = true;
		includeEncoding = true;
		includePersistantFileFormatVersion = false;
		logWebArchiveContent = false;
		
		if (options != null) {
			// The minimum and maximum presets are applied first, and individual keys below
			// override them. Neither preset touches IncludeBase64EncodedContent or
			// IncludePersistantFileFormatVersion.
			if (options.isMinimum()) {
				includeDateRetrieved = false;
				includeBindings = false;
				includeUrl = true;
				includeContent = false;
				includeRequest = false;
				includeHeader = false;
				includeContentType = false;
				includeContentSubtype = false;
				includeEncoding = false;
				logWebArchiveContent = false;
			} else if (options.isMaximum()) {
				includeDateRetrieved = true;
				includeBindings = true;
				includeUrl = true;
				includeContent = true;
				includeRequest = true;
				includeHeader = true;
				includeContentType = true;
				includeContentSubtype = true;
				includeEncoding = true;
				logWebArchiveContent = true;
			}
				
			if (options.contains ("IncludeDateRetrieved")) {
				includeDateRetrieved = options.getBoolean ("IncludeDateRetrieved");
			}
			
			if (options.contains ("IncludeBindings")) {
				includeBindings = options.getBoolean ("IncludeBindings");
			}
			
			if (options.contains ("IncludeUrl")) {
				includeUrl = options.getBoolean ("IncludeUrl");
			}

			if (options.contains ("IncludeContent")) {
				includeContent = options.getBoolean ("IncludeContent");
			}

			if (options.contains ("IncludeRequest")) {
				includeRequest = options.getBoolean ("IncludeRequest");
			}
			
			if (options.contains ("IncludeBase64EncodedContent")) {
				includeBase64EncodedContent = options.getBoolean ("IncludeBase64EncodedContent");
			}
		
			if (options.contains ("IncludeHeader")) {
				includeHeader = options.getBoolean ("IncludeHeader");
			}
			
			if (options.contains ("IncludeContentType")) {
				includeContentType = options.getBoolean ("IncludeContentType");
			}
			
			if (options.contains ("IncludeContentSubtype")) {
				includeContentSubtype = options.getBoolean ("IncludeContentSubtype");
			}
			
			if (options.contains ("IncludeEncoding")) {
				includeEncoding = options.getBoolean ("IncludeEncoding");
			}
			
			if (options.contains ("IncludePersistantFileFormatVersion")) {
				includePersistantFileFormatVersion = options.getBoolean ("IncludePersistantFileFormatVersion");
			}

			if (options.contains ("LogWebArchiveContent")) {
				logWebArchiveContent = options.getBoolean ("LogWebArchiveContent");
			}
		}

		if (nodeName == null) {
			nodeName = "Document";
		}

		rootNode = xmlDoc.createElement (nodeName);
		
		if (includePersistantFileFormatVersion) {
			// This writes format version 2 even though save() defaults to version 3.
			rootNode.appendChild (Nodes.newElement (xmlDoc, "FileFormat", String.valueOf (2)));
		}
		
		if (includeDateRetrieved) {
			rootNode.appendChild (Nodes.newElement (xmlDoc, "DateRetrieved", Dates.toDateTimeString (getDateRetrieved())));
		}

		if (includeRequest) {
			rootNode.appendChild (getRequest().toXmlNode ("Request", xmlDoc, options));
		}

		if (includeBindings) {
			rootNode.appendChild (getRequest().getRequestBindingSet().toXmlNode ("RequestBindingSet", xmlDoc, options));
		}
		
		if (includeUrl) {
			try {
				rootNode.appendChild (
					Nodes.newElement (
						xmlDoc, "Url", getURLStringIncludingPostData()));
			} catch (BindingNotFoundException e) {
				// An unresolved binding is recorded as its own Url element instead of failing the
				// whole conversion.
				rootNode.appendChild (e.toXmlNode ("Url", xmlDoc, options));
			}
		}

		if (includeHeader) {
			rootNode.appendChild (getHeader().toXmlNode ("ResponseHeader", xmlDoc, options));
		}

		if (includeContentType) {
			rootNode.appendChild (Nodes.newElement (xmlDoc, "ContentType", getContentType()));
		}

		if (includeContentSubtype) {
			rootNode.appendChild (Nodes.newElement (xmlDoc, "ContentSubtype", getContentSubtype()));
		}

		if (includeEncoding) {
			rootNode.appendChild (Nodes.newElement (xmlDoc, "Encoding", getCharset()));
		}

		if (includeContent) {
			// add content to the <Content> node using a CDATASection

			contentNode = rootNode.appendChild (xmlDoc.createElement ("Content"));
			// Content is decoded before it is written, so a charset change takes effect here.
			// CDATA cannot hold the sequence "]]>".
			contentNode.appendChild (xmlDoc.createCDATASection (getContent()));
		}
		
		if (includeBase64EncodedContent) {
			rootNode.appendChild (
				Nodes.newElement (
					xmlDoc, "Base64EncodedContent", getContentAsBytesBase64Encoded()));
		}

		if (logWebArchiveContent) {
			contentNode = rootNode.appendChild (xmlDoc.createElement ("WebArchive"));
			
			// logWebArchiveContent requires that setWebArchiver was called first.
			contentNode.appendChild (
				Nodes.newElement (xmlDoc, "FilePath", getWebArchiver().getFilePath()));
		}

		return rootNode;
	}

	/**
	 * Set the request of this document, built from a RequestDeclaration xml string.
	 * The request gets a response header with the current date and a text/html Content-Type.
	 * @param requestDeclarationXmlString - a string containing the xml of a RequestDeclaration
	 * @param bindingNamesAndValues - a String [] containing RequestBinding names and values
	 * @param requestOptionsXmlString - request options xml (not used)
	 * @param buildNumber 
	 *
	 * @see com.eldatra.common.persistence.ObjectFactory
	 */
	
	public void setRequest (
		String requestDeclarationXmlString,
		String[] bindingNamesAndValues,
		String requestOptionsXmlString,
		int buildNumber) {

		DocumentRequest request;
		RequestDeclarationFactory requestDeclarationFactory;
		RequestBindingSet bindingSet;
		RequestDeclaration requestDeclaration;
		Object serializedRequest;
		DocumentHeader header;
		
		// build RequestDeclaration
		requestDeclarationFactory = (RequestDeclarationFactory)
			ObjectFactory.getFactory (RequestDeclaration.class);

		// The build number is passed so the factory can read request XML of that build; the
		// request options string is not read.
		serializedRequest = requestDeclarationFactory.buildPersistentDataFromString (
			requestDeclarationXmlString,
			buildNumber);

		requestDeclaration = (RequestDeclaration)
			requestDeclarationFactory.buildObjectCustom (serializedRequest);
		
		bindingSet = new RequestBindingSet (bindingNamesAndValues);
		request = requestDeclaration.makeRequest (bindingSet);
		header = new DocumentHeader();
		
		// The header gets the current date and always says text/html, whatever the document's own
		// content type is.
		header.put ("Date", Dates.now().toString());
		header.put ("Content-Type", "text/html");
		
		// set request
		request.setResponseHeader (header);
		m_request = request;
	}
	
	private String[] detectContentTypeSubtypeFromDocumentContent() {
		String contentType = null;
		String contentSubtype = null;
		String content = m_characterContent;
		
		// Bytes are read as ISO-8859-1, a char a byte, so the markup is found whatever the charset.
		try {
			if (m_byteContent != null) {
				content = new String (m_byteContent, "ISO-8859-1");
			}
		} catch (UnsupportedEncodingException e) {
			throw new FetchRuntimeException (e);
		}
		
		if (isXmlDocumentContent (null, null, content)) {
			contentType = TEXT;
			contentSubtype = XML;
		} else if (content != null && RegExps.contains (content.toLowerCase(), "<(!doctype html|html|head|body)\\b")) {
			contentType = TEXT;
			contentSubtype = HTML;
		}
		
		return new String [] {contentType, contentSubtype};
	}
	
	public static String detectCharsetFromDocumentContent (
		String contentType, String contentSubtype, byte [] contents) {
		String contentString = null;

		try {
			// XML detection decodes the bytes as ISO-8859-1, which maps every byte to one char, so
			// the "<?xml" prefix test works for any byte-oriented encoding.
			if (isXmlDocumentContent (contentType, contentSubtype, contents)) {
				return determineXmlEncoding (
					contentType, contentSubtype, new ByteArrayInputStream (contents));
			} else {
				// Non-XML bytes are decoded with the default charset only to search for a meta
				// tag; the result is not kept.
				contentString = new String (contents, Document.DEFAULT_CHARSET);
			}
		} catch (UnsupportedEncodingException e) {
			throw new FetchRuntimeException (e);
		}
				
		return detectCharsetFromDocumentContent (contentType, contentSubtype, contentString);
	}
	
	public static String detectCharsetFromDocumentContent (
		String contentType, String contentSubtype, String contents) {
		String charset = null;
		String contentTypeHeader = null;
		String [] contentTypeSubtypeCharset;
		
		if (isXmlDocumentContent (contentType, contentSubtype, contents)) {
			charset = determineXmlEncoding (
				contentType, contentSubtype, new ByteArrayInputStream (contents.getBytes()));
		} else if (ObjectUtils.equals (contentType, TEXT) && ObjectUtils.equals (contentSubtype, HTML)) {
			// look for a Content-Type meta tag in the html and take its charset
			
			contentTypeHeader = findContentTypeHeaderStringInHtmlContent (contents);
			
			if (contentTypeHeader != null) {
				contentTypeSubtypeCharset =findContentTypeSubtypeCharsetFromHeaderString (contentTypeHeader);
				charset = contentTypeSubtypeCharset[2];
			}
		}
		
		return charset;
	}

	protected static boolean isXmlDocumentContent (
		String contentType, String contentSubtype, byte [] content) {
		String strContent = null;
		
		try {
			strContent = new String (content, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new FetchRuntimeException ("Error encoding content in ISO-8859-1, (can never happen)", e);
		}
		
		return isXmlDocumentContent (contentType, contentSubtype, strContent);
	}

	protected static boolean isXmlDocumentContent (
		String contentType, String contentSubtype, String content) {
		// an xml document has either: 
		// 1.) a Content-Type of text/* or application/* with "xml" in the subtype
		// 2.) content that starts with the text "<?xml"
		
		if (contentType != null && contentSubtype != null) {
			contentType = contentType.toLowerCase();
			contentSubtype = contentSubtype.toLowerCase();
		
			if ((ObjectUtils.equals (contentType, TEXT) ||
				ObjectUtils.equals (contentType, APPLICATION)) &&
				contentSubtype.indexOf ("xml") != -1) {
				// we make the assumption here that xml content is never accompanied with a content-type of
				// text/* or application/* without having -xml or xml somehow in the 
				// content-sub-type here...
				return true;
			}
		}

		// The check is case-sensitive and allows no leading whitespace or byte-order mark.
		if (content != null && content.startsWith ("<?xml")) {
			return true;
		}
		
		return false;
	}

	protected static String determineXmlEncoding (
		String contentType, String contentSubtype, InputStream is) {
		
		try {
			if (contentType != null && contentSubtype != null) {
				return XmlEncodingDetector.getEncoding (is, contentType + "/" + contentSubtype);
			} else {
				return XmlEncodingDetector.getEncoding (is);
			}
		} catch (IOException e) {
			// When the detector fails with an I/O error, the fallback is the XML default encoding,
			// UTF-8.
			return "UTF-8";	// default encoding used by the xml spec
		}
	}
	
	private String detectCharsetFromDocumentContent() {
		if (m_byteContent != null) {
			return detectCharsetFromDocumentContent (getContentType(), getContentSubtype(), m_byteContent);
		} else {
			return detectCharsetFromDocumentContent (getContentType(), getContentSubtype(), getContent());
		}
	}

	private static String findContentTypeHeaderStringInHtmlContent (byte [] contents) {
		String contentString = null;
		
		try {
			contentString = new String (contents, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new FetchRuntimeException (e);
		}
		
		return findContentTypeHeaderStringInHtmlContent (contentString);
	}
	
	/**
	 * Searches 150 characters around the first "content-type" for a meta tag.
	 *
	 * this should find things like:
	 *
	 * meta http-equiv="Content-Type" content="text/html; charset=EUC-JP"
	 * meta content= "text/html; charset=EUC-JP" http-equiv="Content-Type"
	 */
	public static String findContentTypeHeaderStringInHtmlContent (String contentString) {
		String contentTypeHeaderString = null;
		int contentTypeIndex;
		int regionStart, regionEnd;
		String contentTypeAreaStr;
		PatternMatcher matcher;
		PatternMatcherInput input;
		
		// The exact-case spellings are tried first so the whole document is lowercased only when
		// neither spelling is found.
		contentTypeIndex = contentString.indexOf ("Content-Type");
		
		if (contentTypeIndex == -1) {
			contentTypeIndex = contentString.indexOf ("content-type");
		}
		
		if (contentTypeIndex == -1) {
			contentTypeIndex = contentString.toLowerCase().indexOf ("content-type");
		}

		if (contentTypeIndex != -1) {
			// found "content-type" in the document
			// might be in <meta> tag, might not.
			
			regionStart = Math.max (contentTypeIndex - 150, 0);
			regionEnd = Math.min (contentTypeIndex + 150, contentString.length());
			
			contentTypeAreaStr = contentString.substring (regionStart, regionEnd).toLowerCase();

			matcher = new Perl5Matcher();

			input = new PatternMatcherInput (contentTypeAreaStr);
			
			// The region is lowercased, so both patterns only need to match lowercase text;
			// pattern 1 expects content-type before content=, and pattern 2 expects it after.
			if (matcher.contains (input, HTML_CONTENT_TYPE_HEADER_REGULAR_EXPRESSION1)) {
				contentTypeHeaderString = matcher.getMatch().group (1);
			} else {
				// A fresh matcher and input are built because the first contains() call has
				// advanced the old input past where it looked.
				matcher = new Perl5Matcher();
				input = new PatternMatcherInput (contentTypeAreaStr);
				
				if (matcher.contains (input, HTML_CONTENT_TYPE_HEADER_REGULAR_EXPRESSION2)) {
					contentTypeHeaderString = matcher.getMatch().group (1);
				}
			}
		}
		
		return contentTypeHeaderString;
	}
	
public static void main (String [] args) throws Throwable {
	String uri = "http://city.udn.com/v1/blog/detail.jsp?uid=sampleuser";
	URL url = new URL (uri);
	String outputfile = "c:/rss-decoded.xml";
	
	System.out.println (uri);
	
	customEncodingRetriever (url, outputfile);
}
private static void customEncodingRetriever (URL url, String outputfile) {
	try {
		InputStream is = null;
		PushbackInputStream pis = null;
		byte[] bytecontent = null;
		String content = null;
		String encoding = null;
		
		is = url.openStream();
		pis = new PushbackInputStream (is, 4096);
		bytecontent = streamToBytes (pis);
		encoding = XmlEncodingDetector.getEncoding (new ByteArrayInputStream (bytecontent));
		content = new String (bytecontent, encoding);
		System.out.println (encoding);

		// output data
		BufferedWriter out = new BufferedWriter (
			new OutputStreamWriter (new FileOutputStream (outputfile), encoding));
		
		out.write (content);
		// The writer is closed only on success, and the input stream is never closed.
		out.close();
	} catch (IOException ioe) {
		ioe.printStackTrace();
	}
 }

 /**
  * This reads until end of stream in 1 KB chunks and returns all the bytes. Any failure, including
  * on close, is wrapped in a FetchRuntimeException.
  */
 static byte[] streamToBytes (InputStream is) {
  byte[] content = null;
  BufferedInputStream buf = null;
  ByteArrayOutputStream byteStream = null;
  
  try {
   buf = new BufferedInputStream (is);
   byteStream = new ByteArrayOutputStream();
         
   byte[] buffer = new byte[1024];
   int bytesRead = 0;
            
   while (true) {
    bytesRead = buf.read (buffer, 0, buffer.length); // Fill buffer

    if (bytesRead == -1) break; // No more data
    
    byteStream.write (buffer, 0, bytesRead); // Write to stream
   }
   
   content = byteStream.toByteArray();
   
   // These null checks always pass; the streams are closed only on the success path.
   if (buf != null) {
    buf.close();
   }
   
   if (byteStream != null) {
    byteStream.close();
   }
   
   buf = null;
   byteStream = null;
  } catch(Exception e) {
	  throw new FetchRuntimeException ("Error converting inputstream to bytes", e);
  }

  return content;
 }
}
