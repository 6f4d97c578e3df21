/*
 * JUnit 3 tests for how Document turns a Content-Type header string into type, subtype and
 * charset. Each test rebuilds two documents from fixed HTML bytes with a null request and header:
 * one whose HEAD has a META tag declaring windows-1252, and one without it. The test then parses a
 * header string into each document and compares the three values. A usable charset in the header
 * wins. When the header gives none, or gives an empty one, the expected charset falls back to the
 * META tag's or to Document.DEFAULT_CHARSET. Header strings lacking the slash or the subtype must
 * throw InvalidContentTypeException.
 */
package com.eldatra.wrap.document.main;

import com.eldatra.wrap.document.request.DocumentRequest;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class DocumentTest extends TestCase
{
	/**
	 * Both fields are null until buildDocuments runs, and setUp does not run it, so every test
	 * calls it first.
	 */
	private Document m_documentWithoutMetaTag;
	private Document m_documentWithMetaTag;
	
	public DocumentTest(String name)
    {
        super(name);
    }

	public static Test suite()
    {
        return new TestSuite(DocumentTest.class);
    }

	/**
	 * Empty because each test builds its own documents; parsing a header changes a document, so
	 * sharing built documents across checks would carry state over.
	 */
	protected void setUp()
	{
		// nothing to do
	}
	
	protected void tearDown()
	{
		// nothing to do
	}
	
	protected void buildDocuments()
	{
		String htmlContent = "<HTML><HEAD><TITLE>Test Page With Meta Tag</TITLE>"
								+ "<META HTTP-EQUIV=\"Content-Type\" content=\"text/html; charset=windows-1252\">"
								+ "</HEAD><BODY>This is a test page</BODY></HTML>";
		// The HTML is plain ASCII, so getBytes() with the platform default encoding gives the same
		// bytes under any ASCII-compatible default.
		byte[] htmlBytes = htmlContent.getBytes();
		
		// With no request and no header, any charset the tests expect without a header charset
		// must come from the content bytes themselves.
		DocumentRequest request = null;
		DocumentHeader header = null;
		
		m_documentWithMetaTag = new Document(htmlBytes, request, header);
		
		
		htmlContent = "<HTML><HEAD><TITLE>Test Page Without Meta Tag</TITLE>"
						+ "</HEAD><BODY>This is a test page</BODY></HTML>";
		htmlBytes = htmlContent.getBytes();
		
		request = null;
		header = null;
		
		m_documentWithoutMetaTag = new Document(htmlBytes, request, header);
	}
	
	/**
	 * Returns null if buildDocuments has not been called.
	 */
	protected Document getDocumentWithMetaTag()
	{
		return m_documentWithMetaTag;
	}
	
	protected Document getDocumentWithoutMetaTag()
	{
		return m_documentWithoutMetaTag;
	}
	
	/**
	 * With no header string, the expected charset is windows-1252 when the META tag declares it
	 * and Document's default when there is no tag.
	 */
	public void testParsingContentTypeNull() throws Throwable
	{
		this.buildDocuments();
		
		String header = null;
		this.testParsingContentValidSyntax(getDocumentWithMetaTag(), header, 
																		"text", "html", "windows-1252");
		this.testParsingContentValidSyntax(getDocumentWithoutMetaTag(), header, 
																		"text", "html", Document.DEFAULT_CHARSET);
	}
	
	/**
	 * A bare type/subtype with no parameters gives the same results as a null header.
	 */
	public void testParsingContentTypeNoCharset() throws Throwable
	{
		this.buildDocuments();
		
		String header = "text/html";
		this.testParsingContentValidSyntax(getDocumentWithMetaTag(), header, 
																		"text", "html", "windows-1252");
		this.testParsingContentValidSyntax(getDocumentWithoutMetaTag(), header, 
																		"text", "html", Document.DEFAULT_CHARSET);
	}
	
	/**
	 * A header charset overrides the META tag, so both documents expect UTF-8.
	 */
	public void testParsingContentTypeCharsetUnquoted() throws Throwable
	{
		this.buildDocuments();
		
		String header = "text/html; charset=UTF-8";
		this.testParsingContentValidSyntax(getDocumentWithMetaTag(), header, 
																		"text", "html", "UTF-8");
		this.testParsingContentValidSyntax(getDocumentWithoutMetaTag(), header, 
																		"text", "html", "UTF-8");
	}

	/**
	 * The quotes are stripped: the expected charset is UTF-8, not the quoted string.
	 */
	public void testParsingContentTypeCharsetQuoted() throws Throwable
	{
		this.buildDocuments();
		
		String header = "text/html; charset=\"UTF-8\"";
		this.testParsingContentValidSyntax(getDocumentWithMetaTag(), header, 
																		"text", "html", "UTF-8");
		this.testParsingContentValidSyntax(getDocumentWithoutMetaTag(), header, 
																		"text", "html", "UTF-8");
	}

	/**
	 * The charset is found among other parameters, whatever its position.
	 */
	public void testParsingContentTypeCharsetUnquotedMultipleParams() throws Throwable
	{
		this.buildDocuments();
		
		String header = "text/html; param=value; charset=UTF-8; anotherparam=anothervalue";
		this.testParsingContentValidSyntax(getDocumentWithMetaTag(), header, 
																		"text", "html", "UTF-8");
		this.testParsingContentValidSyntax(getDocumentWithoutMetaTag(), header, 
																		"text", "html", "UTF-8");
	}

	public void testParsingContentTypeCharsetQuotedMultipleParams() throws Throwable
	{
		this.buildDocuments();
		
		String header = "text/html; param=\"value\"; charset=\"UTF-8\"";
		this.testParsingContentValidSyntax(getDocumentWithMetaTag(), header, 
																		"text", "html", "UTF-8");
		this.testParsingContentValidSyntax(getDocumentWithoutMetaTag(), header, 
																		"text", "html", "UTF-8");
	}

	/**
	 * A trailing ';' with no parameters is accepted and read as naming no charset.
	 */
	public void testParsingContentTypeParamStringMissingCharset() throws Throwable
	{
		this.buildDocuments();
		
		String header = "text/html;";
		this.testParsingContentValidSyntax(getDocumentWithMetaTag(), header, 
																		"text", "html", "windows-1252");
		this.testParsingContentValidSyntax(getDocumentWithoutMetaTag(), header,
																		"text", "html", Document.DEFAULT_CHARSET);
	}
	
	
	/**
	 * The header strings are missing the subtype, or the type. A blank type is not set, so the
	 * content's own type stands.
	 */
	public void testParsingContentTypeInvalidContentTypSyntax() throws Throwable
	{
		// Each helper call rebuilds both documents and expects both to throw.
		this.testParsingContentTypeInvalidContentTypeSyntax("text");
		this.testParsingContentTypeInvalidContentTypeSyntax("text/");
		// The checks above built their own documents, so this one rebuilds for a clean start. An
		// empty type before the slash does not throw, and "text" comes from the content.
		this.buildDocuments();
		this.testParsingContentValidSyntax(getDocumentWithMetaTag(), "/html", "text", "html", "windows-1252");
	}

	/**
	 * The header strings name charset with no '=' and with an empty value. A charset that is not
	 * supported is not taken, so the content's own charset stands.
	 */
	public void testParsingContentTypeInvalidCharsetSyntax() throws Throwable
	{
		this.testParsingContentTypeInvalidCharsetSyntax("text/html; charset");
		this.testParsingContentTypeInvalidCharsetSyntax("text/html; charset=");
	}
	
	
	/**
	 * The header string is parsed into the document, then the document's type, subtype and
	 * charset are compared.
	 */
	private void testParsingContentValidSyntax(Document document, String contentTypeHeaderString, 
									String expectedContentType, String expectedContentSubtype,
													String expectedCharset) throws Throwable
	{
		// An InvalidContentTypeException thrown here is not caught, so it fails the test.
		document.setContentTypeSubtypeCharsetFromHeaderString(contentTypeHeaderString);
		this.assertTypeSubtypeCharset(document, expectedContentType, 
												expectedContentSubtype, expectedCharset);
	}
	
	private void assertTypeSubtypeCharset(Document document, String type, String subtype, String charset)
	{
		assertEquals(type, document.getContentType());
		assertEquals(subtype, document.getContentSubtype());
		assertEquals(charset, document.getCharset());
	}
	
	/**
	 * fail() throws an AssertionFailedError, which the catch for InvalidContentTypeException does
	 * not catch, so a call that returns normally fails the test.
	 */
	private void testParsingContentTypeInvalidContentTypeSyntax(String contentType) throws Throwable
	{
		this.buildDocuments();
		try
		{
			getDocumentWithMetaTag().setContentTypeSubtypeCharsetFromHeaderString(contentType);
			fail("Tried to set invalid content type but did not get exception.");
		}
		catch (InvalidContentTypeException expected) {}
		
		try
		{
			getDocumentWithoutMetaTag().setContentTypeSubtypeCharsetFromHeaderString(contentType);
			fail("Tried to set invalid content type but did not get exception.");
		}
		catch (InvalidContentTypeException expected) {}
	}
	
	/**
	 * The expected values match the no-charset case: windows-1252 from the META tag, or
	 * Document.DEFAULT_CHARSET.
	 */
	private void testParsingContentTypeInvalidCharsetSyntax(String contentType) throws Throwable
	{
		this.buildDocuments();
		this.testParsingContentValidSyntax(getDocumentWithMetaTag(), contentType, 
																		"text", "html", "windows-1252");
		this.testParsingContentValidSyntax(getDocumentWithoutMetaTag(), contentType, 
																		"text", "html", Document.DEFAULT_CHARSET);
	}	
}
