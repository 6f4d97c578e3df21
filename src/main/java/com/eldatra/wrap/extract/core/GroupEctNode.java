/*
 * A tree node that sets type code 2 and holds an ordered list of child nodes plus one
 * item-extraction rule, which the class only stores for callers; toString prints its name, then
 * each child's toString on its own tab-indented line.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.wrap.extract.rules.AbstractRule;

import java.util.ArrayList;

public class GroupEctNode extends EctNode {
  private ArrayList children = new ArrayList();
  private AbstractRule itemExtraction;

  public GroupEctNode() {
    setType(2);
  }

  public void setChildren(ArrayList children) {
    this.children = children;
  }

  public ArrayList getChildren() {
    return children;
  }

  public AbstractRule getItemExtraction() {
    return itemExtraction;
  }

  public void setItemExtraction(AbstractRule item) {
    itemExtraction = item;
  }

  public String toString() {
    String s = "Node: " + getName() + "\n";
    // setChildren accepts null, and a null list prints only the name line.
    if (children != null) {
      for (int i = 0; i < children.size(); i++)
        s += "\t" + children.get(i).toString() + "\n";
    }
    return s;
  }
}
