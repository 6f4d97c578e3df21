/*
 * Builds a request value from an ordered list of RequestPiece objects, rendering or resolving each
 * piece in list order and concatenating the results. Whether the whole is resolved is fixed once
 * in the constructor as the AND of every piece's flag. That flag chooses between plain
 * concatenation and the quoted, '+'-joined form in getValue, and lets getVariableNames return
 * nothing without asking the pieces.
 */
package com.eldatra.wrap.document.request;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A piece of a request which is made up of sub-pieces.
 */
public class NestedRequestPiece implements RequestPiece {

    /**
     * @param requestPieces List of RequestPiece objects.
     */
    public NestedRequestPiece(List requestPieces) {
        m_requestPieces = requestPieces;
        // Starts true so an empty list counts as resolved; the loop stops at the first unresolved
        // piece, and later changes to the list are not re-checked.
        m_isResolved = true;
        Iterator i = m_requestPieces.iterator();
        while (i.hasNext()) {
            RequestPiece requestPiece = (RequestPiece) i.next();
            if (requestPiece.isResolved() == false) {
                m_isResolved = false;
                break;
            }
        }
    }

    public boolean isResolved() {
        return m_isResolved;
    }

    /**
     * When not all pieces are resolved, the pieces are joined with '+' and
     * the resolved ones are quoted.
     */
    public String getValue() {
        // A single piece's value is returned directly, with no quotes or '+', even when that piece
        // is unresolved.
        if (m_requestPieces.size() == 1) {
            return ((RequestPiece)m_requestPieces.get(0)).getValue();
        }
        if (m_isResolved == true) {
            StringBuffer sb = new StringBuffer();
            Iterator i = m_requestPieces.iterator();
            while (i.hasNext()) {
                RequestPiece requestPiece = (RequestPiece) i.next();
                sb.append(requestPiece.getValue());
            }
            return sb.toString();
        }
        else {
            // Example: a resolved "a", an unresolved piece whose value is X, then a resolved "b"
            // give "a"+X+"b".
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            Iterator i = m_requestPieces.iterator();
            while (i.hasNext()) {
                RequestPiece requestPiece = (RequestPiece) i.next();
                if (!first) {
                    sb.append('+');
                }
                first = false;
                if (requestPiece.isResolved()) {
                    sb.append('"');
                    sb.append(requestPiece.getValue());
                    sb.append('"');
                }
                else {
                    sb.append(requestPiece.getValue());                
                }
            }
            return sb.toString();
        }
    }

    public Set getVariableNames() {
        if (m_isResolved == true) {
            return new HashSet(0);
        }
        if (m_requestPieces.size() == 1) {
            return ((RequestPiece)m_requestPieces.get(0)).getVariableNames();
        }

        // Union of every piece's names, so a name used by several pieces appears once.
        Set names = new HashSet();
        Iterator i = m_requestPieces.iterator();
        while (i.hasNext()) {
            RequestPiece requestPiece = (RequestPiece) i.next();
            names.addAll(requestPiece.getVariableNames());
        }
        return names;
    }

    public String resolveValue(RequestBindingSet bindingSet)
            throws BindingNotFoundException {
        if (m_requestPieces.size() == 1) {
            return ((RequestPiece)m_requestPieces.get(0)).resolveValue(bindingSet);
        }
        // Any BindingNotFoundException from a piece propagates at once, so no partial string is
        // returned.
        StringBuffer sb = new StringBuffer();
        Iterator i = m_requestPieces.iterator();
        while (i.hasNext()) {
            RequestPiece requestPiece = (RequestPiece) i.next();
            sb.append(requestPiece.resolveValue(bindingSet));
        }
        return sb.toString();
    }
    
    /**
     * Returns the same list the constructor received, not a copy.
     */
    public List getRequestPieces() {
        return m_requestPieces;
    }

    List m_requestPieces;
    boolean m_isResolved;

}
