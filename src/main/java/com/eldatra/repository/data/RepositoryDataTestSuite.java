/*
 * Builds a JUnit 3 suite holding the RepositoryTest cases, and shows it in the Swing runner when
 * started directly.
 */
package com.eldatra.repository.data;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

public class RepositoryDataTestSuite {
  
  public static Test suite() {
    TestSuite suite = new TestSuite("Repository Data Tests");
    
    suite.addTestSuite(RepositoryTest.class);

    // Add more TestSuite (or TestCase) here ...
    
    return suite;
  }
  
  public static void main(String[] args) {
    // The runner finds this class's static suite method to build the tests.
    TestRunner.run(RepositoryDataTestSuite.class);
  }

}
