package com.eldatra.common.util.javax;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for URLs.
 */
public class URLs {

   private URLs() {
   }

   /** Tells whether java.net.URL accepts the text. */
   public static boolean isValidUrl(String urlString) {
      try {
         new URL(urlString);
         return true;
      }
      catch (MalformedURLException e) {
         return false;
      }
   }

   public static boolean isHttpOrHttpsRequest(String urlString) {
      // The scheme is compared ignoring case, after trimming.
      String lower = urlString.trim().toLowerCase();
      return lower.startsWith("http://") || lower.startsWith("https://");
   }

   public static boolean isHttpsRequest(String urlString) {
      return urlString.trim().toLowerCase().startsWith("https://");
   }

   /** Resolves a relative URL against a base URL. */
   public static URL makeAbsoluteUrl(String baseUrl, String relativeUrl) throws MalformedURLException {
      return makeAbsoluteUrl(new URL(baseUrl), relativeUrl);
   }

   public static URL makeAbsoluteUrl(URL baseUrl, String relativeUrl) throws MalformedURLException {
      return new URL(baseUrl, relativeUrl.trim());
   }

   /**
    * Returns the URL of the folder that holds the given URL, ending with "/" (e.g.
    * "http://h/a/b.html" gives "http://h/a/"), or null if the URL is not valid.
    */
   public static String getBaseUrlIfValid(String urlString) {
      try {
         URL url = new URL(urlString);
         String path = url.getPath();
         String folder = path.substring(0, path.lastIndexOf('/') + 1);
         if (folder.length() == 0) {
            folder = "/";
         }
         return getProtocolHostPort(url) + folder;
      }
      catch (MalformedURLException e) {
         return null;
      }
   }

   /** Returns "protocol://host" or "protocol://host:port" when the URL names a port. */
   public static String getProtocolHostPort(String urlString) throws MalformedURLException {
      return getProtocolHostPort(new URL(urlString));
   }

   private static String getProtocolHostPort(URL url) {
      // getPort is -1 when the URL names no port; an explicit ":80" is kept.
      return url.getProtocol() + "://" + url.getHost() + ((url.getPort() == -1) ? "" : ":" + url.getPort());
   }

   /** Returns the names and values of a query string "a=1&amp;b=2", URL-decoded (UTF-8), in order. */
   public static Map parseQueryString(String queryString) {
      Map map = new LinkedHashMap();
      if (queryString == null) {
         return map;
      }
      if (queryString.startsWith("?")) {
         queryString = queryString.substring(1);
      }
      // split drops trailing empty strings, and "a&&b" yields an empty pair that is skipped below.
      String[] pairs = queryString.split("&");
      try {
         for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0) {
               continue;
            }
            // The split is at the first "=", so "k=a=b" gives the value "a=b". A repeated name
            // keeps its first position and takes the last value.
            int equals = pairs[i].indexOf('=');
            String name = (equals == -1) ? pairs[i] : pairs[i].substring(0, equals);
            String value = (equals == -1) ? "" : pairs[i].substring(equals + 1);
            // URLDecoder also turns "+" into a blank.
            map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
         }
      }
      catch (UnsupportedEncodingException e) {
         throw new FetchRuntimeException(e);
      }
      return map;
   }

   /**
    * Splits HTTP header text at its line ends (CRLF or LF) and each "Name: value" line at its
    * first colon. The result alternates name and value; blank lines are skipped and a line with no
    * colon gives an empty value.
    */
   public static List splitTextByCRLF(String headerText) {
      List list = new ArrayList();
      if (headerText == null) {
         return list;
      }
      // Lines may end in CRLF or LF; a lone CR at either end of a line is removed by trim.
      String[] lines = headerText.split("\r?\n");
      for (int i = 0; i < lines.length; i++) {
         String line = lines[i].trim();
         if (line.length() == 0) {
            continue;
         }
         int colon = line.indexOf(':');
         // Each line adds two elements, so names sit at even indexes and values at odd ones.
         list.add((colon == -1) ? line : line.substring(0, colon).trim());
         list.add((colon == -1) ? "" : line.substring(colon + 1).trim());
      }
      return list;
   }

   /** Guesses the MIME type from the first bytes of a stream that supports mark; null if unknown. */
   public static String guessContentTypeFromStream(InputStream in) throws IOException {
      // A stream without mark support gives null.
      return URLConnection.guessContentTypeFromStream(in);
   }
}
