package com.eldatra.tokenization.impl;

import com.eldatra.common.util.misc.IntList;
import com.eldatra.tokenization.api.Token;
import com.eldatra.tokenization.api.TokenList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A token list held in memory. Lists are equal when they hold equal tokens in the same order.
 */
public class BasicTokenList implements TokenList {

   private ArrayList m_tokens;

   public BasicTokenList() {
      m_tokens = new ArrayList();
   }

   public BasicTokenList(int capacity) {
      m_tokens = new ArrayList(capacity);
   }

   /** Holds a copy of the given list of tokens. */
   public BasicTokenList(List tokens) {
      // The list is copied, so later changes to either side do not reach the other.
      m_tokens = new ArrayList(tokens);
   }

   /** Orders token lists by size, smallest first. */
   public static Comparator getComparatorSmallestToLargest() {
      return new Comparator() {
         public int compare(Object o1, Object o2) {
            // Sizes are never negative, so the subtraction cannot overflow.
            return ((TokenList) o1).size() - ((TokenList) o2).size();
         }
      };
   }

   public int size() {
      return m_tokens.size();
   }

   public Token getToken(int index) {
      return (Token) m_tokens.get(index);
   }

   public Iterator iterator() {
      return m_tokens.iterator();
   }

   public void addToken(Token token) {
      m_tokens.add(token);
   }

   public void setToken(int index, Token token) {
      m_tokens.set(index, token);
   }

   /** Returns a copy of the tokens as a list. */
   public List toList() {
      return new ArrayList(m_tokens);
   }

   /** Returns the tokens from fromIndex to toIndex (exclusive). */
   public BasicTokenList tokenSubList(int fromIndex, int toIndex) {
      return new BasicTokenList(m_tokens.subList(fromIndex, toIndex));
   }

   /**
    * Returns the positions, in increasing order, at which the tokens of subList occur in this
    * list, or null if they occur nowhere.
    */
   public IntList getOrderedTokenPositions(BasicTokenList subList) {
      // Stays null when nothing matches, so callers check for null rather than an empty list.
      IntList positions = null;
      int length = subList.size();
      // Overlapping occurrences all count: "a a" in "a a a" gives 0 and 1; an empty subList
      // matches at every index from 0 to size().
      for (int i = 0; i + length <= size(); i++) {
         // Uses the tokens' equals, so offsets are ignored.
         if (m_tokens.subList(i, i + length).equals(subList.m_tokens)) {
            if (positions == null) {
               positions = new IntList();
            }
            positions.add(i);
         }
      }
      return positions;
   }

   public boolean equals(Object obj) {
      return (obj instanceof BasicTokenList) && m_tokens.equals(((BasicTokenList) obj).m_tokens);
   }

   public int hashCode() {
      return m_tokens.hashCode();
   }

   public String toString() {
      return m_tokens.toString();
   }
}
