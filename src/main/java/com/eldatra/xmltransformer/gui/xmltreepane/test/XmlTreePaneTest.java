/*
 * A hand-run test frame for XmlTreePane. Toolbar buttons load XML test files of increasing size
 * from a fixed directory into the pane, regenerate those files, and zoom the pane or toggle line
 * wrapping. After each load or display change, the shared JTreeNodeExpander is applied to the pane
 * again. The "none" button replaces the pane with a fresh one and releases the old pane's
 * resources. Generated files hold nested Root/Top/Middle/Leaf elements, sized by counts set per
 * file.
 */
package com.eldatra.xmltransformer.gui.xmltreepane.test;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.swing.JTreeNodeExpander;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.gui.xmltreepane.XmlTreePane;
import com.eldatra.xmltransformer.gui.xmltreepane.XmlTreePaneModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlTreePaneTest extends JFrame {

  //
  // File location.
  //
  public static final String FILE_HOME = "C:/projects/Components/Agent/src/java/com/eldatra/xmltransformer/gui/xmltreepane/test/files";

  /**
   * Created at the end of the constructor; the toolbar actions only read it when clicked, which is
   * always after construction.
   */
  private JTreeNodeExpander m_nodeExpander;
  private JToolBar m_toolbar = new JToolBar();
  private XmlTreePane m_pane;

  public static void main(String[] args) {

    XmlTreePaneTest test = new XmlTreePaneTest();
    // pack() runs before centering so the frame's size, driven by the scroll pane's 800x800
    // preferred size, is known when it is centered.
    test.pack();
    Windows.centerOnScreen(test);
    test.setVisible(true);
    Windows.disposeFrameWhenUserCloses(test);
    Windows.exitSystemWhenClosed(test);
  }

  public XmlTreePaneTest() {

    // Each name is both a button label and a file base name; "none" has no file and only resets
    // the pane.
    String[] names = {"none", "verysmall", "small", "medium", "large", "verylarge"};

    for (int i=0; i<names.length; i++) {

      final String name = names[i];

      Action action = new AbstractAction(name) {

        public void actionPerformed(ActionEvent e) {
          // The file key is read back from the action's NAME, which is the button label set from
          // names[i].
          String fileName = (String)getValue(AbstractAction.NAME);
          loadFile(fileName);
        }
      };

      JButton button = new JButton(action);
      m_toolbar.add(button);
    }

    m_toolbar.addSeparator();

    Action action = new AbstractAction("Generate") {

      public void actionPerformed(ActionEvent e) {
        generateFiles();
      }
    };

    JButton button = new JButton(action);
    m_toolbar.add(button);

    m_toolbar.addSeparator();

    action = new AbstractAction("Zoom In") {

      public void actionPerformed(ActionEvent e) {
        m_pane.zoomIn(); 
        // The expander is cleared and applied again after each zoom or wrap change to the pane's
        // display.
        m_nodeExpander.clearPendingExpansions();
        m_pane.expandNodes(m_nodeExpander);
      }
    };

    button = new JButton(action);
    m_toolbar.add(button);

    action = new AbstractAction("Zoom Out") {

      public void actionPerformed(ActionEvent e) {
        m_pane.zoomOut(); 
        m_nodeExpander.clearPendingExpansions();
        m_pane.expandNodes(m_nodeExpander);
      }
    };

    button = new JButton(action);
    m_toolbar.add(button);

    action = new AbstractAction("Toggle Wrap") {

      public void actionPerformed(ActionEvent e) {
        m_pane.toggleWrapLines(); 
        m_nodeExpander.clearPendingExpansions();
        m_pane.expandNodes(m_nodeExpander);
      }
    };

    button = new JButton(action);
    m_toolbar.add(button);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(m_toolbar, BorderLayout.NORTH);

    m_nodeExpander = new JTreeNodeExpander();
    m_nodeExpander.setEnabled(true);  // Set false if you don't want the tree to expand

    // The pane is added last, after the toolbar and expander exist, and fills the CENTER region.
    createNewXmlTreePane();
  }

  /**
   * Create a new {@link XmlTreePane} instance.
   */
  private void createNewXmlTreePane() {
    
    // m_pane is null only on the first call from the constructor.
    if (m_pane != null) {
      // The old pane sits in a viewport inside a JScrollPane; that scroll pane is removed.
      getContentPane().remove(m_pane.getParent().getParent());
      m_pane.releaseResources();
    }
    
    m_pane = new XmlTreePane();
    JScrollPane scrollPane = new JScrollPane(m_pane);
    scrollPane.setPreferredSize(new Dimension(800, 800));
    getContentPane().add(scrollPane, BorderLayout.CENTER);
    validate();
    repaint();
  }
  
  /**
   * Load the named test file into the pane, or start a fresh pane for "none".
   * @param name
   */
  private void loadFile(String name) {

    XmlTreePaneModel model = null;

    if (name.equals("none")) {
      
      createNewXmlTreePane();
      
    } else {
      
      try {
        String xmlString = Files.contentsAsString(getFilename(name));
        // A failed read is rethrown unchecked, so the pane keeps its old model and is not
        // expanded.
        model = new XmlTreePaneModel(new TransformedDocument(Nodes.parse(xmlString, true)));
      } 
      catch (IOException e) {
        throw new FetchRuntimeException(e);
      }
  
      m_pane.setModel(model);
      m_pane.expandNodes(m_nodeExpander);
    }
  }
  private String getFilename(String name) {
    // For example, "small" becomes FILE_HOME + "/small.xml".
    return FILE_HOME + "/" + name + ".xml";
  }

  /**
   * Generate files for testing.
   */
  private void generateFiles() {

    String[] names = {"verysmall", "small", "medium", "large", "verylarge"};
    // Each row gives the Top, Middle and Leaf counts for the matching name; "medium" gives 5 x 5 x
    // 5 = 125 Leaf elements.
    int[][] counts = {{1, 1, 1}, {2, 2, 2}, {5, 5, 5}, {10, 10, 10}, {20, 20, 20}};

    for (int i=0; i<names.length; i++) {

      String name = names[i];
      String newContents = generateFileContents(name, counts[i][0], counts[i][1], counts[i][2]);
      // Existing files are overwritten; "none" is never generated because it names no file.
      Files.replaceContents(getFilename(name), newContents);
    }
  }

  /**
   * Generate file contents for testing.
   * @param name
   * @param maxTop
   * @param maxMid
   * @param maxLeaf
   * @return The file contents.
   */
  private String generateFileContents(String name, int maxTop, int maxMid, int maxLeaf) {

    Document xmlDoc = Nodes.newDocument();
    Element root = (Element)xmlDoc.appendChild(Nodes.newElement(xmlDoc, "Root"));
    root.setAttribute("name", name);

    for (int i=0; i<maxTop; i++) {

      Element top = (Element)root.appendChild(Nodes.newElement(xmlDoc, "Top"));
      top.setAttribute("index", String.valueOf(i));

      for (int j=0; j<maxMid; j++) {
        
        Element middle = (Element)top.appendChild(Nodes.newElement(xmlDoc, "Middle"));
        middle.setAttribute("index", String.valueOf(j));

        for (int k=0; k<maxLeaf; k++) {
          
          StringBuffer textBuffer = new StringBuffer();
          
          // Leaf k gets k*10-1 characters: k=0 is empty, and k=2 gives "123456789 123456789",
          // since a digit 0 becomes a space. A CRLF comes before l=50, so a line break appears
          // only when k is at least 6, which happens only in "large" and "verylarge".
          for (int l=1; l<k*10; l++) {
            
            if (l%50 == 0) {
              textBuffer.append("\r\n");
            }
            
            String text = String.valueOf(l%10);
            
            if (text.equals("0")) {
              text = " ";
            }

            textBuffer.append(text);
          }
          
          Element leaf = (Element)middle.appendChild(Nodes.newElement(xmlDoc, "Leaf", textBuffer.toString()));
          leaf.setAttribute("index", String.valueOf(k));
        }
      }
    }

    return Nodes.toStringWithoutFormatting(xmlDoc);    
  }
}
