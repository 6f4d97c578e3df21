/*
 * Turns a Document into XML bytes and rebuilds a Document from such bytes.
 * getPersistentBytesOfDocument picks a writer by format number: 1 gets a nested layout with
 * Request and RequestDeclaration elements, 2 and 3 share a flat layout, and any other number
 * throws. Both layouts are printed as UTF-8. createDocumentFromBytes decodes the bytes with the
 * caller's encoding, reads the fields by XPath, and rebuilds the request from the saved Url before
 * setting date, content type and charset. Both layouts put Url, Encoding and Base64EncodedContent
 * directly under Document, so the reader accepts either.
 */
package com.eldatra.wrap.document.main;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.other.dom.NodePrinter;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.document.request.BindingNotFoundException;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestDeclaration;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.TransformerException;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentSaver {

    /**
     * getPersistentBytesOfDocument does not accept this value and throws for 0.
     */
    public static final int HTML_FILE_FORMAT_VERSION = 0;

    /**
     * Formats 2 and 3 go through the same flat writer; only the FileFormat text differs.
     */
    public static final int PERSISTANT_FILE_FORMAT_VERSION = 2;

    public static final int LATEST_AB_FILE_FORMAT_VERSION = 3;

    /**
     * The encoding must name the charset the bytes were written in. Bytes from
     * getPersistentBytesOfDocument are UTF-8, so "UTF-8" is the matching value for them.
     */
    public static Document createDocumentFromBytes(byte[] savedDocumentBytes, String encoding) {

        Document document = null;

        String savedDocumentXmlString = null;
        try {
            // An unknown charset name is rethrown as FetchRuntimeException wrapping the
            // UnsupportedEncodingException.
            savedDocumentXmlString = new String(savedDocumentBytes, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new FetchRuntimeException(e);
        }

        try {

            // xml does not directly contain the document, instead it has bytes that need to be interpreted
            // based on the encoding, this avoids confusion over what the encoding is

            org.w3c.dom.Document xmlDoc = Nodes.parse(savedDocumentXmlString);
            // One CachedXPathAPI serves every query below, so the state it caches for xmlDoc is
            // reused instead of rebuilt for each selection.
            CachedXPathAPI m_xpathCache = new CachedXPathAPI();

            // grab the pieces of document
            String dateRetrieved = Nodes.getChildTextNodeValue(m_xpathCache.selectSingleNode(xmlDoc,
                    "//Document/DateRetrieved"));
            // //Document/Url matches only a Url placed directly under a Document element, so in
            // the format-1 layout the Url inside Request is not the one picked.
            String url = Nodes.getChildTextNodeValue(m_xpathCache.selectSingleNode(xmlDoc, "//Document/Url"));
            // These defaults apply when the element is absent. Format-1 files write no ContentType
            // or ContentSubtype, so they always read back as text/plain.
            String contentType = "text";
            Node contentTypeNode = m_xpathCache.selectSingleNode(xmlDoc, "//Document/ContentType");
            if (contentTypeNode != null) {
                contentType = Nodes.getChildTextNodeValue(contentTypeNode);
            }
            String contentSubtype = "plain";
            Node contentSubtypeNode = m_xpathCache.selectSingleNode(xmlDoc, "//Document/ContentSubtype");
            if (contentSubtypeNode != null) {
                contentSubtype = Nodes.getChildTextNodeValue(contentSubtypeNode);
            }
            String charset = Nodes.getChildTextNodeValue(m_xpathCache.selectSingleNode(xmlDoc, "//Document/Encoding"));
            String base64EncodedContent = Nodes.getChildTextNodeValue(m_xpathCache.selectSingleNode(xmlDoc,
                    "//Document/Base64EncodedContent"));
            // The content is stored as Base64 text, so any bytes survive the trip through XML and
            // come back unchanged here.
            byte[] contentBytes = EncodeUtil.decodeBase64ToBytes(base64EncodedContent);

            // build up document
            RequestDeclaration requestDeclaration = RequestDeclaration.newInstance(url);
            // The request is rebuilt from the saved Url, which both writers take from
            // getURLStringIncludingPostData.
            DocumentRequest docReq = requestDeclaration.makeRequest();
            // The saved Url is the one the document came from, which getURL reads back.
            if (url != null) {
                docReq.setRedirectedUrl(new URL(url));
            }
            document = new Document(contentBytes, docReq, null);
            document.setDateRetrieved(Dates.fromDateTimeString(dateRetrieved));
            document.setContentTypeSubtype(contentType, contentSubtype);
            document.setCharset(charset);

        } catch (TransformerException e) {
            // Errors from XPath evaluation and a malformed saved Url are both rethrown as
            // FetchRuntimeException.
            throw new FetchRuntimeException(e);
        } catch (MalformedURLException e) {
            throw new FetchRuntimeException(e);
        }

        return document;
    }

    public static byte[] getPersistentBytesOfDocument(Document a_doc, int fileFormatVersion) {

        Node xmlNode = null;
        if (fileFormatVersion == 1) {
            xmlNode = getPersistentNodeOfDocumentVersion1(a_doc, fileFormatVersion);
        } else if (fileFormatVersion == LATEST_AB_FILE_FORMAT_VERSION
                || fileFormatVersion == PERSISTANT_FILE_FORMAT_VERSION) {
            xmlNode = getPersistentNodeOfDocumentVersion3(a_doc, fileFormatVersion);
        } else {
            throw new FetchRuntimeException("Unexpected File Format Version: " + fileFormatVersion);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The output is always UTF-8, whatever the document's own charset is. That charset is
        // stored as text in the Encoding element instead.
        NodePrinter.print(byteArrayOutputStream, xmlNode, "UTF-8", false, false);
        byte[] newFileByte = byteArrayOutputStream.toByteArray();
        return newFileByte;
    }

    /**
     * Writes the nested layout with FileFormat set to "1". The same Url is written three times:
     * under Document, Request and RequestDeclaration. Method is always GET, and RedirectedUrl and
     * ResponseCode are written empty.
     */
    private static Node getPersistentNodeOfDocumentVersion1(Document a_doc, int fileFormatVersion) {

        org.w3c.dom.Document doc = Nodes.newDocument();

        Element docNode = doc.createElement("Document");
        docNode.appendChild(Nodes.newElement(doc, "FileFormat", "1"));

        try {
            docNode.appendChild(Nodes.newElement(doc, "DateRetrieved", Dates.toDateTimeString(a_doc.getDateRetrieved())));

            Element reqNode = doc.createElement("Request");
            docNode.appendChild(reqNode);
            reqNode.appendChild(Nodes.newElement(doc, "Method", "GET"));
            reqNode.appendChild(Nodes.newElement(doc, "Url", a_doc.getURLStringIncludingPostData()));
            reqNode.appendChild(Nodes.newElement(doc, "RedirectedUrl", ""));
            reqNode.appendChild(Nodes.newElement(doc, "ResponseCode", ""));

            Element reqDecNode = doc.createElement("RequestDeclaration");
            reqNode.appendChild(reqDecNode);
            reqDecNode.appendChild(Nodes.newElement(doc, "Method", "GET"));
            reqDecNode.appendChild(Nodes.newElement(doc, "Url", a_doc.getURLStringIncludingPostData()));

            docNode.appendChild(Nodes.newElement(doc, "Url", a_doc.getURLStringIncludingPostData()));
            docNode.appendChild(Nodes.newElement(doc, "Encoding", a_doc.getCharset()));
            docNode.appendChild(Nodes.newElement(doc, "Base64EncodedContent", a_doc.getContentAsBytesBase64Encoded()));

        } catch (BindingNotFoundException e) {
            throw new FetchRuntimeException(e);
        }

        return docNode;
    }

    /**
     * Writes every field as a direct child of Document, at the same paths createDocumentFromBytes
     * queries. FileFormat holds the number passed in, which is 2 or 3 from the public entry point.
     */
    private static Node getPersistentNodeOfDocumentVersion3(Document a_doc, int fileFormatVersion) {

        org.w3c.dom.Document doc = Nodes.newDocument();
        Element docNode = doc.createElement("Document");

        try {
            docNode.appendChild(Nodes.newElement(doc, "FileFormat", String.valueOf(fileFormatVersion)));
            docNode.appendChild(Nodes.newElement(doc, "DateRetrieved", Dates.toDateTimeString(a_doc
                    .getDateRetrieved())));
            docNode.appendChild(Nodes.newElement(doc, "Url", a_doc.getURLStringIncludingPostData()));
            docNode.appendChild(Nodes.newElement(doc, "ContentType", a_doc.getContentType()));
            docNode.appendChild(Nodes.newElement(doc, "ContentSubtype", a_doc.getContentSubtype()));
            docNode.appendChild(Nodes.newElement(doc, "Encoding", a_doc.getCharset()));
            docNode.appendChild(Nodes.newElement(doc, "Base64EncodedContent", a_doc
                    .getContentAsBytesBase64Encoded()));

        } catch (BindingNotFoundException e) {
            throw new FetchRuntimeException(e);
        }

        return docNode;
    }
}
