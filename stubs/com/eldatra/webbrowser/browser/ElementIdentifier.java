// A stand-in for the element identifiers of an embedded-browser wrapper that can't be had (the
// maker's own wrapper of an embedded browser); written for this project.
package com.eldatra.webbrowser.browser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Identifies an element of the current page by pieces of HTML that the element's own HTML (start
 * tag to end tag) contains, all of them.
 */
public class ElementIdentifier {

   private List m_htmlTextFragments = new ArrayList();

   /** @param htmlTextFragments Strings the element's HTML must all contain */
   public void setHtmlTextFragments(List htmlTextFragments) {
      m_htmlTextFragments = htmlTextFragments;
   }

   /** Whether elements with this (lower-case) tag name can be identified; any here. */
   boolean isKindOf(String tagName) {
      return true;
   }

   /** Whether the HTML of an element contains every fragment. */
   boolean matches(String elementHtml) {
      for (Iterator i = m_htmlTextFragments.iterator(); i.hasNext();) {
         if (elementHtml.indexOf((String) i.next()) == -1) {
            return false;
         }
      }
      return true;
   }

   public String toString() {
      return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + m_htmlTextFragments;
   }
}
