package com.eldatra.wrap.document.request;

/**
 * This is thrown when the request times out.
 */
public class RequestTimedOutException extends DocumentRequestException {

    public RequestTimedOutException(DocumentRequest request) {
        // The timeout is divided by 1000.0, so a value of 2500 is reported as "2.5 seconds".
        super("Timed out fetching document. Waited for " + (request.getInstanceTimeout() / 1000.0) + " " +
              "seconds. ", request);
    }

    /**
     * @return   Always returns false.
     */
    protected boolean shouldIncludeStackTrace() {
        return false;
    }
}
