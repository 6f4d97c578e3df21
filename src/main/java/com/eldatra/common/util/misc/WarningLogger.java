package com.eldatra.common.util.misc;

/**
 * Static warning output through log4j, at WARN to the logger of the source's class, with the
 * warning's category (e.g. "User Input Data").
 */
public class WarningLogger {

   private WarningLogger() {
   }

   /** source is a Class or an instance of it. */
   public static void add(Object source, String methodName, String category, String message) {
      // The same logger as Tracer, so a class's warnings and traces go through one logger, e.g.
      // "load: [User Input Data] ...".
      Tracer.getLogger(source).warn(methodName + ": [" + category + "] " + message);
   }

   public static void add(Object source, String methodName, String category, String message, Throwable throwable) {
      Tracer.getLogger(source).warn(methodName + ": [" + category + "] " + message, throwable);
   }
}
