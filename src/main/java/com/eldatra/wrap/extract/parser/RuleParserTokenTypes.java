/*
 * Numbers each token type of the rule parser; values 1 to 6 equal the content lexer's, and
 * _tokenNames is indexed by these values.
 */
package com.eldatra.wrap.extract.parser;

/** Token types used by the rule parser. */
public interface RuleParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int LITERAL = 4;
	int RPAREN = 5;
	int ESCAPESEQUENCE = 6;
	int INSTRUCTIONS = 7;
	int BEGINKEYWORD = 8;
	int LBRACE = 9;
	int RBRACE = 10;
	int ENDKEYWORD = 11;
	int INSTRUCTIONID = 12;
	int OR = 13;
	int FWD = 14;
	int BWD = 15;
	int JMP = 16;
	int LPAREN = 17;
	int WS = 18;
	int ALPHANUM = 19;
}
