package com.eldatra.common.util.javax;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for streams.
 */
public class Streams {

   private static final int BUFFER_SIZE = 8192;

   private Streams() {
   }

   /** Reads the stream to its end. The stream is not closed. */
   public static byte[] inputStreamAsByteArray(InputStream in) throws IOException {
      return inputStreamAsByteArray(in, false, Integer.MAX_VALUE);
   }

   /**
    * Reads the stream to its end, or until maxLength bytes have been read. With
    * ignorePrematureEOF, a "Premature EOF" error (a connection closed early) ends the reading and
    * the bytes read so far are returned. The stream is not closed.
    */
   public static byte[] inputStreamAsByteArray(InputStream in, boolean ignorePrematureEOF, int maxLength)
      throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[BUFFER_SIZE];
      try {
         int count;
         while (bytes.size() < maxLength
                && (count = in.read(buffer, 0, Math.min(buffer.length, maxLength - bytes.size()))) != -1) {
            bytes.write(buffer, 0, count);
         }
      }
      catch (IOException e) {
         // Only with the flag set, and only for an IOException whose message contains "Premature
         // EOF", is the error dropped; the bytes read before it are kept.
         if (!ignorePrematureEOF || e.getMessage() == null || e.getMessage().indexOf("Premature EOF") == -1) {
            throw e;
         }
      }
      return bytes.toByteArray();
   }

   public static void writeBytes(ByteArrayOutputStream out, byte[] bytes, int offset, int length) {
      out.write(bytes, offset, length);
   }
}
