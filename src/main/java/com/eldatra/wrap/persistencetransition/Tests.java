/*
 * Builds a JUnit suite from AgentWrapperForNewRepositoryTest's suite and runs it in the Swing GUI
 * runner.
 */
package com.eldatra.wrap.persistencetransition;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

public class Tests {
	public static Test suite() {
		TestSuite suite = new TestSuite();
				suite.addTest(AgentWrapperForNewRepositoryTest.suite());
		return suite;
	}
	public static void main(String[] args) {
		// The runner calls the static suite() method by reflection.
		TestRunner.run(Tests.class);
	}
}
