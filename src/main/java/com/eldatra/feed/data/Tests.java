/*
 * Builds a JUnit suite with one FeedTest case and runs it in the Swing test runner when started as
 * a program.
 */
package com.eldatra.feed.data;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

public class Tests
{
    public static Test suite()
    {
        TestSuite suite = new TestSuite();
        suite.addTest(new FeedTest("testUpdateFeedSetAgent"));

        return suite;
    }
    
    static Class testsClass;
    
    public static void main(String args[])
    {
        // Looks up this class by name on first use and caches it in testsClass.
        TestRunner.run(testsClass == null ? (testsClass = classForName("com.eldatra.feed.data.Tests")) : testsClass);
    }
    
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            // Rethrows as an unchecked error, so main needs no throws clause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
