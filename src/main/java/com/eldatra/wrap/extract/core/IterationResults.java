/*
 * Holds one ExtractionResults per row of a page, together with one arbitrary caller-supplied
 * object. The rows either come as a ready list or are built by pairing the page content with each
 * Range that a Rows iteration yields, in that iterator's order.
 */
package com.eldatra.wrap.extract.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IterationResults {

  private List<ExtractionResults> m_rows;
  private Object m_obj;
  
  public IterationResults(List<ExtractionResults> rows) {
    this.m_rows = rows;
  }

  IterationResults(String pageContent, Rows rows) {
    m_rows = new ArrayList<ExtractionResults>();
    for (Iterator it = rows.iterator(); it.hasNext();) {
      Range range = (Range) it.next();
      m_rows.add(new ExtractionResults(pageContent, range));
    }
  }

  Iterator<ExtractionResults> iterator() {
    return m_rows.iterator();
  }
  
  public void setObject(Object o) { m_obj = o; } 
  public Object getObject() { return m_obj; } 
  
}
