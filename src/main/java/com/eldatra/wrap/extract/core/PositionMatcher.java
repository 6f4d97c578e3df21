package com.eldatra.wrap.extract.core;

import com.eldatra.tokenization.api.Matcher;

/** 
 * This class provides an implementation of the Matcher interface 
 *  where the 'match' is based on the left (for positive offset 
 * values) or right (for negative offset values) position of 
 * the supplied range.<p>
 * 
 * An offset of 0 matches the left boundary of the range; 
 * an offset of +1 means the first position after the beginning (left 
 * position) of the range, and an offset of -1 matches the end
 * (right boundary) of the range.<p>
 * 
 * match() returns 0 on a match and -1 otherwise.
 */
public class PositionMatcher implements Matcher {

  private int m_offset;
  /**
   * Private, so the only instance is the shared end-of-parent one.
   */
  private PositionMatcher(int offset) {
    m_offset = offset;
  }

  public int match(int position, int left, int right) {
    // Non-negative offsets count from left: offset 2 with left 10 matches position 12.
    if (m_offset >= 0)
      return (position == left+m_offset)
              ? 0
              : -1;
    // Negative offsets count from right: offset -1 with right 20 matches 20, offset -2 matches 19.
    return (position == right+m_offset+1)
            ? 0
            : -1;
  }
  
  private static PositionMatcher m_eopInstance = new PositionMatcher(-1);
  public static PositionMatcher getEndOfParentInstance () {
    return m_eopInstance;
  }
}
