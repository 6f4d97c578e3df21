/*
 * Runs an XSLT stylesheet, held as text, over a document's text and wraps the output in a new
 * TransformedDocument. apply first checks the input format against the operation type, then builds
 * a transformer from the JDK's built-in factory and writes the result to a string. If that string
 * parses as XML, the result is a DOM-backed document; otherwise it is a plain-text document with a
 * numeric format code. Transformer and I/O failures surface as FetchRuntimeException, so callers
 * only handle InvalidFormatException.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.common.util.misc.Html;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.TransformedDocument;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ApplyXslOperation extends AbstractRestructureOperation
{
    public static final String NEWLINE = Fetch.LINE_SEPARATOR;
    
    /**
     * Default stylesheet: its single template matches the root and has an empty body, so it emits
     * no output until the text is replaced through setXslString.
     */
    private String m_xslString = 
    	"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">" + NEWLINE +
    		"<xsl:template match = \"/\" >" + NEWLINE + 
    		"</xsl:template>" + NEWLINE +
    	"</xsl:stylesheet>";
    
    ApplyXslOperation()
    {
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        ApplyXslOperation copy = (ApplyXslOperation) super.clone();
        // The copy is filled through the setter, so a change event fires on the copy as well.
        copy.setXslString(getXslString());
        return (copy);
    }
    
    public String getXslString()
    {
        return m_xslString;
    }
    
    public void setXslString(String a_xslString)
    {
        m_xslString = a_xslString;
        fireChangeEventOccurred();
    }
    
    /**
     * apply below transforms the whole document text at once rather than node by node, so this
     * per-node hook only raises a runtime error.
     */
    protected void applyToNode(Node a_node, Operation.Context a_context)
    {
        throw new FetchRuntimeException("Should not get here.");
    }
    
    public TransformedDocument apply(
    		TransformedDocument a_docBefore, 
    		Set a_nodesAffectedBefore, 
    		Set a_nodesAffectedAfter)
    	throws InvalidFormatException
    {
        // The format is checked before any stylesheet is compiled, so an unsupported input fails
        // fast without XSLT work.
        if (! getType().getInputFormatsAccepted().contains(a_docBefore.getFormat()))
        {
            throw new InvalidFormatException(this, a_docBefore);
        }
        
        try
        {
	        // The JDK's own factory: the Xalan one on the class path rejects the attributes below.
	        TransformerFactory tFactory = TransformerFactory.newInstance(
	        		"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
	        // Both attributes are set on the factory before newTransformer, so the stylesheet
	        // compiled below is built under them.
	        tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
	        tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
	        Transformer transformer = tFactory.newTransformer(
	        		new StreamSource(new StringReader(getXslString())));
	        
	        StringWriter writer = new StringWriter();
	        StringReader reader = new StringReader(a_docBefore.getText());
	        
	        transformer.transform(new StreamSource(reader), new StreamResult(writer));
	        
	        // Closing a StringWriter has no effect, so toString below still returns all the
	        // output.
	        writer.close();
	        reader.close();
	        
	        String newDocText = writer.toString();
	        
	        TransformedDocument newDoc;
	        
	        try
	        {
	            // Catching Throwable sends any parse failure, including a runtime error, to the
	            // text-format branch below.
	            Document xmlDoc = Nodes.parse(newDocText, true);
	            newDoc = new TransformedDocument(xmlDoc);
	        }
	        catch (Throwable t)
	        {
	            // Not parseable as XML: format 2 if HTML text is found, otherwise format 1
	            int docFmt = 1;
	            
	            if (! Html.getHtmlText(newDocText).equals(""))
	            {
	                docFmt = 2;
	            }
	            
	            newDoc = new TransformedDocument(docFmt, newDocText);
	        }
	        
	        return (newDoc);
        }
        catch (IOException e)
        {
        	// Only writer.close() and reader.close() are declared to throw IOException here.
        	throw new FetchRuntimeException(e);
        }
        catch (TransformerConfigurationException e)
        {
        	throw new FetchRuntimeException(e);
        }
        catch (TransformerException e)
        {
        	throw new FetchRuntimeException(e);
        }
    }
}
