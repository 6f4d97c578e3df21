package com.eldatra.common.util.javax;

/**
 * Static helpers for classes.
 */
public class Classes {

   private Classes() {
   }

   /** Tells whether aClass is superClass, or extends or implements it. */
   public static boolean isSubclassOf(Class aClass, Class superClass) {
      // The direction matters: this asks whether aClass can be assigned to superClass. A null
      // argument throws NullPointerException.
      return superClass.isAssignableFrom(aClass);
   }
}
