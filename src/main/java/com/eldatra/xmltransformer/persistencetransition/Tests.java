package com.eldatra.xmltransformer.persistencetransition;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * This is a <i>test suite</i> for transition from Fetch old repositories to Fetch
 * repository 2.0. It <i>knows</i> how to run all test cases from this package.
 */
public class Tests
{
   /**
    * Creates a new suite of tests for this package.
    * 
    * @return A test suite.
    */
   public static Test suite()
   {
      // Only the wrapper test is registered; new test cases in this package must be added here to
      // run.
      final TestSuite suite = new TestSuite();
      
      // add test cases:
      suite.addTest(TransformationWrapperForNewRepositoryTest.suite());
      
      return suite;
   }
   
   /**
    * Launches the test suite.
    * 
    * @param args To be ignored.
    */
   public static void main(String[] args)
   {
      // The cached Class is loaded on first use only; later runs reuse it, and a missing class
      // surfaces as NoClassDefFoundError rather than a checked exception.
      final Class c = (testsClass == null)
         ? (testsClass = classForName("com.eldatra.xmltransformer.persistencetransition.Tests"))
         : testsClass;
      // Opens the Swing runner, so this entry point needs a graphical display.
      junit.swingui.TestRunner.run(c);
   }

   // cached Class object of this class
   static Class testsClass;

   // loads a class by name, rethrowing a missing class as an error
   static Class classForName(String name)
   {
      try { return Class.forName(name); }
      catch (ClassNotFoundException cnfe)
         { throw new NoClassDefFoundError(cnfe.getMessage()); }
   }

}
