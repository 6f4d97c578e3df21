/*
 * Holds the settings for deciding a document's content type and charset: whether to use the HTTP
 * response header, whether to use the document content, and a fallback type, subtype and charset.
 * It has no setters. The two factories differ only in the fallback subtype, plain or html, and
 * both use Windows-1252.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ContentTypeCharsetBehavior
extends PersistentObject
implements Xmlizable
{
	private boolean m_useHttpResponseHeader;
	private boolean m_useDocumentContent;
	private String m_contentType;
	private String m_contentSubtype;
	private String m_contentTypeAndSubtype;
	private String m_charset;

	/**
	 * The a_useHtmlContent argument is stored as the document-content flag returned by
	 * useDocumentContent.
	 */
	public ContentTypeCharsetBehavior(boolean a_useHttpResponseHeader, boolean a_useHtmlContent, String a_contentType, String a_contentSubtype, String a_charset)
	{
		m_useHttpResponseHeader = a_useHttpResponseHeader;
		m_useDocumentContent = a_useHtmlContent;
		m_contentType = a_contentType;
		m_contentSubtype = a_contentSubtype;
		// The combined value is built once; a null part is concatenated as the text "null", so
		// ("text", null) gives "text/null".
		m_contentTypeAndSubtype = m_contentType + "/" + m_contentSubtype;
		m_charset = a_charset;
	}

	public boolean useHttpResponseHeader()
	{
		return m_useHttpResponseHeader;
	}

	public boolean useDocumentContent()
	{
		return m_useDocumentContent;
	}

	public String getCharset()
	{
		return m_charset;
	}

	public String getContentTypeAndSubtype()
	{
		return m_contentTypeAndSubtype;
	}

	public String getContentType()
	{
		return m_contentType;
	}

	public String getContentSubtype()
	{
		return m_contentSubtype;
	}

	public static ContentTypeCharsetBehavior getDefaultBehavior()
	{
		return new ContentTypeCharsetBehavior(true, true, "text", "plain", "Windows-1252");
	}

	public static ContentTypeCharsetBehavior getAgentPlatformDefaultBehavior()
	{
		return new ContentTypeCharsetBehavior(true, true, "text", "html", "Windows-1252");
	}

	public Node toXmlNode(String nodeName, org.w3c.dom.Document xmlDoc)
	{
		return toXmlNode(nodeName, xmlDoc, null);
	}

	@Override
	public Node toXmlNode(String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options)
	{

		return null;
	}
}
