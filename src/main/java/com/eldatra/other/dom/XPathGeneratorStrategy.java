package com.eldatra.other.dom;

/**
 * How XPathGenerator writes the steps of a path. Type 1: names only ("/Root/Row/Name"), so the
 * path selects every node at the same place in the structure; any other type adds positions
 * ("/Root[1]/Row[3]/Name[1]"), so the path selects just that node.
 */
public class XPathGeneratorStrategy {

   private int m_type;

   public XPathGeneratorStrategy(int type) {
      m_type = type;
   }

   boolean shouldIncludePositions() {
      return m_type != 1;
   }
}
