/*
 * Lets the XML tree pane, the XPath text field and the XPathList table exchange data with the
 * system clipboard. The static factories build Swing actions that call each component's transfer
 * handler to copy, cut or paste. On export, createTransferable wraps the tree's selected node
 * aspects, together with the pane's XPath generator strategy, or the field's selected text in an
 * XmlTreePaneTransferable, and exportDone removes the cut text after a MOVE. On import, importData
 * takes the local object flavor if offered, else the string flavor, and turns it into an XPath
 * string, relative to a context field when there is one. Read and flavor failures are printed and
 * rethrown as FetchRuntimeException.
 */
package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.xmltransformer.gui.controls.XPathList;
import com.eldatra.xmltransformer.gui.controls.XPathTextField;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A cut-paste / datatransfer handler for XML panes.
 */
public class XmlTreePaneTransferHandler extends TransferHandler {

  /**
   * @return The system clipboard.
   */
  public static Clipboard getSystemClipboard() {
    return Toolkit.getDefaultToolkit().getSystemClipboard();
  }

  /**
   * @return The copy action for the XML tree pane.
   */
  public static Action getXmlTreePaneCopyAction() {

    Action action = new AbstractAction("Copy Node") {
      public void actionPerformed(ActionEvent e) {
        // The event source must be the pane's inner Tree; the enclosing pane, not the tree, is
        // passed as the export source so that createTransferable sees an XmlTreePane and exports
        // its selected nodes.
        XmlTreePane xmlTreePane = ((XmlTreePane.Tree)e.getSource()).getXmlTreePane();
        // COPY leaves the tree alone, because exportDone only acts on MOVE from an XPath text
        // field.
        xmlTreePane.getTransferHandler().exportToClipboard(xmlTreePane, getSystemClipboard(), TransferHandler.COPY);
      }
    };

    return action;
  }

  /**
   * @return The copy action for the XPath text field.
   */
  public static Action getXPathTextFieldCopyAction() {

    Action action = new AbstractAction("Copy") {
      public void actionPerformed(ActionEvent e) {
        // Attaching this action to any component other than an XPathTextField makes this cast
        // throw ClassCastException.
        XPathTextField textField = (XPathTextField)e.getSource();
        textField.getTransferHandler().exportToClipboard(textField, getSystemClipboard(), TransferHandler.COPY);
      }
    };

    return action;
  }

  /**
   * @return The cut action for the XPath text field.
   */
  public static Action getXPathTextFieldCutAction() {

    Action action = new AbstractAction("Cut") {
      public void actionPerformed(ActionEvent e) {
        XPathTextField textField = (XPathTextField)e.getSource();
        // MOVE makes exportDone remove the exported selection, which is what makes this a cut and
        // not a copy.
        textField.getTransferHandler().exportToClipboard(textField, getSystemClipboard(), TransferHandler.MOVE);
      }
    };

    return action;
  }

  /**
   * @return The paste action for the XPath text field.
   */
  public static Action getXPathTextFieldPasteAction() {

    Action action = new AbstractAction("Paste") {
      public void actionPerformed(ActionEvent e) {
        XPathTextField textField = (XPathTextField)e.getSource();
        // The contents are passed straight to importData, which chooses between the node flavor
        // and the plain string flavor.
        Transferable t = getSystemClipboard().getContents(null);
        textField.getTransferHandler().importData(textField, t);
      }
    };

    return action;
  }

  /** 
   * Create an instance.
   */
  public XmlTreePaneTransferHandler() {
    // Nothing to do.
  }

  /**
   * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
   */
  public int getSourceActions(JComponent c) {
    // The XPath text field also offers MOVE, for its cut action; the tree pane only copies.
    return (c instanceof XPathTextField) ? TransferHandler.COPY_OR_MOVE : TransferHandler.COPY;
  }

  /**
   * Removes the cut text from an XPath text field.
   * @see javax.swing.TransferHandler#exportDone(javax.swing.JComponent, java.awt.datatransfer.Transferable, int)
   */
  protected void exportDone(JComponent source, Transferable data, int action) {
    // Only a MOVE from an XPath text field reaches the removal; the tree pane never offers MOVE
    // (see getSourceActions), so copying nodes never changes the tree.
    if (action == TransferHandler.MOVE && source instanceof XPathTextField) {
      ((XPathTextField)source).replaceSelection("");
    }
  }

  /**
   * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
   */
  protected Transferable createTransferable(JComponent c) {

    if (c instanceof XmlTreePane) {
      XmlTreePane treePane = (XmlTreePane)c;
      // The strategy is captured now, so the XPath generated on paste follows the display options
      // in force at copy time.
      return new XmlTreePaneTransferable(treePane.getSelectedNodeAspects(), treePane.getDisplayOptions().getXPathGeneratorStrategy());
    } 
    else if (c instanceof XPathTextField) {
      XPathTextField textField = (XPathTextField)c;
      // A text-only transferable has no nodes, so on paste both XPath lookups return null and the
      // import falls back to this text.
      return new XmlTreePaneTransferable(textField.getSelectedText());
    } 
    else {
      super.createTransferable(c);
      return null;
    }
  }

