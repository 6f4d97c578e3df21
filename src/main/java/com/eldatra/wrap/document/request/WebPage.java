/*
 * Declares an empty public class with no fields or methods.
 */
package com.eldatra.wrap.document.request;

public class WebPage {
}
