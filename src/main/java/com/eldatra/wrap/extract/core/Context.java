package com.eldatra.wrap.extract.core;

import com.eldatra.tokenization.api.TokenList;

/**
 * Context is a cursor over a Range plus a search direction; the direction may be set only once,
 * and setting it places the cursor at the starting boundary for that direction.
 */
public class Context {
    public static final int NOT_SET = -1;
    public static final int FORWARD = 1;
    public static final int BACKWARD = 2;

    /**
     * Range boundaries are half-open: left is the first token index and right is one past the last
     * token, so a cursor equal to right is a legal position.
     */
    private Range m_range;
    private int m_direction;  // from SearchStatement
    private int m_cursor;

    /**
     * Construct a new context with the given range and no direction.
     */
    public Context(Range range) {
        m_range = range;
        // The cursor stays at its default 0 until setDirection runs, so cursor, subRange and
        // inverseSubRange mean nothing before then.
        m_direction = NOT_SET;
    }

    /**
     * Construct a new context, assigning the given value.
     */
    public Context(Context from) {
        // The copy shares the same Range object; only the direction and cursor are copied by
        // value.
        assign(from);
    }

    /**
     * Assignement operator.
     */
    public Context assign(Context from) {
        m_range     = from.m_range;
        m_direction = from.m_direction;
        m_cursor    = from.m_cursor;
        return this;
    }

    /**
     * Get the left boundary of the range associated with this context
     */
    public int left() { return m_range.left(); }

    /**
     * Get the right boundary of the range associated with this context
     */
    public int right(){ return m_range.right(); }

    /**
     * Get the cursor pointer for this context
     */
    public int cursor(){ return m_cursor; }


    /**
     * Set the direction for this context.  If direction is forward the cursor pointer
     * will be set to the left boundary (index of the first token in the range) of the
     * range associated with this context.  If direction is backward the cursor
     * pointer is set to one-past the last token in the range.
     */
    public void setDirection(int direction) {
        // Setting the direction a second time throws, because it would also reset a cursor that
        // statements may already have moved.
        if (m_direction != NOT_SET) {
            throw new Error("Direction already set.");
        }

        switch (direction) {
            case FORWARD:
                m_cursor = left();
                break;
            case BACKWARD:
                // Backward starts one past the last token, so the first backward search can still
                // match the final tokens of the range.
                m_cursor = right();
                break;
            default:
                throw new Error("Bad direction.");
        }

        m_direction = direction;
    }

    /**
     * Move the cursor pointer for this context.
     */
    public void move(int newValue) {
        // No bounds check is done here; callers use validCursor afterwards, because jumps can move
        // the cursor outside the range.
        m_cursor = newValue;
    }

    /**
     * Get the TokenList assocated with the range for this context.
     */
    public TokenList tokenList() {
        return m_range.tokenList();
    }

    /**
     * Check whether the cursor pointer for this context is valid.
     */
    public boolean validCursor() {
        // Both ends are inclusive so that a cursor at right (one past the end) counts as valid,
        // matching the half-open range.
        return (m_cursor >= left()) && (m_cursor <= right());
    }

    /**
     * Get a range starting with the cursor pointer of this context, and ending
     * at the opposite pointer.  For example, if direction is forward, the
     * left boundary of the sub-range is the cursor pointer of this context, and
     * the right boundary is the right boundary of this context's range.  If
     * direction is backward, the right boundary of the sub-range is the current
     * cursor pointer, and the left boundary is the left boundary of this context.
     */
    public Range subRange(){
        switch (m_direction) {
            case FORWARD:
                return new Range(m_range, m_cursor, right());
            case BACKWARD:
                return new Range(m_range, left(), m_cursor);
            default:
                throw new Error("Direction not set!");
        }
    }

    /**
     * Get a range starting with the opposite boundary of this context, and
     * ending at the cursor pointer.  For example, if direction is forward, the
     * right boundary of the sub-range is the cursor pointer of this context,
     * and the left boundary is the left boundary of this context's range.  If
     * direction is backward, the left boundary of the sub-range is the current
     * cursor pointer, and the right boundary is the right boundary of this
     * context.
     */
    public Range inverseSubRange(){
        switch (m_direction){
            case FORWARD:
                return new Range(m_range, left(), m_cursor);
            case BACKWARD:
                return new Range(m_range, m_cursor, right());
            default:
                throw new Error("Direction not set!");
        }
    }

    /**
     * Check whether calling subRange will result in a new range that is
     * in some way smaller than the range of this context.  If cursor pointer
     * is strictly between the two boundaries returns true; otherwise false.
     */
    public boolean shrinksRange() {
        // For range 3..10, a cursor of 3 or 10 returns false and 4..9 returns true; iteration uses
        // this to reject matches that would not make progress.
        return (m_cursor > left()) && (m_cursor < right());
    }

    /**
     * Returns whether the cursor of this context is nearer to the starting
     * boundary (in this context's direction) than the cursor of the context
     * given as argument.
     */
    public boolean shrinksRangeLess(Context context) {
        // With no direction set, both clauses fail and this returns false.
        return ((m_direction == FORWARD) && (m_cursor < context.m_cursor)) ||
               ((m_direction == BACKWARD) && (m_cursor > context.m_cursor));
    }

    /**
     * Format as "cursor@range.toString()".
     */
    public String toString() {
        return new StringBuffer().append(m_cursor).append("@").append(m_range.toString()).toString();
    }

    /**
     * Get Context direction corresponding to the given search statement direction
     */
    public static int dirFromSearchStatementDir(int ssDirection) {
        // The SearchStatement direction codes 1 and 2 map onto FORWARD and BACKWARD; any other
        // code throws.
        switch (ssDirection) {
            case 1:
                return FORWARD;
            case 2:
                return BACKWARD;
            default:
                throw new Error("Unknown SearchStatement direction.");
        }
    }
}
