package com.eldatra.common.error;

/**
 * Thrown when an object sought by id is not in its container.
 */
public class ObjectNotFoundException extends FetchRuntimeException {

   /**
    * container must not be null; only its class's short name and the display name enter the
    * message.
    */
   public ObjectNotFoundException(Class soughtClass, String id, Object container, String containerDisplayName) {
      super("No " + shortName(soughtClass) + " with id '" + id + "' in " + shortName(container.getClass())
            + " '" + containerDisplayName + "'");
   }

   private static String shortName(Class aClass) {
      String name = aClass.getName();
      // Drops the package: a.b.Foo gives Foo, and a nested class keeps its outer name, as in
      // Outer$Inner.
      return name.substring(name.lastIndexOf('.') + 1);
   }
}
