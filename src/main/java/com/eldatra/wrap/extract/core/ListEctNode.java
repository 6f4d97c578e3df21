/*
 * A tree node that sets type code 3 and holds ordered children, an item-extraction rule and a
 * separate iteration rule; toString prints its name followed by each child on its own tab-indented
 * line.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.wrap.extract.rules.AbstractRule;

import java.util.ArrayList;

public class ListEctNode  extends EctNode {
    private ArrayList children = new ArrayList();
    private AbstractRule itemExtraction;
    /**
     * Kept apart from itemExtraction; this class never reads either rule and only stores them for
     * callers through the accessors below.
     */
    private AbstractRule iteration;
    
    public ListEctNode() {
        setType(3);
    }

    public ArrayList getChildren() { return children; }
    public void setChildren(ArrayList children) { this.children = children; }

    public AbstractRule getItemExtraction() { return itemExtraction; }
    public void setItemExtraction(AbstractRule item) { itemExtraction = item; }

    public AbstractRule getIteration() { return iteration; }
    public void setIteration(AbstractRule iteration) { this.iteration = iteration; }

    public String toString() {
        String s = "Node: " + getName() +"\n";
        if (children != null) {
            for(int i = 0; i < children.size(); i++)
                s += "\t" + children.get(i).toString() +"\n";
        }
        return s;
    }
}
