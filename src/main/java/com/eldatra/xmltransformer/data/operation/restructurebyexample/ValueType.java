/*
 * Keeps a registry of value types: five integer codes, each paired with a ValueType that carries
 * the code, a name and a description. The pairs are stored in a static map that is filled when the
 * class loads and looked up by code.
 */
package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import com.eldatra.common.util.javax.Numbers;

import java.util.HashMap;
import java.util.Map;

public class ValueType {

    /*
     * Types.
     */
    public static final int TEXT = 1;
    public static final int NUMBER = 2;
    public static final int BOOLEAN = 3;
    public static final int DATE = 4;
    public static final int PERSON_NAME = 5;

    /*
     * For a particular type, give some info on the type.
     */
    private static Map s_typeToValueTypeMap = new HashMap();
    static {
        // Every entry uses the same text for its name and its description.
        s_typeToValueTypeMap.put(Numbers.newInteger(TEXT), new ValueType(TEXT, "Text", "Text"));
        s_typeToValueTypeMap.put(Numbers.newInteger(NUMBER), new ValueType(NUMBER, "Number", "Number"));
        s_typeToValueTypeMap.put(Numbers.newInteger(BOOLEAN), new ValueType(BOOLEAN, "Boolean", "Boolean"));
        s_typeToValueTypeMap.put(Numbers.newInteger(DATE), new ValueType(DATE, "Date", "Date"));
        s_typeToValueTypeMap.put(Numbers.newInteger(PERSON_NAME), new ValueType(PERSON_NAME, "PersonName", "PersonName"));
    }
    /**
     * Looks up the code wrapped the same way as the keys, and an unregistered code returns null.
     */
    public static ValueType getValueType(int type) {
        return (ValueType)s_typeToValueTypeMap.get(Numbers.newInteger(type));
    }

    private int m_type;
    private String m_name;
    private String m_description;

    public ValueType(int type, String name, String description) {
        m_type = type;
        m_name = name;
        m_description = description;
    }

    public int getType() {
        return m_type;
    }
    public String getName() {
        return m_name;
    }
    public String getDescription() {
        return m_description;
    }

}
