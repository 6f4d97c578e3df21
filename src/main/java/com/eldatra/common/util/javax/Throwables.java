package com.eldatra.common.util.javax;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers for throwables.
 */
public class Throwables {

   private Throwables() {
   }

   public static String getStackTraceAsString(Throwable throwable) {
      StringWriter writer = new StringWriter();
      // The written trace includes the chain of causes.
      throwable.printStackTrace(new PrintWriter(writer));
      return writer.toString();
   }

   /** Returns the stack trace of the calling thread at this point. */
   public static String getCurrentStackTraceAsString() {
      // The throwable is created here, so the first frame of the trace is this method.
      return getStackTraceAsString(new Throwable("Current stack trace"));
   }
}
