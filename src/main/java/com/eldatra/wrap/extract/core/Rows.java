package com.eldatra.wrap.extract.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class idetifies one or ore rows of a Range. It provides
 * a method to mark the start and ending of a row; it provides
 * methods to iterate over the rows.
 *
 * The markBegin()'s and markEnd()'s can be made at any time, but
 * the iteration is performed only on the resulting structure; thus
 * you can nest, etc. 
 * <p>
 *
 * This class makes no assumptions about the Range directionality;<br>
 * the concept of 'begin' in a 'forward' iteration will map to 'left'.<br>
 * the concept of 'end' in a 'backward' iteration will map to 'left'.
 */
public class Rows {
    /** integral positions (as Integers) map to a marker value */
    private TreeMap m_rowData;
    private ArrayList m_rows;
    /** the Range over which the rows are valid */
    private Range m_range;
    private boolean m_iterateForward;
    
    /**
     * Creates an instance over the given Range, iterating forward or
     * backward as given.
     */
    public Rows(Range range, boolean iterateForward) {
        m_iterateForward = iterateForward;
        // Backward iteration reverses the key order, so the row scan runs from the highest
        // position to the lowest.
        if (iterateForward) 
            m_rowData = new TreeMap();
        else 
            m_rowData = new TreeMap(Collections.reverseOrder());
        m_range = range;
    }
    
    public Range range() { return m_range; }

    /**
     * Marks the beginning of a row. This MUST be within range, else
     * an Error will be thrown.
     */
    public void markBegin(int position) {
        if (! m_range.inRange(position))
            throw new Error("Position out of range.");
        // A position can hold a begin, an end or both; a repeated mark of the same kind leaves the
        // marker unchanged.
        Integer posInteger = new Integer(position);
        RowMarker rm = (RowMarker) m_rowData.get(posInteger);
        if (rm == null) 
            m_rowData.put(posInteger, RowMarker.begin());
        else 
            m_rowData.put(posInteger, rm.addBegin());
    }

    /**
     * Marks the ending of a row. This MUST be within range, else
     * an Error will be thrown.
     */
    public void markEnd(int position) {
        // A position can hold a begin, an end or both; a repeated mark of the same kind leaves the
        // marker unchanged.
        if (! m_range.inRange(position))
            throw new Error("Position out of range.");
        Integer posInteger = new Integer(position);
        RowMarker rm = (RowMarker) m_rowData.get(posInteger);
        if (rm == null) 
            m_rowData.put(posInteger, RowMarker.end());
        else
            m_rowData.put(posInteger, rm.addEnd());
    }

    /**
     * creates an iterator over the rows; generates Ranges, each
     * representing a row.
     */
    public Iterator iterator() {
        // Rows are built once, on the first call; later marks do not change the iterator.
        generateRowRanges();
        return m_rows.iterator();
    }

    /**
     * generates the list of Rows as Range's; assumes the markers in
     * the range.
     */
    private void generateRowRanges() {
        // Rows are computed only once, so marks made after the first iterator() call are ignored.
        if (m_rows != null) return;
        if (m_iterateForward) {
            // Marks the whole range's edges so the outermost row always has a start and an end.
            markBegin(m_range.left());
            markEnd(m_range.right());
        } else {    //iterate backwards
            markBegin(m_range.right());
            markEnd(m_range.left());
        }
        m_rows = new ArrayList();
        boolean inRow = false;
        int rowStart = -1;
        for (Iterator it = m_rowData.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            RowMarker rm = (RowMarker) entry.getValue();
            int pos = ((Integer)entry.getKey()).intValue();
            // A begin or begin-end while a row is open closes it and starts the next row at the
            // same position.
            if (inRow) {
                if (rm.isEnd()) {
                    // Ranges are built from scan-order positions; a backward pair is swapped by
                    // the Range constructor.
                    Range rowRange = new Range(m_range, rowStart, pos);
                    m_rows.add(rowRange);
                    inRow = false;
                } else if (rm.isBeginEnd() || rm.isBegin()) {
                    Range rowRange = new Range(m_range, rowStart, pos);
                    m_rows.add(rowRange);
                    rowStart = pos;
                }
            } else {    // not inRow
                // End markers that are not inside a row are ignored.
                if (rm.isBegin() || rm.isBeginEnd()) {  
                    rowStart = pos;
                    inRow = true;
                }
            }
        }
        // Returns backward rows in left-to-right order, for example [0,3] before [3,7].
        if (!m_iterateForward)
            Collections.reverse(m_rows);
    }

    /**
     * Three shared instances compared by identity; a begin combined with an end becomes beginEnd.
     */
    private static class RowMarker {
        private static RowMarker beginMarker = new RowMarker();
        private static RowMarker endMarker = new RowMarker();
        private static RowMarker beginEndMarker = new RowMarker();
        public static RowMarker begin() {
            return beginMarker;
        }
        public static RowMarker end() {
            return endMarker;
        }
        public static RowMarker beginEnd() {
            return beginEndMarker;
        }
        public RowMarker addEnd() {
            if (this == beginMarker)
                return beginEndMarker;
            return this;
        }
        public RowMarker addBegin() {
            if (this == endMarker)
                return beginEndMarker;
            return this;
        }
        public boolean isBegin() { return this == beginMarker; }
        public boolean isEnd() { return this == endMarker; }
        public boolean isBeginEnd() { return this == beginEndMarker; }
    }
}
