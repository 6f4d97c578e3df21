package com.eldatra.wrap.document.request;

import java.net.URL;
import java.util.Collection;
import java.util.EventObject;

/**
 * Event that describes how changes were made to the cookie jar.
 */
public class CookieJarEvent extends EventObject
{
	/** Indicates that cookies have been retrieved for a URL */
	public static final int COOKIES_RETRIEVED = 1;
	/** Indicates a cookie has been added to the cookie jar */
	public static final int COOKIE_ADDED = 2;
	/** Indicates a cookie has been replaced in the cookie jar */
	public static final int COOKIE_REPLACED = 3;
	/** Indicates a cookie has been removed from the cookie jar */
	public static final int COOKIE_REMOVED = 4;
	/** Indicates a cookie has been rejected by the cookie jar */
	public static final int COOKIE_REJECTED = 5;

	/** The type of this event, one of the constants above */
	private int m_type;
	/** See {@link CookieJarEvent#getUrl()} */
	private URL m_url;
	/** See {@link CookieJarEvent#getRetrievedCookies()} */
	private Collection m_retrievedCookies;
	/** See {@link CookieJarEvent#getRemovedCookie()} */
	private HttpCookie m_oldCookie;
	/** See {@link CookieJarEvent#getAddedCookie()} */
	private HttpCookie m_newCookie;

    /**
	 * Constructs a new CookieJarEvent for situations when cookies have been retrieved 
	 * from the cookie jar.
	 * @param cookieJar The cookie jar.
	 * @param url The url for which the cookies were requested.
	 * @param retrievedCookies The cookies that were retrieved.
	 */
	public CookieJarEvent(CookieJar cookieJar, URL url, Collection retrievedCookies) 
	{
		// EventObject refuses a null source, so every event needs a cookie jar.
		super(cookieJar);
		m_type = COOKIES_RETRIEVED;
		m_url = url;
		m_retrievedCookies = retrievedCookies;
	}

    /**
	 * Constructs a new CookieJarEvent for situations when a cookie has been 
	 * rejected for the cookie jar
	 * @param cookieJar The cookie jar.
	 * @param url The url from which the rejected cookie arrived.
	 * @param rejectedCookie The cookie that was rejected.
	 */
	public CookieJarEvent(CookieJar cookieJar, URL url, HttpCookie rejectedCookie) 
	{
		super(cookieJar);
		m_type = COOKIE_REJECTED;
		m_url = url;
		// The rejected cookie shares the field used for added cookies. getAddedCookie and
		// getRejectedCookie return the same value, and only the type tells them apart.
		m_newCookie = rejectedCookie;
	}

    /** 
	 * Constructs a new CookieJarEvent for the specified cookie jar with the details
	 * of a change to one of its cookies.
	 * 
	 * @param cookieJar The cookie jar that has been modified.
	 * @param type The type of change that was made to the cookie jar.
	 * @param oldCookie The previous cookie (or null if there was none).
	 * @param newCookie The new cookie (or null if a cookie was removed).
	 */
	public CookieJarEvent(CookieJar cookieJar, int type, HttpCookie oldCookie, HttpCookie newCookie) 
	{
		super(cookieJar);
		// The type is not checked. CookieJar passes COOKIE_ADDED, COOKIE_REPLACED or
		// COOKIE_REMOVED here.
		m_type = type;
		m_oldCookie = oldCookie;
		m_newCookie = newCookie;
	}

    /*----------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------*/
    /**
     * Access the source cookie jar.
     * @return The cookie jar that is or was consulted.
     */
    public CookieJar getCookieJar() 
    {
    	// The cast always holds, because every constructor takes a CookieJar as its source.
    	return (CookieJar)getSource();
    }

	/**
	 * Indicates whether this is a cookie jar cookies retrieved notification.
	 * <p><br>
	 * @return true if the cookie jar had cookies retrieved from it.
	 */
	public boolean isCookieRetrieved()
	{
		return m_type == COOKIES_RETRIEVED;
	}
	
    /**
	 * Indicates whether this is a cookie jar cookie added notification.
	 * <p><br>
	 * @return true if the cookie jar had a cookie added to it.
	 */
	public boolean isCookieAdded()
	{
		return m_type == COOKIE_ADDED;
	}

    /**
	 * Indicates whether this is a cookie jar cookie replaced notification.
	 * <p><br>
	 * @return true if the cookie jar had a cookie replaced on it.
	 */
	public boolean isCookieReplaced()
	{
		return m_type == COOKIE_REPLACED;
	}

    /**
	 * Indicates whether this is a cookie jar cookie removed notification.
	 * <p><br>
	 * @return true if the cookie jar had a cookie removed from it.
	 */
	public boolean isCookieRemoved()
	{
		return m_type == COOKIE_REMOVED;
	}

    /**
	 * Indicates whether this is a cookie jar cookie rejected notification.
	 * <p><br>
	 * @return true if the cookie jar rejected a cookie.
	 */
	public boolean isCookieRejected()
	{
		return m_type == COOKIE_REJECTED;
	}
	
    /**
	 * Access the URL that cookies were set/retrieved to/from.
	 * <p><br>
	 * @return The associated url.
	 */
    public URL getUrl()
    {
    	// Null for add, replace and remove events, since their constructor never sets the URL.
    	return m_url;
    }
    
    /**
 	 * Access the collection of cookies retrieved from the cookie jar
	 * <p><br>
 	 * @return a collection of cookies or null if the event was not fired by a retrieval
 	 */
    public Collection getRetrievedCookies()
    {
    	// Set only by the retrieval constructor.
    	return m_retrievedCookies;
    }
    
    /**
	 * Access the {@link HttpCookie} instance that was added to the cookie jar
	 * <p><br>
	 * @return The added cookie
	 */
    public HttpCookie getAddedCookie()
    {
    	// For a replace event this is the new cookie. For a rejection event it is the rejected
    	// cookie.
    	return m_newCookie;
    }
    
    /**
	 * Access the {@link HttpCookie} instance that was removed from the cookie jar
	 * <p><br>
	 * @return The removed cookie
	 */
    public HttpCookie getRemovedCookie()
    {
    	// For a replace event this is the cookie that was replaced. It is null for add, retrieval
    	// and rejection events.
    	return m_oldCookie;
    }
    
    /**
	 * Access the {@link HttpCookie} instance that was rejected from the cookie jar
	 * <p><br>
	 * @return The rejected cookie
	 */
    public HttpCookie getRejectedCookie()
    {
    	return m_newCookie;
    }
}
