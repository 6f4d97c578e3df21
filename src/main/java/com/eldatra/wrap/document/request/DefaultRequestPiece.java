/*
 * Holds one piece of a request value that is either literal text or an expression over named
 * bindings, and can list the binding names the expression uses or compute its final string. Both
 * operations build a fresh lexer and parser over the stored text on every call, take the parsed
 * tree and walk it recursively: one walk collects identifier names, the other evaluates strings,
 * identifier lookups and function calls bottom-up. A resolved piece skips parsing and is used as
 * is.
 */
package com.eldatra.wrap.document.request;

import antlr.TokenStreamException;
import antlr.collections.AST;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.misc.EncodeUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultRequestPiece implements RequestPiece {

    /**
     * Literal text when m_isResolved is true, otherwise the expression source fed to
     * DefaultRequestPieceLexer; never null after construction because the constructor replaces
     * null with an empty string.
     */
    String m_value;
    boolean m_isResolved;

    public DefaultRequestPiece(String value, boolean isResolved) {
        if (value == null) value = "";
        m_value = value;
        m_isResolved = isResolved;
    }

    public boolean isResolved() { return m_isResolved; }
    public String getValue() { return m_value; }

    /**
     * Returns a new empty set for a resolved piece; otherwise the names come from the parsed tree,
     * and the set collapses repeated uses of one binding.
     */
    public Set getVariableNames() {
        if (m_isResolved) {
            return new HashSet(0);
        } else {
            DefaultRequestPieceLexer lexer = new DefaultRequestPieceLexer(new StringReader(m_value));
            DefaultRequestPieceParser parser = new DefaultRequestPieceParser(lexer);
            try {
                parser.requestpiece();
            } catch (TokenStreamException tse) {
                throw new FetchRuntimeException(tse);
            } catch (antlr.RecognitionException ae) {
                throw new FetchRuntimeException(ae);
            }
            AST ast = parser.getAST();
            // Parser rules report and recover from recognition errors instead of throwing, so a
            // failed parse can show up here only as a missing tree.
            if (ast == null) throw new FetchRuntimeException("Cannot parse request piece: " + m_value);
            return getIdentifiersFromAST(ast);
        }
    }

    /**
     * Example: for a string and the identifier user joined by PLUS, the parser wraps both in a
     * concat call, user is looked up in bindingSet, and both strings are handed to
     * evaluateFunction as concat arguments.
     */
    public String resolveValue(RequestBindingSet bindingSet) throws BindingNotFoundException {
        if (m_isResolved) {
            return m_value;
        } else {
            DefaultRequestPieceLexer lexer = new DefaultRequestPieceLexer(new StringReader(m_value));
            DefaultRequestPieceParser parser = new DefaultRequestPieceParser(lexer);
            try {
                parser.requestpiece();
            } catch (TokenStreamException tse) {
                throw new FetchRuntimeException(tse);
            } catch (antlr.RecognitionException ae) {
                throw new FetchRuntimeException(ae);
            }
            AST ast = parser.getAST();
            if (ast == null) throw new FetchRuntimeException("Cannot parse request piece: " + m_value);
            return resolveAST(ast, bindingSet);
        }
    }

    private Set getIdentifiersFromAST(AST ast) {
        Set identifiers = new HashSet();
        addIdentifiersFromAST(ast, identifiers);
        return identifiers;
    }

    private void addIdentifiersFromAST(AST ast, Set identifiers) {
        switch(ast.getType()) {
        case DefaultRequestPieceParserTokenTypes.STRING:
            break;
        case DefaultRequestPieceParserTokenTypes.IDENTIFIER:
            identifiers.add(ast.getText());
            break;
        case DefaultRequestPieceParserTokenTypes.FUNCTIONCALL:
            // The first child is the function name and is skipped, so names such as concat never
            // enter the set; each argument sibling is searched recursively, reaching nested calls.
            AST functionName = ast.getFirstChild();
            AST arg = functionName.getNextSibling();
            while (arg != null) {
                addIdentifiersFromAST(arg, identifiers);
                arg = arg.getNextSibling();
            }
            break;
        default:
            throw new FetchRuntimeException("Unexpected AST node: " + ast.toStringTree());
        }
    }

    private String resolveAST(AST ast, RequestBindingSet bindingSet) throws BindingNotFoundException {
        String resolvedValue = null;
        switch(ast.getType()) {
        case DefaultRequestPieceParserTokenTypes.STRING:
            resolvedValue = ast.getText();
            break;
        case DefaultRequestPieceParserTokenTypes.IDENTIFIER:
            // A null result means nothing is bound; the exception then carries the whole piece
            // text, not just this identifier.
            Object object = bindingSet.getBindingValue(ast.getText(), RequestBindingSet.CASE_SENSITIVE, RequestBindingSet.CHECK_ANCESTORS);
            if (object == null) {
                throw new BindingNotFoundException(m_value);
            }
            resolvedValue = object.toString();
            break;
        // Arguments are resolved left to right before the function runs, so nested calls evaluate
        // innermost first and one missing binding aborts the whole evaluation.
        case DefaultRequestPieceParserTokenTypes.FUNCTIONCALL:
            List argValues = new ArrayList();
            AST functionName = ast.getFirstChild();
            AST arg = functionName.getNextSibling();
            while (arg != null) {
                argValues.add(resolveAST(arg, bindingSet));
                arg = arg.getNextSibling();
            }
            resolvedValue = evaluateFunction(functionName.getText(), argValues);
            break;
        default:
            throw new FetchRuntimeException("Unexpected AST node: " + ast.toStringTree());
        }
        return resolvedValue;
    }

    /**
     * Dispatches on the exact, case-sensitive name: concat gets every resolved argument, while the
     * four encode and decode functions use only the first. Any other name raises
     * FetchRuntimeException.
     */
    private String evaluateFunction(String name, List argValues) {
        String result = null;
        if (name.equals("concat")) {
            result = Collections.toString(argValues);
        } else if (name.equals("urlencode")) {
            result = EncodeUtil.encodeUrl((String) argValues.get(0));
        } else if (name.equals("urldecode")) {
            result = EncodeUtil.decodeUrl((String) argValues.get(0));
        } else if (name.equals("base64encode")) {
            result = EncodeUtil.encodeBase64((String) argValues.get(0));
        } else if (name.equals("base64decode")) {
            result = EncodeUtil.decodeBase64((String) argValues.get(0));
        } else {
            throw new FetchRuntimeException("Unknown function: '" + name + "'");
        }
        return result;
    }
}
