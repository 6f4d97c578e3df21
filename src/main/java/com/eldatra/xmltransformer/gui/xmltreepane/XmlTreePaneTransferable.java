package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XPathGenerator;
import com.eldatra.other.dom.XPathGeneratorStrategy;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/** 
 * Transferable representation of the data contained in a {@link XmlTreePane}
 */
public class XmlTreePaneTransferable implements Transferable, Serializable {

  //
  // Data Flavors
  //
  private static final int INDEX_TRANSFERABLE_LOCAL = 0;
  private static final int INDEX_STRING = 1;
  private static DataFlavor[] s_supportedDataFlavors = new DataFlavor[2];
  static {
    // The JVM-local MIME type only passes a reference within this process, so the object flavor is
    // useful only when pasting inside the same application.
    String localMimeType = "application/x-java-jvm-local-objectref;class=" + XmlTreePaneTransferable.class.getName();
    s_supportedDataFlavors[INDEX_TRANSFERABLE_LOCAL] = new DataFlavor(localMimeType, "XmlTreePaneSelection");
    // Index order matters: both getters read fixed slots, with 0 holding the local object and 1
    // holding the string.
    s_supportedDataFlavors[INDEX_STRING] = DataFlavor.stringFlavor;
  }

  /**
   * @return The supported data flavors.
   */
  public static DataFlavor[] getSupportedDataFlavors() {
    // The shared array itself is returned, so changing its elements would change the flavors for
    // every instance.
    return s_supportedDataFlavors;
  }

  /**
   * @return The {@link #getSupportedDataFlavors() supported data flavor} representing this {@link XmlTreePaneTransferable} class.
   */
  public static DataFlavor getXmlTreePaneTransferableDataFlavorLocal() {
    return s_supportedDataFlavors[INDEX_TRANSFERABLE_LOCAL];
  }

  /**
   * @return The {@link #getSupportedDataFlavors() supported data flavor} representing a String.
   */
  public static DataFlavor getStringDataFlavor() {
    return s_supportedDataFlavors[INDEX_STRING];
  }

  // Attributes.
  private XPathGeneratorStrategy m_xpathGeneratorStrategy;
  private List m_xmlNodeAspects;
  private String m_text;

  /**
   * Create an instance.
   * @param xmlNodeAspects The XML node aspects.
   */
  public XmlTreePaneTransferable(List xmlNodeAspects, XPathGeneratorStrategy xpathGeneratorStrategy) {
    m_xmlNodeAspects = xmlNodeAspects;
    m_xpathGeneratorStrategy = xpathGeneratorStrategy;
    m_text = null;
  }

  /**
   * Create an instance.
   * @param text The text.
   */
  public XmlTreePaneTransferable(String text) {
    m_xmlNodeAspects = null;
    m_xpathGeneratorStrategy = null;
    m_text = text;
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
   */
  public DataFlavor[] getTransferDataFlavors() {
    return getSupportedDataFlavors();
  }

  /**
   * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
   */
  public boolean isDataFlavorSupported(DataFlavor flavor) {

    DataFlavor[] myFlavors = getTransferDataFlavors();

    for (int i=0; i<myFlavors.length; i++) {

      if (myFlavors[i].match(flavor)) {
        return true;
      }
    }

    return false;
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

    if (flavor.match(getXmlTreePaneTransferableDataFlavorLocal())) {

      // This returns the instance itself and not a copy, so the importer can reach the node list
      // and the XPath strategy.
      return this;
    } 
    else if (flavor.match(getStringDataFlavor())) {

      // Node content takes priority; the stored text is used only when no node is selected.
      String text = getNodeValue();

      if (text == null) {
        text = getText();
      }

      return text;
    }
    else {
      // An unsupported flavor returns null instead of throwing UnsupportedFlavorException.
      return null;
    }
  }

  /**
   * @return The text representation of the transferable data.
   */
  public String getText() {
    return m_text;
  }

  /**
   * @return The first XML node.
   */
  private Node getXmlNode() {
    
    // Only the first selected aspect is used; any other selected nodes are ignored by every
    // getter.
    if (m_xmlNodeAspects != null && !m_xmlNodeAspects.isEmpty()) {
      return ((XmlNodeAspect)m_xmlNodeAspects.get(0)).getXmlNode();
    }
    else {
      return null;
    }
  }

  /**
   * @return The XPath string associated with the first XML node.
   */
  public String getXPathString() {
    
    Node node = getXmlNode();
    
    if (node == null) {
      return null;
    }
    
    // Each call builds a new generator using the strategy captured when the transferable was
    // created.
    return new XPathGenerator().generateXPath(node, m_xpathGeneratorStrategy);
  }

  /**
   * @return The relative XPath string associated with the first XML node.
   */
  public String getRelativeXPathString(String contextXPathString) {

    Node node = getXmlNode();

    if (node == null) {
      return null;
    }

    List contextNodes = new ArrayList();

    try {

      CachedXPathAPI xpathAPI = new CachedXPathAPI();
      // The context XPath is evaluated against the node's own document, and every match becomes a
      // candidate context.
      NodeIterator ni = xpathAPI.selectNodeIterator(node.getOwnerDocument(), contextXPathString);
      Node contextNode = ni.nextNode();

      while (contextNode != null) {
        contextNodes.add(contextNode);
        contextNode = ni.nextNode();
      }
    } 
    catch (TransformerException e) {
      // An XPath that fails to evaluate yields null, and callers then fall back to the absolute
      // path.
      contextNodes = null;
    }

    String relativeXPath = null;

    if (contextNodes != null) {
      relativeXPath = new XPathGenerator().generateRelativeXPath(node, contextNodes, m_xpathGeneratorStrategy);
    }

    return relativeXPath;
  }

  /**
   * @return The string representation of the first XML node.
   */
  public String getNodeValue() {
    
    Node node = getXmlNode();

    if (node == null) {
      return null;
    }

    String value = Nodes.toString(node);
    return value;
  }

  /**
   * Handle exceptions.
   */
  private void handleException(Throwable e) {
    e.printStackTrace();
    throw new FetchRuntimeException(e);
  }
}
