/*
 * Turns rule text into rule objects and builds the extraction node tree that carries them.
 * createNode walks an ExtractionNode tree recursively through createChildren and attaches to each
 * node the rules parsed from its item and iteration text. Rule text goes through newParser, which
 * joins a rule lexer and a content lexer under one selector. tryCreateRule then reads the
 * resulting AST either as a begin/end rule made of search and jump disjuncts or as a generic rule
 * of named instructions. Search contents are handed to the context's tokenizer, which turns them
 * into matchers.
 */
package com.eldatra.wrap.extract.parser;

import antlr.TokenStreamException;
import antlr.TokenStreamSelector;
import antlr.collections.AST;

import com.eldatra.common.error.UnknownKindException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.javax.Throwables;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.tokenization.api.Matcher;
import com.eldatra.tokenization.api.Tokenizer;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.tokenization.utils.TokenizationUtils;
import com.eldatra.wrap.agent.ExtractionNode;
import com.eldatra.wrap.agent.LeafNode;
import com.eldatra.wrap.agent.NonLeafNode;
import com.eldatra.wrap.extract.core.EctNode;
import com.eldatra.wrap.extract.core.GroupEctNode;
import com.eldatra.wrap.extract.core.LeafEctNode;
import com.eldatra.wrap.extract.core.ListEctNode;
import com.eldatra.wrap.extract.core.NonExtractingGroupEctNode;
import com.eldatra.wrap.extract.core.PositionMatcher;
import com.eldatra.wrap.extract.rules.AbstractRule;
import com.eldatra.wrap.extract.rules.DataRuleException;
import com.eldatra.wrap.extract.rules.Disjunct;
import com.eldatra.wrap.extract.rules.GenericRule;
import com.eldatra.wrap.extract.rules.InvalidPositionalStatementException;
import com.eldatra.wrap.extract.rules.InvalidRuleException;
import com.eldatra.wrap.extract.rules.JumpStatement;
import com.eldatra.wrap.extract.rules.PositionalStatement;
import com.eldatra.wrap.extract.rules.Rule;
import com.eldatra.wrap.extract.rules.SearchStatement;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a wrapper class for Fetch! ANTLR Parser. All we care about is a rule
 * instance and an ability to report syntax errors, which are handled within
 * this class.
 */
public class ExtractionParser implements RuleParserTokenTypes {
	static {
		// Every rule is parsed here, so "$" (end of parent) is known to all tokenizers first.
		TokenizationUtils.registerMatcherForAllAvailableTokenizers("$", PositionMatcher.getEndOfParentInstance());
	}

    	/**
	 * Creates an extraction ect structure from an ExtractionNode instance.
	 */
	public static EctNode createNode(ExtractionNode root, 
		TokenizationContext ctx) 
	throws InvalidRuleException {
		EctNode node = null;
		
		// The type code picks the node class: 0 is a list, 1 is a group, 6 and 7 are both a
		// non-extracting group that has children only, and every other code is a leaf.
		switch (root.getType()) {
		case 0: // list
			node = new ListEctNode();
			// A list gets two rules, one for each item and one for iteration; either one is null
			// if its text is missing or does not parse, because createRule turns the failure into
			// null.
			String itemRule = root.getItemRule();
			String iterationRule = root.getIterationRule();
			((ListEctNode) node).setItemExtraction(createRule(itemRule, ctx));
			((ListEctNode) node).setIteration(createRule(iterationRule, ctx));
			// Each non-leaf code requires root to be a NonLeafNode, and its elements are converted
			// in order by createChildren.
			List children = ((NonLeafNode) root).getElements();
			((ListEctNode) node).setChildren(createChildren(children, ctx));
			break;
			
		case 1: // group
			node = new GroupEctNode();
			itemRule = root.getItemRule();
			((GroupEctNode) node).setItemExtraction(createRule(itemRule, ctx));
			children = ((NonLeafNode) root).getElements();
			((GroupEctNode) node).setChildren(createChildren(children, ctx));
			break;
			
		case 6:
    		node = new NonExtractingGroupEctNode();
			children = ((NonLeafNode) root).getElements();
			((NonExtractingGroupEctNode) node).setChildren(
				createChildren(children, ctx));
    		break;
			
		case 7:
			node = new NonExtractingGroupEctNode();
			children = ((NonLeafNode) root).getElements();
			((NonExtractingGroupEctNode) node).setChildren(
				createChildren(children, ctx));
			break;
			
		// Any code not listed lands here, and root must then be a LeafNode or the cast fails; only
		// the item rule is set.
		default:
    		node = new LeafEctNode();
			((LeafNode) root).getType();
			((LeafEctNode) node).setItemExtraction(
				createRule(root.getItemRule(), ctx));
			break;
		}
		
		// The name is copied after the switch for every node kind, so each branch only has to
		// build the node.
		node.setName(root.getName());
		return node;
	}
	
