package com.eldatra.common.parsers.rulebased;

/**
 * The languages (with their date conventions) that the rule-based parsers know.
 */
public enum Language {

   /** US English: month names in English, numeric dates month first. */
   ENGLISH_US
}
