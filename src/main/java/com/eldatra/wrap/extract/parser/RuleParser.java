/*
 * Recursive-descent parser with one token of lookahead that turns rule text into an ANTLR AST.
 * rule is the entry point and chooses between a begin/end rule, whose two parts hold disjuncts
 * separated by or, and a generic rule made of named instructions inside braces. Each rule method
 * leaves its tree in returnAST, and the caller must attach that tree right after the call, before
 * the next rule method overwrites it. Instruction contents are read between parentheses by a
 * second lexer, which is switched in and out through the token stream selector.
 */
package com.eldatra.wrap.extract.parser;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamSelector;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;

/** Parser for Fetch! extraction rules. */
public class RuleParser extends LLkParser       implements RuleParserTokenTypes
 {

	/**
	 * content() switches lexers through this field, so rules that have instruction contents must
	 * be parsed by a parser built from a selector.
	 */
	private TokenStreamSelector tokenStreamSelector;
	
	/**
	 * The selector is itself the token stream, read with one token of lookahead.
	 */
	public RuleParser(TokenStreamSelector t) {
		this((TokenStream) t);
		tokenStreamSelector = t;
	}
	
	private void changeLexer (String lexerName) {
		tokenStreamSelector.select(lexerName);
	}

/**
 * Each constructor sets the token names used in error messages and creates the AST factory from
 * the token-type class map.
 */
protected RuleParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public RuleParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected RuleParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public RuleParser(TokenStream lexer) {
  this(lexer,1);
}

public RuleParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

	public final void rule() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST rule_AST = null;
		
		// One token of lookahead decides the form: begin starts a positional rule, an instruction
		// identifier starts a generic one, and anything else is a syntax error.
		switch ( LA(1)) {
		case BEGINKEYWORD:
		{
			beginrule();
			astFactory.addASTChild(currentAST, returnAST);
			endrule();
			astFactory.addASTChild(currentAST, returnAST);
			{
			// The EOF token is added as a third top-level sibling after begin and end, and match
			// then requires the input to end at that point.
			AST tmp2_AST = null;
			tmp2_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp2_AST);
			}
			match(EOF);
			rule_AST = (AST)currentAST.root;
			break;
		}
		case INSTRUCTIONID:
		{
			// This alternative matches no EOF, so parsing stops after the closing brace.
			extractnews();
			astFactory.addASTChild(currentAST, returnAST);
			rule_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = rule_AST;
	}
	
	public final void beginrule() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST beginrule_AST = null;
		AST tmp3_AST = null;
		// The begin keyword becomes the root and every disjunct becomes its child; the braces are
		// matched but left out of the tree.
		tmp3_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp3_AST);
		match(BEGINKEYWORD);
		match(LBRACE);
		disjuncts();
		astFactory.addASTChild(currentAST, returnAST);
		match(RBRACE);
		beginrule_AST = (AST)currentAST.root;
		returnAST = beginrule_AST;
	}
	
	public final void endrule() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST endrule_AST = null;
		AST tmp5_AST = null;
		// Same shape as beginrule, with end as the root.
		tmp5_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp5_AST);
		match(ENDKEYWORD);
		match(LBRACE);
		disjuncts();
		astFactory.addASTChild(currentAST, returnAST);
		match(RBRACE);
		endrule_AST = (AST)currentAST.root;
		returnAST = endrule_AST;
	}
	
	public final void extractnews() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST extractnews_AST = null;
		AST tmp7_AST = null;
		// The instruction identifier becomes the root and the generic instructions become its
		// children.
		tmp7_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp7_AST);
		match(INSTRUCTIONID);
		match(LBRACE);
		genericinstructions();
		astFactory.addASTChild(currentAST, returnAST);
		match(RBRACE);
		extractnews_AST = (AST)currentAST.root;
		returnAST = extractnews_AST;
	}
	
	public final void disjuncts() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST disjuncts_AST = null;
		
		// At least one disjunct is required, though it may be empty; each or is consumed but not
		// kept, so forward(a) or backward(b) gives a chain of two sibling INSTRUCTIONS nodes.
		disjunct();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop6:
		do {
			if ((LA(1)==OR)) {
				match(OR);
				disjunct();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop6;
			}
			
		} while (true);
		}
		disjuncts_AST = (AST)currentAST.root;
		returnAST = disjuncts_AST;
	}
	
	public final void genericinstructions() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST genericinstructions_AST = null;
		
		{
		_loop11:
		do {
			// Takes zero or more named instructions, so an empty pair of braces gives a null tree.
			if ((LA(1)==INSTRUCTIONID)) {
				genericinstruction();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop11;
			}
			
		} while (true);
		}
		genericinstructions_AST = (AST)currentAST.root;
		returnAST = genericinstructions_AST;
	}
	
	public final void disjunct() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST disjunct_AST = null;
		
		{
		_loop9:
		do {
			// The range test accepts FWD, BWD and JMP together, so these three token types must
			// keep consecutive values.
			if (((LA(1) >= FWD && LA(1) <= JMP))) {
				instruction();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop9;
			}
			
		} while (true);
		}
		{
		disjunct_AST = (AST)currentAST.root;
		// The collected instructions are placed under an imaginary INSTRUCTIONS node, so a
		// disjunct with no instructions still yields a node, with no children.
		disjunct_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(INSTRUCTIONS,"instructions")).add(disjunct_AST));
		currentAST.root = disjunct_AST;
		// The child pointer moves to the last instruction so that any later addASTChild appends
		// after it.
		currentAST.child = disjunct_AST!=null &&disjunct_AST.getFirstChild()!=null ?
			disjunct_AST.getFirstChild() : disjunct_AST;
		currentAST.advanceChildToEnd();
		}
		disjunct_AST = (AST)currentAST.root;
		returnAST = disjunct_AST;
	}
	
	public final void instruction() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST instruction_AST = null;
		
		// Each keyword becomes the root of its instruction and the content tokens become its
		// children; jump accepts the same content as the two searches.
		switch ( LA(1)) {
		case FWD:
		{
			AST tmp17_AST = null;
			tmp17_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp17_AST);
			match(FWD);
			content();
			astFactory.addASTChild(currentAST, returnAST);
			instruction_AST = (AST)currentAST.root;
			break;
		}
		case BWD:
		{
			AST tmp18_AST = null;
			tmp18_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp18_AST);
			match(BWD);
			content();
			astFactory.addASTChild(currentAST, returnAST);
			instruction_AST = (AST)currentAST.root;
			break;
		}
		case JMP:
		{
			AST tmp19_AST = null;
			tmp19_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp19_AST);
			match(JMP);
			content();
			astFactory.addASTChild(currentAST, returnAST);
			instruction_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = instruction_AST;
	}
	
	public final void content() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST content_AST = null;
		
		// The lexer is switched only after the rule lexer has consumed LPAREN; the next token is
		// read on the following lookahead, so it comes from the content lexer.
		match(LPAREN);
		changeLexer("content");
		{
		_loop17:
		do {
			// Literal and escape tokens are kept in order, and the first token of any other type
			// ends the loop and must be RPAREN.
			switch ( LA(1)) {
			case LITERAL:
			{
				AST tmp22_AST = null;
				tmp22_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp22_AST);
				match(LITERAL);
				break;
			}
			case ESCAPESEQUENCE:
			{
				AST tmp23_AST = null;
				tmp23_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp23_AST);
				match(ESCAPESEQUENCE);
				break;
			}
			default:
			{
				break _loop17;
			}
			}
		} while (true);
		}
		match(RPAREN);
		// RPAREN comes from the content lexer, and switching back before any further lookahead
		// lets the rule lexer read what follows; the parentheses are not in the tree, and empty
		// contents give a null tree.
		changeLexer("rule");
		content_AST = (AST)currentAST.root;
		returnAST = content_AST;
	}
	
	public final void genericinstruction() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST genericinstruction_AST = null;
		AST tmp24_AST = null;
		// The identifier becomes the root, with its content tokens as children.
		tmp24_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp24_AST);
		match(INSTRUCTIONID);
		content();
		astFactory.addASTChild(currentAST, returnAST);
		genericinstruction_AST = (AST)currentAST.root;
		returnAST = genericinstruction_AST;
	}
	
	
	/**
	 * Indexed by token type, so each name must sit at its RuleParserTokenTypes value; for example
	 * index 8 holds begin for BEGINKEYWORD.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"LITERAL",
		"RPAREN",
		"ESCAPESEQUENCE",
		"INSTRUCTIONS",
		"\"begin\"",
		"LBRACE",
		"RBRACE",
		"\"end\"",
		"INSTRUCTIONID",
		"\"or\"",
		"\"forward\"",
		"\"backward\"",
		"\"jump\"",
		"LPAREN",
		"WS",
		"ALPHANUM"
	};
	
	/**
	 * A null map makes the factory create the same node class for every token type.
	 */
	protected void buildTokenTypeASTClassMap() {
		tokenTypeToASTClassMap=null;
	};
	
	}
