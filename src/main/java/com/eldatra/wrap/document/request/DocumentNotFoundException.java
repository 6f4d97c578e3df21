package com.eldatra.wrap.document.request;

/** This is used to express that the desired document was not found.
 */
public class DocumentNotFoundException extends DocumentRequestException {

    /** Creates a DocumentNotFoundException wrapping the given exception. */
    public DocumentNotFoundException(Exception exception, DocumentRequest request) {
        super(exception, request);
    }

    /** Creates a DocumentNotFoundException with the given message. */
    public DocumentNotFoundException(String s, DocumentRequest request) {
        super(s, request);
    }

    /**
     * A missing document is an expected outcome, so no stack trace is included.
     */
    protected boolean shouldIncludeStackTrace() { return false; }
}
