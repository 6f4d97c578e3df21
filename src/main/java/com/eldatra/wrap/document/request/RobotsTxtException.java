/*
 * Builds the refusal message for a request that robots.txt blocks, naming either the original or
 * the redirected URL, and reports the exception without a stack trace.
 */
package com.eldatra.wrap.document.request;

/**
 * Exception thrown when robots.txt disallows fetching a document. This can be relaxed by setting
 * <code>RobotsTxtManager.setRespectRobotsTxt(false)</code>
 */
public class RobotsTxtException extends DocumentRequestException {

    public RobotsTxtException(DocumentRequest request) {
        super(RobotsTxtException.getMessage(request, false), request);
    }

    public RobotsTxtException(DocumentRequest request, boolean forRedirectedUrl) {
        super(RobotsTxtException.getMessage(request, forRedirectedUrl), request);
    }

    private static String getMessage(DocumentRequest request, boolean forRedirectedUrl) {
        String msg = "Robots.txt specifies that this document is not allowed to be fetched.\n";
        // The one-argument constructor passes false, so only the two-argument form reports the
        // redirected URL.
        if (forRedirectedUrl){
            msg = msg + " - Redirected URL: " + request.getRedirectedUrl().toExternalForm();
        } else {
            try {
                msg = msg + " - URL: " + request.getUrlString();
            } catch (BindingNotFoundException e) {
                msg = msg + " - URL: " + request.getRequestDeclaration().getUrl().getValue();
            }
        }
        return msg + "\n";
    }

    protected boolean shouldIncludeStackTrace() {
        return false;
    }
}
