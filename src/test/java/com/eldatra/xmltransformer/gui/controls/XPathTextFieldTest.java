package com.eldatra.xmltransformer.gui.controls;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import junit.framework.TestCase;

/**
 * Ctrl-X in an XPath field moves the selected text to the system clipboard (a GUI test: it needs
 * a display for the clipboard).
 */
public class XPathTextFieldTest extends TestCase {

   public void testCutMovesTheSelectionToTheClipboard() throws Exception {
      XPathTextField field = new XPathTextField();
      field.setXPathString("/Root/Row/Name");
      // Characters 5 to 8 of "/Root/Row/Name" are "/Row".
      field.select(5, 9);
      // The action is found through the ctrl X binding, so the binding is checked as well as the
      // action.
      Object actionName = field.getInputMap().get(KeyStroke.getKeyStroke("ctrl X"));
      Action cut = field.getActionMap().get(actionName);

      cut.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, null));

      assertEquals("/Row", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
      assertEquals("/Root/Name", field.getXPathString());
   }
}
