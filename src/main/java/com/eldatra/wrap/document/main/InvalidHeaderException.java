/*
 * Common runtime parent of the header errors, carrying only a message.
 */
package com.eldatra.wrap.document.main;

import com.eldatra.common.error.FetchRuntimeException;

public class InvalidHeaderException extends FetchRuntimeException
{
	public InvalidHeaderException(String msg) { super(msg); }
}
