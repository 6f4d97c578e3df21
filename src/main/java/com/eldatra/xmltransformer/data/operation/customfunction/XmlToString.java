/*
 * Returns the string NodePrinter produces for a DOM element, as a static custom function.
 */
package com.eldatra.xmltransformer.data.operation.customfunction;

import com.eldatra.other.dom.NodePrinter;
import com.eldatra.xmltransformer.data.operation.CustomFunction;

import org.w3c.dom.Element;

public class XmlToString implements CustomFunction
{
  public static String apply(Element a_element)
  {
    String xmlStr = NodePrinter.toString(a_element);
    return xmlStr;
  }
}
