package com.eldatra.wrap.document.request;

/**
 * What the data is extracted from: the page source as fetched, or the HTML a browser rendered.
 */
public final class ExtractionType {

   /**
    * Fixed instances with a private constructor, so identity comparison works between them.
    */
   public static final ExtractionType SOURCE_HTML = new ExtractionType("SourceHtml");
   public static final ExtractionType RENDERED_HTML = new ExtractionType("RenderedHtml");

   private ExtractionType(String name) {
      m_name = name;
   }

   /**
    * Returns the name given at construction, such as SourceHtml.
    */
   public String toString() {
      return m_name;
   }

   private final String m_name;
}
