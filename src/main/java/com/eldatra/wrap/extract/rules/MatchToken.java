/*
 * Models one element of an extraction pattern: a literal text or a wildcard kind, tested against a
 * single token of a TokenList. The string constructor reads pattern text by looking it up first in
 * the shared theWildcards table, then among a few fixed escapes, and otherwise keeps it as a
 * literal. match answers consume, anchor or fail for one position, and appendToStringBuffer writes
 * the token back in escaped text form. The nested Wildcards table maps each kind to its text and
 * to its more general kinds, and matchingWildcards uses that chain to keep the most specific
 * wildcards that fit every given token.
 */
package com.eldatra.wrap.extract.rules;

import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.impl.BasicTokenList;
import com.eldatra.tokenization.tokenizers.stalker.StalkerToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;


public class MatchToken {

	/**
	 * theValue is only read for LITERAL; wildcard and anchor tokens keep the empty default, so two
	 * tokens of the same wildcard kind compare equal and share one hash.
	 */
	private int theKind;
	private boolean theIsCaseSensitiveFlag;
	private String theValue = "";
	
	/**
	 * These values index the Wildcards array directly, so each kind must stay between zero and
	 * MAX_TOKEN_KIND.
	 */
	public static final int LITERAL = 0;
	public static final int ANY = 1;
	public static final int PUNCTUATION_SIGN = 2;
	public static final int HTML_TAG = 3;
	public static final int ALPHANUM = 4;
	public static final int NUMBER = 5;
	public static final int ALPHA = 6;
	public static final int ALL_LOWER_CASE = 7;
	public static final int ALL_CAPS = 8;
	public static final int INITIAL_CAP_ALPHA = 9;
	public static final int ALPHANUMSIGN = 10;
	public static final int RIGHT = 13;

	public static final int FIRST_HTML_MARKUP = 14;
	public static final int LAST_HTML_MARKUP = 15;
	public static final int FIRST_NON_HTML = 16;
	public static final int LAST_NON_HTML = 17;

	/**
	 * The Wildcards table allocates MAX_TOKEN_KIND + 1 slots, here 18, so a new kind above
	 * LAST_NON_HTML must raise this value or put will reject it.
	 */
	public static final int MAX_TOKEN_KIND = LAST_NON_HTML;

	// If you add a new Kind of wildcard, you will need to update either more generic wildcard 
	// so that they can factor in all possible wildcards.
	public static final Wildcards theWildcards = 
		new Wildcards(MAX_TOKEN_KIND)
			.put(ALL_CAPS,         "\\u", new int[]{ALPHA})
			.put(ALL_LOWER_CASE,   "\\l", new int[]{ALPHA})
			.put(ALPHA,            "\\a", new int[]{ALPHANUM})
			.put(ALPHANUM,         "\\w", new int[]{ALPHANUMSIGN}) // word
			.put(ALPHANUMSIGN,     "\\@", new int[]{ANY}) // symbol
			.put(ANY,              "\\.", new int[]{})
			.put(FIRST_HTML_MARKUP,"\\[", new int[]{HTML_TAG})
			.put(FIRST_NON_HTML,   "\\1", new int[]{ALPHANUMSIGN})
			.put(HTML_TAG,         "\\<", new int[]{ALPHANUMSIGN})
			.put(INITIAL_CAP_ALPHA,"\\c", new int[]{ALPHA})
			.put(LAST_HTML_MARKUP, "\\]", new int[]{ANY})
			.put(LAST_NON_HTML,    "\\9", new int[]{ALPHANUMSIGN})
			.put(NUMBER,           "\\d", new int[]{ALPHANUM}) // digit
			.put(PUNCTUATION_SIGN, "\\+", new int[]{ALPHANUMSIGN}) // punctuation
			// Location in rule is an anchor, not a word, so RIGHT stays outside
			// wildcards checking.
			;

	/**
	 * Leaves theValue empty and the case flag false, so the result equals a token built from the
	 * same wildcard text by the string constructor.
	 */
	public MatchToken(Wildcard wildcard) {
		theKind = wildcard.getKind();
	}