	/**
	 * Converts each element through createNode in iteration order, so the returned list matches
	 * the source list one to one; an empty list gives an empty result.
	 */
	private static ArrayList createChildren(List children,
		TokenizationContext ctx)
	throws InvalidRuleException {
		ArrayList nodes = new ArrayList();
		
		Iterator i = children.iterator();
		while (i.hasNext()) {
			ExtractionNode next = (ExtractionNode) i.next();
			nodes.add(createNode(next, ctx));
		}
		
		return nodes;
	}
	
	/**
	 * Lenient form of tryCreateRule: any InvalidRuleException, including one for null text, yields
	 * null instead of being thrown, and the stack trace is printed through the current Informant
	 * only in development mode.
	 */
	public static AbstractRule createRule (String rule, 
		TokenizationContext ctx) {
		
		try {
			AbstractRule r = tryCreateRule(rule, ctx);
			return r;
		}
		catch (InvalidRuleException e) {
			if (Fetch.isInDevelopmentMode()) {
				String msg = Throwables.getStackTraceAsString(e);
				Informant.getCurrent().println(msg);
			}
				
			return null;
		}
	}
	
	public static AbstractRule tryCreateRule (String rule,
		TokenizationContext ctx)
	throws InvalidRuleException {
		// Null text is rejected here, before it is handed to a StringReader.
		if (rule == null)
			throw new InvalidRuleException("No rule text.");
			
		AST ast = parseRule(rule);
		
		if (ast == null)
			throw new InvalidRuleException("Couldn't parse.");
		
		/** positional begin/end rule */
		if (ast.getType() == RuleParserTokenTypes.BEGINKEYWORD) {
			// For a begin/end rule the AST has the begin node first, then the end node as its next
			// sibling, then EOF; each child of begin and of end is one INSTRUCTIONS node and
			// becomes one alternative disjunct.
			Rule tree = new Rule(false);
			
			for (AST child = ast.getFirstChild(); child != null; 
				child = child.getNextSibling()) {
				tree.addBeginDisjunct(createDisjunct(child, ctx));
			}
		
			ast = ast.getNextSibling();
			for (AST child = ast.getFirstChild(); child != null; 
				child = child.getNextSibling()) {
				tree.addEndDisjunct(createDisjunct(child, ctx));
			}
			
			// Rule decides validity itself, and an invalid combination of begin and end disjuncts
			// is reported as an exception rather than returned.
			if (!tree.isValid())
				throw new InvalidRuleException("Bad rule.");
		
			return tree;
		}
		else { /** deal with a generic rule */
			// For a generic rule the root text is the identifier before the braces, and each child
			// is one named instruction whose children are its content tokens.
			GenericRule r = new GenericRule(ast.getText());
			
			for (AST instr = ast.getFirstChild(); instr != null; 
				instr = instr.getNextSibling()) {
				String id = instr.getText();
				String value = null;
				
				// An instruction with empty parentheses has no content children, so its value
				// stays null rather than becoming an empty string.
				AST cnts = instr.getFirstChild();
				if (cnts != null) {
					StringBuffer sb = new StringBuffer();
					while (cnts != null) {
						// An escape such as \) stands for the character after the backslash.
						sb.append(cnts.getType() == ESCAPESEQUENCE ? cnts.getText().substring(1) : cnts.getText());
						cnts = cnts.getNextSibling();
					}
					
					value = sb.toString();
				}
				
				r.addInstruction(id, value);
			}
			
			return r;
		}
	}
	
	/**
	 * Creates a list of disjuncts from the given rule text.
	 */
	public static List createDisjuncts (String rule,
		TokenizationContext ctx)
	throws InvalidRuleException {
		// Parses from the disjuncts entry point, so the text is a bare list of alternatives
		// separated by or, with no begin, end or braces; the top-level AST is a chain of sibling
		// INSTRUCTIONS nodes, one for each alternative, and every exception comes back wrapped in
		// InvalidRuleException.
		try {
			RuleParser parser = newParser(rule);
			parser.disjuncts();
			List list = new ArrayList();
			
			AST node = parser.getAST();
			while (node != null) {
				list.add(createDisjunct(node, ctx));
				node = node.getNextSibling();
			}
			
			return list;
		}
		catch (Exception e) {
			throw new InvalidRuleException(e);
		}
	}
	
	/**
	 * Common method to parse Fetch! Rule.
	 * Should not be used outside of this class.
	 */
	private static AST parseRule(String rule)
	throws InvalidRuleException {
		try {
			// A syntax error or lexer failure from the rule entry point is wrapped, so callers see
			// a single exception type.
			RuleParser parser = newParser(rule);
			parser.rule();
			AST ast = parser.getAST();
			return ast;
		}
		catch (Exception e) {
			throw new InvalidRuleException(e);
		}
	}
	
