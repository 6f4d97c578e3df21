package com.eldatra.wrap.document.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

/**
 * Provides an in-memory store where {@link HttpCookie} instances are stored.
 * <p>
 * Whenever a Cookie is submitted to the cookie jar, it will fire an event to
 * any added listeners indicating whether the Cookie was added, replaced,
 * removed or rejected. A rejection event carries both the URL and the
 * rejected Cookie.
 * <p>
 * The cookie jar can also be used to provide the Cookie string that applies to a
 * particular URL. The fired event will contain all Cookies that were retrieved for
 * the URL.
 * <p>
 * <h3>Retrieval:</h3>
 * Cookies are retrieved using the {@link CookieJar#getCookieString getCookieString} method. 
 * The URL for which you want to retrieve the associated Cookies should be passed to 
 * the method. Only unexpired Cookies whose domain and path match the URL are returned.
 * <p>
 * <h3>Removal:</h3>
 * A single Cookie is removed when
 * {@link CookieJar#setCookie(URL,String) setCookie(URL,String)}
 * is called with a Cookie that is already expired.
 * <p>
 * To remove all Cookies from the cookie jar, you can call the following method:
 * {@link CookieJar#removeAll removeAll}.
 */
public class CookieJar implements Cloneable 
{	
	/** Used to handle registering to and unregistering with the cookie jar */
    private EventListenerList m_listenerList = new EventListenerList();

    /** 
     * The cookie jar. Stored as a hash of domain keys to a hash of path keys to a hash of cookie 
     * name keys to HttpCookie instances.
     */
	private HashMap m_jar = new HashMap();
    
	/**
	 * Default constructor
	 */
	public CookieJar()
	{

	}

	/**
	 * Establishes the cookie jar in memory from a persisted store.
	 * 
	 * @param in The persisted cookie store.
	 * 
	 * @throws IOException failed to restore cookie jar
	 */
	public CookieJar(InputStream in) throws IOException
	{
		this();
		
		// Reads back the single HashMap written by store(). Listeners are not part of the stream,
		// and a ClassNotFoundException is reported as a bare IOException.
		ObjectInputStream stream = new ObjectInputStream(in);
		try
		{
			// Replaces the empty map set up by this(). The stream must hold domain to path to name
			// to HttpCookie maps, because every other method casts at each of those levels.
			this.m_jar = (HashMap)stream.readObject();
		}
		catch (ClassNotFoundException e) 
		{
			/* Reported to the caller as an IOException */
			throw new IOException();
		}
	}

    /**
     * Makes a copy of the entire cookie jar in memory. The domain, path and cookie
     * maps are copied and every cookie is cloned; listeners are not copied.
     * 
     * @return a copy of the current cookie jar instance
     */
    @Override
    public Object clone()
    {
    	// A fresh jar gets its own empty listener list, so the copy never notifies this jar's
    	// listeners. Expired cookies are copied too.
    	CookieJar newCookieJar = new CookieJar();

    	Iterator i = this.m_jar.entrySet().iterator();
    	while(i.hasNext())
    	{
    		Map.Entry entry = (Map.Entry)i.next();
    		String domain = (String)entry.getKey();

    		HashMap oldDomainMap = (HashMap)entry.getValue();
    		HashMap newDomainMap = new HashMap();
    		newCookieJar.m_jar.put(domain, newDomainMap);
    		
    		Iterator j = oldDomainMap.entrySet().iterator();
    		while(j.hasNext())
    		{
	    		Map.Entry domainEntry = (Map.Entry)j.next();
	    		String path = (String)domainEntry.getKey();
	    		
	    		HashMap oldCookieMap = (HashMap)domainEntry.getValue();
	    		HashMap newCookieMap = new HashMap();
	    		newDomainMap.put(path, newCookieMap);
	    		
	    		Iterator k = oldCookieMap.entrySet().iterator();
	    		while(k.hasNext())
	    		{
		    		Map.Entry cookieEntry = (Map.Entry)k.next();
		    		String name = (String)cookieEntry.getKey();
		    		
		    		HttpCookie oldCookie = (HttpCookie)cookieEntry.getValue();
		    		// The copy holds the result of clone() for each cookie rather than the same
		    		// reference.
		    		newCookieMap.put(name, oldCookie.clone());
	    		} 		
	    	}
    	}
    	
    	return newCookieJar;
    }

    /**
     * Persist the cookie jar in memory to a persistence stream. The stream is closed afterwards.
     * <p><br>
     * @param out The persisted cookie store.
     * @throws IOException failed to store cookie jar
     */
    public synchronized void store(OutputStream out) throws IOException 
    {
        // Only the map is written, expired cookies included. Closing also closes the caller's
        // stream.
        ObjectOutputStream stream = new ObjectOutputStream(out);
        stream.writeObject(this.m_jar);
        stream.close();
    }
    
