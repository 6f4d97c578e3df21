/*
 * Recursive-descent parser with two tokens of lookahead that turns a request-piece expression into
 * a tree for DefaultRequestPiece to walk. requestpiece is the entry rule: it reads one or more
 * rvalues joined by PLUS and, when there are several, wraps them in a synthetic FUNCTIONCALL named
 * concat. rvalue chooses among a string, a plain identifier and a function call by the second
 * token; calls descend through functionparameters, parameterlist and parameter back into rvalue.
 * Each rule leaves its subtree in the inherited returnAST field, which the caller reads right
 * after the call, and catches recognition errors, reporting them and skipping tokens instead of
 * throwing.
 */
package com.eldatra.wrap.document.request;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

public class DefaultRequestPieceParser extends antlr.LLkParser       implements DefaultRequestPieceParserTokenTypes
 {

/**
 * Every constructor installs the token names and an AST factory; the public ones fix lookahead at
 * 2, which rvalue needs to tell a variable from a call.
 */
protected DefaultRequestPieceParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public DefaultRequestPieceParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

protected DefaultRequestPieceParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public DefaultRequestPieceParser(TokenStream lexer) {
  this(lexer,2);
}

public DefaultRequestPieceParser(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

	public final void requestpiece() throws RecognitionException, TokenStreamException {
		
		// Parses rvalue (PLUS rvalue)*; each subtree is appended to currentAST, whose root is the
		// first subtree with the rest chained as its siblings.
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST requestpiece_AST = null;
		
		try {      // for error handling
			rvalue();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop3:
			do {
				if ((LA(1)==PLUS)) {
					match(PLUS);
					rvalue();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop3;
				}
				
			} while (true);
			}
			requestpiece_AST = (AST)currentAST.root;
			
					// A sibling means at least two rvalues were read. Example: a + b becomes
					// FUNCTIONCALL with children concat, a, b, the same shape as an explicit
					// concat(a, b), so DefaultRequestPiece evaluates both alike. A single rvalue
					// is returned unwrapped.
					if (requestpiece_AST != null && requestpiece_AST.getNextSibling() != null) {
						requestpiece_AST = (AST) astFactory.make(new ASTArray(3)
						   .add(astFactory.create(FUNCTIONCALL,"FUNCTIONCALL"))
						   .add(astFactory.create(IDENTIFIER,"concat"))
						   .add(requestpiece_AST));
					}
						
			
			currentAST.root = requestpiece_AST;
			currentAST.child = requestpiece_AST!=null &&requestpiece_AST.getFirstChild()!=null ?
				requestpiece_AST.getFirstChild() : requestpiece_AST;
			currentAST.advanceChildToEnd();
			requestpiece_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			// Reports, then skips tokens until one in _tokenSet_0; whatever tree was built,
			// possibly null, is still returned.
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		returnAST = requestpiece_AST;
	}
	
	public final void rvalue() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST rvalue_AST = null;
		
		try {      // for error handling
			// A string needs one token of lookahead; for an identifier, LA(2) decides: LPAREN
			// starts a call, while a token in _tokenSet_1 makes it a plain variable reference.
			if ((LA(1)==STRING)) {
				AST tmp2_AST = null;
				tmp2_AST = (AST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp2_AST);
				match(STRING);
				rvalue_AST = (AST)currentAST.root;
			}
			else if ((LA(1)==IDENTIFIER) && (_tokenSet_1.member(LA(2)))) {
				AST tmp3_AST = null;
				tmp3_AST = (AST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp3_AST);
				match(IDENTIFIER);
				rvalue_AST = (AST)currentAST.root;
			}
			else if ((LA(1)==IDENTIFIER) && (LA(2)==LPAREN)) {
				functioninvocation();
				astFactory.addASTChild(currentAST, returnAST);
				rvalue_AST = (AST)currentAST.root;
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_1);
		}
		returnAST = rvalue_AST;
	}
	
	public final void functioninvocation() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST functioninvocation_AST = null;
		AST fp_AST = null;
		
		try {      // for error handling
			AST tmp4_AST = null;
			tmp4_AST = (AST)astFactory.create(LT(1));
			// The name node is not added to currentAST here; the make call below places it as the
			// first child instead.
			match(IDENTIFIER);
			functionparameters();
			fp_AST = (AST)returnAST;
			functioninvocation_AST = (AST)currentAST.root;
			
							// FUNCTIONCALL gets the name as first child and the argument chain
							// after it; with empty parentheses fp_AST is null and the call keeps
							// only its name.
							functioninvocation_AST = astFactory.make(new ASTArray(3)
							  .add(astFactory.create(FUNCTIONCALL,"FUNCTIONCALL"))
							  .add(tmp4_AST)
							  .add(fp_AST));
										
			
			currentAST.root = functioninvocation_AST;
			currentAST.child = functioninvocation_AST!=null &&functioninvocation_AST.getFirstChild()!=null ?
				functioninvocation_AST.getFirstChild() : functioninvocation_AST;
			currentAST.advanceChildToEnd();
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_1);
		}
		returnAST = functioninvocation_AST;
	}
	
	public final void concatrvalues() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST concatrvalues_AST = null;
		
		try {      // for error handling
			if ((LA(1)==STRING)) {
				AST tmp5_AST = null;
				tmp5_AST = (AST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp5_AST);
				match(STRING);
			}
			else if ((LA(1)==IDENTIFIER) && (LA(2)==PLUS)) {
				AST tmp6_AST = null;
				tmp6_AST = (AST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp6_AST);
				match(IDENTIFIER);
			}
			else if ((LA(1)==IDENTIFIER) && (LA(2)==LPAREN)) {
				functioninvocation();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			{
			int _cnt8=0;
			_loop8:
			do {
				if ((LA(1)==PLUS)) {
					match(PLUS);
					rvalue();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					if ( _cnt8>=1 ) { break _loop8; } else {throw new NoViableAltException(LT(1), getFilename());}
				}
				
				_cnt8++;
			} while (true);
			}
			concatrvalues_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		returnAST = concatrvalues_AST;
	}
	
	public final void functionparameters() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST functionparameters_AST = null;
		
		try {      // for error handling
			// The returned tree is parameterlist's sibling chain itself, with no wrapper node
			// around the arguments.
			match(LPAREN);
			parameterlist();
			astFactory.addASTChild(currentAST, returnAST);
			match(RPAREN);
			functionparameters_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_1);
		}
		returnAST = functionparameters_AST;
	}
	
	public final void parameterlist() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST parameterlist_AST = null;
		
		try {      // for error handling
			// RPAREN right away means empty parentheses and yields no tree; otherwise
			// comma-separated parameters are chained as siblings in source order.
			switch ( LA(1)) {
			case STRING:
			case IDENTIFIER:
			{
				parameter();
				astFactory.addASTChild(currentAST, returnAST);
				{
				_loop12:
				do {
					if ((LA(1)==COMMA)) {
						match(COMMA);
						parameter();
						astFactory.addASTChild(currentAST, returnAST);
					}
					else {
						break _loop12;
					}
					
				} while (true);
				}
				break;
			}
			case RPAREN:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			parameterlist_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
		returnAST = parameterlist_AST;
	}
	
	public final void parameter() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST parameter_AST = null;
		
		try {      // for error handling
			// A parameter is a single rvalue, which has no PLUS alternative, so joining values
			// inside an argument list goes through an explicit concat call.
			rvalue();
			astFactory.addASTChild(currentAST, returnAST);
			parameter_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_3);
		}
		returnAST = parameter_AST;
	}
	
	
	/**
	 * Display names indexed by token type value, so index 7 matches IDENTIFIER; used when
	 * recognition errors are reported.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"FUNCTIONCALL",
		"PLUS",
		"STRING",
		"an identifier",
		"LPAREN",
		"RPAREN",
		"COMMA",
		"WS",
		"SL_COMMENT",
		"ML_COMMENT",
		"DIGIT",
		"NUMBER",
		"SIMPLEIDENTIFIER"
	};
	
	/**
	 * No per-token AST classes are registered, so the factory falls back to its default node type.
	 */
	protected void buildTokenTypeASTClassMap() {tokenTypeToASTClassMap=null;};
	
	private static final long[] mk_tokenSet_0() {
		long[] data = { 2L, 0L};
		return data;
	}
	/**
	 * Token-type bit sets used as lookahead tests and as resynchronisation points during error
	 * recovery.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 1570L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 512L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	private static final long[] mk_tokenSet_3() {
		long[] data = { 1536L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
	}
