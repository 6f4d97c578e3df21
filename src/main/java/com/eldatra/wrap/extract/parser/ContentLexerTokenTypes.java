package com.eldatra.wrap.extract.parser;

/** Token types shared by the content lexer. */
public interface ContentLexerTokenTypes {
	/**
	 * These values match the same names in RuleParserTokenTypes, so tokens from the content lexer
	 * are read by the rule parser with no mapping.
	 */
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int LITERAL = 4;
	int RPAREN = 5;
	int ESCAPESEQUENCE = 6;
}
