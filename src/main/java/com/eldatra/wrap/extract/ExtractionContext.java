/*
 * Resolves binding names while a document is extracted, trying the request URL, then nodes already
 * extracted around the current parent, then the request's binding set.
 */
package com.eldatra.wrap.extract;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestBindingSet;

/**
 * Context information about document being extracted
 */
public class ExtractionContext {

  private Document m_document;
  private ExtractedNode m_currentParentNode;

  
  public ExtractionContext(Document doc) {
    m_document = doc;
  }
  

  /**
   * Returns null for a null name. The reserved name $Request.URL gives the request URL, with any
   * exception wrapped in FetchRuntimeException; otherwise the nearest extracted node of that name
   * wins over request bindings. The context's document must be non-null.
   */
  public String getBindingValue(String name) {
    
    if (name == null) {
      return null;
    }

    DocumentRequest request = m_document.getRequest();
    
    if (name.equals("$Request.URL")) {
      try {
        return request != null ? request.getUrlString() : null;
      }
      catch (Exception e) {
        throw new FetchRuntimeException(e);
      }
    }
    
    // Searches outward from the current parent up to the root.
    ExtractedNode parent = m_currentParentNode;
    while (parent != null) {
      ExtractedNode n = parent.getChild(name);
      
      if (n != null) {
        // getContent prefers processed content, so a link child yields its URL string.
        return n.getContent();
      }
      
      parent = parent.getParent();
    }
    
    if (request == null) {
      return null;
    }
    
    RequestBindingSet bindingSet = request.getRequestBindingSet();
    
    if (bindingSet == null) {
      return null;
    }
    
    Object value = bindingSet.getBindingValue(
                                                name,
                                                RequestBindingSet.CASE_SENSITIVE,
                                                RequestBindingSet.CHECK_ANCESTORS);
    
    return value == null ? null : value.toString();

  }
  

  /**
   * Sets where getBindingValue starts its outward search; while unset, lookups go straight to the
   * request bindings.
   */
  public void setParentExtractedNode(ExtractedNode e) {
    m_currentParentNode = e;
  }
  

}  // ExtractionContext
