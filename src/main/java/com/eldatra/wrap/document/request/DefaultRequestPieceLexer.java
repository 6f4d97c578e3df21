/*
 * Turns request piece text into tokens for the parser: the first nextToken call reads the whole
 * Reader into m_text, then each call skips white space and comments and scans one token from
 * m_pos. Token and error positions come from m_line and m_lineStart, which only skip updates, so
 * any advance that may cross a newline must go through skip. At the end of the text each call
 * returns an EOF token with empty text.
 */
package com.eldatra.wrap.document.request;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;

import java.io.IOException;
import java.io.Reader;

/**
 * Lexer for {@link DefaultRequestPieceParser}: splits <code>"literal" + name + func(arg, ...)</code>
 * into tokens. A STRING token's text is the literal without its quotes (there are no escapes). An
 * IDENTIFIER starts with a letter, '_' or '$' and goes on with those, digits and '.', as in
 * <code>$Input.city</code>. White space and <code>//</code> and <code>/* *&#47;</code> comments are
 * skipped; any other character is an error.
 */
public class DefaultRequestPieceLexer implements DefaultRequestPieceParserTokenTypes, TokenStream {

   private final Reader m_reader;
   /** The whole input, read on the first call to nextToken. */
   private String m_text;
   private int m_pos;
   private int m_line = 1;
   /**
    * Index in m_text where the current line starts; a column is the 1-based distance from it.
    */
   private int m_lineStart;

   public DefaultRequestPieceLexer(Reader reader) {
      m_reader = reader;
   }

   public Token nextToken() throws TokenStreamException {
      if (m_text == null) {
         m_text = readAll();
      }
      skipWhiteSpaceAndComments();
      int start = m_pos;
      // m_pos is not moved here, so calling again after the end yields another EOF token.
      if (m_pos >= m_text.length()) {
         return makeToken(Token.EOF_TYPE, "", start);
      }
      char c = m_text.charAt(m_pos);
      switch (c) {
      case '+':
         m_pos++;
         return makeToken(PLUS, "+", start);
      case '(':
         m_pos++;
         return makeToken(LPAREN, "(", start);
      case ')':
         m_pos++;
         return makeToken(RPAREN, ")", start);
      case ',':
         m_pos++;
         return makeToken(COMMA, ",", start);
      case '"':
         // The search starts after the opening quote: for "ab" at start 0, end is 3 and the token
         // text is ab.
         int end = m_text.indexOf('"', m_pos + 1);
         if (end == -1) {
            throw new TokenStreamException(position(start) + "unterminated string");
         }
         // The token is made before skip, so it carries the line and column of the opening quote
         // even when the string spans lines.
         Token string = makeToken(STRING, m_text.substring(start + 1, end), start);
         skip(end + 1 - m_pos);
         return string;
      default:
         if (Character.isLetter(c) || c == '_' || c == '$') {
            // A do-while because the first char is already checked; later ones may also be digits
            // or '.'.
            do {
               m_pos++;
            } while (m_pos < m_text.length() && isIdentifierPart(m_text.charAt(m_pos)));
            return makeToken(IDENTIFIER, m_text.substring(start, m_pos), start);
         }
         throw new TokenStreamException(position(start) + "unexpected char: '" + c + "'");
      }
   }

   private static boolean isIdentifierPart(char c) {
      return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
   }

   private void skipWhiteSpaceAndComments() throws TokenStreamException {
      while (m_pos < m_text.length()) {
         char c = m_text.charAt(m_pos);
         if (Character.isWhitespace(c)) {
            skip(1);
         } else if (m_text.startsWith("//", m_pos)) {
            // The newline is left in place so the white space branch passes it through skip, which
            // counts the line.
            int end = m_text.indexOf('\n', m_pos);
            skip((end == -1 ? m_text.length() : end) - m_pos);
         } else if (m_text.startsWith("/*", m_pos)) {
            int end = m_text.indexOf("*/", m_pos + 2);
            if (end == -1) {
               throw new TokenStreamException(position(m_pos) + "unterminated comment");
            }
            skip(end + 2 - m_pos);
         } else {
            break;
         }
      }
   }

   /** Moves past count characters, counting the lines they end. */
   private void skip(int count) {
      // Stepping one char at a time rather than adding count lets every newline bump m_line and
      // set m_lineStart.
      for (int end = m_pos + count; m_pos < end; m_pos++) {
         if (m_text.charAt(m_pos) == '\n') {
            m_line++;
            m_lineStart = m_pos + 1;
         }
      }
   }

   private Token makeToken(int type, String text, int start) {
      Token token = new CommonToken(type, text);
      token.setLine(m_line);
      // With m_lineStart 10 and start 13 the column is 4.
      token.setColumn(start - m_lineStart + 1);
      return token;
   }

   private String position(int index) {
      return "line " + m_line + ":" + (index - m_lineStart + 1) + ": ";
   }

   private String readAll() throws TokenStreamException {
      try {
         StringBuffer sb = new StringBuffer();
         char[] buffer = new char[256];
         // Reads 256-char chunks until read returns -1; an IOException reaches the parser wrapped
         // as TokenStreamIOException.
         for (int n = m_reader.read(buffer); n != -1; n = m_reader.read(buffer)) {
            sb.append(buffer, 0, n);
         }
         return sb.toString();
      } catch (IOException e) {
         throw new TokenStreamIOException(e);
      }
   }
}
