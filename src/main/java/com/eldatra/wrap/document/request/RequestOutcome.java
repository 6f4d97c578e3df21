package com.eldatra.wrap.document.request;

/**
 * Something a request led to: the document, the data extracted from it, or an error on the way.
 */
public interface RequestOutcome {

   /** The request this outcome came from. */
   public DocumentRequest getRequest();
}
