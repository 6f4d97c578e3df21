// A stand-in for the navigation options of an embedded-browser wrapper that can't be had (the
// maker's own wrapper of an embedded browser); written for this project.
package com.eldatra.webbrowser.browser;

/**
 * How a navigation of an {@link AnyThreadWebBrowser} is made and waited for.
 */
public class NavigationOptions {

   /** Whether the browser may return before the page is loaded; the stand-in always loads it first. */
   public boolean allowBrowserAsynchronousNavigation;

   /** Whether to wait for the page to be complete; a page the stand-in loaded is complete. */
   public boolean shouldWaitForDocumentCompleteEvent;

   /** Milliseconds to wait after the page is loaded. */
   public long waitTime;

   /** The browser the page lands in, or null for the one that navigates. */
   AnyThreadWebBrowser m_targetBrowser;

   /**
    * @param shouldWaitForDocumentCompleteEvent the first value of the field of that name
    * @param targetBrowser the browser whose page the navigation loads (the one then read)
    */
   public static NavigationOptions newNavigationOptions(boolean shouldWaitForDocumentCompleteEvent, AnyThreadWebBrowser targetBrowser) {
      NavigationOptions options = new NavigationOptions();
      options.shouldWaitForDocumentCompleteEvent = shouldWaitForDocumentCompleteEvent;
      options.m_targetBrowser = targetBrowser;
      return options;
   }
}
