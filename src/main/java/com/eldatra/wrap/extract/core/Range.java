package com.eldatra.wrap.extract.core;

import com.eldatra.tokenization.api.TokenList;

/**
 * This class represents a partial (or total) range of a TokenList.
 * The left and right boundaries are simply integer values, and represent
 * a half-open interval - i.e. left &lt;= i &lt; right.<p>
 *
 * This class provides only access to read-only values.
 */
public class Range {
    
  private int m_left;
  private int m_right;
  private TokenList m_tokenList;
  /**
   * Covers the whole token list, from 0 to size().
   */
  public Range(TokenList tokenList) {
    m_tokenList = tokenList;
    m_left = 0;
    m_right = tokenList.size();
  }
  public Range(Range from, int newLeft, int newRight) {
    // Reversed bounds are swapped, so new Range(r, 8, 3) becomes [3, 8].
    if (newLeft > newRight) {
            
      int tmp = newLeft;
      newLeft = newRight;
      newRight = tmp;
    }
    m_tokenList = from.m_tokenList;
    // The new range must lie inside the parent range; otherwise an Error is thrown rather than an
    // exception.
    if (newLeft >= from.m_left && newRight <= from.m_right) {
      m_left = newLeft;
      m_right = newRight;
    } else
      throw new Error("Bad boundaries!" + from + " " + 
                       newLeft + " " + newRight );
  }
  public int left() { return m_left; }
  public int right() { return m_right; }
  public TokenList tokenList() { return m_tokenList; }

  public boolean inRange(int position) {
    // Both ends are inclusive, unlike the half-open interval, so right() itself is accepted; Rows
    // relies on this to mark an end at right().
    return    position >= m_left 
    && position <= m_right;
  }
  public boolean isEmpty() {
    // Swapping in the constructor means left is never greater than right, so this is true only
    // when left equals right.
    return m_left >= m_right;
  }
  public String toString() {
    return "[" + m_left + ", " + m_right + "]";
  }
  
  public String getTokensAsString() {
    StringBuffer sb = new StringBuffer();
    for (int i=m_left; i < m_right; i++) {
      sb.append(m_tokenList.getToken(i).getText()).append(" ");
    }
    return sb.toString();
  }
  
}
