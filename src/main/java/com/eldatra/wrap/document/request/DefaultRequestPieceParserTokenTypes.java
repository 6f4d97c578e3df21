/*
 * Token type numbers shared by the parser, its name table and the tree walks in
 * DefaultRequestPiece; each value indexes _tokenNames.
 */
package com.eldatra.wrap.document.request;

public interface DefaultRequestPieceParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int FUNCTIONCALL = 4;
	int PLUS = 5;
	int STRING = 6;
	int IDENTIFIER = 7;
	int LPAREN = 8;
	int RPAREN = 9;
	int COMMA = 10;
	int WS = 11;
	int SL_COMMENT = 12;
	int ML_COMMENT = 13;
	int DIGIT = 14;
	int NUMBER = 15;
	int SIMPLEIDENTIFIER = 16;
}
