package com.eldatra.wrap.classify.template;

import com.eldatra.common.error.FetchCheckedException;

/**
 * Checked exception for template lookups such as building an instantiated template.
 */
public class TemplateException extends FetchCheckedException {

	/**
	 * Create a TemplateException object with no message and no source exception
	 */
	public TemplateException() {
		super();
	}

	/**
	 * Create a TemplateException object with only a message
	 * @param aMessage the detail message for this Exception
	 */
	public TemplateException(String aMessage) {
		super(aMessage);
	}

	/**
	 * Create a TemplateException object with the given message and source exception
	 * @param aMessage the detail message for this Exception
	 * @param aThrowable the source exception
	 */
	public TemplateException(String aMessage, Throwable aThrowable) {
		super(aMessage, aThrowable);
	}

	/**
	 * Create a TemplateException object with the given source exception
	 * @param aThrowable the source exception
	 */
	public TemplateException(Throwable aThrowable) {
		super(aThrowable);
	}

}
