package com.eldatra.common.util.javax;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.EncodeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for strings.
 */
public class Strings {

   /** The algorithm of secureHash(String). */
   private static final String DEFAULT_HASH_ALGORITHM = "SHA-1";

   private Strings() {
   }

   /**
    * How a hash value is written as text.
    */
   public static final class HashEncoding {

      /**
       * The constructor is private, so these two are the only instances and can be compared with
       * ==.
       */
      public static final HashEncoding HEX = new HashEncoding("HEX");
      public static final HashEncoding BASE64 = new HashEncoding("BASE64");

      private final String m_displayable;

      private HashEncoding(String displayable) {
         m_displayable = displayable;
      }

      /** Returns the encoding named "HEX" or "BASE64"; throws FetchRuntimeException for any other name. */
      public static HashEncoding valueOfDisplayable(String displayable) {
         // Matching is case-sensitive, and a null name also ends in the exception.
         if (HEX.m_displayable.equals(displayable)) {
            return HEX;
         }
         if (BASE64.m_displayable.equals(displayable)) {
            return BASE64;
         }
         throw new FetchRuntimeException("Unknown hash encoding: '" + displayable + "'");
      }

      public String toString() {
         return m_displayable;
      }
   }

   /** Replaces every occurrence of from by to. */
   public static String replace(String text, String from, String to) {
      return StringUtils.replace(text, from, to);
   }

   /** Wraps the text in double quotes. */
   public static String addQuotes(String text) {
      return "\"" + text + "\"";
   }

   public static String stripNewLinesAndCarriageReturns(String text) {
      return StringUtils.replaceChars(text, "\r\n", "");
   }

   /** Replaces each carriage return and each new line by a blank. */
   public static String replaceNewLinesAndCarriageReturnsWithBlanks(String text) {
      // The replacement has one blank per search character, so "\r\n" becomes two blanks.
      return StringUtils.replaceChars(text, "\r\n", "  ");
   }

   /** Returns the first character of each string; an empty string gives the character 0. */
   public static char[] convertStringArrayToCharArray(String[] strings) {
      char[] chars = new char[strings.length];
      for (int i = 0; i < strings.length; i++) {
         // A null entry in the array throws NullPointerException.
         chars[i] = (strings[i].length() > 0) ? strings[i].charAt(0) : (char)0;
      }
      return chars;
   }

   /** Compresses the UTF-8 bytes of the text with gzip and returns them Base64 encoded. */
   public static String gzipCompressAndBase64Encode(String text) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         GZIPOutputStream gzip = new GZIPOutputStream(bytes);
         // UTF-8 is fixed on both sides, so the round trip does not depend on the platform's
         // encoding.
         gzip.write(text.getBytes("UTF-8"));
         // Closing writes the gzip trailer; the bytes are complete only after it.
         gzip.close();
         return EncodeUtil.encodeBase64(bytes.toByteArray());
      }
      catch (IOException e) {
         throw new FetchRuntimeException(e);
      }
   }

   /** The inverse of gzipCompressAndBase64Encode. */
   public static String gzipDecompressAndBase64Decode(String base64Text) {
      try {
         byte[] compressed = EncodeUtil.decodeBase64ToBytes(base64Text);
         GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
         return new String(Streams.inputStreamAsByteArray(gzip), "UTF-8");
      }
      catch (IOException e) {
         throw new FetchRuntimeException(e);
      }
   }

   /** Returns the SHA-1 hash of the UTF-8 bytes of the text, in hexadecimal. */
   public static String secureHash(String text) {
      return secureHash(text, DEFAULT_HASH_ALGORITHM, HashEncoding.HEX);
   }

   /** Returns the hash of the UTF-8 bytes of the text, by a MessageDigest algorithm such as "MD5". */
   public static String secureHash(String text, String algorithmName, HashEncoding encoding) {
      try {
         // The name is trimmed, so " MD5 " works.
         byte[] hash = MessageDigest.getInstance(algorithmName.trim()).digest(text.getBytes("UTF-8"));
         // Any encoding other than BASE64, null included, gives hexadecimal.
         if (encoding == HashEncoding.BASE64) {
            return EncodeUtil.encodeBase64(hash);
         }
         StringBuffer hex = new StringBuffer();
         for (int i = 0; i < hash.length; i++) {
            // The mask after the shift drops the sign extension of negative bytes. Each byte gives
            // two lowercase digits, e.g. -1 gives "ff", so a 20-byte SHA-1 hash gives 40
            // characters.
            hex.append(Character.forDigit((hash[i] >> 4) & 0xF, 16));
            hex.append(Character.forDigit(hash[i] & 0xF, 16));
         }
         return hex.toString();
      }
      catch (NoSuchAlgorithmException e) {
         throw new FetchRuntimeException("Unknown hash algorithm: '" + algorithmName + "'", e);
      }
      catch (UnsupportedEncodingException e) {
         // Java always supports UTF-8, so this is not expected to happen.
         throw new FetchRuntimeException(e);
      }
   }
}
