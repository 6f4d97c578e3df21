package com.eldatra.wrap.document.request;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.javax.Dates;

import java.io.Serializable;
import java.net.URL;
import java.util.Comparator;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;

public class HttpCookie implements Serializable, Cloneable {
    
    private String m_name;
    private String m_value;
    private String m_expires;
    private String m_path;
    private String m_domain;
    private boolean m_secure;
    private String m_responseHeaderField;
    /**
     * Creates a new HttpCookie.
     */
    public HttpCookie() {
        m_responseHeaderField = "";
        m_secure = false;
    }
    
    
    /**
     * The response header text is not copied, so a clone keeps the empty string set by the
     * no-argument constructor.
     */
    public Object clone() {
        HttpCookie newCookie      = new HttpCookie();
        newCookie.m_name          = m_name;
        newCookie.m_value         = m_value;
        newCookie.m_expires       = m_expires;
        newCookie.m_path          = m_path;
        newCookie.m_domain        = m_domain;
        newCookie.m_secure        = m_secure;
        return newCookie;
    }

    /**
     * Creates a new HttpCookie from an HTTP response header field, such as:
     * "NAME=VALUE;expires=DATE;path=PATH;domain=DOMAIN_NAME;secure"
     * 
     * @param responseHeaderField The HTTP response header field.
     */
    public HttpCookie(String responseHeaderField, URL sourceUrl) {
        m_responseHeaderField = responseHeaderField;
        m_secure = false;
        parseHeaderResponseField(sourceUrl);
    }
    
    /**
     * Parses the name/value pair and the attributes of the response header field.
     */
    private void parseHeaderResponseField(URL sourceURL) {
        // The whole header is split on ';', so a value that itself contains ';' is cut short;
        // empty tokens are dropped.
        StringTokenizer st = new StringTokenizer(m_responseHeaderField, ";");
        boolean first = true;
        while (st.hasMoreTokens()) {
            String pair = st.nextToken().trim();
            String key = null;
            String val = null;
            // Only the first '=' splits key from value, so "a=b=c" gives key "a" and value "b=c".
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                key = pair.substring(0, eq);
                val = pair.substring(eq+1);
            } else {
                key = pair;
                val = null;
            }
            //First lead-in must be name/value.
            if (first) {
                setName(key);
                setValue(val);
                first = false;
            } else if(key.equalsIgnoreCase("expires")) {
                setExpires(val);
            } else if(key.equalsIgnoreCase("path")) {
                if (val != null) {
                    setPath(val);
                }
            } else if(key.equalsIgnoreCase("domain")) {
                //Only accept a domain that the request host belongs to.
                if (isDomainAllowedFor(val, sourceURL)) {
                    setDomain(val);
                }
            } else if(key.equalsIgnoreCase("secure")) {
                setSecure(true);
            }
        }
        //Set defaults for any missing items.
        
        //If the Domain attribute is not specified, it defaults to the host of
        //the request URL.
        if (getDomain() == null) {
            setDomain(sourceURL.getHost());
        }
        
