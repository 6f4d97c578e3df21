package com.eldatra.xmltransformer.gui.xmltreepane.test;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import junit.framework.TestCase;

/**
 * The "none" button of the XmlTreePaneTest harness puts a fresh pane in place of the old one (a
 * GUI test: the harness is a frame).
 */
public class XmlTreePaneHarnessTest extends TestCase {

   public void testNoneReplacesThePane() {
      XmlTreePaneTest harness = new XmlTreePaneTest();
      // Packing lays the frame out, so the old scroll pane has a real size to compare with.
      harness.pack();
      Container content = harness.getContentPane();
      JToolBar toolbar = (JToolBar)content.getComponent(0);
      Component oldScrollPane = content.getComponent(1);

      ((AbstractButton)toolbar.getComponent(0)).doClick();

      // Two children remain, so the old pane was replaced rather than kept beside the new one.
      assertEquals(2, content.getComponentCount());
      JScrollPane scrollPane = (JScrollPane)content.getComponent(1);
      assertNotSame(oldScrollPane, scrollPane);
      assertEquals(oldScrollPane.getSize(), scrollPane.getSize());
      harness.dispose();
   }
}
