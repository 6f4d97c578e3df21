/*
 * Builds a JUnit suite holding one DocumentRequestTest case and opens it in the Swing runner,
 * loading this class by name once and caching it in testClass.
 */
package com.eldatra.wrap.document.request;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

/**
 * <p>
 * Unit tests for com.eldatra.wrap.document.request.
 * </p>
 */
public class Tests 
{
	public static Test suite()
	{
		TestSuite suite = new TestSuite();
		suite.addTest( new DocumentRequestTest( "testFileUrlConnectionContentTypeHeaderAccessible" ) );

		return suite;
	}

	public static void main( String[] arguments )
	{
		TestRunner.run( ( testClass == null ) ? ( testClass = findClass( "com.eldatra.wrap.document.request.Tests" ) ) : testClass );
	}
	
	static Class testClass;	
	
	static Class findClass( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e )
		{
			// Rethrows as an unchecked error keeping the original message, so main needs no
			// checked handling.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
