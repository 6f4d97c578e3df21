/*
 * Holds a path as an ordered list of DdtPathPart items and builds new paths instead of changing
 * one: add, getParent and getTail each copy the list into a fresh DdtPath. No method alters a
 * path's list after construction, so the tail can be computed once and cached. toString renders
 * the parts in slash notation, and compareTo orders paths part by part using DdtPathPart's
 * ordering.
 */
package com.eldatra.wrap.ddt;

import com.eldatra.common.error.FetchRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;

public class DdtPath implements Comparable {

    /**
     * Index 0 is the head and the last index is the leaf.
     */
    private ArrayList m_parts;
    /**
     * Built on the first getTail call and reused after that, which holds only because m_parts is
     * never changed once the path exists.
     */
    private DdtPath m_tailCache;

    public DdtPath() {
        m_parts = new ArrayList();
    }

    /**
     * Stores the given list without copying it; each caller passes a list it has just copied.
     */
    private DdtPath(ArrayList parts) {
        m_parts = parts;
    }

    public boolean isEmpty() {
        return m_parts.isEmpty();
    }

    public DdtPathPart getHead() {
        return (DdtPathPart) m_parts.get(0);
    }

    /**
     * Repeated calls return the same instance. On an empty path, remove(0) throws
     * IndexOutOfBoundsException.
     */
    public DdtPath getTail() {

        if (m_tailCache == null) {
            ArrayList tail = new ArrayList(m_parts);
            tail.remove(0);
            m_tailCache = new DdtPath(tail);
        }

        return m_tailCache;
    }

    /**
     * Drops the last part, so a path holding only ROOT yields an empty path. It is not cached, so
     * each call allocates a new path.
     */
    public DdtPath getParent() {

        ArrayList parent = new ArrayList(m_parts);
        parent.remove(parent.size() - 1);

        return new DdtPath(parent);
    }

    public DdtPathPart getLast() {
        return (DdtPathPart) m_parts.get(m_parts.size() - 1);
    }

    public DdtPath add(DdtPathPart part) {

        ArrayList newList = new ArrayList(m_parts);
        newList.add(part);
        return new DdtPath(newList);
    }

    @Override
    public String toString() {

        // For ROOT, NAME a, INDEX, NAME b the loop appends "/", then "a" with no slash, then "[]",
        // then "/b", giving "/a[]/b". For CURRENT, PARENT, NAME x it gives "./../x".
        StringBuffer sb = new StringBuffer();
        boolean insertSeparator = false;

        Iterator it = m_parts.iterator();
        while (it.hasNext()) {
            DdtPathPart part = (DdtPathPart) it.next();

            switch (part.getType()) {

            case DdtPathPart.ROOT:
                sb.append("/");
                // Clearing the flag stops the next part from adding a second slash right after the
                // root.
                insertSeparator = false;
                break;

            case DdtPathPart.CURRENT:

                if (insertSeparator) {
                    sb.append("/");
                }
                sb.append(".");
                insertSeparator = true;
                break;

            case DdtPathPart.PARENT:

                if (insertSeparator) {
                    sb.append("/");
                }
                sb.append("..");
                insertSeparator = true;
                break;

            case DdtPathPart.INDEX:
                // An index joins the previous part with no slash. It still sets the flag, so the
                // part after it gets a separator.
                sb.append("[]");
                insertSeparator = true;
                break;

            case DdtPathPart.NAME:

                if (insertSeparator) {
                    sb.append("/");
                }
                sb.append(part.getName());
                insertSeparator = true;
                break;

            default:
                throw new FetchRuntimeException("Unknown type: " + part.getType());
            }
        }

        return sb.toString();
    }

    @Override
    public int compareTo(Object o) {

        // Example: comparing /a (2 parts) with /a/b (3 parts) finds no differing part, so it
        // returns 3 - 2 = 1 and /a sorts after /a/b.
        DdtPath path = (DdtPath) o;

        // compare the parts one by one
        for (int i = 0; i < m_parts.size() && i < path.m_parts.size(); i++) {

            int c = ((Comparable) m_parts.get(i)).compareTo(path.m_parts.get(i));

            if (c != 0) {
                // decision made, the parts are different
                return c;
            }
        }

        // on a common prefix, the longer path sorts first
        return path.m_parts.size() - m_parts.size();
    }

    /**
     * Uses DdtPathPart.equals, so any INDEX part matches another INDEX part, NAME parts match on
     * equal text, and an empty path never matches.
     */
    public boolean endsWith(DdtPathPart part) {
        return (!isEmpty() && m_parts.get(m_parts.size() - 1).equals(part));
    }
}
