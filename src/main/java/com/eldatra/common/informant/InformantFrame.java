package com.eldatra.common.informant;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A window that shows the lines of an Informant (see Informant.setDestinationToInformantFrame),
 * with an optional progress bar below them.
 */
public class InformantFrame extends JFrame
{
   /** The shown lines. */
   private JTextArea m_textArea;

   /** The progress bar; shown only if asked. */
   private JProgressBar m_progressBar;

   /** Whether the view follows the newest line. */
   private boolean m_autoScroll;

   /**
    * Builds the frame. autoScroll keeps the newest line in view; showProgressBar adds the
    * progress bar.
    */
   public InformantFrame(boolean autoScroll, boolean showProgressBar)
   {
      super("Log");
      m_autoScroll = autoScroll;
      m_textArea = new JTextArea();
      m_textArea.setEditable(false);
      // Built even when not shown, so getProgressBar never returns null.
      m_progressBar = new JProgressBar();
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(new JScrollPane(m_textArea), BorderLayout.CENTER);
      if (showProgressBar)
      {
         getContentPane().add(m_progressBar, BorderLayout.SOUTH);
      }
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
   }

   /**
    * Returns the progress bar.
    */
   public JProgressBar getProgressBar()
   {
      return m_progressBar;
   }

   /**
    * Appends a line (from any thread).
    */
   void appendLine(final String line)
   {
      // The text area is changed only on the event thread, and invokeLater runs tasks in order, so
      // lines keep their order.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            m_textArea.append(line + "\n");
            if (m_autoScroll)
            {
               // Moving the caret to the end scrolls the newest line into view.
               m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
            }
         }
      });
   }
}
