/*
 * Runs a disjunct's positional statements as a chain: each Instruction receives the position
 * returned by the one before it, and any -1 result stops the chain and is returned. getDirection
 * reports the direction of the first statement whose direction is not -1.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.common.error.UnknownKindException;
import com.eldatra.wrap.extract.rules.Disjunct;
import com.eldatra.wrap.extract.rules.InvalidDisjunctException;
import com.eldatra.wrap.extract.rules.InvalidPositionalStatementException;

import java.util.Iterator;

public class LinearAutomaton extends Disjunct implements Ect {

  public int getPosition(Page page, int fToken, int lToken)
      throws InvalidDisjunctException, InvalidPositionalStatementException,
      UnknownKindException {
    // The chain starts at -1, so the first statement must yield a position from -1 on its own;
    // Jump, for instance, returns -1 for that input, so a chain that opens with a Jump always ends
    // at -1.
    int pos = -1;
    Instruction ps = null;
    for (Iterator it = positionalStatements(); it.hasNext();) {
      ps = (Instruction) it.next();
      pos = ps.getPosition(page, fToken, lToken, pos);
      if (pos == -1) break;
      
    }
    // With no statements the loop never runs and the result stays -1.
    return pos;
  }

  // returns the first direction other than -1 among the statements
  public int getDirection() throws InvalidPositionalStatementException, InvalidDisjunctException {
    int direction = -1;
    Instruction instr = null;
    for (Iterator it = positionalStatements(); it.hasNext();) {
      instr = (Instruction) it.next();
      direction = instr.getDirection();
      if (direction != -1) break;
    }
    return direction;
  }
  
}
