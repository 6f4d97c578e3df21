// A stand-in for the element identifiers of an embedded-browser wrapper that can't be had (the
// maker's own wrapper of an embedded browser); written for this project.
package com.eldatra.webbrowser.browser;

/**
 * Identifies an anchor (<code>a</code> element) of the current page by pieces of its HTML.
 */
public class AnchorIdentifier extends ElementIdentifier {

   boolean isKindOf(String tagName) {
      return tagName.equals("a");
   }
}
