/*
 * Gathers the document tests into one JUnit suite and shows it in the Swing test runner, which is
 * given this class and calls suite() to get the tests to run.
 */
package com.eldatra.wrap.document.main;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

public
class
  Tests
{
  public static Test suite() {
    TestSuite suite = new TestSuite();

    suite.addTest (com.eldatra.wrap.document.main.DocumentTest.suite());

    return suite;
  }

  static Class class$com$fetch$wrap$document$main$Tests;

  /**
   * Loads a class by name, turning a ClassNotFoundException into a NoClassDefFoundError with the
   * same message.
   */
  static Class class$(String s){
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public static void main(String[] unparsed_args) {
    // The Class object is looked up on the first call only, then kept in the static field for
    // later calls.
    TestRunner.run(class$com$fetch$wrap$document$main$Tests == null
      ? class$com$fetch$wrap$document$main$Tests = class$("com.eldatra.wrap.document.main.Tests")
      : class$com$fetch$wrap$document$main$Tests);
  }
}