	/**
	 * Registers the specified CookieJarListener to receive events about the
	 * state of this cookie jar and of the cookies contained within.
	 * <p>
	 * The listener is immediately notified of every unexpired cookie already
	 * held by the cookie jar as an added cookie.
	 * <p>
	 * Note: You should make sure that you remove your listener from this
	 * object when you are done with it so that the resources can be
	 * reclaimed to save memory.
	 * 
	 * @param l The CookieJarListener instance.
	 */
    public synchronized void addCookieJarListener(CookieJarListener l)
    {
    	// Registration and replay both run under the jar's lock, so no setCookie can slip between
    	// them. The replay goes only to the new listener, with a null old cookie, in
    	// path-comparator order.
    	this.m_listenerList.add(CookieJarListener.class, l);
    	
		/* Notify the listener of all previously set (and still unexpired) Cookies. */
		Iterator i = getCookies().iterator();
		while(i.hasNext())
		{
			HttpCookie cookie = (HttpCookie)i.next();
		    CookieJarEvent e = new CookieJarEvent(this, CookieJarEvent.COOKIE_ADDED, null, cookie);
			
			l.cookieJarModified(e);
		}
    }

	/**
	 * Unregisters the specified CookieJarListener so that it will no longer receive events.
	 * <p>
	 * If l is not currently registered, it is silently ignored.
	 * 
	 * @param l The CookieJarListener instance.
	 */
    public void removeCookieJarListener(CookieJarListener l)
    {
    	this.m_listenerList.remove(CookieJarListener.class, l);
    }

	/**
	 * Fires a CookieJarEvent to each CookieJarListener with the details of the
	 * cookies retrieved for the provided source URL.
	 * <p>
	 * This is called for each getCookieString() call made on the cookie jar.
	 * 
	 * @param url The URL that the cookies were requested for.
	 * @param cookies The collection of all cookies retrieved for the given URL.
	 */
    protected void fireCookiesRetrieved(URL url, Collection cookies)
    {
    	/* 
    	 * Guaranteed to return a non-null array
    	 * Process the listeners last to first, notifying those that are interested in this event 
    	 */
		Object[] listeners = this.m_listenerList.getListenerList();
		CookieJarEvent event = null;
		
		// The listener array holds (class, listener) pairs, so the loop steps by 2 from the last
		// pair. The most recently added listener is notified first.
		for(int i=listeners.length-2; i>=0; i-=2) 
		{
            if(listeners[i] == CookieJarListener.class) 
            {
                /* Lazily create the event */
                if(event == null) 
                {
                    // All listeners receive the same event instance.
                    event = new CookieJarEvent(this, url, cookies);
                }
                ((CookieJarListener)listeners[i+1]).cookiesRetrieved(event);
            }
		}
    }

	/**
	 * Fires a CookieJarEvent to each CookieJarListener with the details of the
	 * cookie that was rejected at the provided URL.
	 * <p>
	 * This will be called when a Cookie string is passed to setCookie() and
	 * the resulting cookie is not owned by the specified URL.
	 * 
	 * @param url The URL that provided the cookie string.
	 * @param rejectedCookie The cookie that was rejected.
	 */
    protected void fireCookieRejected(URL url, HttpCookie rejectedCookie)
    {
    	/* 
    	 * Guaranteed to return a non-null array
    	 * Process the listeners last to first, notifying those that are interested in this event 
    	 */
		Object[] listeners = this.m_listenerList.getListenerList();
		CookieJarEvent event = null;
		
		for(int i=listeners.length-2; i>=0; i-=2) 
		{
            if(listeners[i] == CookieJarListener.class) 
            {
                /* Lazily create the event */
                if(event == null) 
                {
                    event = new CookieJarEvent(this, url, rejectedCookie);
                }
                ((CookieJarListener)listeners[i+1]).cookieRejected(event);
            }
		}
    }

	/**
	 * Fires a CookieJarEvent to each CookieJarListener with the details of the
	 * change to the cookie jar.
	 * 
	 * @param type The CookieJarEvent type to pass to the listeners.
	 * @param oldCookie The previous cookie (or null if there was none).
	 * @param newCookie The new cookie (or null if a cookie was removed).
	 */
    protected void fireCookieJarModified(int type, HttpCookie oldCookie, HttpCookie newCookie)
    {
    	/*
    	 * Guaranteed to return a non-null array
    	 * Process the listeners last to first, notifying those that are interested in this event 
    	 */
		Object[] listeners = this.m_listenerList.getListenerList();
		CookieJarEvent event = null;
		
		for(int i=listeners.length-2; i>=0; i-=2) 
		{
            if(listeners[i] == CookieJarListener.class) 
            {
                /* Lazily create the event */
                if(event == null) 
                {
                    event = new CookieJarEvent(this, type, oldCookie, newCookie);
                }
                ((CookieJarListener)listeners[i+1]).cookieJarModified(event);
            }
		}
    }
    
