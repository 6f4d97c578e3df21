package com.eldatra.xmltransformer.gui.controls;

import com.eldatra.xmltransformer.gui.xmltreepane.XmlTreePaneTransferHandler;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * An XPathTextField is simply a JTextField that knows how to cut, copy and paste for XPathExpressions and is able to facilitate
 * the use of Drag and Drop.
 * @see XPathExpression
 */
public class XPathTextField extends JTextField
{
    private XPathTextField m_contextXPathTextField;

    /**
     * Constructs a new instance of XPathTextField.
     */
    public XPathTextField() {
        this(null);
    }
    
    public XPathTextField(XPathTextField contextXPathTextField) {
        m_contextXPathTextField = contextXPathTextField;
        // Each field gets its own handler for drag-and-drop and cut/copy/paste.
        this.setTransferHandler(new XmlTreePaneTransferHandler()); // set up drag-n-drop and cut/copy/paste handling
        
        // associate cut/copy/paste actions with keystrokes
        Action action = XmlTreePaneTransferHandler.getXPathTextFieldCutAction();
        // The action's name is the key that links the keystroke in the input map to the action in
        // the action map.
        Object actionName = action.getValue(Action.NAME);
        this.getInputMap(JTextField.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ctrl X"), actionName);
        this.getActionMap().put(actionName, action);

        action = XmlTreePaneTransferHandler.getXPathTextFieldCopyAction();
        actionName = action.getValue(Action.NAME);
        this.getInputMap(JTextField.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ctrl C"), actionName);
        this.getActionMap().put(actionName, action);

        action = XmlTreePaneTransferHandler.getXPathTextFieldPasteAction();
        actionName = action.getValue(Action.NAME);
        this.getInputMap(JTextField.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ctrl V"), actionName);
        this.getActionMap().put(actionName, action);
    }

    public XPathTextField getContextXPathTextField() {return m_contextXPathTextField;}
    public boolean hasContextXPathTextField() { return m_contextXPathTextField != null; }

    public String getXPathString() {
        // super is needed because this class's own getText throws.
        return super.getText();
    }
    
    public void setXPathString(String xPathString) {
        // super is needed because this class's own setText throws.
        super.setText(xPathString);
    }
    
    // TextField methods - Disabled
    /**
     * Disabled.
     * @throws UnsupportedOperationException Calling this method will throw an UnsupportedOperationException
     */
    public String getText() {
        // Blocked so that all text access goes through getXPathString, which subclasses override
        // to route through their model.
        throw new UnsupportedOperationException("getText() is not supported. Use getXPathString() instead.");
    }
    
    /**
     * Disabled.
     * @throws UnsupportedOperationException Calling this method will throw an UnsupportedOperationException
     */
    public void setText(String xPathString) {
        // Blocked so that all text changes go through setXPathString, which subclasses override to
        // keep their model in step.
        throw new UnsupportedOperationException("setText(String) is not supported. Use setXPathString(String) instead.");
    }

} // End XPathTextField class

// End XPathTextField.java
