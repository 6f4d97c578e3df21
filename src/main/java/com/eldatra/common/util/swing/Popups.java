package com.eldatra.common.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Helpers for popup menus.
 */
public class Popups
{
   /**
    * Returns where to show the popup in the invoker's coordinates: at the mouse, moved to the
    * left of or above it where the menu would otherwise leave the screen.
    */
   public static Point computePopupLocation(MouseEvent event, Component invoker, JPopupMenu popupMenu)
   {
      // The event point is relative to the component that fired it, which may be a child of the
      // invoker.
      Point location = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), invoker);
      Dimension size = popupMenu.getPreferredSize();
      Rectangle screen = invoker.getGraphicsConfiguration().getBounds();
      Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(invoker.getGraphicsConfiguration());
      Point onScreen = new Point(location);
      SwingUtilities.convertPointToScreen(onScreen, invoker);
      // Both sides are in screen coordinates; the insets keep the menu off taskbars and docks.
      if (onScreen.x + size.width > screen.x + screen.width - insets.right)
      {
         // The menu flips to the left of the mouse point.
         location.x -= size.width;
      }
      if (onScreen.y + size.height > screen.y + screen.height - insets.bottom)
      {
         location.y -= size.height;
      }
      return location;
   }
}
