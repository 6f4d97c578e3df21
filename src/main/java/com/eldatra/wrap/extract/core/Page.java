/*
 * Declares no members; Instruction methods take it and Jump casts it to HTMLPage.
 */
package com.eldatra.wrap.extract.core;

public class Page {
}
