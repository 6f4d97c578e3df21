package com.eldatra.wrap.document.request;

/**
 * How an agent gets its pages: what the data is extracted from, and whether it navigates by URL or
 * through the HTML of the current page (clicking links, submitting forms in a browser).
 */
public class ExtractionNavigationMode {

   /** Page source, reached by URL: neither flag set, so requests use the default retriever. */
   private static final ExtractionNavigationMode s_default = new ExtractionNavigationMode(ExtractionType.SOURCE_HTML, NavigationType.URL);

   private final ExtractionType m_extractionType;
   private final NavigationType m_navigationType;

   /**
    * A null argument simply leaves the matching predicate false, the same as the default.
    */
   public ExtractionNavigationMode(ExtractionType extractionType, NavigationType navigationType) {
      m_extractionType = extractionType;
      m_navigationType = navigationType;
   }

   public static ExtractionNavigationMode getDefaultExtractionNavigationMode() {
      // One shared instance. Its fields are final, so no caller can alter it for the others.
      return s_default;
   }

   public boolean isExtractionRenderedHtml() {
      return m_extractionType == ExtractionType.RENDERED_HTML;
   }

   public boolean isNavigationByHtml() {
      return m_navigationType == NavigationType.HTML;
   }
}
