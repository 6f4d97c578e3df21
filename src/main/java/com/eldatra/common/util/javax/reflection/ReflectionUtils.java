package com.eldatra.common.util.javax.reflection;

import com.eldatra.common.error.FetchRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static helpers for reflection; reflective errors come back as FetchRuntimeException.
 */
public class ReflectionUtils {

   private ReflectionUtils() {
   }

   /**
    * Returns the public method with that name and those parameter types. If there is none, returns
    * null when returnNullIfNotFound is set, and throws otherwise.
    */
   public static Method getMethod(Class aClass, String name, Class[] parameterTypes, boolean returnNullIfNotFound) {
      try {
         // getMethod finds public methods only, inherited ones included. Parameter types must
         // match exactly, with no widening or boxing.
         return aClass.getMethod(name, parameterTypes);
      }
      catch (NoSuchMethodException e) {
         if (returnNullIfNotFound) {
            return null;
         }
         throw new FetchRuntimeException("No method " + name + " in " + aClass.getName(), e);
      }
   }

   /** Invokes the method on target (null for a static method); its own exceptions are wrapped. */
   public static Object invokeMethod(Method method, Object target, Object[] args) {
      try {
         // A wrong target or wrong argument types give an IllegalArgumentException, which is not
         // wrapped.
         return method.invoke(target, args);
      }
      catch (IllegalAccessException e) {
         throw new FetchRuntimeException(e);
      }
      catch (InvocationTargetException e) {
         // The cause is unwrapped, so the wrapper carries the method's own exception rather than
         // the reflection wrapper.
         throw new FetchRuntimeException(e.getTargetException());
      }
   }
}
