/*
 * A plan line whose text is empty, so it prints as a blank row.
 */
package com.eldatra.wrap.agent.plangeneration;

public class BlankLine extends Line {

    BlankLine() { }
    
    public String toString() {
        return "";
    }

}
