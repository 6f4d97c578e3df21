package com.eldatra.common.data.configuration;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * Sets up a program before it does anything else: log4j and the Fetch properties.
 */
public class SystemConfigurator {

   private static final String LOG4J_FILE_NAME = "log4j.properties";
   private static final String FETCH_PROPERTIES_FILE_NAME = "fetch.properties";

   /**
    * Configures log4j from the log4j.properties that ships next to this class (console output),
    * unless log4j's standard system property log4j.configuration names a setup, which log4j
    * itself reads.
    */
   public void configure() {
      // When log4j.configuration is set, log4j configures itself from it, and the shipped file is
      // not applied over that setup.
      if (System.getProperty("log4j.configuration") == null) {
         // getResource resolves the name relative to this class's package.
         PropertyConfigurator.configure(SystemConfigurator.class.getResource(LOG4J_FILE_NAME));
      }
   }

   /**
    * Configures from a folder: log4j from its log4j.properties (the shipped setup if it has
    * none), and the Fetch properties of its fetch.properties, if any, which then override the
    * shipped ones. Properties given with -D on the command line keep their values.
    */
   public void configureFromFolder(File configFolder) {
      // The folder's log4j.properties is used even when log4j.configuration is set.
      File log4jFile = new File(configFolder, LOG4J_FILE_NAME);
      if (log4jFile.isFile()) {
         PropertyConfigurator.configure(log4jFile.getPath());
      }
      else {
         configure();
      }
      File fetchFile = new File(configFolder, FETCH_PROPERTIES_FILE_NAME);
      if (fetchFile.isFile()) {
         Properties properties = new Properties();
         try {
            // The whole file is loaded before any system property is set, so a read failure sets
            // none of them.
            InputStream in = new FileInputStream(fetchFile);
            try {
               properties.load(in);
            }
            finally {
               // Closing in finally releases the file even when load fails; an IOException from
               // close also ends in the catch below.
               in.close();
            }
         }
         catch (IOException e) {
            throw new FetchRuntimeException("Cannot read '" + fetchFile + "'", e);
         }
         // Fetch.getFetchProperty reads system properties before its own file.
         for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            // Only unset properties are written, so values given with -D win over the file.
            if (System.getProperty((String)entry.getKey()) == null) {
               System.setProperty((String)entry.getKey(), (String)entry.getValue());
            }
         }
      }
   }
}
