/*
 * Runtime exception for a charset problem, tagged with one of three kind codes. Its message is
 * built from the code and the charset name, and it keeps the code, the charset and, when created
 * from a document, that document. The document factory reads the charset from the document at
 * creation. The string factory leaves the document null.
 */
package com.eldatra.wrap.document.main;

import com.eldatra.common.error.FetchRuntimeException;

public class InvalidCharsetException extends InvalidHeaderException
{
	public static InvalidCharsetException newInstance(int type, Document document)
	{
		return new InvalidCharsetException(type, document, document.getCharset());
	}

	public static InvalidCharsetException newInstance(int type, String charset)
	{
		return new InvalidCharsetException(type, (Document) null, charset);
	}
	/**
	 * Any code other than the three constants throws FetchRuntimeException from within the
	 * constructor's super call, so the caller gets that error instead of this exception.
	 */
	private static String buildMessage(int type, String charset)
	{
		String msg;
		
		switch (type)
		{
			case NULL_VALUE: 	msg = "Document has no charset."; break;
			case ILLEGAL_NAME: 	msg = "Illegal charset name: '" + charset + "'."; break;
			case UNSUPPORTED: 	msg = "Unsupported charset: '" + charset + "'."; break;
			default:
				throw new FetchRuntimeException("Invalid type value: '" + type + "'");
		}
		
		return msg;
	}
	
	private int m_type;
	private Document m_document;
	
	private String m_charset;
	
	private InvalidCharsetException(int type, Document document, String charset)
	{
		super(buildMessage(type, charset));
		m_type = type;
		m_document = document;
		m_charset = charset;
	}
	
	public int getType() { return m_type; }
	public Document getDocument() { return m_document; }
	public String getCharset() { return m_charset; }
	
	public static final int 
								NULL_VALUE = 1,
								ILLEGAL_NAME = 2,
								UNSUPPORTED = 3;
}
