package com.eldatra.other.dom;

/**
 * How XPathGenerator writes the steps of a path. Type 1, the one the tree pane builds, writes names
 * only ("/Root/Row/Name"), so the path selects every node at the same place in the structure.
 */
public class XPathGeneratorStrategy {

   private int m_type;

   public XPathGeneratorStrategy(int type) {
      // Any int is accepted and kept as given.
      m_type = type;
   }
}
