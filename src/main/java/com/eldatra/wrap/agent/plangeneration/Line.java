package com.eldatra.wrap.agent.plangeneration;

import com.eldatra.common.util.misc.Fetch;

/**
 * Base of all plan lines; toString gives the text placed after the plan's indentation.
 */
abstract public class Line {

    /**
     * Two spaces per indentation level.
     */
    public static final String TAB = "  ";
    /**
     * Line ending used for all generated plan text.
     */
    public static final String NEWLINE = Fetch.LINE_SEPARATOR;


    /**
     * Returns a new blank line.
     */
    public static BlankLine newBlankLine() {
        return new BlankLine();
    }


    /**
     * Returns a new Comment object reflecting the given text.
     */
    public static Comment newComment(String text) {
        return new Comment(text);
    }


    /**
     * Returns a new operator with the specified name and no inputs or outputs.
     */
    public static Operator newOperator(String name) {
        // Null inputs and outputs become empty lists, and null enables and waits leave those
        // sections out of the output.
        return newOperator(name, null, null, null, null);
    }


    /**
     * Returns a new operator with the specified name, inputs and
     * outputs.  The input and output may be specified as arbitrary
     * objects.  Either or both may be null and/or a list.
     */
    public static Operator newOperator(String name, Object inputs, Object outputs) {
        // Enables and waits stay null, so the rendering has no ENABLE or WAIT section.
        return newOperator(name, inputs, outputs, null, null);
    }


    /**
     * Returns a new operator with the specified name, inputs, outputs,
     * enable and wait.  The input, output, enable, and wait may be
     * specified as arbitrary objects.
     * Either or all may be null and/or a list.
     */
    public static Operator newOperator(String name, Object inputs, Object outputs, Object enables, Object waits) {
        // A List argument is kept as is, not copied; later additions go into that caller's list.
        return new Operator(name, inputs, outputs, enables, waits);
    }

}
