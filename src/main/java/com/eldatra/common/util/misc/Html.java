package com.eldatra.common.util.misc;

import com.eldatra.common.error.FetchRuntimeException;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for HTML held as text.
 */
public class Html {

   /** A tag, end tag, comment or declaration: "&lt;" followed by a letter, "/" or "!", up to "&gt;". */
   private static final Pattern TAG = Pattern.compile("<(!--.*?--|[a-zA-Z/!][^>]*)>", Pattern.DOTALL);

   private Html() {
   }

   /** Tells whether the text holds an HTML tag. */
   public static boolean containsHtml(String text) {
      // A "<" followed by a space or a digit, as in "a < b", is not taken for a tag.
      return TAG.matcher(text).find();
   }

   /** Removes every tag and comment, leaving the text between them. */
   public static String stripHtml(String text) {
      // DOTALL lets a tag or comment span lines; the lazy ".*?" ends a comment at the first "-->".
      return TAG.matcher(text).replaceAll("");
   }

   /** Returns the text from the first tag to the end of the last tag, or "" if there is no tag. */
   public static String getHtmlText(String text) {
      Matcher matcher = TAG.matcher(text);
      if (!matcher.find()) {
         return "";
      }
      // The text between the first and the last tag, untagged parts included, is kept.
      int start = matcher.start();
      int end = matcher.end();
      while (matcher.find()) {
         end = matcher.end();
      }
      return text.substring(start, end);
   }

   /** Opens the HTML in the desktop's web browser, through a temporary file (a debugging aid). */
   public static void viewHtml(String html) {
      try {
         File file = File.createTempFile("view", ".html");
         // The file is deleted only when the JVM exits, so the browser can still read it while the
         // program runs.
         file.deleteOnExit();
         OutputStream out = new FileOutputStream(file);
         try {
            out.write(html.getBytes("UTF-8"));
         }
         finally {
            out.close();
         }
         Desktop.getDesktop().browse(file.toURI());
      }
      catch (IOException e) {
         throw new FetchRuntimeException(e);
      }
   }
}
