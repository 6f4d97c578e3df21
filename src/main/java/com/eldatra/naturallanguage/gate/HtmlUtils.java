package com.eldatra.naturallanguage.gate;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Renders HTML held as text to plain text, the way a browser lays it out: block elements on
 * lines of their own, runs of white space as one blank, head, script and style not shown.
 */
public class HtmlUtils {

   /** Elements whose text is shown formatted (bold, italic or underlined). */
   private static final Set s_formatTags = new HashSet(Arrays.asList(new String[] {
      "b", "strong", "i", "em", "u"
   }));

   /** Elements that start and end a line of their own. */
   private static final Set s_blockTags = new HashSet(Arrays.asList(new String[] {
      "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "dl", "dt", "dd", "table",
      "tr", "blockquote", "pre", "hr", "form", "center", "address", "article", "section", "header",
      "footer", "nav", "aside", "main", "figure"
   }));

   /** Elements whose content is not shown. */
   private static final Set s_hiddenTags = new HashSet(Arrays.asList(new String[] {
      "head", "title", "style", "script"
   }));

   private HtmlUtils() {
   }

   /**
    * Returns the text the HTML shows; each run of formatted text (b, strong, i, em, u) is
    * wrapped in the begin and end strings, e.g. "[" and "]" or "&lt;b&gt;" and "&lt;/b&gt;".
    */
   public static String getRenderedText(String html, String beginFormatTags, String endFormatTags) {
      Renderer renderer = new Renderer(beginFormatTags, endFormatTags);
      try {
         // The flag true ignores charset directives in the page, which is already text.
         new ParserDelegator().parse(new StringReader(html), renderer, true);
      } catch (IOException e) {
         throw new FetchRuntimeException(e);
      }
      return renderer.getText();
   }

   /** Collects the shown text while the JDK's HTML parser reads the page. */
   private static class Renderer extends HTMLEditorKit.ParserCallback {

      private final String m_begin;
      private final String m_end;
      private final StringBuffer m_text = new StringBuffer();
      private int m_formatDepth = 0;
      private int m_runStart = 0;
      private int m_hiddenDepth = 0;
      private int m_preDepth = 0;

      Renderer(String begin, String end) {
         m_begin = (begin == null) ? "" : begin;
         m_end = (end == null) ? "" : end;
      }

      String getText() {
         // Trimming drops the breaks and blanks left at either end.
         return m_text.toString().trim();
      }

      public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
         String name = tag.toString();
         if (s_hiddenTags.contains(name)) {
            // Counted, so nested hidden elements must all end before text shows again.
            m_hiddenDepth++;
         } else if (s_formatTags.contains(name)) {
            // Only the outermost format element writes the begin string, so "<b><i>x</i></b>"
            // gives one run.
            if (m_formatDepth == 0) {
               m_text.append(m_begin);
               m_runStart = m_text.length();
            }
            m_formatDepth++;
         } else if (s_blockTags.contains(name)) {
            if (name.equals("pre")) {
               m_preDepth++;
            }
            breakLine();
         }
      }

      public void handleEndTag(HTML.Tag tag, int position) {
         String name = tag.toString();
         if (s_hiddenTags.contains(name)) {
            m_hiddenDepth--;
         } else if (s_formatTags.contains(name)) {
            m_formatDepth--;
            if (m_formatDepth == 0) {
               // An empty run gets no begin and end strings.
               if (m_text.length() == m_runStart) {
                  // Removes the begin string written when the run started.
                  m_text.setLength(m_runStart - m_begin.length());
               } else {
                  m_text.append(m_end);
               }
            }
         } else if (s_blockTags.contains(name)) {
            if (name.equals("pre")) {
               m_preDepth--;
            }
            breakLine();
         }
      }

      public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
         String name = tag.toString();
         if (name.equals("br")) {
            // Unlike breakLine, br always adds a newline, so two in a row leave a blank line.
            trimLineEnd();
            m_text.append('\n');
         } else if (s_blockTags.contains(name)) {
            // Elements the parser does not know (article, section ...) come as simple tags.
            breakLine();
         }
      }

      public void handleText(char[] data, int position) {
         if (m_hiddenDepth > 0) {
            return;
         }
         // No-break spaces become plain blanks and, outside pre, collapse with the rest.
         String text = new String(data).replace('\u00a0', ' ');
         if (m_preDepth == 0) {
            text = text.replaceAll("\\s+", " ");
            // A leading blank is dropped at a line start or after a blank, so blanks across
            // element borders count once.
            if (text.startsWith(" ") && atLineStartOrBlank()) {
               text = text.substring(1);
            }
         }
         m_text.append(text);
      }

      private boolean atLineStartOrBlank() {
         int length = m_text.length();
         // Right after a begin string with no text yet, the character before that string decides,
         // so "a <b> x</b>" gives "a [x]" with one blank.
         if (length == m_runStart && length > 0 && m_formatDepth > 0) {
            length -= m_begin.length();
         }
         if (length == 0) {
            return true;
         }
         char last = m_text.charAt(length - 1);
         return last == ' ' || last == '\n';
      }

      private void breakLine() {
         trimLineEnd();
         // A newline is added only where the text does not already end a line, so block tags never
         // leave empty lines and none appears at the very start.
         if (m_text.length() > 0 && m_text.charAt(m_text.length() - 1) != '\n') {
            m_text.append('\n');
         }
      }

      private void trimLineEnd() {
         int length = m_text.length();
         while (length > 0 && m_text.charAt(length - 1) == ' ') {
            length--;
         }
         m_text.setLength(length);
      }
   }
}
