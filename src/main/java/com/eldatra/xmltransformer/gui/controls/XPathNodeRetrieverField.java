package com.eldatra.xmltransformer.gui.controls;

import com.eldatra.xmltransformer.data.XPathExpression;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * An XPathTextField that handles a linked XPathNodeRetriever from a model that is decoupled from the view (this object).
 * This handles the validation of one XPathExpression in an XPathNodeRetriever
 * @see XPathNodeRetriever
 * @see XPathExpression
 */
public class XPathNodeRetrieverField extends XPathTextField
{
    // instance variables
    private XPathNodeRetriever m_nodeRetriever;
    /**
     * Holds the ChangeListeners notified after each edit of the text.
     */
    private EventListenerList m_eventListenerList = new EventListenerList();

    /**
     * Constructs a new XPathNodeRetrieverField instance.
     */
    public XPathNodeRetrieverField(XPathTextField theContextXPathTextField)
    {
        super(theContextXPathTextField);
        
        // Set up the Listener
        DocumentListener documentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { xPathTextFieldChanged(); }
            public void removeUpdate(DocumentEvent e) { xPathTextFieldChanged(); }
            public void changedUpdate(DocumentEvent e) { xPathTextFieldChanged(); }
        };
        super.getDocument().addDocumentListener(documentListener);
    }
    
    // standard event handling
    public EventListenerList getEventListenerList()
    {
        return m_eventListenerList;
    }
    
    public void addChangeListener(javax.swing.event.ChangeListener l)
    {
        getEventListenerList().add(ChangeListener.class, l);
    }
    
    public void removeChangeListener(javax.swing.event.ChangeListener l)
    {
        getEventListenerList().remove(ChangeListener.class, l);
    }
    
    /**
     * Listener arrays hold pairs of class and listener, so the loop steps by 2 and reads the
     * listener at i+1.
     */
    private void fireChangeEventOccurred()
    {
        ChangeEvent event = null;
        
        // guaranteed to return a non-null array
        Object[] listeners = this.getEventListenerList().getListenerList();

        // process the listeners last to first, notifying those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2)
        {
            if (listeners[i]==ChangeListener.class)
            {
                // lazily create the event
                if (event == null)
                {
                    event = new ChangeEvent(this);
                }
            
                ((ChangeListener)listeners[i+1]).stateChanged(event);
            }
        }
    }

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
                // Clears the text, which also clears the expressions of the retriever just
                // replaced.
                setXPathString("");
            } else {
                setXPathString(m_nodeRetriever.getXPathString());
            }
        }
    } // End setNodeRetriever(XPathNodeRetriever)

    // TextField methods
    @Override
    public String getXPathString() {
        if (getNodeRetriever() == null) {
            // An empty string stands for no retriever, matching setXPathString, which creates none
            // for empty text.
            return "";
        } else {
            return getNodeRetriever().getXPathString();
        }
    }

    @Override
    public void setXPathString(String xPathString) {
        XPathNodeRetriever nodeRetriever = getNodeRetriever();
        // A retriever is only created for non-empty text; a null xPathString throws here.
        if (nodeRetriever == null && !xPathString.equals("")) {
            m_nodeRetriever = new XPathNodeRetriever();
            nodeRetriever = getNodeRetriever();
        }

        // Comparing first avoids rebuilding the expression when the text already matches the
        // model.
        if (nodeRetriever != null && !nodeRetriever.getXPathString().equals(xPathString)) {
            nodeRetriever.clearXPathExpressions();
            if (!xPathString.equals("")) {
                // The whole text becomes exactly one expression, and empty text leaves the
                // retriever with none.
                nodeRetriever.addXPathExpression(new XPathExpression(xPathString));
            }
        }

        // Set the text of the text field
        if (!super.getXPathString().equals(xPathString)) {
            super.setXPathString(xPathString);
        }
    } // End setXPathString(String)

    // Local methods
    /**
     * Updates the model with the new text entered by the user into the view of this XPathNodeRetrieverField.
     */
    private void xPathTextFieldChanged() {
        // Reads the raw text through super, because this class's getXPathString returns the
        // model's string.
        String xPathStringEnteredInGui = super.getXPathString();
        // The model follows the view first, and only then are listeners told of the change.
        setXPathString(xPathStringEnteredInGui);
        fireChangeEventOccurred();
    } // End xPathTextFieldChanged()

} // End class

// End XPathNodeRetrieverField.java
