package com.eldatra.common.persistence;

import com.eldatra.common.error.FetchRuntimeException;

/**
 * Thrown when a factory cannot build an object of its class from persistent data.
 */
public class BuildObjectException extends FetchRuntimeException {

   /**
    * @param describedClass  the class of the object being built
    * @param dataAsString    the data it was built from, for the message
    */
   public BuildObjectException(Throwable cause, Class describedClass, String dataAsString) {
      // describedClass must not be null. A null dataAsString shows as "null" in the message.
      super("Cannot build " + describedClass.getName() + " from: " + dataAsString, cause);
   }
}