        //If the Path attribute is not specified, it defaults to the directory
        //portion of the path of the request URL.
        if (getPath() == null) {
            // Takes everything before the last '/', so "/a/b/page.html" gives "/a/b" and
            // "/page.html" gives "" which setPath turns into "/".
            String path = sourceURL.getPath();
            int position = path.lastIndexOf('/');
            if (position == -1) {
                path = "/";
            } else {
                path = path.substring(0,position);
            }
            setPath(path);
        }

    }
    
    /**
     * Returns whether the given domain attribute may be set by a response from
     * the given URL: the host must match the domain, and the domain must
     * contain an embedded dot unless it is the host itself.
     */
    private static boolean isDomainAllowedFor(String domain, URL sourceURL) {
        if (domain == null) return false;
        // With no source URL any non-null domain is accepted.
        if (sourceURL == null) return true;
        String host = sourceURL.getHost().toLowerCase();
        // Both sides are lowercased here, but domainMatches itself compares case-sensitively.
        String cookieDomain = (domain.startsWith(".") ? domain : "." + domain).toLowerCase();
        if (!domainMatches(cookieDomain, host)) return false;
        // Searching from index 1 skips the added leading dot, so ".com" is refused unless the host
        // is exactly "com", while ".bar.com" passes.
        return cookieDomain.indexOf('.', 1) > 0 || cookieDomain.substring(1).equals(host);
    }
    
    public String getName() {
        return m_name;
    }
    
    public String getValue() {
        return m_value;
    }
    
    public String getExpires() {
        return m_expires;
    }
    
    public String getPath() {
        return m_path;
    }
    
    public String getDomain() {
        return m_domain;
    }
    
    public boolean isSecure() {
        return m_secure;
    }
    
    public String getResponseHeaderField() {
        return m_responseHeaderField;
    }
    
    public void setName(String name) {
        m_name = name;
    }
    
    public void setValue(String value) {
        m_value = value;
    }
    
    public void setExpires(String expires) {
        m_expires = expires;
    }
    
    /**
     * Throws NullPointerException on null, so callers must pass a non-null domain.
     */
    public void setDomain(String domain) {
        //Ensure a leading dot, since the cookie domain is matched against the
        //ending of the URL domain.
        if (!domain.startsWith(".")) domain = "." + domain;
        m_domain = domain;
    }

    /**
     * @see HttpCookie#domainMatches(java.lang.String, java.lang.String)
     */
    public boolean domainMatches(String urlDomain) {
        return domainMatches(getDomain(), urlDomain);
    }
    
    /**
     * To check a cookie against a URL, the "domain" part of the cookie is 
     * compared with the "host" part of the URL; if the domain string matches 
     * the host string (i.e., if the "domain" matches the “tail part” of the 
     * host name), then the cookie is a candidate for return.  For example, if a 
     * cookie has a domain=“bar.com” then it should be returned for any request 
     * to a bar.com host, such as “foo.bar.com” or “www.bar.com”.
     */
    public static boolean domainMatches(String cookieDomain, String urlDomain) {
        // A plain suffix test, so ".bar.com" matches "foo.bar.com"; the prefixed retry lets
        // "bar.com" itself match ".bar.com".
        if (urlDomain.endsWith(cookieDomain)) return true;
        
        //Account for where the cookie domain string is all on the URL domain, 
        //even if, for example, the URL domain is missing the subdomain.
        urlDomain = "." + urlDomain;
        if (urlDomain.endsWith(cookieDomain)) return true;
        
        return false;
    }
    
    /**
     * Throws NullPointerException on null, so callers must pass a non-null path.
     */
    public void setPath(String path) {
        //Ensure a leading slash, since the cookie path is matched against the
        //beginning of the URL path.
        if (!path.startsWith("/")) path = "/" + path;
        m_path = path;
    }
    
    /**
     * @see HttpCookie#pathMatches(java.lang.String, java.lang.String)
     */
    public boolean pathMatches(String urlPath) {
        return pathMatches(getPath(), urlPath);
    }
    
    /**
     * The depth of the path is how many sub paths there are.  For example, /aa/bb
     * would have a path depth of 2, /aa would have a path depth of 1, and /
     * would have a path depth of 0.
     */
    public int getPathDepth() {
        // Counts every '/', so "/aa/bb" gives 2, but a trailing slash adds one: "/aa/" gives 2.
        if (m_path.equals("/")) return 0;
        int count = 0;
        for (
            int position = m_path.indexOf('/');
            position >= 0;
            position = m_path.indexOf('/',position+1)) {
            count++;
        }
        return count;
    }

    /**
     * If the cookie path string matches the beginning of the requested path 
     * string then it is said to be a path match.
     */
    public static boolean pathMatches(String cookiePath, String urlPath) {
        // A plain prefix test, so "/ab" also matches "/abc", not just "/ab/...".
        if (urlPath.startsWith(cookiePath)) return true;
        
        //Account for where the cookie path string is all on the URL path, even
        //if, for example, the URL path is missing the root folder name simply
        //due to adding a leading forward slash.
        urlPath = "/" + urlPath;
        if (urlPath.startsWith(cookiePath)) return true;
        
        return false;
    }
    
    public void setSecure(boolean secure) {
        m_secure = secure;
    }
    
    public void setResponseHeaderField(String responseHeaderField) {
        m_responseHeaderField = responseHeaderField;
    }

    
    /**
     * Returns whether the cookie is expired: its "expires" date, in one of the
     * formats that servers send (RFC 1123, RFC 1036, asctime), is past. A cookie
     * without a readable "expires" value lasts for the session.
     */
    public boolean isExpired() {
        try {
            return m_expires != null && DateUtil.parseDate(m_expires.trim()).before(Dates.now());
        } catch (DateParseException e) {
            return false;
        }
    }
    
    /**
     * Returns whether the host of the given URL matches the domain of the
     * cookie.
     */
    public boolean isOwnedBy(URL url) {
        return domainMatches(url.getHost());
    }
    
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return toDisplayString();
    }
    
    /**
     * Returns a string will all the main cookie details.
     */
    public String toDisplayString() {
        return toString(";  ", true);
    }
    
    /**
     * Returns a string will all the main cookie details with each item on a 
     * different line.
     */
    public String toStringLong() {
        return "\t" + toString(Informant.LINE_SEPARATOR + "\t", true);
    }
    
    public String toStringWithoutDomainAndPath() {
        return toString("; ", false);
    }
    
    private String toString(String separator, boolean includeDomainAndPath) {
        String text = "name=" + m_name + separator + "value=" + m_value + separator;
        if (includeDomainAndPath) {
            text += "domain=" + m_domain + separator + "path=" + m_path + separator;
        }
        text +=
            "expires="  + m_expires  + separator + 
            "secure="   + m_secure;
        return text;
    }
    
    /**
     * For testing.
     */
    public static void main(String[] args) throws Exception {
        TEMPprintUrlParts(new URL("http://orbits.com"));
        TEMPprintUrlParts(new URL("http://www.yahoo.com:80/pathA/pathB?sdasfsadf=sdfsfd"));
        TEMPprintUrlParts(new URL("file:///c:\\projects\\java\\file.html"));

    }

    private static void TEMPprintUrlParts(URL url) {
        Informant.debug("-----------------------------");
        Informant.debug("URL: "      + url);
        Informant.debug("Protocol: " + url.getProtocol());
        Informant.debug("Host: "     + url.getHost());
        Informant.debug("Port: "     + url.getPort());
        Informant.debug("Path: "     + url.getPath());
        Informant.debug("File: "     + url.getFile());
        Informant.debug("Query: "    + url.getQuery());
        Informant.debug("-----------------------------");
    }

    /**
     * Returns a comparator which can compare two HttpCookies based on their 
     * path.  The cookies with the deeper path will be considered less than cookies
     * with shallower paths; cookies of equal depth are ordered by name.
     */
    public static Comparator getPathComparator() {
        // Lazily created without synchronization, so concurrent first calls may each build one;
        // they behave the same.
        if (s_comparator == null) {
            s_comparator = new Comparator() {
                public int compare(Object o1, Object o2) {
                    HttpCookie h1 = (HttpCookie)o1;
                    HttpCookie h2 = (HttpCookie)o2;
                    // Depth difference first puts deeper paths earlier; equal depth falls back to
                    // name, which throws on a null name.
                    if (h2.getPathDepth() != h1.getPathDepth()) {
                        return h2.getPathDepth() - h1.getPathDepth();
                    } else {
                        return h1.getName().compareTo(h2.getName());
                    }
                }
            };
        }
        return s_comparator;
    }
    
    private static Comparator s_comparator;
}
