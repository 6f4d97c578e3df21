package com.eldatra.wrap.extract;

import com.eldatra.wrap.document.main.Document;

import junit.framework.TestCase;

/**
 * Extracted trees as plug-ins and clients read them: binding lookups, copies and paths.
 */
public class ExtractedNodeTest extends TestCase {

   /** A lookup that misses must not move the lookup's starting point. */
   public void testBindingLookupAfterMiss() {
      ExtractedNode root = new ExtractedNode("Root", ExtractedNode.GROUP);
      ExtractedNode group = new ExtractedNode("Address", ExtractedNode.GROUP);
      root.addChild(group);
      group.addChild(new ExtractedNode("Street", ExtractedNode.LEAF, "Main St"));
      ExtractionContext ctx = new ExtractionContext(new Document("<p/>", null, null));
      // Lookups start at the Address group. The miss on Zip must leave that start in place, or
      // Street would not be found next.
      ctx.setParentExtractedNode(group);
      assertNull(ctx.getBindingValue("Zip"));
      assertEquals("Main St", ctx.getBindingValue("Street"));
   }

   public void testCloneKeepsTokenPositions() {
      // Token positions 4 and 6 are set here. The copy must carry both.
      ExtractedNode node = new ExtractedNode("City", ExtractedNode.LEAF, 4, 6, "Boston", 20);
      ExtractedNode copy = (ExtractedNode) node.clone();
      assertEquals(4, copy.getFirstTokenPosition());
      assertEquals(6, copy.getLastTokenPosition());
   }

   /** Row indexes are 0-based, as IdtPath stores and prints them. */
   public void testFirstRowPath() {
      ExtractedNode root = new ExtractedNode("Root", ExtractedNode.GROUP);
      ExtractedNode list = new ExtractedNode("Forecast", ExtractedNode.LIST);
      root.addChild(list);
      ExtractedNode row = new ExtractedNode("ROW", ExtractedNode.GROUP);
      list.addChild(row);
      ExtractedNode day = new ExtractedNode("Day", ExtractedNode.LEAF, "Monday");
      row.addChild(day);
      // The ROW group is not a path step of its own. It becomes index [0] on the list step, and
      // the root does not appear. toABString shows the same row 1-based, as "row 1".
      assertEquals("/Forecast[0]/Day", day.getIdtPath().toString());
      assertEquals("Forecast[row 1]/Day", day.getIdtPath().toABString());
   }
}
