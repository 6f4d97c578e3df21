package com.eldatra.common.informant;

import com.eldatra.common.util.javax.Throwables;
import com.eldatra.common.util.swing.Windows;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Runs a Process, in a background thread if asked, and shows its messages, progress and
 * results in a dialog whose Cancel button asks the process to stop. Without a display the
 * messages and results go to the current Informant.
 */
public class ProgressNotifier
{
   /** The process to run. */
   private Process m_process;

   /** Whether start() runs the process in a thread of its own. */
   private boolean m_runInBackground;

   /** The parent of the dialog, or null. */
   private Component m_parent;

   /** The dialog, or null without a display. */
   private JDialog m_dialog;

   /** The message log of the dialog. */
   private JTextArea m_messageArea;

   /** The progress bar of the dialog. */
   private JProgressBar m_progressBar;

   /** Cancel while running, Close afterwards. */
   private JButton m_button;

   /**
    * Builds the notifier of the process; the dialog is placed over parent (may be null).
    */
   public ProgressNotifier(Process process, boolean runInBackground, Component parent)
   {
      m_process = process;
      m_runInBackground = runInBackground;
      m_parent = parent;
      process.m_notifier = this;
   }

   /**
    * Shows the dialog and runs the process, in the background if asked (then it returns at
    * once).
    */
   public void start()
   {
      if (!GraphicsEnvironment.isHeadless())
      {
         Windows.runOnEventThread(new Runnable()
         {
            public void run()
            {
               buildDialog();
            }
         });
      }
      if (m_runInBackground)
      {
         Thread thread = new Thread(new Runnable()
         {
            public void run()
            {
               runProcess();
            }
         }, "ProgressNotifier");
         thread.setDaemon(true);
         thread.start();
      }
      else
      {
         runProcess();
      }
   }

   /**
    * Runs the process and reports how it ended.
    */
   private void runProcess()
   {
      try
      {
         m_process.run();
      }
      catch (ProgressCancelledException e)
      {
         m_process.addResult("Cancelled.");
      }
      catch (Throwable t)
      {
         m_process.addResult(t);
      }
      finally
      {
         m_process.m_finished = true;
         update(null, true);
      }
   }

   private void buildDialog()
   {
      m_messageArea = new JTextArea(15, 60);
      m_messageArea.setEditable(false);
      m_progressBar = new JProgressBar();
      m_progressBar.setStringPainted(true);
      m_button = new JButton("Cancel");
      m_button.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (m_process.m_finished)
            {
               m_dialog.dispose();
            }
            else
            {
               m_process.m_cancelRequested = true;
               m_button.setEnabled(false);
            }
         }
      });
      JPanel buttonPanel = new JPanel();
      buttonPanel.add(m_button);
      JPanel panel = new JPanel(new BorderLayout(5, 5));
      panel.add(m_progressBar, BorderLayout.NORTH);
      panel.add(new JScrollPane(m_messageArea), BorderLayout.CENTER);
      panel.add(buttonPanel, BorderLayout.SOUTH);

      m_dialog = new JDialog(JOptionPane.getFrameForComponent(m_parent), "Progress", false);
      m_dialog.getContentPane().add(panel);
      m_dialog.pack();
      m_dialog.setLocationRelativeTo(m_parent);
      m_dialog.setVisible(true);
   }

   /**
    * Shows a new line (may be null) and the progress; at the end turns Cancel into Close.
    */
   private void update(final String line, final boolean finished)
   {
      if (m_dialog == null && GraphicsEnvironment.isHeadless())
      {
         if (line != null)
         {
            Informant.getCurrent().println(line);
         }
         return;
      }
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            if (m_dialog == null)
            {
               return;
            }
            if (line != null)
            {
               m_messageArea.append(line + "\n");
               m_messageArea.setCaretPosition(m_messageArea.getDocument().getLength());
            }
            m_progressBar.setMaximum(m_process.m_maxProgress);
            m_progressBar.setValue(m_process.m_currentProgress);
            if (finished)
            {
               m_button.setText("Close");
               m_button.setEnabled(true);
            }
         }
      });
   }

   /**
    * A piece of work run by a ProgressNotifier: run() reports messages, progress and results,
    * and calls cancelIfRequested() at points where it may stop.
    */
   public abstract static class Process
   {
      /** The notifier that runs this process, or null. */
      ProgressNotifier m_notifier;

      /** Set when the user asked to cancel. */
      volatile boolean m_cancelRequested;

      /** Set when run() has ended. */
      volatile boolean m_finished;

      /** The progress count at which the work is done. */
      volatile int m_maxProgress = 100;

      /** The progress count so far. */
      volatile int m_currentProgress;

      /**
       * The work.
       */
      public abstract void run() throws ProgressCancelledException;

      /**
       * Adds a line to the progress log.
       */
      public void addMessage(String message)
      {
         show(message);
      }

      /**
       * Reports the result of the work.
       */
      public void addResult(String result)
      {
         show("Result: " + result);
      }

      /**
       * Reports the error that ended the work.
       */
      public void addResult(Throwable throwable)
      {
         show("Error: " + Throwables.getStackTraceAsString(throwable));
      }

      /**
       * Throws ProgressCancelledException if the user asked to cancel.
       */
      public void cancelIfRequested() throws ProgressCancelledException
      {
         if (m_cancelRequested)
         {
            throw new ProgressCancelledException();
         }
      }

      /**
       * Sets the progress count at which the work is done.
       */
      public void setMaxProgress(int maxProgress)
      {
         m_maxProgress = maxProgress;
         show(null);
      }

      /**
       * Counts one step of progress.
       */
      public void incrementCurrentProgress()
      {
         incrementCurrentProgress(1);
      }

      /**
       * Counts steps of progress.
       */
      public synchronized void incrementCurrentProgress(int steps)
      {
         m_currentProgress += steps;
         show(null);
      }

      private void show(String line)
      {
         if (m_notifier != null)
         {
            m_notifier.update(line, false);
         }
         else if (line != null)
         {
            Informant.getCurrent().println(line);
         }
      }
   }
}
