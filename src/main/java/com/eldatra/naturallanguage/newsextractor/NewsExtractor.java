package com.eldatra.naturallanguage.newsextractor;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Extracts the title, author, date and body of a news article page, from its HTML or, when no
 * HTML is given, from the page fetched at its URL. The body is the paragraphs of the element
 * holding the most paragraph text, so menus, teasers and footers fall away.
 */
public class NewsExtractor {

   /** The kinds of article the extractor reads. */
   public enum ArticleType {
      NEWS
   }

   /** Meta names (or properties) holding each part, most specific first. */
   private static final String[] s_titleMetas = {"og:title"};
   /**
    * Meta keys are stored in lower case, so every name in these lists must be lower case to match.
    */
   private static final String[] s_authorMetas = {"author", "article:author"};
   private static final String[] s_dateMetas = {"article:published_time", "date", "pubdate", "dc.date"};

   /** A byline: "By" and up to four capitalized words. */
   private static final Pattern s_byline =
         Pattern.compile("^(?:By|BY|by)\\s+([A-Z][\\w.'-]*(?:\\s+[A-Z][\\w.'-]*){0,3})");

   /** A date written out: "Sep 21, 2008", "21 September 2008" or "2008-09-21". */
   private static final Pattern s_date = Pattern.compile("\\b(?:(?:jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)"
         + "[a-z]*\\.?\\s+\\d{1,2},?\\s+\\d{4}|\\d{1,2}\\s+(?:jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*"
         + "\\.?,?\\s+\\d{4}|\\d{4}-\\d{2}-\\d{2})\\b", Pattern.CASE_INSENSITIVE);

   private String m_html;
   private final String m_url;
   private final NewsExtractorEnums.TitleEnum m_includeTitle;
   private final NewsExtractorEnums.AuthorEnum m_includeAuthor;
   private final NewsExtractorEnums.DateEnum m_includeDate;
   private final NewsExtractorEnums.BodyEnum m_includeBody;
   private final NewsExtractorEnums.RenderedHtmlEnum m_includeRenderedHtml;

   private String m_title;
   private String m_author;
   private String m_date;
   private String m_body;
   private String m_renderedHtml;

   private NewsExtractor(String html, String url, NewsExtractorEnums.TitleEnum includeTitle,
         NewsExtractorEnums.AuthorEnum includeAuthor, NewsExtractorEnums.DateEnum includeDate,
         NewsExtractorEnums.BodyEnum includeBody, NewsExtractorEnums.RenderedHtmlEnum includeRenderedHtml) {
      m_html = html;
      m_url = url;
      m_includeTitle = includeTitle;
      m_includeAuthor = includeAuthor;
      m_includeDate = includeDate;
      m_includeBody = includeBody;
      m_includeRenderedHtml = includeRenderedHtml;
   }

   /** Returns an extractor for the page given by its HTML or, if the HTML is null, its URL. */
   public static NewsExtractor getInstance(String html, String url, NewsExtractorEnums.TitleEnum includeTitle,
         NewsExtractorEnums.AuthorEnum includeAuthor, NewsExtractorEnums.DateEnum includeDate,
         NewsExtractorEnums.BodyEnum includeBody, NewsExtractorEnums.RenderedHtmlEnum includeRenderedHtml) {
      return new NewsExtractor(html, url, includeTitle, includeAuthor, includeDate, includeBody,
            includeRenderedHtml);
   }

   /**
    * Reads the page (fetching it first when only the URL is known) and extracts the included
    * parts; a part not found is the empty string, a part not included stays null.
    */
   public void parseArticle(ArticleType articleType) {
      // With no HTML the URL is fetched, and the fetched page replaces m_html for later calls.
      if (m_html == null) {
         m_html = fetch(m_url);
      }
      Page page = new Page();
      try {
         new ParserDelegator().parse(new StringReader(m_html), page, true);
      } catch (IOException e) {
         throw new FetchRuntimeException(e);
      }
      // Flushes the text after the last block tag so that find sees it too.
      page.endBlock();

      if (m_includeTitle.isIncluded()) {
         // og:title first, then the first h1, then the title element; empty values fall through,
         // and no title gives "".
         m_title = firstOf(page.getMeta(s_titleMetas), page.m_h1, page.m_title);
      }
      if (m_includeAuthor.isIncluded()) {
         // A meta author, else a byline at the start of a shown text block; none gives "".
         m_author = firstOf(page.getMeta(s_authorMetas), page.find(s_byline, 1), null);
      }
      if (m_includeDate.isIncluded()) {
         // A meta date, else the first time element's datetime, else the first written-out date in
         // the text.
         m_date = firstOf(page.getMeta(s_dateMetas), page.m_time, page.find(s_date, 0));
      }
      // Computed even when the body is not included, because the rendered HTML needs the same
      // paragraphs; it also ends a paragraph left open.
      List paragraphs = page.getBodyParagraphs();
      if (m_includeBody.isIncluded()) {
         StringBuffer body = new StringBuffer();
         for (Iterator i = paragraphs.iterator(); i.hasNext();) {
            // Blank lines go between paragraphs, and none after the last.
            body.append(i.next()).append(i.hasNext() ? "\n\n" : "");
         }
         m_body = body.toString();
      }
      if (m_includeRenderedHtml.isIncluded()) {
         StringBuffer html = new StringBuffer();
         for (Iterator i = paragraphs.iterator(); i.hasNext();) {
            // Paragraphs are plain text, so they are escaped before going into p elements.
            html.append("<p>").append(escape((String)i.next())).append("</p>");
         }
         m_renderedHtml = html.toString();
      }
   }

