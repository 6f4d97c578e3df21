package com.eldatra.xmltransformer.gui.controls;

import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

import org.apache.commons.lang.StringUtils;

/**
 * Special version of an XPathTextField that allows for the inclusion of more than one XPath expression separated by
 * commas.  The expressions are kept in the XPathNodeRetriever of this field.
 */
public class CommaSeparatedXPathNodeRetrieverField extends XPathTextField {
    // Constants
    private static final String COMMA_SEPARATOR = ",";

    // Instance variables
    private XPathNodeRetriever m_nodeRetriever;
    private EventListenerList m_eventListenerList = new EventListenerList();
    private boolean m_updatingFromDocument = false;

    /**
     * Constructs a new instance of CommaSeparatedXPathNodeRetrieverField.
     */
    public CommaSeparatedXPathNodeRetrieverField(XPathTextField contextXPathTextField) {
        super(contextXPathTextField);

        // Set up the Listener to listen for changes to the Text of the Field
        DocumentListener documentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { xPathTextFieldChanged(); }
            public void removeUpdate(DocumentEvent e) { xPathTextFieldChanged(); }
            public void changedUpdate(DocumentEvent e) { xPathTextFieldChanged(); }
        };
        // Every edit to the text, whether typed or set by code, goes through
        // xPathTextFieldChanged.
        super.getDocument().addDocumentListener(documentListener);
    } // End constructor

    // Listener methods - Accessors
    public EventListenerList getEventListenerList() {
        return m_eventListenerList;
    }

    // Listener methods - Mutators
    public void addChangeListener(ChangeListener listener) {
        getEventListenerList().add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        getEventListenerList().remove(ChangeListener.class, listener);
    }
    
    /**
     * Listener arrays hold pairs of class and listener, so the loop steps by 2 and reads the
     * listener at i+1.
     */
    private void fireChangeEventOccurred() {
        ChangeEvent event = null;
        
        // Guaranteed to return a non-null array
        Object[] listeners = getEventListenerList().getListenerList();

        // Process the listeners last to first, notifying those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ChangeListener.class) {
                // Lazily create the event
                if (event == null) {
                    event = new ChangeEvent(this);
                }
                
                ((ChangeListener)listeners[i+1]).stateChanged(event);
            }
        }
    } // End fireChangeEventOccurred()

    // Accessors
    public XPathNodeRetriever getNodeRetriever() {
        return m_nodeRetriever;
    }

    // Mutators
    public void setNodeRetriever(XPathNodeRetriever nodeRetriever) {
        // Only do an update and firing of various listeners if this is a different instance
        if (m_nodeRetriever != nodeRetriever) {
            m_nodeRetriever = nodeRetriever;
            if (m_nodeRetriever == null) {
                // An empty list clears the text; passing null here would throw in
                // setXPathStringList.
                setXPathStringList(new ArrayList());
            } else {
                setXPathStringList(m_nodeRetriever.getXPathStrings());
            }
        }
    } // End setNodeRetriever(XPathNodeRetriever)
    
    public List getXPathStringList() {
        if (getNodeRetriever() == null) {
            // Null here, unlike the empty text, means no retriever has been created yet.
            return null;
        } else {
            return getNodeRetriever().getXPathStrings();
        }
    }

    public void setXPathStringList(List xPathStringList) {
        XPathNodeRetriever nodeRetriever = getNodeRetriever();
        // A retriever is only created once there is at least one expression; an empty list with no
        // retriever leaves it null.
        if (nodeRetriever == null && !xPathStringList.isEmpty()) {
            m_nodeRetriever = new XPathNodeRetriever();
            nodeRetriever = getNodeRetriever();
        }

        // Comparing first avoids rebuilding the expressions when the list is unchanged, such as
        // when the text was just set from this list.
        if (nodeRetriever != null && !nodeRetriever.getXPathStrings().equals(xPathStringList)) {
            nodeRetriever.clearXPathExpressions();
            if (!xPathStringList.isEmpty()) {
                nodeRetriever.addXPathExpressionOrStrings(xPathStringList);
            }
        }

        // Set the text of the text field
        String xPathString = StringUtils.join(xPathStringList.toArray(), COMMA_SEPARATOR);
        // Read through super, because this class's getXPathString throws.
        String superXPathStr = super.getXPathString();
        
        // A trailing comma in the text, like:
        //
        // AH1,
        //
        // is interpreted as the same list as:
        //
        // AH1
        //
        // So, if super's text only differs by a trailing comma, keep that comma so that the text isn't reset
        // while the user is typing.
        if (StringUtils.isNotBlank(superXPathStr)
            && superXPathStr.substring(0, superXPathStr.length() - 1).equals(xPathString)
            && superXPathStr.endsWith(COMMA_SEPARATOR)
            ) {
            xPathString = xPathString.concat(COMMA_SEPARATOR);
        }
        
        // Setting the text only when it differs stops the document listener from calling back into
        // this method without end. The text is left as typed while the document is notifying its
        // listeners, since Swing does not allow the document to be changed then.
        if (!m_updatingFromDocument && !superXPathStr.equals(xPathString)) {
            super.setXPathString(xPathString);
        }
    } // End setXPathStringList(List)

    // TextField methods - Disabled
    /**
     * Disabled.
     * @throws UnsupportedOperationException Calling this method will throw an UnsupportedOperationException
     */
    public String getXPathString() {
        // The text may differ from the model by a trailing comma, so callers are pointed at the
        // retriever.
        throw new UnsupportedOperationException("getXPathString() is not supported. Use getNodeRetriever() instead.");
    }
    
    /**
     * Updates the model with the specified xPathString.
     */
    public void setXPathString(String xPathString) {
        // StringUtils.split drops empty tokens, so "a,,b," gives [a, b] and a null or empty string
        // gives an empty list.
        String[] xPathStrings = StringUtils.split(xPathString, COMMA_SEPARATOR);
        setXPathStringList(Arrays.asList(xPathStrings));
    } // End setXPathString(String)
    
    // Local methods
    /**
     * Updates the model with the new text entered by the user into the view of this field.
     */
    private void xPathTextFieldChanged() {
        // Reads the raw text through super, because this class's getXPathString throws.
        String xPathStringEnteredInGui = super.getXPathString();
        m_updatingFromDocument = true;
        try {
            setXPathString(xPathStringEnteredInGui);
        } finally {
            m_updatingFromDocument = false;
        }
        // Fires after the model has been updated, so listeners see the new expressions.
        fireChangeEventOccurred();
    } // End xPathTextFieldChanged()

} // End CommaSeparatedXPathNodeRetrieverField class

// End CommaSeparatedXPathNodeRetrieverField.java
