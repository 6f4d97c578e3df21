package com.eldatra.wrap.agent.plangeneration;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.javax.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents an operator call within a plan.  Contains a name to describe the
 * operator being called, a list of inputs and outputs, and optionally
 * enable(s) and wait(s).  Including all of these properties results in a
 * display string such as:
 *
 * <pre>OP_NAME(INPUT1, "INPUT STRING" : OUTPUT1, OUTPUT2, OUTPUT3)   {ENABLE: ENABLE1, ENABLE2}   {WAIT: WAIT1, WAIT2}</pre>
 *
 * <p>Variable-length inputs or outputs are collected between a start and a
 * stop call and then added as a single parenthesized, comma-delimited operand.
 */
public class Operator extends Line {


    /**
     * The name of this operator.
     */
    private String m_name;


    /**
     * The input(s) to this operator; maybe 0 or more.
     */
    private List m_inputs;
    /**
     * The output(s) of this operator; may be 0 or more, never null.
     */
    private List m_outputs;

    /**
     * The enable(s) for this operator; may be 0 or more.  If null, no enables
     * were specified.
     */
    private List m_enables;


    /**
     * The wait(s) for this operator; may be 0 or more.  If null, no waits
     * were specified.
     */
    private List m_waits;


    /**
     * Variable-length inputs and outputs.  These are held here until stop is called.
     */
    private transient List m_variableLengthInputsInProgress, m_variableLengthOutputsInProgress;


    /**
     * Constructor specifying this operator's name and optionally any inputs,
     * outputs, enables and waits.  Any of them may be null.
     */
    Operator(String name, Object inputs, Object outputs, Object enables, Object waits) {
        // Inputs and outputs always end up as lists, so toString never sees null for them.
        m_name = name;

        if (inputs == null) {
            m_inputs = new ArrayList();
        } else {
            if (inputs instanceof List) {
                // The given list is shared with the caller.
                m_inputs = (List)inputs;
            }
            else {
                m_inputs = new ArrayList();
                m_inputs.add(inputs);
            }
        }
        
        if (outputs == null) {
            m_outputs = new ArrayList();
        }
        else {
            if (outputs instanceof List) {
                m_outputs = (List)outputs;
            }
            else {
                m_outputs = new ArrayList();
                m_outputs.add(outputs);
            }
        }

        // Enables and waits stay null unless given, which tells toString to omit their sections.
        if (enables != null) {
            if (enables instanceof List) {
                m_enables = (List)enables;
            }
            else {
                m_enables = new ArrayList();
                m_enables.add(enables);
            }
        }
        
        if (waits != null) {
            if (waits instanceof List) {
                m_waits = (List)waits;
            }
            else {
                m_waits = new ArrayList();
                m_waits.add(waits);
            }
        }
    }


    /**
     * Adds all inputs in the given list, one at a time.
     */
    public void addInputs(List inputs) {
        // Each element must be a String, or the cast throws ClassCastException.
        Iterator i = inputs.iterator();
        while (i.hasNext()) {
            addInput((String)i.next());
        }
    }


    /**
     * Adds the given input, or collects it if variable-length inputs
     * are being added.
     */
    public void addInput(String input) {
        // While a variable-length group is open, inputs go into that group, not the operator.
        if (m_variableLengthInputsInProgress != null) {
            m_variableLengthInputsInProgress.add(input);
        }
        else {
            m_inputs.add(input);
        }
    }


    /**
     * Adds the given string to this operator as an input, but adding
     * quotes before and after the given input.
     * <p>Don't be fooled by the name addInputQuoted -- this does not
     * accept a quoted input as its "input" -- rather, it accepts new
     * input, to which it will add quotes, and then add it.
     */
    public void addInputQuoted(String input) {
        addInput(Strings.addQuotes(input));
    }


    /**
     * Opens a group of inputs that stop renders as one parenthesised operand; groups cannot nest.
     */
    public void startAddingVariableLengthInputs() {
        if (m_variableLengthInputsInProgress != null) {
            // Only one input group may be open at a time.
            throw new FetchRuntimeException("Cannot start adding new variable-length inputs before current variable-length inputs is stopped. ");
        }
        m_variableLengthInputsInProgress = new ArrayList();
    }


