package com.eldatra.wrap.document.request.history;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 *         <p>
 *         An object-representation of an HTTP request.
 * 
 *         </p>
 */
public class HttpRequest {

    /**
     * Create a new <code>HttpRequest</code> based on the values contained in <code>connection</code>.
     * @param connection the <code>HttpUrlConnection</code> to extract the values from.
     * @param requestString the string sent with the request.
     * @return the new <code>HttpRequest</code>.
     */
    public static HttpRequest newInstance(HttpURLConnection connection, String requestString) {
        HttpRequest request = new HttpRequest();
        
        // The request method, URL and headers are read from the connection as they stand when this
        // is called.
        request.setType(connection.getRequestMethod());
        request.setUrlString(connection.getURL().toExternalForm());
        request.setRequestString(requestString);
        
        // Header values are lists; they are joined with ", " into one string, so values a and b
        // give "a, b".
        for (Iterator i = connection.getRequestProperties().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            List values = (List) entry.getValue();
            String valuesString = StringUtils.join(values.iterator(), ", ");
            
            request.setProperty(name, valuesString);
        }
        
        return request;
    }

    /**
     * The type of request this is - GET, POST, etc.
     */
    private String m_type = "";

    /**
     * The url for this request.
     */
    private String m_urlString = "";

    /**
     * The string used by a POST method request.
     */
    private String m_requestString = "";

    /**
     * A mapping of all request headers that were sent out with this request. The
     * keys and values of this map are <code>String</code>s.
     */
    private Map m_propertyMap = new HashMap();

    /**
     * Get the type of request this is - GET, POST, etc.
     * 
     * @return the type of request this is.
     */
    public String getType() {
        return m_type;
    }

    /**
     * Set the type of request this is - GET, POST, etc.
     * 
     * @param type the type of request this is.
     */
    public void setType(String type) {
        m_type = type;
    }

    /**
     * Get the url for this request.
     * 
     * @return the url for this request.
     */
    public String getUrlString() {
        return m_urlString;
    }

    /**
     * Set the url for this request.
     * 
     * @param urlString the url for this request.
     */
    public void setUrlString(String urlString) {
        m_urlString = urlString;
    }

    /**
     * Get the string used by a POST method request.
     * 
     * @return the string used by a POST method request.
     */
    public String getRequestString() {
        return m_requestString;
    }

    /**
     * Set the string used by a POST method request.
     * 
     * @param requestString the string used by a POST method request.
     */
    public void setRequestString(String requestString) {
        m_requestString = requestString;
    }

    /**
     * Get a <code>List</code> of every known request header.
     * 
     * @return a <code>List</code> of every known request header.
     */
    public List getPropertyNames() {
        // The names are copied and sorted, so callers get a fresh sorted list and changing it does
        // not touch the map.
        List nameList = new ArrayList(m_propertyMap.keySet());
        Collections.sort(nameList);

        return nameList;
    }

    /**
     * Get the <code>String</code> value associated with the specified <code>name</code>.
     * @param name the header name.
     * @return the <code>String</code> value associated with the <code>name</code>.
     */
    public String getProperty(String name) {
        // A null name is mapped to the empty string in every method, so null and "" refer to the
        // same entry.
        if (name == null) {
            name = "";
        }

        return (String) m_propertyMap.get(name);
    }

    /**
     * Associate the specified <code>value</code> with the given <code>name</code>.
     * @param name the header name.
     * @param value the header value.
     * @return the existing value that was replaced.
     */
    public String setProperty(String name, String value) {
        if (name == null) {
            name = "";
        }

        // A null value is stored as "", so getProperty returns null only for an unknown name.
        if (value == null) {
            value = "";
        }

        return (String) m_propertyMap.put(name, value);
    }

    /**
     * Remove the specified <code>name</code> and its associated <code>value</code>.
     * @param name the header name to remove.
     * @return the associated <code>value</code> that was removed.
     */
    public String removeProperty(String name) {
        if (name == null) {
            name = "";
        }

        return (String) m_propertyMap.remove(name);
    }

    /**
     * Remove all of the request headers.
     */
    public void clearProperties() {
        m_propertyMap.clear();
    }
}