   public String getTitle() {
      return m_title;
   }

   public String getAuthor() {
      return m_author;
   }

   public String getDate() {
      return m_date;
   }

   /** The article's paragraphs, separated by blank lines. */
   public String getBody() {
      return m_body;
   }

   /** The article's paragraphs as HTML, one p element each. */
   public String getRenderedHtml() {
      return m_renderedHtml;
   }

   /**
    * The first two count only if they are not empty; the third is taken as it is, with null
    * becoming "".
    */
   private static String firstOf(String first, String second, String third) {
      if (first != null && first.length() > 0) {
         return first;
      }
      if (second != null && second.length() > 0) {
         return second;
      }
      return (third == null) ? "" : third;
   }

   /** Returns the page at the URL, decoded by the charset its server names (UTF-8 if none). */
   private static String fetch(String url) {
      try {
         URLConnection connection = new URL(url).openConnection();
         InputStream in = connection.getInputStream();
         byte[] bytes;
         try {
            bytes = Streams.inputStreamAsByteArray(in);
         } finally {
            // Closed in finally so that a failed read still closes the stream.
            in.close();
         }
         String charset = "UTF-8";
         String contentType = connection.getContentType();
         if (contentType != null && contentType.toLowerCase().indexOf("charset=") >= 0) {
            // E.g. "text/html; charset=\"ISO-8859-1\"; x" gives ISO-8859-1: a leading quote is
            // dropped, and everything from the next quote or semicolon on is cut.
            charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).replaceFirst("^\\s*\"", "").replaceAll("[\";].*", "").trim();
         }
         // A charset Java does not support throws UnsupportedEncodingException, an IOException, so
         // it is reported like a failed fetch.
         return new String(bytes, charset);
      } catch (IOException e) {
         throw new FetchRuntimeException("Cannot fetch the article at " + url, e);
      }
   }

   private static String escape(String text) {
      return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
   }

   /**
    * What the parser finds on the page: metas, the title, the first h1 and time, the shown text
    * as blocks, and the paragraphs with the element that holds each.
    */
   private static class Page extends HTMLEditorKit.ParserCallback {

      /** Elements that hold paragraphs; a paragraph belongs to the innermost one open. */
      private static final Set s_containerTags = new HashSet(Arrays.asList(new String[] {
         "body", "div", "td", "article", "section", "main", "blockquote"
      }));
      /**
       * span and br split blocks too, so a byline in a span of its own starts a block and the ^ of
       * s_byline can match it.
       */
      private static final Set s_blockTags = new HashSet(Arrays.asList(new String[] {
         "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "td", "tr", "br", "article", "section",
         "header", "footer", "nav", "aside", "main", "blockquote", "span"
      }));
      /**
       * Only script and style are hidden here; title text is collected on its own and also enters
       * the text blocks.
       */
      private static final Set s_hiddenTags = new HashSet(Arrays.asList(new String[] {"script", "style"}));

      private final Map m_metas = new HashMap();
      private String m_title = null;
      private String m_h1 = null;
      private String m_time = null;
      private final List m_blocks = new ArrayList();
      private StringBuffer m_block = new StringBuffer();
      private final List m_containers = new ArrayList();
      private int m_nextContainerId = 0;
      private int m_hiddenDepth = 0;
      private StringBuffer m_titleText = null;
      private StringBuffer m_h1Text = null;
      private StringBuffer m_paragraph = null;
      /**
       * Null while the open paragraph lies outside every container; all such paragraphs count as
       * one group.
       */
      private Integer m_paragraphContainer = null;
      /** Paragraph texts and, at the same index, the id of the element holding each. */
      private final List m_paragraphs = new ArrayList();
      private final List m_paragraphContainers = new ArrayList();

      public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
         startTag(tag.toString(), attributes);
      }

      public void handleEndTag(HTML.Tag tag, int position) {
         endTag(tag.toString());
      }

      public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
         String name = tag.toString();
         if (name.equals("meta")) {
            // og: metas use property rather than name.
            Object key = attributes.getAttribute(HTML.Attribute.NAME);
            if (key == null) {
               key = attributes.getAttribute("property");
            }
            Object content = attributes.getAttribute(HTML.Attribute.CONTENT);
            // Only the first meta of each key is kept.
            if (key != null && content != null && !m_metas.containsKey(key.toString().toLowerCase())) {
               m_metas.put(key.toString().toLowerCase(), content.toString().trim());
            }
         } else if (attributes.getAttribute(HTML.Attribute.ENDTAG) != null) {
            // Elements the parser does not know (article, time ...) come as simple tags.
            endTag(name);
         } else if (tag instanceof HTML.UnknownTag) {
            // An unknown start tag is handled like a known one, so article, section and main still
            // open containers and blocks.
            startTag(name, attributes);
         } else if (s_blockTags.contains(name)) {
            // A known empty element that is a block tag, such as br, ends the current block.
            endBlock();
         }
      }

      public void handleText(char[] data, int position) {
         String text = new String(data).replace('\u00a0', ' ').replaceAll("\\s+", " ");
         // Title text is collected before the hidden check.
         if (m_titleText != null) {
            m_titleText.append(text);
         }
         if (m_hiddenDepth > 0) {
            return;
         }
         if (m_h1Text != null) {
            m_h1Text.append(text);
         }
         if (m_paragraph != null) {
            m_paragraph.append(text);
         }
         m_block.append(text);
      }

      private void startTag(String name, MutableAttributeSet attributes) {
         if (s_hiddenTags.contains(name)) {
            m_hiddenDepth++;
         } else if (name.equals("title")) {
            m_titleText = new StringBuffer();
         } else if (name.equals("h1") && m_h1 == null) {
            m_h1Text = new StringBuffer();
         } else if (name.equals("time") && m_time == null && attributes.getAttribute("datetime") != null) {
            m_time = attributes.getAttribute("datetime").toString().trim();
         } else if (name.equals("p")) {
            // A new p closes any open one, since HTML lets p end tags be left out.
            endParagraph();
            m_paragraph = new StringBuffer();
            // A paragraph belongs to the innermost container open at its start.
            m_paragraphContainer = m_containers.isEmpty() ? null : (Integer)m_containers.get(m_containers.size() - 1);
         }
         if (s_containerTags.contains(name)) {
            // Each container element gets its own id, so equal-looking divs are counted apart.
            m_containers.add(new Integer(m_nextContainerId++));
         }
         if (s_blockTags.contains(name)) {
            endBlock();
         }
      }

      private void endTag(String name) {
         if (s_hiddenTags.contains(name)) {
            m_hiddenDepth--;
         } else if (name.equals("title") && m_titleText != null) {
            m_title = m_titleText.toString().trim();
            m_titleText = null;
         } else if (name.equals("h1") && m_h1Text != null) {
            m_h1 = m_h1Text.toString().trim();
            m_h1Text = null;
         } else if (name.equals("p")) {
            endParagraph();
         }
         // Closing a container ends its open paragraph first, so later text is not added to it;
         // then the innermost open container is popped.
         if (s_containerTags.contains(name) && !m_containers.isEmpty()) {
            endParagraph();
            m_containers.remove(m_containers.size() - 1);
         }
         if (s_blockTags.contains(name)) {
            endBlock();
         }
      }

      private void endParagraph() {
         if (m_paragraph != null) {
            String text = m_paragraph.toString().trim();
            // Empty paragraphs are dropped and add nothing to their container's length.
            if (text.length() > 0) {
               m_paragraphs.add(text);
               m_paragraphContainers.add(m_paragraphContainer);
            }
            m_paragraph = null;
         }
      }

      void endBlock() {
         String text = m_block.toString().trim();
         if (text.length() > 0) {
            m_blocks.add(text);
         }
         m_block = new StringBuffer();
      }

      /** Returns the content of the first of the metas the page has, or null. */
      String getMeta(String[] names) {
         for (int i = 0; i < names.length; i++) {
            if (m_metas.containsKey(names[i])) {
               return (String)m_metas.get(names[i]);
            }
         }
         return null;
      }

      /** Returns the group of the first match in the shown text blocks, or null. */
      String find(Pattern pattern, int group) {
         for (Iterator i = m_blocks.iterator(); i.hasNext();) {
            Matcher matcher = pattern.matcher((String)i.next());
            if (matcher.find()) {
               return matcher.group(group).trim();
            }
         }
         return null;
      }

      /** Returns the paragraphs of the element that holds the most paragraph text. */
      List getBodyParagraphs() {
         endParagraph();
         Map lengths = new HashMap();
         Object best = null;
         int bestLength = -1;
         for (int i = 0; i < m_paragraphs.size(); i++) {
            Object container = m_paragraphContainers.get(i);
            Integer length = (Integer)lengths.get(container);
            int newLength = ((length == null) ? 0 : length.intValue()) + ((String)m_paragraphs.get(i)).length();
            lengths.put(container, new Integer(newLength));
            // Strictly greater, so on a tie the container that reached the length first wins; e.g.
            // A with 300 and B with 500 chars gives B. With no paragraphs, best stays null and the
            // list comes back empty.
            if (newLength > bestLength) {
               best = container;
               bestLength = newLength;
            }
         }
         List paragraphs = new ArrayList();
         for (int i = 0; i < m_paragraphs.size(); i++) {
            Object container = m_paragraphContainers.get(i);
            // Null is a valid group key: paragraphs outside all containers are chosen together.
            if ((container == null) ? best == null : container.equals(best)) {
               paragraphs.add(m_paragraphs.get(i));
            }
         }
         return paragraphs;
      }
   }
}
