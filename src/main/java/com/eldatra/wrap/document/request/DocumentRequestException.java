package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchCheckedException;
import com.eldatra.other.dom.XmlOptions;

import java.io.FileNotFoundException;
import java.net.UnknownHostException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** DocumentRequestException is an exception raised for a document request.
    It is also an implementation of a RequestOutcome.
 */
public class DocumentRequestException extends FetchCheckedException implements RequestOutcome {

    /**
     * Shared by every instance; the request declaration is left out while cookies, response code,
     * headers and bindings are included in the details.
     */
    private static final XmlOptions s_options;
    static {
        s_options = new XmlOptions();
        s_options.put("IncludeCookiesSent", true);
        s_options.put("IncludeResponseCode", true);
        s_options.put("IncludeResponseHeader", true);
        s_options.put("IncludeRequestDeclaration", false);
        s_options.put("IncludeBindings", true);
    }

    /**
     * Builds a message prefix from the response code and the exception type, for example "404  Not
     * Found:"; returns null when neither applies.
     */
    private static String buildAdditionalMessage(Exception e, DocumentRequest request) {
        String msg = null;
        // -1 means no response code was received
        if (request.getResponseCode() != -1) {
            msg = String.valueOf(request.getResponseCode());
        }
        if ((e instanceof FileNotFoundException) ||
            (e instanceof UnknownHostException)) {
            if (msg == null) {
                msg = "";
            } else {
                // Two spaces separate the response code from the label.
                msg +="  ";
            }
            if (e instanceof FileNotFoundException) {
                msg+="Not Found:";
            } else if (e instanceof UnknownHostException) {
                msg+="Unknown host:";
            }
        }
        return msg;
    }

    private DocumentRequest m_request;

    /** Creates a DocumentRequestException wrapping the given exception. */
    public DocumentRequestException(Exception e, DocumentRequest request) {
        super(buildAdditionalMessage(e, request), e);
        m_request = request;
    }

    /** Creates a DocumentRequestException with the given message. */
    public DocumentRequestException(String s, DocumentRequest request) {
        super(s);
        m_request = request;
    }

    // *** Property Accessors ***

    public DocumentRequest getRequest() { return m_request; }

    /** Returns a node containing the details of the request in question. */
    protected Node getDetailsAsXmlNode(String typeName, Document document, XmlOptions options) {
        // Defaults the element name to "Details" when none is given.
        if (typeName == null) typeName = "Details";
        Element rootNode = document.createElement(typeName);
        // The caller's options are ignored; s_options always governs what is written.
        rootNode.appendChild(getRequest().toXmlNode(null, document, s_options));
        return rootNode;
    }

    protected boolean shouldIncludeStackTrace() { return true; }
}
