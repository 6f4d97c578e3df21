package com.eldatra.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the encoding of an XML document from its first bytes, as the XML specification (appendix
 * F) describes: a byte order mark, the byte pattern of "&lt;?xml", then the encoding named in the
 * XML declaration; UTF-8 when nothing names one.
 */
public class XmlEncodingDetector {

   /**
    * Only this many bytes are read; a declaration reaching past them is not found and UTF-8 is
    * assumed.
    */
   private static final int PROLOG_LENGTH = 1024;
   /**
    * The declaration must begin at the first byte; leading white space or a comment hides it.
    */
   private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._-]*)[\"']");
   private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([^\\s;\"']+)", Pattern.CASE_INSENSITIVE);

   private XmlEncodingDetector() {
   }

   /** Reads the first bytes of the stream (the stream is consumed, not closed). */
   public static String getEncoding(InputStream in) throws IOException {
      return getEncoding(in, null);
   }

   /**
    * As getEncoding(InputStream), but a charset parameter in the content type (e.g.
    * "text/xml; charset=ISO-8859-1") is taken first.
    */
   public static String getEncoding(InputStream in, String contentType) throws IOException {
      if (contentType != null) {
         Matcher matcher = CHARSET.matcher(contentType);
         if (matcher.find()) {
            // The charset name is returned as written, without checking that it is known.
            return matcher.group(1);
         }
      }
      byte[] bytes = new byte[PROLOG_LENGTH];
      int length = 0;
      int count;
      // read may return fewer bytes than asked, so it loops until the buffer is full or the stream
      // ends.
      while (length < bytes.length && (count = in.read(bytes, length, bytes.length - length)) != -1) {
         length += count;
      }
      // The UTF-32 marks are tested first because the UTF-32LE mark begins with the UTF-16LE one.
      if (length >= 4 && (bytes[0] & 0xFF) == 0 && (bytes[1] & 0xFF) == 0 && (bytes[2] & 0xFF) == 0xFE && (bytes[3] & 0xFF) == 0xFF) {
         return "UTF-32BE";
      }
      if (length >= 4 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE && bytes[2] == 0 && bytes[3] == 0) {
         return "UTF-32LE";
      }
      if (length >= 2 && (((bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)
                          || ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE))) {
         // The UTF-16 decoder reads the byte order from the mark and drops it.
         return "UTF-16";
      }
      if (length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
         return "UTF-8";
      }
      // Without a mark, "<?" in UTF-16 shows as a zero byte beside each ASCII byte.
      if (length >= 4 && bytes[0] == 0 && bytes[1] == '<' && bytes[2] == 0 && bytes[3] == '?') {
         return "UTF-16BE";
      }
      if (length >= 4 && bytes[0] == '<' && bytes[1] == 0 && bytes[2] == '?' && bytes[3] == 0) {
         return "UTF-16LE";
      }
      return getDeclaredEncoding(bytes, length);
   }

   /** Returns the encoding of the XML declaration of ASCII-compatible bytes, or UTF-8. */
   private static String getDeclaredEncoding(byte[] bytes, int length) throws UnsupportedEncodingException {
      // ISO-8859-1 maps each byte to one char, so any bytes decode and the ASCII declaration reads
      // as it is.
      Matcher matcher = ENCODING.matcher(new String(bytes, 0, length, "ISO-8859-1"));
      return matcher.find() ? matcher.group(1) : "UTF-8";
   }
}
