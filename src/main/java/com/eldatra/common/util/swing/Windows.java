package com.eldatra.common.util.swing;

import com.eldatra.common.error.FetchRuntimeException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Helpers for windows, sizes and the look and feel. Sizes are given in units of 100 pixels.
 */
public class Windows
{
   /** Pixels of one size unit. */
   private static final int UNIT = 100;

   /**
    * Places the window in the middle of the screen.
    */
   public static void centerOnScreen(Window window)
   {
      Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      Dimension size = window.getSize();
      window.setLocation(new Point(screen.x + Math.max(0, (screen.width - size.width) / 2),
         screen.y + Math.max(0, (screen.height - size.height) / 2)));
   }

   /**
    * Disposes the window when the user closes it.
    */
   public static void disposeFrameWhenUserCloses(Window window)
   {
      window.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            e.getWindow().dispose();
         }
      });
   }

   /**
    * Ends the program when the window is closed.
    */
   public static void exitSystemWhenClosed(Window window)
   {
      window.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            System.exit(0);
         }

         public void windowClosed(WindowEvent e)
         {
            System.exit(0);
         }
      });
   }

   /**
    * Maximizes the frame.
    */
   public static void maximize(JFrame frame)
   {
      frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
   }

   /**
    * Sets the look and feel of the tools (the cross-platform one).
    */
   public static void setFetchLookAndFeel()
   {
      setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
   }

   /**
    * Sets the look and feel of the platform.
    */
   public static void setSystemLookAndFeel()
   {
      setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
   }

   private static void setLookAndFeel(String className)
   {
      try
      {
         UIManager.setLookAndFeel(className);
      }
      catch (Exception e)
      {
         throw new FetchRuntimeException(e);
      }
   }

   /**
    * Runs the work on the event thread and waits for it; on the event thread itself it runs at
    * once. An interrupt while waiting is kept on the calling thread.
    */
   public static void runOnEventThread(Runnable runnable)
   {
      if (SwingUtilities.isEventDispatchThread())
      {
         runnable.run();
         return;
      }
      try
      {
         SwingUtilities.invokeAndWait(runnable);
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
      catch (Exception e)
      {
         throw new FetchRuntimeException(e);
      }
   }

   /**
    * Sets the minimum, maximum and preferred sizes of the component, in units of 100 pixels.
    */
   public static void setMinMaxPreferredSizes(JComponent component, int width, int height)
   {
      Dimension size = new Dimension(width * UNIT, height * UNIT);
      component.setMinimumSize(size);
      component.setMaximumSize(size);
      component.setPreferredSize(size);
   }

   /**
    * Sets the preferred size of the component, in units of 100 pixels.
    */
   public static void setPreferredSize(JComponent component, int width, int height)
   {
      component.setPreferredSize(new Dimension(width * UNIT, height * UNIT));
   }

   /**
    * Shows the component in a frame of its own, for trying it out; closing it ends the program.
    */
   public static void TESTbuildAndShowFrame(Component component)
   {
      TESTbuildAndShowFrame(component, component.getClass().getName());
   }

   /**
    * Shows the component in a frame of the given title, for trying it out; closing it ends the
    * program.
    */
   public static void TESTbuildAndShowFrame(Component component, String title)
   {
      JFrame frame = new JFrame(title);
      frame.getContentPane().add(component);
      frame.pack();
      centerOnScreen(frame);
      exitSystemWhenClosed(frame);
      frame.setVisible(true);
   }
}
