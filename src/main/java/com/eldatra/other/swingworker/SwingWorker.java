package com.eldatra.other.swingworker;

import javax.swing.SwingUtilities;

/**
 * Runs work off the event dispatch thread, after the classic SwingWorker: construct() runs on a new
 * thread once start() is called, then finished() runs on the event dispatch thread.
 */
public abstract class SwingWorker {

   /** The background work; runs on the worker thread. */
   public abstract Object construct();

   /** Runs on the event dispatch thread after construct() has ended, also when it threw. */
   public void finished() {
   }

   /** Starts the worker thread. */
   public void start() {
      // Each call starts a new thread, so construct() runs again on every start().
      Thread thread = new Thread(new Runnable() {
         public void run() {
            try {
               construct();
            } finally {
               // finally lets a throwing construct() still reach finished(); the exception then
               // ends the worker thread.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     finished();
                  }
               });
            }
         }
      });
      thread.start();
   }
}
