/*
 * Represents one step of a DdtPath: a root, current, parent, index or named step, where only a
 * named step carries text. The one-argument constructor takes the four unnamed types and the
 * two-argument one takes only NAME; each throws Error for any other type. compareTo orders parts
 * by type constant and then by name, and equals is built on compareTo.
 */
package com.eldatra.wrap.ddt;

public class DdtPathPart implements Comparable {

    /**
     * The numeric order of these constants is the order compareTo uses across types, so ROOT sorts
     * before NAME.
     */
    public static final int ROOT = 0;
    public static final int CURRENT = 1;
    public static final int PARENT = 2;
    public static final int INDEX = 3;
    public static final int NAME = 4;

    private int m_type;
    private String m_name;

    public DdtPathPart(int type) {

        switch (type) {
        case ROOT:
        case CURRENT:
        case PARENT:
        case INDEX:
            m_type = type;
            break;

        default:
            throw new Error("wrong constructor for type " + type);
        }
    }

    public DdtPathPart(int type, String name) {

        switch (type) {

        case NAME:
            m_type = type;
            m_name = name;
            break;

        default:
            throw new Error("wrong constructor for type " + type);
        }
    }

    public int getType() {
        return m_type;
    }

    /**
     * Throws Error for any part that is not NAME, so check getType first.
     */
    public String getName() {

        if (m_type != NAME) {
            throw new Error("getName() not valid for type " + m_type);
        }

        return m_name;
    }

    @Override
    public int compareTo(Object o) {

        DdtPathPart part = (DdtPathPart) o;

        // Example: a NAME part (4) compared with an INDEX part (3) returns 1 here without looking
        // at names.
        if (m_type < part.m_type) {
            return -1;
        } else if (m_type > part.m_type) {
            return 1;
        }

        // same type

        if (m_type == INDEX) {
            return 0;
        } else if (m_type == NAME) {
            // Uses case-sensitive String ordering, so "B" sorts before "a".
            return m_name.compareTo(part.m_name);
        } else if (m_type == ROOT || m_type == CURRENT || m_type == PARENT) {
            return 0;
        }

        // Every known type returns above; only an unknown type reaches this throw.
        throw new ClassCastException();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is defined by compareTo; anything that is not a part is never equal.
        // hashCode is not overridden to match.
        if (!(obj instanceof DdtPathPart)) {
            return false;
        }
        return (compareTo(obj) == 0);
    }
}
