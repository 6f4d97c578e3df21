/*
 * A childless tree node that sets type code 2's sibling code 1 and carries only an item-extraction
 * rule; toString prints just its name, with no trailing newline.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.wrap.extract.rules.AbstractRule;

public class LeafEctNode extends EctNode {
  private AbstractRule itemExtraction;

  public LeafEctNode() {
    setType(1);
  }

  public void setItemExtraction(AbstractRule item) {
    itemExtraction = item;
  }

  public AbstractRule getItemExtraction() {
    return itemExtraction;
  }

  public String toString() {
    String s = "Node: " + getName();
    return s;
  }

}
