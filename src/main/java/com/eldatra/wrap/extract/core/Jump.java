package com.eldatra.wrap.extract.core;

import com.eldatra.tokenization.api.Token;
import com.eldatra.wrap.extract.parser.HTMLPage;
import com.eldatra.wrap.extract.rules.InvalidPositionalStatementException;
import com.eldatra.wrap.extract.rules.JumpStatement;

public class Jump extends JumpStatement implements Instruction, Ect {

  public Jump(int aNumberOfTokens) {
    super(aNumberOfTokens);
  }

  /**
   * Moves the start position by the jump's number of tokens and returns the resulting position,
   * providing that candidate position remains within the token range [fToken, lToken]. If the
   * candidate position is outside of the range, or startPos is -1, the method returns -1.
   */
  public int getPosition(Page page, int fToken, int lToken, int startPos) {
    Token[] tokens = ((HTMLPage) page).getTokenArray();
    // A -1 start means an earlier statement failed, so the failure is passed on unchanged.
    if (startPos == -1) return -1;

    int newPos = startPos + numberOfTokens();

    // -1 bounds mean unbounded: 0 to tokens.length inclusive, so a jump landing one past the last
    // token still succeeds.
    if (fToken == -1) fToken = 0;
    if (lToken == -1) lToken = tokens.length;
    // Example: startPos 5, jump -7, fToken 0 gives -2, which is reported as -1.
    if (newPos < fToken || newPos > lToken) newPos = -1;
    return newPos;
  }

  // 1 = forward, 2 = backwards, -1 = no direction
  public int getDirection() throws InvalidPositionalStatementException {
    // A zero-length jump has no direction.
    if (numberOfTokens() > 0)
      return 1;
    else if (numberOfTokens() < 0)
      return 2;
    else
      return -1;
  }

}
