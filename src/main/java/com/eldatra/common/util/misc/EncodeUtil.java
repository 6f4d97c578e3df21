package com.eldatra.common.util.misc;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Static encoders and decoders: Base64, URL, HTML and XML. Text is turned into bytes as UTF-8.
 */
public class EncodeUtil {

   /**
    * Every Java platform must support UTF-8, so the UnsupportedEncodingException catches below
    * only turn a checked exception into an unchecked one.
    */
   private static final String CHARSET = "UTF-8";

   private EncodeUtil() {
   }

   public static String encodeBase64(String text) {
      return encodeBase64(toBytes(text));
   }

   public static String encodeBase64(byte[] bytes) {
      // The output is padded with "=" and has no line breaks.
      return Base64.getEncoder().encodeToString(bytes);
   }

   /** Decodes Base64 text (line breaks allowed) into UTF-8 text. */
   public static String decodeBase64(String base64Text) {
      try {
         // Byte sequences that are not valid UTF-8 come out as replacement characters.
         return new String(decodeBase64ToBytes(base64Text), CHARSET);
      }
      catch (UnsupportedEncodingException e) {
         throw new FetchRuntimeException(e);
      }
   }

   /** Decodes Base64 text; characters outside the Base64 alphabet, such as line breaks, are skipped. */
   public static byte[] decodeBase64ToBytes(String base64Text) {
      return Base64.getMimeDecoder().decode(base64Text);
   }

   /** Encodes text for a URL query (application/x-www-form-urlencoded, UTF-8). */
   public static String encodeUrl(String text) {
      try {
         // Spaces become "+", not "%20", so the result suits query values rather than path
         // segments.
         return URLEncoder.encode(text, CHARSET);
      }
      catch (UnsupportedEncodingException e) {
         throw new FetchRuntimeException(e);
      }
   }

   public static String decodeUrl(String text) {
      try {
         // "+" becomes a space; a "%" not followed by two hex digits throws
         // IllegalArgumentException.
         return URLDecoder.decode(text, CHARSET);
      }
      catch (UnsupportedEncodingException e) {
         throw new FetchRuntimeException(e);
      }
   }

   /** Replaces HTML entities (named and numeric) by their characters. */
   public static String decodeHtml(String text) {
      return StringEscapeUtils.unescapeHtml(text);
   }

   /** Replaces the XML entities (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric ones) by their characters. */
   public static String decodeXml(String text) {
      return StringEscapeUtils.unescapeXml(text);
   }

   private static byte[] toBytes(String text) {
      try {
         return text.getBytes(CHARSET);
      }
      catch (UnsupportedEncodingException e) {
         throw new FetchRuntimeException(e);
      }
   }
}