	/**
	 * Fires a CookieJarEvent to each CookieJarListener with the details of the
	 * new cookie that was added to the cookie jar.
	 * 
	 * @param newCookie The new cookie.
	 */
    protected void fireCookieAdded(HttpCookie newCookie)
    {
    	fireCookieJarModified(CookieJarEvent.COOKIE_ADDED, null, newCookie);
    }
    
	/**
	 * Fires a CookieJarEvent to each CookieJarListener with the details of the
	 * existing cookie that was replaced by a new cookie.
	 * 
	 * @param oldCookie The previous cookie.
	 * @param newCookie The new cookie.
	 */
    protected void fireCookieReplaced(HttpCookie oldCookie, HttpCookie newCookie)
    {
    	fireCookieJarModified(CookieJarEvent.COOKIE_REPLACED, oldCookie, newCookie);
    }

	/**
	 * Fires a CookieJarEvent to each CookieJarListener with the details of the
	 * existing cookie that was removed from the cookie jar.
	 * 
	 * @param oldCookie The cookie just removed.
	 */
    protected void fireCookieRemoved(HttpCookie oldCookie)
    {
    	fireCookieJarModified(CookieJarEvent.COOKIE_REMOVED, oldCookie, null);
    }
    
	/**
	 * Sets the Cookie described by the given header to the cookie jar.
	 * <p>
	 * If the Cookie is not owned by the source URL, the Cookie
	 * will be immediately rejected and the cookie jar will not be updated.
	 * <p>
	 * If the Cookie has already expired, it is not added and any
	 * matching previous Cookie is removed.
	 * <p>
	 * If the Cookie matches (domain, path and name) with a previously set
	 * Cookie, the old Cookie will be replaced.
	 *  
	 * @param sourceUrl The url the Cookie header was received from.
	 * @param setCookieHeader The Cookie string that needs to be registered with this cookie jar.
	 * @return the processed cookie, or null if it was rejected
	 */
	public synchronized HttpCookie setCookie(URL sourceUrl, String setCookieHeader)
	{
		HttpCookie c = new HttpCookie(setCookieHeader, sourceUrl);
		
		/* Check if the Cookie is owned by the source URL */
		if(!c.isOwnedBy(sourceUrl))
		{
			/* Reject the Cookie */
			fireCookieRejected(sourceUrl, c);
			// A rejected cookie never touches the map, and the caller gets null.
			return null;
		}
		
		String domain = c.getDomain();
		String path = c.getPath();
		String name = c.getName();
		
		// Domain and path maps are created before the expiry check. An expired cookie can
		// therefore leave empty maps behind, and its domain still shows up in getCookieDomains.
		if(!this.m_jar.containsKey(domain))
		{
			this.m_jar.put(domain, new HashMap());
		}
		HashMap domainMap = (HashMap)this.m_jar.get(domain);

		if(!domainMap.containsKey(path))
		{
			domainMap.put(path, new HashMap());
		}
		HashMap cookieMap = (HashMap)domainMap.get(path);

		// The old cookie is fetched before the map changes so the event can tell an add from a
		// replace.
		HttpCookie oldCookie = (HttpCookie)cookieMap.get(name);
		
		/* Check if the Cookie has expired */
		if(c.isExpired())
		{
			// An expired cookie deletes any stored cookie with the same domain, path and name. No
			// event fires if there was none.
			cookieMap.remove(name);
			if(oldCookie != null)
			{
				fireCookieRemoved(oldCookie);
			}
		}
		else
		{
			cookieMap.put(name, c);
			if(oldCookie == null)
			{
				fireCookieAdded(c);
			}
			else
			{
				fireCookieReplaced(oldCookie, c);
			}
		}
		
		// The cookie is returned even when it was expired and only caused a removal. Null means
		// rejection only.
		return c;
	}
	