	public MatchToken(String aString, boolean anIsCaseSensitiveFlag)
			throws InvalidPositionalStatementException {
		// Table lookup runs before the fixed escapes, so a table entry with the same text would
		// win over them; "\\_" becomes the literal " ".
		Wildcard wc = theWildcards.get(aString);
		if (wc != null) {
			theKind = wc.getKind();
		} else if (aString.equals("\\$")) {
			theKind = RIGHT;
		} else if (aString.equals("\\n")) { // newline
			theKind = LITERAL;
			theValue = "\n";
		} else if (aString.equals("\\r")) { // carriage return
			theKind = LITERAL;
			theValue = "\r";
		} else if (aString.equals("\\t")) { // tab
			theKind = LITERAL;
			theValue = "\t";
		} else if (aString.equals("\\_")) { // space
			theKind = LITERAL;
			theValue = " ";
		} else {
			// Only plain literals keep the caller's flag; for example "Price" built with false
			// matches the token text "PRICE".
			theIsCaseSensitiveFlag = anIsCaseSensitiveFlag;
			theKind = LITERAL;
			theValue = aString;
		}
	}

	/**
	 * No escape handling here: "\\a" stays literal text and is matched case-sensitively.
	 */
	public MatchToken(String aString) {
		theValue = aString;
		theIsCaseSensitiveFlag = true;
		theKind = LITERAL;
	}

	/**
	 * Matches the token at position j. Returns 1 when one token is consumed,
	 * 0 when the right anchor matches at jLimit without consuming a token,
	 * and -1 when there is no match.
	 */
	public int match(TokenList aTokenList, int j, int iLimit, int jLimit) {
		// The anchor is tested before the bounds check, so it can match at jLimit even when jLimit
		// equals the list size, one past the last token.
		if (theKind == RIGHT) {
			return (j == jLimit) ? 0 : -1;
		} else if ((j < 0) || (j >= aTokenList.size())) {
			return -1;
		} else {
			// The kind cases test numeric type codes or flags on the token; NUMBER, ALPHA and
			// their narrower kinds accept codes that ALPHANUM also accepts.
			StalkerToken aToken = (StalkerToken) aTokenList.getToken(j);
			switch (theKind) {
			case LITERAL: {
				if (isCaseSensitive()) {
					return (theValue.equals(aToken.getText())) ? 1 : -1;
				} else {
					String s = aToken.getText();
					theValue.equalsIgnoreCase(s);
					return (theValue.equalsIgnoreCase(aToken.getText())) ? 1
							: -1;
				}
			}
			case ANY:
				return 1;
			case PUNCTUATION_SIGN:
				return aToken.isType(6) ? 1 : -1;
			case HTML_TAG:
				return !aToken.isType(7) ? -1
						: 1;
			case ALPHANUM:
				return !aToken.isType(0)
						&& !aToken.isType(1)
						&& !aToken
								.isType(2)
						&& !aToken.isType(3)
						&& !aToken.isType(4) ? -1 : 1;
			case ALPHA:
				return !aToken.isType(1)
						&& !aToken.isType(2)
						&& !aToken.isType(3) ? -1
						: 1;
			case NUMBER:
				return !aToken.isType(0) ? -1 : 1;
			case ALL_LOWER_CASE:
				return !aToken.isType(3) ? -1 : 1;
			case INITIAL_CAP_ALPHA:
				return !aToken.isType(2) ? -1 : 1;
			case ALL_CAPS:
				return !aToken.isType(1) ? -1
						: 1;
			case ALPHANUMSIGN: {
				return !aToken.isType(0)
						&& !aToken.isType(1)
						&& !aToken.isType(2)
						&& !aToken.isType(3)
						&& !aToken.isType(4)
						&& !aToken.isType(6) ? -1
						: 1;
			}

			// Flag 16 or 32 picks the first or last position; the HTML kinds require flag 64 and
			// the non-HTML kinds require it absent, so at most one kind of each pair matches a
			// token.
			case FIRST_HTML_MARKUP: {
				return aToken.hasFlag(16)
						&& aToken.hasFlag(64) ? 1 : -1;
			}
			case LAST_HTML_MARKUP:
				return aToken.hasFlag(32)
						&& aToken.hasFlag(64) ? 1 : -1;
			case FIRST_NON_HTML:
				return aToken.hasFlag(16)
						&& !aToken.hasFlag(64) ? 1 : -1;
			case LAST_NON_HTML:
				return aToken.hasFlag(32)
						&& !aToken.hasFlag(64) ? 1 : -1;
			// Reached only for kind values no case names, such as 11 or 12.
			default:
				return -1; // Error
			}
		}
	}

