package com.eldatra.wrap.document.request.history;

import java.net.HttpURLConnection;
import java.util.Date;

/**
 * 
 *         <p>
 *         An object-representation of an HTTP request and its associated
 *         response.
 * 
 *         </p>
 */
public class HttpTransaction {

    /**
     * The <code>HttpRequest</code> associated with this
     * <code>HttpTransaction</code>.
     */
    private HttpRequest m_request = null;

    /**
     * The <code>HttpResponse</code> associated with this
     * <code>HttpTransaction</code>.
     */
    private HttpResponse m_response = null;

    /**
     * The time that the transaction was executed.
     */
    private Date m_timeExecuted = null;

    /**
     * Default Constructor.
     */
    public HttpTransaction() {
    }

    /**
     * Full Constructor
     * 
     * @param ucon the connection of the request that was issued.
     * @param requestString the string sent with the request.
     */
    public HttpTransaction(HttpURLConnection ucon, String requestString) {
        // The default constructor leaves the request, response and time null, and only the request
        // is filled here.
        this();
        setRequest(ucon, requestString);
    }

    /**
     * Set the <code>request</code> that was issued.
     * 
     * @param ucon the connection of the request that was issued.
     * @param requestString the string sent with the request.
     */
    public void setRequest(HttpURLConnection ucon, String requestString) {
        // Each call makes a new HttpRequest from the connection, which discards edits made to the
        // previous one.
        m_request = HttpRequest.newInstance(ucon, requestString);
    }

    /**
     * Get the <code>request</code> that was issued.
     * 
     * @return the <code>request</code> that was issued.
     */
    public HttpRequest getRequest() {
        return m_request;
    }

    /**
     * Set the <code>response</code> that was received.
     * 
     * @param ucon the connection the response was received from.
     */
    public void setResponse(HttpURLConnection ucon) {
        // This may throw FetchRuntimeException, because HttpResponse.newInstance wraps an
        // IOException from reading the status.
        m_response = HttpResponse.newInstance(ucon);
    }

    /**
     * Get the <code>response</code> that was received.
     * 
     * @return the <code>response</code> that was received.
     */
    public HttpResponse getResponse() {
        return m_response;
    }

    /**
     * Set the time that this transaction was executed.
     * 
     * @param timeExecuted the time that this transaction was executed.
     */
    public void setTimeExecuted(Date timeExecuted) {
        // The time is never set by either constructor, so it stays null until this method is
        // called.
        m_timeExecuted = timeExecuted;
    }

    /**
     * Get the time that this transaction was executed.
     * 
     * @return the time that this transaction was executed.
     */
    public Date getTimeExecuted() {
        return m_timeExecuted;
    }
}
