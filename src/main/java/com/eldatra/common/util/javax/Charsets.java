package com.eldatra.common.util.javax;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Static helpers for character encodings.
 */
public class Charsets {

   private Charsets() {
   }

   /** Tells whether the Java runtime supports the named encoding; an illegal name gives false. */
   public static boolean isSupported(String charsetName) {
      try {
         // A null name throws IllegalArgumentException, which is not caught here.
         return Charset.isSupported(charsetName);
      }
      catch (IllegalCharsetNameException e) {
         return false;
      }
   }

   /** Tells whether the name is a legal encoding name, whether supported or not. */
   public static boolean isLegalName(String charsetName) {
      try {
         // Only the exception matters. The result is ignored, so a legal but unsupported name
         // gives true.
         Charset.isSupported(charsetName);
         return true;
      }
      catch (IllegalCharsetNameException e) {
         return false;
      }
   }
}
