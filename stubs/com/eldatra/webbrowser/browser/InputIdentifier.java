// A stand-in for the element identifiers of an embedded-browser wrapper that can't be had (the
// maker's own wrapper of an embedded browser); written for this project.
package com.eldatra.webbrowser.browser;

/**
 * Identifies an <code>input</code> or <code>button</code> of the current page by pieces of its HTML.
 */
public class InputIdentifier extends ElementIdentifier {

   boolean isKindOf(String tagName) {
      return tagName.equals("input") || tagName.equals("button");
   }
}
