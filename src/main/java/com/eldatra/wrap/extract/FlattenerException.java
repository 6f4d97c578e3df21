package com.eldatra.wrap.extract;

import com.eldatra.common.error.FetchCheckedException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestOutcome;

import org.w3c.dom.Element;

public class FlattenerException extends FetchCheckedException
    implements RequestOutcome
{

    /**
     * Shared fixed options for the detail XML; the options passed to getDetailsAsXmlNode are
     * ignored.
     */
    private static final XmlOptions s_options;

    private ExtractedNode m_node;

    public FlattenerException(Throwable t, ExtractedNode node)
    {
        super(t);
        m_node = node;
    }

    /**
     * The node may be null, as when flatten rejects a null or empty input; getIdt and the
     * accessors built on it then throw NullPointerException.
     */
    public FlattenerException(String s, ExtractedNode node)
    {
        super(s);
        m_node = node;
    }

    public ExtractedNode getExtractedNode()
    {
        return m_node;
    }

    /**
     * Gets the IDT associated with this exception.
     *
     * @return idt
     */
    public Idt getIdt()
    {
        return getExtractedNode().getIdt();
    }

    /**
     * Gets the document associated with this exception.
     *
     * @return document
     */
    public Document getDocument()
    {
        return getIdt().getDocument();
    }

    /**
     * Gets the request associated with this exception.
     *
     * @return request
     */
    public DocumentRequest getRequest()
    {
        return getIdt().getRequest();
    }

    /**
     * Gets the wrapper associated with this exception.
     *
     * @return wrapper
     */
    public Wrapper getWrapper()
    {
        return this.getIdt().getWrapper();
    }

    /**
     * Gets the exception details as an XML node.
     *
     * @return exception details
     */
    protected org.w3c.dom.Node getDetailsAsXmlNode(String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options)
    {
        if (nodeName == null) {
            nodeName = "Details";
        }
        Element rootNode = xmlDoc.createElement(nodeName);
        if (getExtractedNode() == null) {
            return rootNode;
        }
        // All four parts use s_options, so the caller's options never change how much detail is
        // written.
        rootNode.appendChild(getExtractedNode().toXmlNode(null, xmlDoc, s_options));
        rootNode.appendChild(getWrapperAsXmlNode(null, xmlDoc, s_options));
        rootNode.appendChild(getRequest().toXmlNode(null, xmlDoc, s_options));

        Document document = getDocument();
        if (document != null) {
            rootNode.appendChild(document.toXmlNode(null, xmlDoc, s_options));
        }

        return rootNode;
    }

    /**
     * Gets the wrapper that caused this exception as an XML node.
     *
     * @param nodeName nodeName
     * @param xmlDoc xmlDoc
     * @param options options
     * @return xml node
     */
    public org.w3c.dom.Node getWrapperAsXmlNode(String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options)
    {
        if (nodeName == null) {
            nodeName = "Wrapper";
        }
        String wrapperString = "";
        if (getWrapper() != null) {
            wrapperString = getWrapper().toDisplayString();
        }

        return Nodes.newElement(xmlDoc, nodeName, wrapperString);
    }

    protected boolean shouldIncludeStackTrace()
    {
        return true;
    }

    static {
        // IncludeBindings is put twice; the later false value is the one that stays.
        s_options = new XmlOptions();
        s_options.put("IncludeCookiesSent", true);
        s_options.put("IncludeResponseHeader", false);
        s_options.put("IncludeRequestDeclaration", false);
        s_options.put("IncludeBindings", true);
        s_options.put("IncludeDateRetrieved", true);
        s_options.put("IncludeBindings", false);
        s_options.put("IncludeUrl", false);
        s_options.put("IncludeContent", false);
        s_options.put("IncludeRequest", false);
        s_options.put("IncludeHeader", true);
    }

}