	private boolean isCaseSensitive() {
		return theIsCaseSensitiveFlag;
	}

	public void appendToStringBuffer(StringBuffer aStringBuffer) {
		int l;

		// Literals are escaped so that the string constructor reads the escape back as the same
		// character: "a b" prints as "a\_b" and a tab as "\t".
		if (theKind == LITERAL) {
			l = theValue.length();
			for (int i = 0; i < l; i++) {
				char c = theValue.charAt(i);
				switch (c) {
				case '\\':
					aStringBuffer.append("\\\\");
					break;
				case '\n':
					aStringBuffer.append("\\n");
					break; // newline
				case '\r':
					aStringBuffer.append("\\r");
					break; // carriage return
				case ' ':
					aStringBuffer.append("\\_");
					break; // space
				case '\t':
					aStringBuffer.append("\\t");
					break; // tab
				case ')':
					aStringBuffer.append("\\)");
					break;
				default:
					aStringBuffer.append(c);
				} // switch
			} // for
		} else if (theWildcards.contains(theKind)) {
			aStringBuffer.append(theWildcards.get(theKind).getText());
		} else if (theKind == RIGHT) {
			aStringBuffer.append("\\$");
		} else {
			// Any kind that is neither literal, in the table, nor the anchor is treated as a
			// programming error.
			throw new Error("unexpected kind:" + theKind);
		}
	}

	public String toString() {
		StringBuffer aStringBuffer = new StringBuffer();
		appendToStringBuffer(aStringBuffer);

		return aStringBuffer.toString();
	}

	/**
	 * This is added so that we can use a Set which otherwise it not working.
	 * This may not be the most efficient way
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object obj) {
		// Equality needs kind, case flag and value to agree; hashCode uses the value alone, which
		// stays consistent because equal tokens always have equal values.
		if (obj instanceof MatchToken == false) {
			return false;
		}
		MatchToken mt = (MatchToken) obj;

		return theKind == mt.theKind
				&& theIsCaseSensitiveFlag == mt.theIsCaseSensitiveFlag
				&& theValue.equals(mt.theValue);
	}

	public boolean isWildcard() {
		return theKind != LITERAL;
	}

	public int hashCode() {
		return theValue.hashCode();
	}
	
	/**
	 * Wraps the token in a one-element list and matches at index 0 with jLimit 1, so an anchor
	 * token gets -1 and every other kind gets 1 or -1.
	 */
	public boolean matches(StalkerToken token){
        TokenList m_singleton = new BasicTokenList(Collections.singletonList(token));

      int ret = match(m_singleton, 0, -1, 1);
      return ret >= 0;
	}
	
	/**
	 * One list is reused and its only element replaced for each token; an empty list returns true
	 * because no token can fail.
	 */
	public boolean matchesAll(List tokens){
		BasicTokenList m_singleton = new BasicTokenList(Collections.singletonList(null));
		
		Iterator it = tokens.iterator();
		while (it.hasNext()){
			StalkerToken token = (StalkerToken) it.next();
			m_singleton.setToken(0, token);			
		    int ret = match(m_singleton, 0, -1, 1);

			if (ret < 0) return false;
		}
		return true;
	}

    /**
     * order lists the kinds one step more general than this one, such as ALPHA for ALL_CAPS.
     */
    public static class Wildcard {
    	private int m_kind;
    	private String m_text;
    	private int[] m_order;

