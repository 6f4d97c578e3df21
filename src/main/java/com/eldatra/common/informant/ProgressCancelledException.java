package com.eldatra.common.informant;

/**
 * Thrown by ProgressNotifier.Process.cancelIfRequested when the user cancelled the process.
 */
public class ProgressCancelledException extends Exception
{
   /**
    * Builds the exception.
    */
   public ProgressCancelledException()
   {
      // runProcess reports this exception as the result "Cancelled." rather than as an error.
      super("The process was cancelled.");
   }
}
