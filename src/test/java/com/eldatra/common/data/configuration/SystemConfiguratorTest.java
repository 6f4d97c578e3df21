package com.eldatra.common.data.configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.OptionConverter;

/**
 * configure() keeps a log4j setup that the user names with log4j's standard system property
 * log4j.configuration (as for the DEBUG walk of Hierarchy.main).
 */
public class SystemConfiguratorTest extends TestCase
{
   public void testConfigureKeepsSetupNamedByLog4jConfiguration() throws IOException
   {
      File file = File.createTempFile("log4j", ".properties");
      FileOutputStream out = new FileOutputStream(file);
      out.write("log4j.rootLogger=DEBUG\n".getBytes("UTF-8"));
      out.close();
      // Saved so the finally block can give later tests their root level back.
      Level level = Logger.getRootLogger().getLevel();
      String url = file.toURI().toURL().toString();
      // Set before configure runs, because configure is expected to see it and keep the named
      // setup.
      System.setProperty("log4j.configuration", url);
      try
      {
         // What log4j does with the property when it starts.
         OptionConverter.selectAndConfigure(file.toURI().toURL(), null, LogManager.getLoggerRepository());

         new SystemConfigurator().configure();

         // Only the temp file sets DEBUG, so DEBUG remains only if configure kept that setup.
         assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
      }
      finally
      {
         // Cleared so other tests in the same JVM do not see the property.
         System.clearProperty("log4j.configuration");
         Logger.getRootLogger().setLevel(level);
         file.delete();
      }
   }
}
