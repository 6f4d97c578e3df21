package com.eldatra.wrap.agent.plangeneration;

import com.eldatra.common.util.javax.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The text of a plan: its name, inputs, outputs and lines, rendered
 * by toString.
 */
public class PlanText {


    private String m_name;

    /**
     * Entries are stored as "type name" strings.
     */
    private List m_planInputs;
    private List m_planOutputs;

    
    /**
     * Lines that are part of this plan.
     */ 
    private List m_planLines;


    /**
     * Whether this plan is a subplan.
     */
    private boolean m_subplan = false;


    /**
     * If this plan is a subplan, the plan that it is a subplan of;
     * null if this is a main plan.
     */
    private PlanText m_parentPlan = null;


    public PlanText(String name) {
        this(name, null);
    }


    /**
     * A non-null parent makes this a subplan; the parent is not told about it.
     */
    public PlanText(String name, PlanText parentPlan) {
        m_name = name;
        m_planInputs = new ArrayList();
        m_planOutputs = new ArrayList();
        m_planLines = new ArrayList();
        if (parentPlan == null) {
            m_subplan = false;
            m_parentPlan = null;
        }
        else {
            m_subplan = true;
            m_parentPlan = parentPlan;
        }
    }
    
    
    public String getName() {
        return m_name;
    }
    
    
    public List getPlanInputs() {
        return m_planInputs;
    }
    
    
    /**
     * Returns a list of this plan's named outputs.
     */
    public List getPlanOutputs() {
        return m_planOutputs;
    }
   
   
    /**
     * Returns a list of the plan lines (blank lines, operators and comments).
     */
    public List getPlanLines() {
        return m_planLines;
    }
 

    /**
     * Returns whether (true) or not (false) this is a subplan.
     * If this is a main plan, returns false.
     */
    public boolean isSubplan() {
        return m_subplan;
    }
    

    /**
     * Returns whether (true) or not (false) this is a main plan.
     * If this is a subplan, returns false.
     *
     * This is the same result as calling isSubplan and negating the result.
     */
    public boolean isMainPlan() {
        return !isSubplan();
    }


    /** 
     * If this is a subplan, returns the plan that it is
     * a part of.  Returns null if this is a main plan.
     */
    public PlanText getParentPlan() {
    	return m_parentPlan;
    }


    /**
     * Returns this or the top-level plan that this subplan is part of.
     *
     * This is just like calling the following code until the result
     * represents the main plan (which can be detected by p.isMainPlan()):
     *
     *   p = p.getParentPlan();
     */
    public PlanText getMainPlan() {
        // Walks parent links to the root; a cycle in the parents would never end.
        PlanText p = this;
        while (p.getParentPlan() != null) {
            p = p.getParentPlan();
        }
        // At the root of the tree, return the top level plan
        return p;
    }


    /**
     * Adds the given data type and name to this plan's inputs.
     *
     * @param type The Stalker data type of this input.
     * @param name The name of this input.
    */
    public void addPlanInput(String type, String name) {
        // For example type "Int" and name "n" gives "Int n".
        m_planInputs.add(type + " " + name);
    }


    /**
     * Adds the given data type and name to this plan's outputs.
     *
     * @param type The Stalker data type of this output.
     * @param name The name of this output.
     */
    public void addPlanOutput(String type, String name) {
        m_planOutputs.add(type + " " + name);
    }


    public BlankLine addBlankLine() {
    	// Added lines are appended and rendered in insertion order.
    	return (BlankLine)addLine(Line.newBlankLine());
    }


    /**
     * A count of zero or less adds nothing and returns an empty list.
     */
    public List addBlankLines(int count) {
        List lines = new ArrayList();
        for (int i = 0; i < count; i++) {
            lines.add(addBlankLine());
        }
        return lines;
    }


    public Comment addComment(String text) {
        return (Comment)addLine(Line.newComment(text));
    }


    public Operator addOperator(String name, Object inputs, Object outputs) {
        return (Operator)addLine(Line.newOperator(name, inputs, outputs));
    }


    public Operator addOperator(String name, Object inputs, Object outputs, Object enables, Object waits) {
        return (Operator)addLine(Line.newOperator(name, inputs, outputs, enables, waits));
    }


    /**
     * The same line object is returned so callers can keep adding inputs or outputs after it is
     * placed.
     */
    public Line addLine(Line line) {
        m_planLines.add(line);
        return line;
    }


    /**
     * Renders the name, the INPUT and OUTPUT lines and a BODY block, with each line indented two
     * tabs.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PLAN " + getName());
        sb.append(Line.NEWLINE + '{');

        // An empty input list still prints the INPUT label with nothing after it.
        sb.append(Line.NEWLINE + Line.TAB + "INPUT: " + Line.TAB);
            sb.append(Collections.asCommaDelimitedString(getPlanInputs()));

        sb.append(Line.NEWLINE + Line.TAB + "OUTPUT: " + Line.TAB);
            sb.append(Collections.asCommaDelimitedString(getPlanOutputs()));

        sb.append(Line.NEWLINE);

        sb.append(Line.NEWLINE + Line.TAB + "BODY");
            sb.append(Line.NEWLINE + Line.TAB + '{');
            Iterator i = getPlanLines().iterator();
            while (i.hasNext()) {
                // Only the first line of a multi-line comment gets this indentation; its other
                // lines keep their own.
                sb.append(Line.NEWLINE + Line.TAB + Line.TAB + ((Line)i.next()).toString());
            }
            sb.append(Line.NEWLINE + Line.TAB + '}');

        sb.append(Line.NEWLINE + '}');

        return sb.toString();
    }

}
