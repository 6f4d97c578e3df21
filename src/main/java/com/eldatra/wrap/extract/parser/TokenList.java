/*
 * Holds a token array and reads it from either end: direction 1 indexes from the front and
 * direction 2 from the back, so index 0 backward is the last token, while any other direction
 * yields null.
 */
package com.eldatra.wrap.extract.parser;

import com.eldatra.tokenization.api.Token;
import com.eldatra.wrap.extract.core.Ect;

import java.util.ArrayList;

public class TokenList implements Ect {
	private Token[] tokens;
	private ArrayList tokenNodes;
	private int size;
	
	public void setTokenArray (Token[] tokens) {
		this.tokens = tokens;
		// The size is cached when the array is set and is used for the backward index arithmetic.
		size = this.tokens.length;
	}
	
	public Token[] getTokenArray (){
		return tokens;
	}
	
	public int getSize() {
		return size;
	}
	
	public Token getToken(int direction, int index) {
		switch (direction) {
		case 1: // forward
			return tokens[index];
		
		case 2: // backward
			return tokens[size - 1 - index];
		
		default:	// return NULL
			return null;	
		}
	}
}
