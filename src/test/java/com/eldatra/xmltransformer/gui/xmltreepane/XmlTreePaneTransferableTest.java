package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A node dragged out of the XML tree pane becomes an XPath: absolute, or relative to the XPath of
 * a context field.
 */
public class XmlTreePaneTransferableTest extends TestCase {

   /**
    * The dragged node is the second Row's Name, yet the path keeps no index, while the node value
    * still comes from that node.
    */
   public void testDraggedNodeGivesAbsoluteAndRelativeXPath() {
      Document xmlDoc = Nodes.parse("<Root><Row><Name>a</Name></Row><Row><Name>b</Name></Row><Other/></Root>", true);
      Node name = Nodes.getNode(xmlDoc, "/Root/Row[2]/Name");
      List aspects = new ArrayList();
      aspects.add(new XmlNodeAspect(name));
      XmlTreePaneTransferable transferable
         = new XmlTreePaneTransferable(aspects, new XmlTreePaneDisplayOptions().getXPathGeneratorStrategy());

      // The pane's strategy writes names only, so the path selects the Name of every Row.
      assertEquals("/Root/Row/Name", transferable.getXPathString());
      assertEquals("Name", transferable.getRelativeXPathString("/Root/Row"));
      // From a sibling of Row the relative path first climbs to Root.
      assertEquals("../Row/Name", transferable.getRelativeXPathString("/Root/Other"));
      assertEquals("<Name>b</Name>", transferable.getNodeValue().trim());
   }
}
