// A stand-in for an embedded-browser wrapper that can't be had (the maker's own wrapper of an embedded
// browser, callable from any thread); written for this project. It fetches pages over
// HTTP with the JDK and runs no JavaScript.
package com.eldatra.webbrowser.browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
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

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A web browser that keeps one current page: its URL, its HTML, MIME type and charset. It
 * navigates by URL, by following the link of an anchor or element found by HTML fragments, and by
 * submitting a form found the same way, with the values set on its inputs.
 */
public class AnyThreadWebBrowser {

   /** A comment, or a start or end tag with its name and raw attributes. */
   private static final Pattern s_tagPattern = Pattern.compile("<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>", Pattern.DOTALL);
   private static final Pattern s_attributePattern = Pattern.compile("([^\\s=/>\"']+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+)))?");
   private static final Pattern s_charsetPattern = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
   private static final Set s_voidTags = new HashSet(Arrays.asList(new String[] {"area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "wbr"}));
   private static final String s_boundary = "----StandInBrowserFormBoundary";

   /** A start or end tag of the current page. */
   private static class Tag {
      String m_name;
      boolean m_isEnd;
      boolean m_isSelfClosing;
      String m_attributes;
      int m_start;
      int m_end;
   }

   private String m_url = "";
   private String m_content = "";
   private String m_mimeType;
   private String m_charset;
   private List m_tags = new ArrayList();
   /** Values set on the inputs of a form of the current page, by the form's tag index. */
   private Map m_formInputValues = new HashMap();

   /**
    * Loads a URL: a GET when postData is null, else a POST of it as a URL-encoded form.
    * @param headers more request header lines ("Name: value", separated by CR LF), or null
    */
   public synchronized void navigate(String url, String postData, String headers, NavigationOptions options) throws IOException, InterruptedException {
      byte[] body = (postData == null) ? null : postData.getBytes("UTF-8");
      load(new URL(url), body, "application/x-www-form-urlencoded", headers, options);
   }

   /** Follows the link of the first anchor that holds the fragments. */
   public synchronized void navigateByClickingAnchor(AnchorIdentifier anchorIdentifier, NavigationOptions options) throws IOException, InterruptedException {
      followLink(find(anchorIdentifier), options);
   }

   /**
    * Clicks the innermost element that holds the fragments: a link (the element or one around it)
    * is followed, a submit control submits its form. Anything else would need JavaScript.
    */
   public synchronized void navigateByClickingElement(ElementIdentifier elementIdentifier, NavigationOptions options) throws IOException, InterruptedException {
      int index = find(elementIdentifier);
      int anchor = findEnclosing(index, "a");
      int form = findEnclosing(index, "form");
      String type = getAttribute(tag(index), "type");
      if (anchor != -1) {
         followLink(anchor, options);
      } else if (form != -1 && isSubmitControl(tag(index).m_name, type)) {
         submitForm(form, index, options);
      } else {
         throw new IOException("Cannot click " + elementIdentifier + " without JavaScript");
      }
   }

   /**
    * Submits the first form that holds the fragments, with the values set on its inputs.
    * @param submitIdentifierOrNull the submit control clicked, or null for a plain submit
    */
   public synchronized void navigateBySubmitttingForm(FormIdentifier formIdentifier, InputIdentifier submitIdentifierOrNull, NavigationOptions options) throws IOException, InterruptedException {
      int form = find(formIdentifier);
      int submit = (submitIdentifierOrNull == null) ? -1 : find(submitIdentifierOrNull, form + 1, elementEnd(form));
      submitForm(form, submit, options);
   }

   /** Keeps the current page; only waits as the options say. */
   public synchronized void navigateDoNothing(NavigationOptions options) throws InterruptedException {
      waitAfterLoad(options);
   }

   /**
    * Sets values on the inputs (by name) of the first form that holds the fragments; they are sent
    * when that form is submitted.
    * @throws IllegalArgumentException if the page has no such form
    */
   public synchronized void setFormInputValues(FormIdentifier formIdentifier, Map inputNameToValue) {
      try {
         m_formInputValues.put(new Integer(find(formIdentifier)), inputNameToValue);
      } catch (IOException e) {
         throw new IllegalArgumentException(e.getMessage());
      }
   }

   /** Nothing to do: no user acts on the stand-in's pages, so none can navigate away. */
   public void setPreventNavigation(boolean preventNavigation) {
   }

   /** The URL of the current page after redirects; "" before the first page. */
   public synchronized String getUrl() {
      return m_url;
   }

   /** The HTML of the current page (its source: nothing is rendered). */
   public synchronized String getDocumentContent() {
      return m_content;
   }

   /** "HTM File" for HTML, "GIF Image" for a GIF, else the MIME type; null before the first page. */
   public synchronized String getMimeType() {
      if ("text/html".equals(m_mimeType)) {
         return "HTM File";
      } else if ("image/gif".equals(m_mimeType)) {
         return "GIF Image";
      }
      return m_mimeType;
   }

   /** The lower-case name of the page's charset, e.g. "utf-8"; null before the first page. */
   public synchronized String getCharset() {
      return m_charset;
   }

   //------------------------------------------------------------------------------
   // Loading

   private void load(URL url, byte[] body, String contentType, String headers, NavigationOptions options) throws IOException, InterruptedException {
      URLConnection connection = url.openConnection();
      if (headers != null) {
         String[] lines = headers.split("\r\n");
         for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
               connection.setRequestProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
         }
      }
      if (body != null) {
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", contentType);
         OutputStream out = connection.getOutputStream();
         out.write(body);
         out.close();
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
         bytes.write(buffer, 0, n);
      }
      in.close();

      String contentTypeHeader = connection.getContentType();
      String mimeType = "text/html";
      String charset = null;
      if (contentTypeHeader != null && !contentTypeHeader.startsWith("content/unknown")) {
         mimeType = contentTypeHeader.split(";")[0].trim().toLowerCase();
         charset = findCharset(contentTypeHeader);
      }
      if (charset == null) {
         // as a browser does: a META tag in the page, else the Western default
         charset = findCharset(new String(bytes.toByteArray(), "ISO-8859-1"));
      }
      if (charset == null || !Charset.isSupported(charset)) {
         charset = "windows-1252";
      }
      AnyThreadWebBrowser target = (options.m_targetBrowser == null) ? this : options.m_targetBrowser;
      target.setPage(connection.getURL().toExternalForm(), new String(bytes.toByteArray(), charset), mimeType, Charset.forName(charset).name().toLowerCase());
      waitAfterLoad(options);
   }

   private static String findCharset(String text) {
      Matcher matcher = s_charsetPattern.matcher(text);
      return matcher.find() ? matcher.group(1) : null;
   }

   private synchronized void setPage(String url, String content, String mimeType, String charset) {
      m_url = url;
      m_content = content;
      m_mimeType = mimeType;
      m_charset = charset;
      m_formInputValues.clear();
      m_tags = parseTags(content);
   }

   private static void waitAfterLoad(NavigationOptions options) throws InterruptedException {
      if (options.waitTime > 0) {
         Thread.sleep(options.waitTime);
      }
   }

   //------------------------------------------------------------------------------
   // Clicking and submitting

   private void followLink(int anchor, NavigationOptions options) throws IOException, InterruptedException {
      String href = getAttribute(tag(anchor), "href");
      if (href == null || href.trim().toLowerCase().startsWith("javascript:")) {
         throw new IOException("Cannot follow a link without an href, or with JavaScript: " + tagHtml(anchor));
      }
      load(new URL(new URL(m_url), href.trim()), null, null, null, options);
   }

   private static boolean isSubmitControl(String tagName, String type) {
      if (tagName.equals("button")) {
         return type == null || type.equalsIgnoreCase("submit");
      }
      return tagName.equals("input") && ("submit".equalsIgnoreCase(type) || "image".equalsIgnoreCase(type));
   }

   /**
    * Sends the form's inputs as a browser does (text and hidden inputs, checked boxes and radio
    * buttons, selected options, text areas, the submit control clicked), with the values set on
    * them in place of the page's, to the form's action with its method and encoding type.
    */
   private void submitForm(int form, int submit, NavigationOptions options) throws IOException, InterruptedException {
      List names = new ArrayList();
      List values = new ArrayList();
      int formEnd = elementEnd(form);
      for (int i = form + 1; i < m_tags.size() && tag(i).m_start < formEnd; i++) {
         Tag tag = tag(i);
         String name = getAttribute(tag, "name");
         if (tag.m_isEnd || name == null) {
            continue;
         }
         String type = getAttribute(tag, "type");
         String value = getAttribute(tag, "value");
         if (i == submit) {
            if ("image".equalsIgnoreCase(type)) {
               names.add(name + ".x");
               values.add("5");
               names.add(name + ".y");
               values.add("5");
            } else {
               names.add(name);
               values.add(value == null ? "" : value);
            }
         } else if (tag.m_name.equals("input") && !isSubmitControl(tag.m_name, type) && !"button".equalsIgnoreCase(type) && !"reset".equalsIgnoreCase(type) && !"file".equalsIgnoreCase(type)) {
            boolean isCheckable = "checkbox".equalsIgnoreCase(type) || "radio".equalsIgnoreCase(type);
            if (!isCheckable || getAttribute(tag, "checked") != null) {
               names.add(name);
               values.add(value == null ? (isCheckable ? "on" : "") : value);
            }
         } else if (tag.m_name.equals("textarea") && i + 1 < m_tags.size()) {
            names.add(name);
            values.add(StringEscapeUtils.unescapeHtml(m_content.substring(tag.m_end, tag(i + 1).m_start)));
         } else if (tag.m_name.equals("select")) {
            addSelectedOptions(i, name, names, values);
         }
      }

      Map inputValues = (Map) m_formInputValues.get(new Integer(form));
      if (inputValues != null) {
         for (Iterator i = inputValues.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            int index = names.indexOf(entry.getKey());
            String value = (entry.getValue() == null) ? "" : entry.getValue().toString();
            if (index == -1) {
               names.add(entry.getKey());
               values.add(value);
            } else {
               values.set(index, value);
            }
         }
      }

      Tag formTag = tag(form);
      String action = getAttribute(formTag, "action");
      URL url = new URL(new URL(m_url), (action == null) ? "" : action.trim());
      boolean isPost = "post".equalsIgnoreCase(getAttribute(formTag, "method"));
      boolean isMultipart = isPost && "multipart/form-data".equalsIgnoreCase(getAttribute(formTag, "enctype"));
      String data = isMultipart ? encodeMultipart(names, values) : encodeUrl(names, values);
      if (isMultipart) {
         load(url, data.getBytes(m_charset), "multipart/form-data; boundary=" + s_boundary, null, options);
      } else if (isPost) {
         load(url, data.getBytes("US-ASCII"), "application/x-www-form-urlencoded", null, options);
      } else {
         String urlString = url.toExternalForm();
         int query = urlString.indexOf('?');
         load(new URL(((query == -1) ? urlString : urlString.substring(0, query)) + "?" + data), null, null, null, options);
      }
   }

   /** Adds the selected options of the SELECT at index, or its first option if none is selected. */
   private void addSelectedOptions(int select, String name, List names, List values) {
      int selectEnd = elementEnd(select);
      String firstValue = null;
      boolean isAnySelected = false;
      for (int i = select + 1; i < m_tags.size() && tag(i).m_start < selectEnd; i++) {
         Tag tag = tag(i);
         if (tag.m_isEnd || !tag.m_name.equals("option")) {
            continue;
         }
         String value = getAttribute(tag, "value");
         if (value == null) {
            int textEnd = (i + 1 < m_tags.size()) ? tag(i + 1).m_start : m_content.length();
            value = StringEscapeUtils.unescapeHtml(m_content.substring(tag.m_end, textEnd)).trim();
         }
         if (firstValue == null) {
            firstValue = value;
         }
         if (getAttribute(tag, "selected") != null) {
            names.add(name);
            values.add(value);
            isAnySelected = true;
         }
      }
      if (!isAnySelected && firstValue != null && getAttribute(tag(select), "multiple") == null) {
         names.add(name);
         values.add(firstValue);
      }
   }

   private String encodeUrl(List names, List values) throws UnsupportedEncodingException {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < names.size(); i++) {
         if (i > 0) {
            sb.append('&');
         }
         sb.append(URLEncoder.encode((String) names.get(i), m_charset)).append('=').append(URLEncoder.encode((String) values.get(i), m_charset));
      }
      return sb.toString();
   }

   private static String encodeMultipart(List names, List values) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < names.size(); i++) {
         sb.append("--").append(s_boundary).append("\r\nContent-Disposition: form-data; name=\"").append(names.get(i)).append("\"\r\n\r\n").append(values.get(i)).append("\r\n");
      }
      return sb.append("--").append(s_boundary).append("--\r\n").toString();
   }

   //------------------------------------------------------------------------------
   // Finding elements in the HTML

   private static List parseTags(String content) {
      List tags = new ArrayList();
      String lowerCaseContent = content.toLowerCase();
      Matcher matcher = s_tagPattern.matcher(content);
      int from = 0;
      while (from < content.length() && matcher.find(from)) {
         from = matcher.end();
         if (matcher.group(2) == null) {
            continue;  // a comment
         }
         Tag tag = new Tag();
         tag.m_isEnd = matcher.group(1).length() > 0;
         tag.m_name = matcher.group(2).toLowerCase();
         tag.m_attributes = matcher.group(3);
         tag.m_isSelfClosing = tag.m_attributes.trim().endsWith("/");
         tag.m_start = matcher.start();
         tag.m_end = matcher.end();
         tags.add(tag);
         if (!tag.m_isEnd && (tag.m_name.equals("script") || tag.m_name.equals("style"))) {
            // their text holds no tags
            int close = lowerCaseContent.indexOf("</" + tag.m_name, from);
            from = (close == -1) ? content.length() : close;
         }
      }
      return tags;
   }

   private Tag tag(int index) {
      return (Tag) m_tags.get(index);
   }

   /** The end of the element whose start tag is at index: after its end tag, or after the start tag if it has none. */
   private int elementEnd(int index) {
      Tag start = tag(index);
      if (!s_voidTags.contains(start.m_name) && !start.m_isSelfClosing) {
         int depth = 0;
         for (int i = index + 1; i < m_tags.size(); i++) {
            Tag tag = tag(i);
            if (!tag.m_name.equals(start.m_name)) {
               continue;
            } else if (!tag.m_isEnd) {
               depth++;
            } else if (depth == 0) {
               return tag.m_end;
            } else {
               depth--;
            }
         }
      }
      return start.m_end;
   }

   private String tagHtml(int index) {
      return m_content.substring(tag(index).m_start, tag(index).m_end);
   }

   private int find(ElementIdentifier identifier) throws IOException {
      return find(identifier, 0, m_content.length());
   }

   /**
    * The index of the first element (starting between from and to) of the identifier's kind whose
    * HTML holds the fragments; if an element inside it holds them too, the innermost such one.
    */
   private int find(ElementIdentifier identifier, int fromIndex, int toPosition) throws IOException {
      int found = -1;
      for (int i = fromIndex; i < m_tags.size() && tag(i).m_start < toPosition; i++) {
         Tag tag = tag(i);
         if (found != -1 && tag.m_start >= elementEnd(found)) {
            break;
         }
         if (!tag.m_isEnd && identifier.isKindOf(tag.m_name) && identifier.matches(m_content.substring(tag.m_start, elementEnd(i)))) {
            found = i;
         }
      }
      if (found == -1) {
         throw new IOException("No element matches " + identifier + " in page " + m_url);
      }
      return found;
   }

   /** The index of the element named tagName that is, or holds, the element at index; -1 if none. */
   private int findEnclosing(int index, String tagName) {
      for (int i = index; i >= 0; i--) {
         if (!tag(i).m_isEnd && tag(i).m_name.equals(tagName) && elementEnd(i) > tag(index).m_start) {
            return i;
         }
      }
      return -1;
   }

   /** The value of a tag's attribute with entities decoded, "" if it has no value, null if absent. */
   private static String getAttribute(Tag tag, String name) {
      Matcher matcher = s_attributePattern.matcher(tag.m_attributes);
      while (matcher.find()) {
         if (matcher.group(1).equalsIgnoreCase(name)) {
            for (int group = 2; group <= 4; group++) {
               if (matcher.group(group) != null) {
                  return StringEscapeUtils.unescapeHtml(matcher.group(group));
               }
            }
            return "";
         }
      }
      return null;
   }
}
