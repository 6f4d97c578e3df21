/*
 * Runs several match finders in list order and concatenates their results into one list.
 */
package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MatchFinderGroup implements MatchFinder
{
  private List m_matchFinders;
  private boolean m_stopAfterFirstMatch;
  
  public MatchFinderGroup(List matchFinders, boolean stopAfterFirstMatch)
  {
    m_matchFinders = matchFinders;
    m_stopAfterFirstMatch = stopAfterFirstMatch;
  }

  public List getMatchFinders() { return m_matchFinders; }
  public boolean isStopAfterFirstMatch() { return m_stopAfterFirstMatch; }
  
  /**
   * @see com.eldatra.xmltransformer.data.operation.restructurebyexample.MatchFinder#findMatches()
   */
  @Override
  public List findMatches()
  {
    List matchResults = new ArrayList();
    
    Iterator i = getMatchFinders().iterator();
    while (i.hasNext())
    {
      MatchFinder matchFinder = (MatchFinder)i.next();
      List temp = matchFinder.findMatches();
      // Finders with no results are skipped and never end the loop. With the stop flag set, only
      // the first finder that returns results contributes, and later finders are not run.
      if (!temp.isEmpty())
      {
        matchResults.addAll(temp);
        if (isStopAfterFirstMatch())
        {
          break;
        }
      }
    }
    return matchResults;
  }
}
