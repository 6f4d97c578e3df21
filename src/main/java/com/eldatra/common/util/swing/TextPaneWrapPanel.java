package com.eldatra.common.util.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * Holds a text pane inside a scroll pane and decides whether its lines wrap at the width of
 * the view or run on (then the scroll pane scrolls sideways).
 */
public class TextPaneWrapPanel extends JPanel implements Scrollable
{
   /** The text pane. */
   private JTextPane m_textPane;

   /** Whether lines wrap. */
   private boolean m_wrap;

   /**
    * Becomes the parent of the text pane.
    */
   public TextPaneWrapPanel(JTextPane textPane, boolean wrap)
   {
      super(new BorderLayout());
      m_textPane = textPane;
      m_wrap = wrap;
      add(textPane, BorderLayout.CENTER);
   }

   /**
    * Sets whether lines wrap.
    */
   public void setWrap(boolean wrap)
   {
      m_wrap = wrap;
      // Revalidating makes the scroll pane ask the tracking methods again, so the change shows at
      // once.
      revalidate();
      repaint();
   }

   public Dimension getPreferredScrollableViewportSize()
   {
      return getPreferredSize();
   }

   public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
   {
      return m_textPane.getScrollableUnitIncrement(visibleRect, orientation, direction);
   }

   public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
   {
      return m_textPane.getScrollableBlockIncrement(visibleRect, orientation, direction);
   }

   /**
    * Wrapped lines follow the width of the view; unwrapped text fills at least that width.
    */
   public boolean getScrollableTracksViewportWidth()
   {
      // Unwrapped text keeps its preferred width, and so scrolls sideways, only while the view is
      // narrower; a wider view stretches the panel to fill it.
      return m_wrap || (getParent() instanceof JViewport
         && getParent().getWidth() > getPreferredSize().width);
   }

   /**
    * Short text fills the height of the view.
    */
   public boolean getScrollableTracksViewportHeight()
   {
      // A view taller than the text stretches the panel; longer text keeps its height and scrolls.
      return getParent() instanceof JViewport
         && getParent().getHeight() > getPreferredSize().height;
   }
}
