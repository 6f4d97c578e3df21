/*
 * Signals that a document request was refused as unauthorized, carrying a fixed message and the
 * request, and answering false to shouldIncludeStackTrace.
 */
package com.eldatra.wrap.document.request;

public class NotAuthorizedException extends DocumentRequestException {

    public NotAuthorizedException(DocumentRequest request) {
        super(getMessage(request), request);
    }
    
    private static String getMessage(DocumentRequest request) {
        return "Not authorized.";
    }

    protected boolean shouldIncludeStackTrace() {
        return false;
    }

}
