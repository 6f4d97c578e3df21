/*
 * Declares only a constant holding the method name "apply".
 */
package com.eldatra.xmltransformer.data.operation;

public interface CustomFunction
{
    public static final String METHOD_NAME = "apply";
}
