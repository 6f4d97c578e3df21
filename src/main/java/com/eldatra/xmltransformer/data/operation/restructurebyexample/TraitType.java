/*
 * Defines the string names of node traits and the integer codes of the aggregation functions, and
 * converts function codes to and from their upper-case names. The names returned by
 * getFunctionsAsStrings are the same names the two converters accept and return, so a name picked
 * from that list converts back to its code.
 */
package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import java.util.ArrayList;
import java.util.List;

public class TraitType {

    // Trait names.
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String NODE_TYPE = "nodetype";
    public static final String IS_LEAF = "isleaf";
    public static final String GROUPING = "grouping";
    public static final String AGGREGATION = "aggregation";
    public static final String ORDERING = "ordering";

    // Functions.
    public static final int FUNCTION_NONE = 0;
    /**
     * Function codes run from 101 to 106, and zero means no function; convertFunctionIntToString
     * maps any other code to null.
     */
    public static final int FUNCTION_SUM = 101;
    public static final int FUNCTION_AVG = 102;
    public static final int FUNCTION_MIN = 103;
    public static final int FUNCTION_MAX = 104;
    public static final int FUNCTION_COUNT = 105;
    public static final int FUNCTION_CONCATENATE = 106;

    /**
     * Converts a function name to its function constant.
     */
    public static int convertFunctionStringToInt(String function) {
        // Matching is exact and case-sensitive, so "sum" gives FUNCTION_NONE, and a null argument
        // throws NullPointerException.
        if ( function.equals("SUM") ) {
            return FUNCTION_SUM;
        } else if ( function.equals("AVG") ) {
            return FUNCTION_AVG;
        } else if ( function.equals("MIN") ) {
            return FUNCTION_MIN;
        } else if ( function.equals("MAX") ) {
            return FUNCTION_MAX;
        } else if ( function.equals("COUNT") ) {
            return FUNCTION_COUNT;
        } else if ( function.equals("CONCAT") ) {
            return FUNCTION_CONCATENATE;
        } else {
            // Any unrecognised name maps to FUNCTION_NONE, including the empty string that
            // getFunctionsAsStrings lists first.
            return FUNCTION_NONE;
        }
    }

    /**
     * Returns a function constant as a string.
     */
    public static String convertFunctionIntToString(int function) {
        switch (function) {
            case FUNCTION_NONE : return "";
            case FUNCTION_SUM : return "SUM";
            case FUNCTION_AVG : return "AVG";
            case FUNCTION_MIN : return "MIN";
            case FUNCTION_MAX : return "MAX";
            case FUNCTION_COUNT : return "COUNT";
            case FUNCTION_CONCATENATE : return "CONCAT";
            default : return null;
        }
    }

    /**
     * Returns a list of functions as strings.
     */
    public static List getFunctionsAsStrings() {
        // A new list is built on each call, in ascending code order, so a caller may change it
        // without affecting later calls.
        List functions = new ArrayList();
        functions.add("");
        functions.add("SUM");
        functions.add("AVG");
        functions.add("MIN");
        functions.add("MAX");
        functions.add("COUNT");
        functions.add("CONCAT");
        return functions;
    }

}
