package com.eldatra.common.error;

/**
 * The project-wide unchecked exception. It may wrap another throwable, which is reachable through
 * getWrappedThrowable.
 */
public class FetchRuntimeException extends RuntimeException {

   public FetchRuntimeException() {
   }

   public FetchRuntimeException(String message) {
      super(message);
   }

   /**
    * The wrapped throwable becomes the cause, so getWrappedThrowable returns it.
    */
   public FetchRuntimeException(Throwable wrapped) {
      super(wrapped);
   }

   public FetchRuntimeException(String message, Throwable wrapped) {
      super(message, wrapped);
   }

   /** Returns the wrapped throwable, or null if there is none. */
   public Throwable getWrappedThrowable() {
      return getCause();
   }

   /**
    * Walks the chain of wrapped throwables and returns the innermost one that is an instance of the
    * given class, or null if there is none.
    */
   public Throwable getLastWrappedThrowable(Class throwableClass) {
      Throwable last = null;
      // The search starts at the cause, so this exception itself is never returned.
      Throwable t = getCause();
      while (t != null) {
         if (throwableClass.isInstance(t)) {
            // Later matches overwrite earlier ones, so the deepest match wins: for A wrapping B
            // wrapping C, with B and C of the class, C is returned.
            last = t;
         }
         // Stops on a throwable that names itself as its cause, which would otherwise loop
         // forever.
         if (t.getCause() == t) {
            break;
         }
         t = t.getCause();
      }
      return last;
   }
}
