package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;

import java.util.Collections;

import junit.framework.TestCase;

/**
 * Request piece expressions as DefaultRequestPieceLexer and DefaultRequestPieceParser read them.
 */
public class DefaultRequestPieceTest extends TestCase {

   /** White space and comments are skipped; names may hold '$' and '.'. */
   public void testCommentsAndWhiteSpaceAreSkipped() throws Exception {
      // The comments, the space inside the parentheses and the newline are skipped; the space
      // inside "in " is part of the literal.
      DefaultRequestPiece piece = new DefaultRequestPiece("/* where */ concat( \"in \" ,\n $Input.city ) // end", false);
      RequestBindingSet bindings = new RequestBindingSet();
      bindings.addBinding("$Input.city", "Paris");

      // Words inside the comments ("where", "end") must not become variables.
      assertEquals(Collections.singleton("$Input.city"), piece.getVariableNames());
      assertEquals("in Paris", piece.resolveValue(bindings));
   }

   /** A character the grammar does not know fails the resolution. */
   public void testUnknownCharacterFails() throws Exception {
      try {
         // '#' is outside the grammar, so resolution must throw, not resolve to "a".
         new DefaultRequestPiece("\"a\" # b", false).resolveValue(new RequestBindingSet());
         fail();
      } catch (FetchRuntimeException e) {
         // expected
      }
   }
}
