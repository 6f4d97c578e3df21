package com.eldatra.wrap.extract.core;

import com.eldatra.common.error.UnknownKindException;
import com.eldatra.wrap.extract.rules.InvalidPositionalStatementException;

/**
 * This inteface provides a method getPosition(Page, int fToken, int lToken, int startPos) which is
 * used to interrogate a page (with constraints to the vertical and horizontal page positions) to
 * determine the position of the next candidate token relative to the starting position supplied.
 * The method returns the next token in the sequence as determined by Statement.
 */
public interface Instruction {
  
  /**
   * Returns the token position found from startPos within [fToken, lToken], or -1 when none;
   * implementations pass -1 through.
   */
  public int getPosition(Page page, int fToken, int lToken, int startPos)
    throws InvalidPositionalStatementException, UnknownKindException;

  /**
   * Jump returns 1 for forward, 2 for backward and -1 for no direction.
   */
  public int getDirection() 
    throws InvalidPositionalStatementException;

}
