package com.eldatra.wrap.extract;

import com.eldatra.common.error.FetchCheckedException;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestOutcome;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// <code>IdtValidationException</code> describes data in an <code>Idt</code>
// that has failed its validation rules.
public class IdtValidationException extends FetchCheckedException implements RequestOutcome {

    //
    // Static Members
    private static final XmlOptions s_options = new XmlOptions();
    /**
     * Holds the Idt whose data failed validation; every accessor reads through it.
     */
    private Idt m_idt;                // the <code>Idt</code> that could not be validated

    static {
        s_options.put("IncludeDateRetrieved", true);
        s_options.put("IncludeBindings", false);
        s_options.put("IncludeUrl", true);
        s_options.put("IncludeContent", false);
        s_options.put("IncludeRequest", false);
        s_options.put("IncludeHeader", false);
        s_options.put("IncludeDocument", true);
        s_options.put("IncludeFailedRules", true);
    }

    //
    // Constructors

    /**
     * Creates a new <code>IdtValidationException</code> with the specified
     * information.
     *
     * @param exception  the wrapped exception (or null if no wrapped exception).
     * @param idt        the <code>Idt</code> that resulted in the exception
     */
    public IdtValidationException(Exception exception, Idt idt) {
        super(exception);
        m_idt = idt;
    }

    /**
     * Creates a new <code>IdtValidationException</code> with the specified message.
     *
     * @param message     the exception message.
     * @param idt         the <code>Idt</code> that resulted in the exception
     */
    public IdtValidationException(String message, Idt idt) {
        super(message);
        m_idt = idt;
    }

    //
    // getters/setters

    /**
     * Returns the idt for which the validation error occurred.
     */
    public Idt getIdt() {
        return m_idt;
    }

    //
    // RequestOutcome Implementation

    /**
     * Returns a <code>DocumentRequest</code> associated with the exception.
     *
     * @return the <code>DocumentRequest</code> of the <code>Idt</code>.
     */
    public DocumentRequest getRequest() {
        // Fails if the exception was created with a null Idt.
        return getIdt().getRequest();
    }

    /**
     * Returns an Xml node describing the exception, containing the Xml form of the
     * <code>Idt</code> with its document and failed rules.
     *
     * @return the details node.
     */
    protected Node getDetailsAsXmlNode(String elementName, org.w3c.dom.Document document, XmlOptions options) {
        if (elementName == null) {
            elementName = "Details";
        }
        Element e = document.createElement(elementName);

        // A null element name makes the Idt use its default "ExtractedData" tag. The caller's
        // options are ignored in favour of s_options.
        e.appendChild(getIdt().toXmlNode(null, document, s_options));
        return e;
    }

    /**
     * Whether stack trace information should be included in the details.
     *
     * @return whether the stacktrace should be included.
     */
    protected boolean shouldIncludeStackTrace() {
        // A validation failure describes the data, not a code fault, so no stack trace is
        // included.
        return false;
    }
}
