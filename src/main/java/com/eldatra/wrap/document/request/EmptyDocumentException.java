package com.eldatra.wrap.document.request;

/**
 * This is thrown when a response holds no content.
 */
public class EmptyDocumentException extends DocumentRequestException {

   public EmptyDocumentException(DocumentRequest request) {
      // Every empty response gets this same message, and the request is carried with it.
      super("Empty document.", request);
   }

   /**
    * An empty page is a plain outcome, not a fault, so no stack trace.
    */
   protected boolean shouldIncludeStackTrace() {
      return false;
   }
}
