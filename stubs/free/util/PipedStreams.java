// Stand-in for free.util.PipedStreams, a third-party class no registry serves; written for this
// project over the JDK's piped streams.
package free.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * A connected pair of streams: bytes written to the output stream are read from the input
 * stream, by another thread. Writing fails (it does not block) once the reading thread has died.
 */
public class PipedStreams {

   private static final int BUFFER_SIZE = 64 * 1024;

   private final PipedInputStream m_inputStream;
   private final PipedOutputStream m_outputStream;

   public PipedStreams() {
      m_inputStream = new PipedInputStream(BUFFER_SIZE);
      try {
         m_outputStream = new PipedOutputStream(m_inputStream);
      } catch (IOException e) {
         throw new IllegalStateException(e.toString());
      }
   }

   public InputStream getInputStream() {
      return m_inputStream;
   }

   public OutputStream getOutputStream() {
      return m_outputStream;
   }
}
