package com.eldatra.common.informant;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Throwables;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

/**
 * Writes log lines to the console, a log file and an InformantFrame. A line is written only
 * when its level is at most the log level (0 writes nothing). The static methods write through
 * the current informant, which is the one built last.
 */
public class Informant
{
   /** The line separator of the platform. */
   public static final String LINE_SEPARATOR = System.getProperty("line.separator");

   /** The current informant. */
   private static Informant s_current;

   /** Lines of a higher level are not written. */
   private int m_logLevel;

   /** Whether lines go to System.out. */
   private boolean m_displayOnConsole;

   /** Whether lines go to the log file. */
   private boolean m_writeToFile;

   /** The log file, or null. */
   private File m_logFile;

   /** The open log file writer, or null. */
   private PrintWriter m_logWriter;

   /** The frame that shows the lines, or null. */
   private InformantFrame m_frame;

   /**
    * Builds an informant of log level 1 that writes to the console, and makes it the current
    * one.
    */
   public Informant()
   {
      m_logLevel = 1;
      m_displayOnConsole = true;
      m_writeToFile = false;
      // Every new informant replaces the current one, so the static methods always write through
      // the one built last.
      setCurrent(this);
   }

   private static synchronized void setCurrent(Informant informant)
   {
      s_current = informant;
   }

   /**
    * Returns the current informant, building one if there is none yet.
    */
   public static synchronized Informant getCurrent()
   {
      if (s_current == null)
      {
         // The constructor makes itself current; the class lock keeps a second thread from
         // building another one at the same time.
         new Informant();
      }
      return s_current;
   }

   /**
    * Writes a debug line through the current informant.
    */
   public static void debug(Object message)
   {
      getCurrent().println(String.valueOf(message));
   }

   /**
    * Reports an error: writes its stack trace and, with a display, shows its message.
    */
   public static void error(Throwable throwable)
   {
      getCurrent().println(Throwables.getStackTraceAsString(throwable));
      // Without a display the dialog is skipped; the stack trace is logged either way.
      if (!GraphicsEnvironment.isHeadless())
      {
         JOptionPane.showMessageDialog(null, String.valueOf(throwable), "Error",
            JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Tells the user a message: in a dialog with a display, else on the log.
    */
   public static void alert(String message)
   {
      if (GraphicsEnvironment.isHeadless())
      {
         getCurrent().println(message);
      }
      else
      {
         JOptionPane.showMessageDialog(null, message);
      }
   }

   /**
    * Logs that the calling method is not yet implemented.
    */
   public static void notYetImplemented()
   {
      StackTraceElement[] stack = new Throwable().getStackTrace();
      int i = 0;
      // Skips the frames of Informant itself to reach the caller; if every frame is Informant's,
      // the last one is used. Called from Foo.bar, stack[0] is this method and stack[1] is
      // Foo.bar.
      while (i < stack.length - 1 && stack[i].getClassName().equals(Informant.class.getName()))
      {
         i++;
      }
      getCurrent().println("Not yet implemented: " + stack[i]);
   }

   /**
    * Writes an empty line.
    */
   public void println()
   {
      println("");
   }

   /**
    * Writes a line of level 1.
    */
   public void println(String line)
   {
      println(line, 1);
   }

   /**
    * Writes a line of the given level.
    */
   public synchronized void println(String line, int level)
   {
      // Example: log level 2 writes lines of level 1 and 2 and drops level 3.
      if (level > m_logLevel)
      {
         return;
      }
      if (m_displayOnConsole)
      {
         System.out.println(line);
      }
      if (m_writeToFile && m_logFile != null)
      {
         // The writer opens on the first line written after a file is set, appending, in UTF-8.
         if (m_logWriter == null)
         {
            try
            {
               m_logWriter = new PrintWriter(new OutputStreamWriter(
                  new FileOutputStream(m_logFile, true), "UTF-8"));
            }
            catch (IOException e)
            {
               // A failed open is rethrown unchecked to the caller of println, and m_logWriter
               // stays null, so the next line tries to open again.
               throw new FetchRuntimeException(e);
            }
         }
         m_logWriter.println(line);
         // Flushed after every line so the file holds all lines written so far even if the program
         // stops abruptly.
         m_logWriter.flush();
      }
      if (m_frame != null)
      {
         // The frame queues the line on the event thread, so println may be called from any
         // thread.
         m_frame.appendLine(line);
      }
   }

   /**
    * Returns the log level.
    */
   public int getLogLevel()
   {
      return m_logLevel;
   }

   /**
    * Sets the log level.
    */
   public void setLogLevel(int logLevel)
   {
      m_logLevel = logLevel;
   }

   /**
    * Sends the lines also to the frame.
    */
   public void setDestinationToInformantFrame(InformantFrame frame)
   {
      m_frame = frame;
   }

   /**
    * Sets whether lines go to System.out.
    */
   public void setDisplayOnConsole(boolean displayOnConsole)
   {
      m_displayOnConsole = displayOnConsole;
   }

   /**
    * Sets whether lines go to the log file.
    */
   public void setWriteToFile(boolean writeToFile)
   {
      m_writeToFile = writeToFile;
   }

   /**
    * Sets the log file by name; lines are appended to it.
    */
   public void setLogFile(String fileName)
   {
      setLogFile(new File(fileName));
   }

   /**
    * Sets the log file; lines are appended to it.
    */
   public synchronized void setLogFile(File file)
   {
      if (m_logWriter != null)
      {
         // The old writer is closed so the next line opens the new file; the new file is not
         // opened until a line is written.
         m_logWriter.close();
         m_logWriter = null;
      }
      m_logFile = file;
   }
}