	private static RuleParser newParser (String rule) {
		// Both lexers read one shared input state, so a switch between them continues at the same
		// character; a fresh parser is built for every call, and the selector starts on the rule
		// lexer until RuleParser.content switches it inside parentheses.
		RuleLexer ruleLexer = new RuleLexer(new StringReader(rule));
		ContentLexer contentLexer = new ContentLexer(ruleLexer.getInputState());
		TokenStreamSelector selector = new TokenStreamSelector();
		selector.addInputStream(ruleLexer, "rule");
		selector.addInputStream(contentLexer, "content");
		selector.select("rule");
		return new RuleParser(selector);
	}
	
	/**
	 * Creates a single disjunct.
	 */
	private static Disjunct createDisjunct (AST disjunct, 
		TokenizationContext ctx)
	throws InvalidRuleException {
		try {
			// Each child of the INSTRUCTIONS node is one keyword node whose children are its
			// parenthesised content, and statements are added in the order they are written.
			Disjunct d = new Disjunct();
			PositionalStatement statement = null;
			
			for (AST node = disjunct.getFirstChild(); node != null; 
				node = node.getNextSibling()) {
				int instr = node.getType();
				AST contents = node.getFirstChild();
				
				switch (instr) {
				case RuleParserTokenTypes.FWD:
					// Direction 1 searches forward and 2 searches backward; the content becomes
					// the statement's matchers.
					statement = new SearchStatement(1, ctx); // forward
					createContent(contents, (SearchStatement) statement, ctx);
					d.addPositionalStatement(statement);
					break;
				case RuleParserTokenTypes.BWD:
					statement = new SearchStatement(2, ctx); // backward
					createContent(contents, (SearchStatement) statement, ctx);
					d.addPositionalStatement(statement);
					break;
				
				case RuleParserTokenTypes.JMP:
					// Only the first content token is read; if its text is " 3 ", trimming gives
					// index 3. Empty parentheses leave contents null and a non-numeric text fails
					// parseInt, and either exception is rethrown below as InvalidRuleException.
					int index = Integer.parseInt(contents.getText().trim());
					statement = new JumpStatement(index);
					d.addPositionalStatement(statement);
					break;	
				}
			}
			
			return d;
		}
		catch (Exception e) {
			throw new InvalidRuleException(e);
		}
	}
	
	/** Creates matcher contents for a sequential instruction. */
	private static void createContent(AST contents, 
		SearchStatement search, TokenizationContext ctx) 
	throws TokenStreamException, UnknownKindException, 
		InvalidPositionalStatementException {
		/**
		  * Merges all of the instruction contents into a single
		  * string.
		  */
		StringBuffer b = new StringBuffer();
		// Unlike generic rule values, escape tokens are appended here with their backslash, so the
		// tokenizer receives the raw escape text.
		while (contents != null) {
			b.append(contents.getText());
			contents = contents.getNextSibling();
		}
			
		Tokenizer tokenizer = ctx.getTokenizer();
		// The tokenizer turns the merged text into matchers, which are added to the search in the
		// returned order.
		List list = tokenizer.parseMatchers(b.toString());
		
		Iterator i = list.iterator();
		while (i.hasNext()) {
			Matcher m = (Matcher) i.next();
			search.addToken(m);
		}
	}
	
	/**
	  * Determines if a positional rule's begin part searches backward,
	  * which is a compatibility problem with version 2.0a of Fetch!.
	  */
	public static boolean has20aCompatibilityProblem(String rule, 
		TokenizationContext ctx) {
		// Returns true only when the text builds a begin/end Rule whose Info records a direction
		// and the begin part's direction is 2 (backward); generic rules and an unset direction
		// give false.
		try {
			AbstractRule r = tryCreateRule(rule, ctx);
			
			if (!(r instanceof Rule)) {
				return false;
			}
			else {
				Rule.Info info = ((Rule) r).new Info();
				
				if (!info.directionSet)
					return false;
				else
					return (info.beginRuleDirection == 2); // backward
			}
		}
		catch (DataRuleException e) {
			// A DataRuleException from building the rule yields false instead of propagating.
			return false;
		}
	}
	
	/**
	 * Reads all of standard input one character at a time until read returns -1, then builds a
	 * rule with the Basic tokenization context and prints it.
	 */
	public static void main (String[] args) throws Exception {
		InputStreamReader isr = new InputStreamReader(System.in);
		StringBuffer sb = new StringBuffer();
		int c = 0;
		
		while ((c = isr.read()) >= 0)
			sb.append((char) c);
		
		TokenizationContext ctx = TokenizationContext.newInstance(
			"Basic", "Basic");
		System.out.println(tryCreateRule(sb.toString(), ctx));
	}
}