    	public Wildcard(int kind, String text, int [] order) {
    		m_kind = kind; 
    		m_text = text; 
    		m_order = order;
    	}
    	
    	public int getKind() { return m_kind; }
    	
    	public String getText() { return m_text; }
    	
    	public int[] getOrder() { return m_order; }
    	
    	public String toString() { return "wc:" + getKind() + " " + getText(); }
    }
    	
    /**
     * Maps kind-value pairs and text-value pairs.
     */
    public static class Wildcards {
    	private Wildcard[] m_wildcards;
    	private HashMap m_index;
    	
    	/**
    	 * @param maxWildcardKind the highest kind value that can be added to this object.
    	 */
    	public Wildcards(int maxWildcardKind) {
    		// Indexed by kind, so get(int) is a direct array read.
    		m_wildcards = new Wildcard[maxWildcardKind + 1];
    		m_index = new HashMap();
    	}

    	/**
    	 * Errors raised here during the static build of theWildcards make the class fail to
    	 * initialize, so a duplicate kind or text shows up on first use.
    	 */
    	public Wildcards put(int kind, String text, int[] order) {
    		if (! isValidKind(kind)) {
    			throw new Error("kind=" + kind + ". Out of range.");
    		}
    		if (m_wildcards[kind] != null) {
    			throw new Error("kind=" + kind + " was already assigned a value=" + m_wildcards[kind]);
    		}
    		if (m_index.containsKey(text)) {
    			throw new Error("text=" + text + " was already assigned a value.");
    		}
    		m_wildcards[kind] = new Wildcard(kind, text, order);
    		m_index.put(text, m_wildcards[kind]);
    		return this;
    	}
    	
    	/**
    	 * No range check here; callers unsure of the kind should use contains first.
    	 */
    	public Wildcard get(int kind) { return m_wildcards[kind]; }
    	
    	public Wildcard get(String text) { return (Wildcard) m_index.get(text); }
    	
    	private boolean isValidKind(int kind) { return kind >= 0 && kind < m_wildcards.length; }
    	
    	public boolean contains(int kind) { return isValidKind(kind) && m_wildcards[kind] != null; }
    	
    	public Collection getAll() { return m_index.values(); }
    	
    	/**
    	 * Starts from all wildcards and drops each one that fails some token. When a wildcard fits
    	 * every token, its generalizations are dropped too: if ALL_CAPS fits, ALPHA, ALPHANUM,
    	 * ALPHANUMSIGN and ANY follow down the chain.
    	 */
    	public List matchingWildcards(List literals) {
    		Collection wildcards = this.getAll();
    		Set matchingWildcards = new HashSet(wildcards);
    		Iterator it = wildcards.iterator();
    		while (it.hasNext()) {
    			Wildcard wc = (Wildcard) it.next();
    			// The check skips wildcards already removed as generalizations, so they are never
    			// tested or revived.
    			if (matchingWildcards.contains(wc)) {
    		    	MatchToken mt = new MatchToken(wc);
    		    	if (mt.matchesAll(literals)) {
    		    		removeMoreGeneralWildcards(wc, matchingWildcards);
    		    	} else {
    		    		matchingWildcards.remove(wc);
    		    	}
    			}
    		} // loop
    		// The result follows HashSet iteration, so its order is unspecified.
    		List l = new ArrayList();
    		Iterator it1 = matchingWildcards.iterator();
    		while (it1.hasNext()) {
    			l.add(new MatchToken((Wildcard) it1.next()));
    		}
    		return l;
    	}
    	
    	/**
    	 * More general kinds are looked up in the shared theWildcards table, and the recursion
    	 * stops at any kind that is no longer in the set, so kinds beyond it are not removed along
    	 * that path.
    	 */
    	private void removeMoreGeneralWildcards(Wildcard wildcard, Set set) {
    		int[] entry = wildcard.getOrder();
    		for (int i = 0; i < entry.length; ++i) {
    			wildcard = theWildcards.get(entry[i]);
    			if (set.remove(wildcard)) {
    				removeMoreGeneralWildcards(wildcard, set);
    			}
    		}
    		
    	}
    }
}
