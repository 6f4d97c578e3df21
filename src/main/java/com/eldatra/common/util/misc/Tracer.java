package com.eldatra.common.util.misc;

import org.apache.log4j.Logger;

/**
 * Static trace output through log4j, to the logger of the source's class: debug at DEBUG, inform
 * at INFO and verbose at TRACE.
 */
public class Tracer {

   private Tracer() {
   }

   /** source is a Class or an instance of it. */
   public static void debug(Object source, String methodName, String message) {
      // The message is built before the level check, so the concatenation runs even when DEBUG is
      // off.
      getLogger(source).debug(methodName + ": " + message);
   }

   public static void inform(Object source, String methodName, String message) {
      getLogger(source).info(methodName + ": " + message);
   }

   public static void verbose(Object source, String methodName, String message) {
      getLogger(source).trace(methodName + ": " + message);
   }

   static Logger getLogger(Object source) {
      // A Class names its own logger; any other source logs under its runtime class, so subclasses
      // log under their own names. A null source throws NullPointerException.
      return Logger.getLogger((source instanceof Class) ? (Class)source : source.getClass());
   }
}
