/*
 * JUnit 3 test case for the repository data package; suite collects the class's public test
 * methods by reflection, and main runs testCase1 directly without a test runner.
 */
package com.eldatra.repository.data;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class RepositoryTest
	extends TestCase
{

	public RepositoryTest(String testCaseName)
	{
		super( testCaseName );
	}

	public static Test suite()
	{
		TestSuite suite = new TestSuite( RepositoryTest.class );
		return suite;
	}

	protected void setUp()
	{
		// Override.
	}

	protected void tearDown()
	{
		// Override.
	}

	public void testCase1()
		throws Exception
	{

	}

	public static void main(String[] args)
		throws Exception
	{
		new RepositoryTest( "" ).testCase1();
	}

}
