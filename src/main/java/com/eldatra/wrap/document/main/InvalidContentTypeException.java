/*
 * Runtime exception saying whether the type or the subtype part of a content type was invalid. It
 * keeps the field code, both values and, when created from a document, that document. Its message
 * names the field and then quotes both values. The document factory copies the type and subtype
 * from the document at the moment of creation.
 */
package com.eldatra.wrap.document.main;

import com.eldatra.common.error.FetchRuntimeException;

public class InvalidContentTypeException extends InvalidHeaderException
{
	public static InvalidContentTypeException newInstance(int invalidField, Document document)
	{
		return new InvalidContentTypeException(invalidField, document, document.getContentType(), document.getContentSubtype());
	}

	public static InvalidContentTypeException newInstance(int invalidField, String contentType, String contentSubtype)
	{
		return new InvalidContentTypeException(invalidField, (Document) null, contentType, contentSubtype);
	}
	
	/**
	 * For example, CONTENT_SUBTYPE with "text" and "" gives: Invalid ContentSubType. ContentType =
	 * 'text'. ContentSubType = ''. An unknown field code throws FetchRuntimeException while the
	 * constructor runs.
	 */
	private static String buildMessage(int invalidField, String contentType, String contentSubtype)
	{
		String msg;
		
		switch (invalidField)
		{
			case CONTENT_TYPE: 	msg = "Invalid ContentType."; break;
			case CONTENT_SUBTYPE: 	msg = "Invalid ContentSubType."; break;
			default:
				throw new FetchRuntimeException("Invalid invalidField value: '" + invalidField + "'");
		}
		
		msg += " ContentType = '" + contentType + "'. ContentSubType = '" + contentSubtype + "'";
		
		return msg;
	}
	
	private int m_invalidField;
	private Document m_document;
	
	private String m_contentType;
	private String m_contentSubtype;
	
	private InvalidContentTypeException(int invalidField, Document document, String contentType, String contentSubtype)
	{
		super(buildMessage(invalidField, contentType, contentSubtype));
		m_invalidField = invalidField;
		m_document = document;
		m_contentType = contentType;
		m_contentSubtype = contentSubtype;
	}
	
	public int getInvalidField() { return m_invalidField; }
	public Document getDocument() { return m_document; }
	public String getContentType() { return m_contentType; }
	public String getContentSubtype() { return m_contentSubtype; }
	
	public static final int  CONTENT_TYPE = 1,
														CONTENT_SUBTYPE = 2;
}
