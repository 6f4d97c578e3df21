package com.eldatra.wrap.document.request.history;

import com.eldatra.common.error.FetchRuntimeException;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 *         <p>
 *         An object-representation of the changes that should be made to an HTTP
 *         request. Some fields (such as request type and url) cannot be
 *         modified.
 * 
 *         </p>
 */
public class HttpRequestModification {

    /**
     * The string used by a POST method request or <code>null</code> if the
     * request string is not modified.
     */
    private String m_newRequestString;

    /**
     * A mapping of all new request headers that will be used for this
     * modification. The keys and values of this map are <code>String</code>s.
     */
    private Map m_newRequestPropertyMap = new HashMap();

    /**
     * Get the string used by a POST method request or <code>null</code> if the
     * request string is not modified.
     * 
     * @return the string used by a POST method request.
     */
    public String getNewRequestString() {
        return m_newRequestString;
    }

    /**
     * Set the string used by a POST method request.
     * 
     * @param requestString the string used by a POST method request.
     */
    public void setNewRequestString(String requestString) {
        m_newRequestString = requestString;
    }

    /**
     * Get a <code>Map</code> whose keys are the name of request headers and
     * whose values are the new values for the header.
     * 
     * @return a <code>Map</code> whose keys are the name of request headers
     *         and whose values are the new values for the header.
     * @see URLConnection#getRequestProperties()
     */
    public Map getNewRequestPropertyMap() {
        return m_newRequestPropertyMap;
    }

    /**
     * Set the specified <code>name</code>/<code>value</code> pair as one
     * that will be used in the request property modification.
     * 
     * @param name the name of the new request property to set.
     * @param value the value of the new request property to set.
     */
    public void addNewRequestProperty(String name, String value) {
        m_newRequestPropertyMap.put(name, value);
    }

    /**
     * Remove the specified new request property from this <code>HttpRequestModification</code>.
     * 
     * @param name the name of the new request property to remove from this
     *            <code>HttpRequestModification</code>.
     */
    public void removeNewRequestProperty(String name) {
        m_newRequestPropertyMap.remove(name);
    }

    /**
     * Modify the specified <code>requestString</code> according to this
     * HttpRequestModification.
     * 
     * @param requestString the request string to modify.
     * @param ucon the <code>URLConnection</code> corresponding to the
     *            <code>requestString</code>.
     * @return the request string, as possibly modified by this
     *         <code>HttpRequestModification</code>.
     */
    public String modifyRequestString(String requestString, URLConnection ucon) {
        // Null means the request string was not changed, so the original is kept whatever the
        // method is.
        if (getNewRequestString() == null) {
            // no new request string was set, keep the original one
            return requestString;
        } else if (!(((HttpURLConnection) ucon).getRequestMethod()
                .equals("POST"))) {
            throw new FetchRuntimeException(
                    "Modification of Request String is only allowed for HTTP Post requests.");
        } else {
            return getNewRequestString();
        }
    }

    /**
     * Create the new request properties that will be submitted with the specified
     * <code>URLConnection</code>.
     * 
     * @param ucon the <code>URLConnection</code> that will be modified by this
     *            <code>HttpRequestModification</code>.
     */
    public void modifyRequestProperties(URLConnection ucon) {
        // this set is a copy of the keyset in case the backing map is modified
        Set oldPropertySet = new HashSet(ucon.getRequestProperties().keySet());

        for (Iterator i = getNewRequestPropertyMap().entrySet().iterator(); i
                .hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            String propertyName = (String) entry.getKey();
            String propertyValue = (String) entry.getValue();

            // setRequestProperty replaces every existing value for this name with the single new
            // one.
            ucon.setRequestProperty(propertyName, propertyValue);

            // Whatever is left in the set after this loop is a header that no longer appears in
            // the modification.
            oldPropertySet.remove(propertyName);
        }

        for (Iterator oldPropertyIterator = oldPropertySet.iterator(); oldPropertyIterator
                .hasNext();) {
            String propertyName = (String) oldPropertyIterator.next();

            // Setting a null value overwrites each header the user removed, as no removal method
            // is called on the connection.
            ucon.setRequestProperty(propertyName, null);
        }
    }
}
