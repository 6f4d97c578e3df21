/*
 * Reads a rule from standard input with the same two-lexer selector setup that ExtractionParser
 * uses, parses it from the rule entry point and prints the resulting AST with ANTLR's dump
 * visitor.
 */
package com.eldatra.wrap.extract.parser;

import antlr.DumpASTVisitor;
import antlr.TokenStreamSelector;

public class Test {
	/**
	 * Parses a rule from standard input and dumps its AST.
	 */
	public static void main (String[] args) throws Exception {
		RuleLexer ruleLexer = new RuleLexer(System.in);
		ContentLexer contentLexer = new ContentLexer(ruleLexer.getInputState());
		TokenStreamSelector selector = new TokenStreamSelector();
		selector.addInputStream(ruleLexer, "rule");
		selector.addInputStream(contentLexer, "content");
		selector.select("rule");
		
		RuleParser parser = new RuleParser(selector);
		parser.rule();
		DumpASTVisitor visitor = new DumpASTVisitor();
		visitor.visit(parser.getAST());
	}
}