    /**
     * Closes the open input group and adds it as one input: a, b, c becomes "(a, b, c)".
     */
    public void stopAddingVariableLengthInputs()    {
        if (m_variableLengthInputsInProgress == null) {
            // Stopping without a matching start is an error.
            throw new FetchRuntimeException("Have notAlready started adding variable-length inputs.");
        }
        String input = "("
            + Collections.asCommaDelimitedString(m_variableLengthInputsInProgress)
            + ")";
        // Cleared before adding, so the joined group goes to the operator's inputs and not back
        // into the group.
        m_variableLengthInputsInProgress = null;
        addInput(input);
    }


    /**
     * Adds all outputs in the given list, one at a time.
     */
    public void addOutputs(List outputs) {
        // Each element must be a String, or the cast throws ClassCastException.
        Iterator i = outputs.iterator();
        while (i.hasNext()) {
            addOutput((String)i.next());
        }
    }

    
    /**
     * While a variable-length group is open, outputs go into that group, not the operator.
     */
    public void addOutput(String output) {
        if (m_variableLengthOutputsInProgress != null) {
            m_variableLengthOutputsInProgress.add(output);
        }
        else {
            m_outputs.add(output);
        }
    }
    

    /**
     * Adds the given string to this operator as an output, but adding
     * quotes before and after the given output.
     * <p>Don't be fooled by the name addOutputQuoted -- this does not
     * accept a quoted output as its "output" -- rather, it accepts new
     * output, to which it will add quotes, and then add it.
     */
    public void addOutputQuoted(String output) {
        addOutput(Strings.addQuotes(output));
    }


    /**
     * Opens a group of outputs that stop renders as one parenthesised operand; groups cannot nest.
     */
    public void startAddingVariableLengthOutputs() {
        if (m_variableLengthOutputsInProgress != null) {
            throw new FetchRuntimeException("Cannot start adding new variable-length outputs before current variable-length outputs is stopped. ");
        }
        m_variableLengthOutputsInProgress = new ArrayList();
    }


    /**
     * Closes the open output group and adds it as one output: x, y becomes "(x, y)".
     */
    public void stopAddingVariableLengthOutputs() {
        if (m_variableLengthOutputsInProgress == null) {
            throw new FetchRuntimeException("Have notAlready started adding variable-length outputs.");
        }
        String output = "("
            + Collections.asCommaDelimitedString(m_variableLengthOutputsInProgress)
            + ")";
        // Cleared before adding, so the joined group goes to the outputs and not back into the
        // group.
        m_variableLengthOutputsInProgress = null;
        addOutput(output);
    }
    
    
    /**
     * Adds an enable to this operator.  If this
     * is the first enable, the enable list is created.
     */
    public void addEnable(String enable) {
        if (m_enables == null) {
            m_enables = new ArrayList();
        }
        m_enables.add(enable);
    }
    
    
    /**
     * Adds the given enables to this operator.  If no enables
     * have yet been specified, the enables list will be created.
     */
    public void addEnables(List enables) {
        if (m_enables == null) {
            m_enables = new ArrayList();
        }
        // Appends to a list given to the constructor, if any.
        m_enables.addAll(enables);
    }
    
    
    /**
     * Adds a wait to this operator.  If this
     * is the first wait, the wait list is created.
     */
    public void addWait(String wait) {
        if (m_waits == null) {
            m_waits = new ArrayList();
        }
        m_waits.add(wait);
    }


    /**
     * Adds the given waits to this operator.  If no waits
     * have yet been specified, the waits list will be created.
     */
    public void addWaits(List waits) {
        if (m_waits == null) {
            m_waits = new ArrayList();
        }
        // Appends to a list given to the constructor, if any.
        m_waits.addAll(waits);
    }


    /**
     * Groups still open are not shown. With no inputs or outputs the result is "NAME( : )"; with
     * an empty but non-null enable list it is still "{ENABLE: }".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(m_name);
        sb.append("(");
            sb.append(Collections.asCommaDelimitedString(m_inputs));
            sb.append(" : ");
            sb.append(Collections.asCommaDelimitedString(m_outputs));
        sb.append(")");

        // Null means no enables were given, so the section is left out.
        if (m_enables != null) {
            sb.append("   {ENABLE: ");
            sb.append(Collections.asCommaDelimitedString(m_enables));
            sb.append("}");
        }

        if (m_waits != null) {
            sb.append("   {WAIT: ");
            sb.append(Collections.asCommaDelimitedString(m_waits));
            sb.append("}");
        }

        return sb.toString();
    }


}
