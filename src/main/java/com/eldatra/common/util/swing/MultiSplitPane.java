package com.eldatra.common.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A split pane of any number of components, which share extra space evenly.
 */
public class MultiSplitPane extends JPanel
{
   /** JSplitPane.HORIZONTAL_SPLIT or JSplitPane.VERTICAL_SPLIT. */
   private int m_orientation;

   /**
    * Builds the pane; orientation is JSplitPane.HORIZONTAL_SPLIT (side by side) or
    * JSplitPane.VERTICAL_SPLIT.
    */
   public MultiSplitPane(int orientation)
   {
      super(new BorderLayout());
      m_orientation = orientation;
   }

   /**
    * Shows the components, each with a divider to the next.
    */
   public void setComponents(List components)
   {
      // Drops the previous split panes; an empty list leaves the panel empty.
      removeAll();
      if (!components.isEmpty())
      {
         add(buildSplit(components, 0), BorderLayout.CENTER);
      }
      revalidate();
      repaint();
   }

   /**
    * Returns the component at index, split from a pane of the ones after it.
    */
   private Component buildSplit(List components, int index)
   {
      Component first = (Component) components.get(index);
      int remaining = components.size() - index;
      if (remaining == 1)
      {
         return first;
      }
      // Nests to the right: n components give n-1 split panes, each holding one component and a
      // pane of the rest.
      JSplitPane splitPane = new JSplitPane(m_orientation, true, first, buildSplit(components, index + 1));
      // Gives the first component its even share: with 3 components the outer pane gives 1/3 of
      // the extra space to the first, and the inner one 1/2 of the rest to each other component.
      splitPane.setResizeWeight(1.0 / remaining);
      // No border, so nested panes do not show stacked borders.
      splitPane.setBorder(null);
      return splitPane;
   }
}
