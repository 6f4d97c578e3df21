/*
 * Wraps one new empty DOM document, created when the object is built, into which the engine
 * appends its output.
 */
package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import com.eldatra.other.dom.Nodes;

import org.w3c.dom.Document;

public class TransformedDocument {

    private Document m_xmlDocument;

    public Document getXmlDocument() {
        return m_xmlDocument;
    }

    public TransformedDocument() {
        m_xmlDocument = Nodes.newDocument();
    }

}
