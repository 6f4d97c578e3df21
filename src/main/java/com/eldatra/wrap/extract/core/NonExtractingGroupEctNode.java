/*
 * A tree node that sets type code 4 and holds ordered children but, unlike the group and list
 * nodes, no item-extraction rule; toString lists its name and then each child on a tab-indented
 * line.
 */
package com.eldatra.wrap.extract.core;

import java.util.ArrayList;

//extractionControlTree
public class NonExtractingGroupEctNode extends EctNode {
    private ArrayList children = new ArrayList();
    private GroupValidationRule vr;
    
    public NonExtractingGroupEctNode() {
        setType(4);
    }

    public void setChildren(ArrayList children) {
        this.children = children;
    }
    public ArrayList getChildren() {
        return children;
    }
    public String toString() {
        String s = "Node: " + getName() +"\n";
        // setChildren can store null, and this check keeps toString working then.
        if (children != null) {
            for(int i = 0; i < children.size(); i++)
                s += "\t" + children.get(i).toString() +"\n";
        }
        return s;
    }
}
