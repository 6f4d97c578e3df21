package com.eldatra.common.util.misc;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Application-wide helpers: the Fetch properties, the development mode and the exit.
 * <p>
 * The Fetch properties are read from fetch.properties, which ships next to this class; a system
 * property of the same name (-Dname=value) overrides a value of the file.
 */
public class Fetch {

   public static final String LINE_SEPARATOR = System.getProperty("line.separator");

   /** The Fetch property that turns the development mode on ("true"). */
   private static final String PROPERTY_DEVELOPMENT_MODE = "developmentMode";

   private static final String PROPERTIES_FILE_NAME = "fetch.properties";

   private static Properties s_properties;

   private Fetch() {
   }

   /** Returns the value of a Fetch property, or null if it is not set. */
   public static String getFetchProperty(String name) {
      // The system property is looked up on every call, so a value set at runtime wins even after
      // the file has been read.
      String value = System.getProperty(name);
      if (value != null) {
         return value;
      }
      return getProperties().getProperty(name);
   }

   /** Tells whether the Fetch property developmentMode is "true"; tools then show extra windows. */
   public static boolean isInDevelopmentMode() {
      // Boolean.valueOf is true only for "true" in any case; a missing property or any other value
      // means false.
      return Boolean.valueOf(getFetchProperty(PROPERTY_DEVELOPMENT_MODE)).booleanValue();
   }

   /** Ends the program with the given status. */
   public static void exitSystem(int status) {
      System.exit(status);
   }

   /**
    * synchronized so that threads calling at the same time read the file only once.
    */
   private static synchronized Properties getProperties() {
      if (s_properties == null) {
         Properties properties = new Properties();
         // A relative name, resolved in this class's package. A missing file gives empty
         // properties, so only system properties are found.
         InputStream in = Fetch.class.getResourceAsStream(PROPERTIES_FILE_NAME);
         if (in != null) {
            try {
               try {
                  properties.load(in);
               }
               finally {
                  in.close();
               }
            }
            catch (IOException e) {
               throw new FetchRuntimeException("Cannot read " + PROPERTIES_FILE_NAME, e);
            }
         }
         // Stored only after a successful load; a failed read leaves the field null, and the next
         // call tries again.
         s_properties = properties;
      }
      return s_properties;
   }
}