  /**
   * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
   */
  public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {

    // The result is true as soon as any offered flavor matches either the local object flavor or
    // the string flavor; for example, text copied from another application offers stringFlavor,
    // which matches at j=1.
    boolean okToImport = false;
    DataFlavor[] supportedFlavors = XmlTreePaneTransferable.getSupportedDataFlavors();

    for (int i=0; i<transferFlavors.length; i++) {

      for (int j=0; j<supportedFlavors.length; j++) {

        if (transferFlavors[i].match(supportedFlavors[j])) {
          okToImport = true;
          break;
        }
      }

      // Leaves the outer loop once a match is found; without this, only the inner loop would stop.
      if (okToImport) {
        break;
      }
    }

    return okToImport;
  }

  /**
   * @see javax.swing.TransferHandler#importData(javax.swing.JComponent, java.awt.datatransfer.Transferable)
   */
  public boolean importData(JComponent comp, Transferable t) {

    DataFlavor dataFlavor = null;
    XmlTreePaneTransferable xmlTreePaneTransferable = null;
    String plainText = null;

    try {

      // The local flavor is tried first so that a copy made in this program keeps its nodes and
      // can produce an XPath instead of serialized XML text.
      dataFlavor = XmlTreePaneTransferable.getXmlTreePaneTransferableDataFlavorLocal();

      if (t.isDataFlavorSupported(dataFlavor)) {

        xmlTreePaneTransferable = (XmlTreePaneTransferable)t.getTransferData(dataFlavor);
      }
      else
      {
        dataFlavor = XmlTreePaneTransferable.getStringDataFlavor();

        if (t.isDataFlavorSupported(dataFlavor)) {

          plainText = (String)t.getTransferData(dataFlavor);
        }
        else
        {
          // If neither flavor is offered, false is returned and the target component is left
          // unchanged.
          return false;
        }
      }
    } 
    catch (IOException e) {
      // handleException always throws, so the target component is never updated with half-read
      // data.
      handleException(e);
    } 
    catch (UnsupportedFlavorException e) {
      handleException(e);
    }

    if (comp instanceof XPathTextField) {

      XPathTextField xPathTextField = (XPathTextField)comp;
      importDataIntoXPathTextField(xPathTextField, xmlTreePaneTransferable, plainText);

    } 
    else if (comp instanceof XPathList.Table) {

      XPathList xPathList = ((XPathList.Table)comp).getXPathList();
      importDataIntoXPathList(xPathList, xmlTreePaneTransferable, plainText);
    }
    else {

      // Components other than the XPath field and table fall back to the default Swing import.
      return super.importData(comp, t);
    }

    return true;
  }

  /**
   * Import data into an XPathTextField
   * @param xPathTextField
   * @param transferable
   * @param plainText
   */
  private boolean importDataIntoXPathTextField(XPathTextField xPathTextField, XmlTreePaneTransferable transferable, String plainText) {
    
    String xpathString = null;

    if (transferable != null) {

      if (xPathTextField.hasContextXPathTextField()) {

        try {
          // The XPath is made relative to the nodes that the context field's expression selects;
          // getRelativeXPathString returns null if that expression fails to evaluate, and the
          // absolute XPath is then used.
          xpathString = transferable.getRelativeXPathString(xPathTextField.getContextXPathTextField().getXPathString());

          if (xpathString == null) {
            xpathString = transferable.getXPathString();
          }
        } 
        catch (Throwable e) {
          handleException(e);
        }
      }
      else
      {
        xpathString = transferable.getXPathString();
      }

      // Reached for a text-only transferable, where there is no node: text copied from one XPath
      // field is pasted as is into another.
      if (xpathString == null) {
        xpathString = transferable.getText();
      }
    }
    else if (plainText != null) {
      // Plain string data from outside the program is used verbatim, without trying to turn it
      // into an XPath.
      xpathString = plainText;
    }
    else
    {
      // Nothing to do.
    }

    // Nothing is set when no string was found; the field keeps its previous value.
    if (xpathString != null) {
      xPathTextField.setXPathString(xpathString);
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Import data into an XPathList
   * @param xPathList
   * @param transferable
   * @param plainText
   */
  private boolean importDataIntoXPathList(XPathList xPathList, XmlTreePaneTransferable transferable, String plainText) {
    
    String xpathString = null;

    if (transferable != null) {

      // This follows the same order as the text-field import, including the fallback to getText
      // for a text-only transferable.
      if (xPathList.hasContextXPathTextField()) {

        try {
          xpathString = transferable.getRelativeXPathString(xPathList.getContextXPathTextField().getXPathString());

          if (xpathString == null) {
            xpathString = transferable.getXPathString();
          }
        } 
        catch (Throwable e) {
          handleException(e);
        }
      }
      else
      {
        xpathString = transferable.getXPathString();
      }

      if (xpathString == null) {
        xpathString = transferable.getText();
      }
    }
    else if (plainText != null) {
      xpathString = plainText;
    }
    else
    {
      // Nothing to do.
    }

    if (xpathString != null) {
      // Unlike the text-field import, which replaces the field's value, this appends a new entry
      // to the list.
      xPathList.addXPathString(xpathString);
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Handle exceptions.
   */
  private void handleException(Throwable e) {
    // Wrapping in the unchecked FetchRuntimeException lets the overridden Swing methods throw
    // without declaring checked exceptions; the error reaches whoever called the action.
    e.printStackTrace();
    throw new FetchRuntimeException(e);
  }
}
