package com.eldatra.wrap.document.request.history;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.IOException;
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
 *         An object-representation of an HTTP response.
 * 
 *         </p>
 */
public class HttpResponse {

    /**
     * The status code for this response.
     */
    private String m_statusCode = "";

    /**
     * The status message for this response.
     */
    private String m_statusMessage = "";

    /**
     * A mapping of all response headers that were sent with this response. The
     * keys and values of this map are <code>String</code>s.
     */
    private Map m_propertyMap = new HashMap();

    /**
     * The body of this response or <code>null</code> if none was presented.
     */
    private String m_body = null;

    /**
     * Create a new <code>HttpResponse</code> based on the values contained in <code>connection</code>.
     * @param connection the <code>HttpUrlConnection</code> to extract the values from.
     * @return the new <code>HttpResponse</code>.
     */
    public static HttpResponse newInstance(HttpURLConnection connection) {
        HttpResponse response = new HttpResponse();
        
        // Reading the status code may make the connection send the request; an IOException is
        // rethrown unchecked.
        try {
            response.setStatusCode(String.valueOf(connection.getResponseCode()));
            response.setStatusMessage(connection.getResponseMessage());
        } catch (IOException e) {
            throw new FetchRuntimeException(e);
        }
        
        // The key of the status line in getHeaderFields can be null, and setProperty stores it
        // under the "" name.
        for (Iterator i = connection.getHeaderFields().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            List values = (List) entry.getValue();
            // Repeated headers are joined with ", ", so two Set-Cookie values become one string.
            String valuesString = StringUtils.join(values.iterator(), ", ");
            
            response.setProperty(name, valuesString);
        }
        
        return response;
    }
    
    /**
     * Get the status code for this response.
     * 
     * @return the status code for this response.
     */
    public String getStatusCode() {
        return m_statusCode;
    }

    /**
     * Set the status code for this response.
     * 
     * @param statusCode the status code for this response.
     */
    public void setStatusCode(String statusCode) {
        m_statusCode = statusCode;
    }

    /**
     * Get the status message for this response.
     * 
     * @return the status message for this response.
     */
    public String getStatusMessage() {
        return m_statusMessage;
    }

    /**
     * Set the status message for this response.
     * 
     * @param statusMessage the status message for this response.
     */
    public void setStatusMessage(String statusMessage) {
        m_statusMessage = statusMessage;
    }

    /**
     * Get a <code>List</code> of every known response header.
     * 
     * @return a <code>List</code> of every known response header.
     */
    public List getPropertyNames() {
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
     * Remove all of the response headers.
     */
    public void clearProperties() {
        m_propertyMap.clear();
    }

    /**
     * Sort the specified <code>List</code> in a suitable order for viewing.
     * That is to say, any <code>null</code> values should not be placed in
     * lexicographical order with other non-<code>null</code> values.
     * 
     * @param aList the <code>List</code> to sort.
     */
    public static void sortListContainingNulls(List aList) {
        // count how many null values there are
        int nullCount = 0;

        // Each indexOf searches again from the front, so this loop runs once per null; [b, null,
        // a, null] counts 2.
        for (int index = aList.indexOf(null); index != -1; index = aList
                .indexOf(null)) {
            aList.remove(index);
            nullCount++;
        }

        // sort non-null objects
        Collections.sort(aList);

        // add the null values back to the top of the list
        for (int i = 0; i < nullCount; i++) {
            // Inserting at index 0 places every null ahead of the sorted values, so [b, null, a]
            // becomes [null, a, b].
            aList.add(0, null);
        }
    }
}