	/**
	 * Builds the Cookie header value from all unexpired Cookies in the cookie jar whose
	 * domain and path match the provided URL, as "name=value" pairs separated by "; ".
	 * <p>
	 * A cookies retrieved event is fired on every call.
	 * <p>
	 * @param sourceUrl The url to retrieve the cookies for.
	 * @return The cookie string (or null if no Cookies could be found).
	 */
	public synchronized String getCookieString(URL sourceUrl)
	{
	    String cookieString = null;
		// Only the URL's host and path take part in matching. Scheme and port are not considered.
		Set retrievedCookies = getCookies(sourceUrl);
		
    	if(!retrievedCookies.isEmpty())
   		{
   			StringBuffer sb = new StringBuffer();
   			
			// For example, cookies a=1 and b=2 give "a=1; b=2", in the path comparator's order.
			boolean first = true;
			Iterator i = retrievedCookies.iterator();

			while(i.hasNext())
			{
	   			HttpCookie cookie = (HttpCookie)i.next();
				
				if(!first)
				{
					sb.append("; ");
				}
				first = false;
	   			
	   			sb.append(cookie.getName() + "=" + cookie.getValue());
			}
			
	    	cookieString = sb.toString();
		}
    	
    	// Fired on every call, even when the set is empty and null is returned.
    	fireCookiesRetrieved(sourceUrl, retrievedCookies);
    	return cookieString;
	}
	
	/**
	 * Retrieves all domains available to the {@link CookieJar}.
	 * 
	 * @return a collection of domains.
	 */
	public synchronized List getCookieDomains()
	{
		// Returns a copy, so the caller may change it. Domains whose maps are empty are included.
		return new ArrayList(this.m_jar.keySet());
	}

	/**
	 * Retrieves all unexpired Cookies from the cookie jar in the form of HttpCookie
	 * instances.
	 * <p>
	 * @return a collection of cookies.
	 */
    public TreeSet getCookies()
	{
    	return getCookies(null, null);
	}

	/**
	 * Retrieves all unexpired Cookies from the cookie jar in the form of HttpCookie
	 * instances whose domain matches the provided domain.
	 * <p>
	 * @param domain The domain to retrieve the cookies for. 
	 * @return a collection of cookies.
	 */
    public TreeSet getCookies(String domain)
	{
    	return getCookies(domain, null);
	}

	/**
	 * Retrieves all unexpired Cookies from the cookie jar in the form of HttpCookie
	 * instances whose domain and path match the host and path of the provided URL.
	 * <p>
	 * @param sourceURL The url to retrieve the Cookies for.
	 * @return a collection of cookies.
	 */  
	public TreeSet getCookies(URL sourceURL)
	{
		return getCookies(sourceURL.getHost(), sourceURL.getPath());
	}

	/**
	 * Used to actually implement all other getCookie() calls.
	 * 
	 * @param urlDomain The domain to retrieve the cookies for. Null means no domain
	 * filter.
	 * @param urlPath The path to retrieve the cookies for. Null means no
	 *            filtering by path.
	 * @return All matching unexpired cookies, ordered by the path comparator.
	 */
	public synchronized TreeSet getCookies(String urlDomain, String urlPath)
	{
		// Cookies that the path comparator reports as equal are kept only once.
		TreeSet cookies = new TreeSet(HttpCookie.getPathComparator());
		
		Iterator i = this.m_jar.keySet().iterator();
		while(i.hasNext())
		{
			String cookieDomain = (String)i.next();
			// A null domain or a null path turns that filter off.
			if(urlDomain == null || HttpCookie.domainMatches(cookieDomain, urlDomain))
			{
				HashMap domainMap = (HashMap)this.m_jar.get(cookieDomain);
				
				Iterator j = domainMap.keySet().iterator();
				while(j.hasNext())
				{
					String cookiePath = (String)j.next();
					if(urlPath == null || HttpCookie.pathMatches(cookiePath, urlPath)) 
					{
						HashMap cookieMap = (HashMap)domainMap.get(cookiePath);
						Collection retrievedCookies = cookieMap.values();
						
						Iterator k = retrievedCookies.iterator();
						while(k.hasNext())
						{
							HttpCookie cookie = (HttpCookie)k.next();
							/* Only unexpired Cookies are added to the return set */
							if(!cookie.isExpired())
							{
								// Expired cookies stay in the map. They are only left out of the
								// result here.
								cookies.add(cookie);
							}
						}
					}
				}
			}
		}
		
		return cookies;
	}

	/**
	 * Removes all Cookies from the CookieJar instance.
	 * <p>
	 * A cookie removed event is fired for each unexpired Cookie that was in
	 * the cookie jar at the time of method entry.
	 */
	public synchronized void removeAll()
	{
		// The snapshot is taken before clear() so removal events can still be fired. Expired
		// cookies are dropped without an event.
		Set allCookies = new HashSet(getCookies());
		
		this.m_jar.clear();
		
		Iterator i = allCookies.iterator();
		while(i.hasNext())
		{
			fireCookieRemoved((HttpCookie)i.next());
		}
	}
}
