package com.eldatra.wrap.document.request;

import java.util.EventListener;

/**
 * A listener interface for observing {@link CookieJar} events.
 */
public interface CookieJarListener
	extends EventListener
{
	/**
	 * A set of {@link HttpCookie}s were retrieved from
	 * the {@link CookieJar}.
	 */
	public void cookiesRetrieved(CookieJarEvent e);

	/**
	 * A {@link HttpCookie} was rejected from the
	 * {@link CookieJar}.
	 */
	public void cookieRejected(CookieJarEvent e);
	
	/**
	 * An existing {@link HttpCookie} was removed, a
	 * new {@link HttpCookie} was added, or an
	 * existing {@link HttpCookie} was replaced with
	 * a new {@link HttpCookie} in the {@link CookieJar}.
	 */
	public void cookieJarModified(CookieJarEvent e);
}
