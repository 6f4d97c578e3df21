/*
 * Holds how many hours lie between automatic agent checks and converts that value to and from XML,
 * where 0 means automatic checking is off. Every constructor ends with a value of at least 0,
 * because negative or unreadable input is replaced by 0 with a warning. appendToXmlNode writes the
 * TimeInterval element under a parent, and the parsing constructor reads it back when given that
 * same parent.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.Tracer;
import com.eldatra.common.util.misc.WarningLogger;
import com.eldatra.other.dom.Nodes;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The time interval that agents are checked.  Checks every X hours.  If this value
 * is 0 hours, then no checks are peformed automatically.
 */
public class TimeInterval {
   private static final String TIME_INTERVAL_XML_NODE_NAME = "TimeInterval";
   private static final String EVERY_NUMBER_OF_HOURS_XML_NODE_NAME  = "EveryNumberOfHours";

   /**
    * The no-argument constructor keeps this default, so a fresh instance has checking off.
    */
   private int m_everyNumberOfHours = 0;
   public TimeInterval(int anEveryNumberOfHours) {
      m_everyNumberOfHours = anEveryNumberOfHours;
      // Example: new TimeInterval(-2) logs a warning and stores 0, while 0 itself is kept
      // silently.
      if (m_everyNumberOfHours < 0) {
         WarningLogger.add(getClass(), "Constructor", "Internal Logic", "Value for every number of hours parameter is illegal: "+anEveryNumberOfHours+".  Value must be >= 0.  0 will be used,"+"so automatic agent checking is disabled.");
         m_everyNumberOfHours = 0;
      }
   }
   public TimeInterval() {
   }
   /**
    * Parsing constructor - Initialize a TimeInterval from an xml element.
    */
   public TimeInterval(Node anXmlNode) {
      final String aMethodName = "XML Constructor";
      // anXmlNode must not be null, because its name is read here, outside the try block.
      Tracer.verbose(getClass(), aMethodName, "anXmlNode was passed in: " + anXmlNode.getNodeName());
      try {
         // The XPath is relative, so anXmlNode must be the parent of the TimeInterval element, not
         // that element itself.
         Node aTimeIntervalNode = XPathAPI.selectSingleNode(anXmlNode,TIME_INTERVAL_XML_NODE_NAME);
         if (aTimeIntervalNode == null) {
            WarningLogger.add(getClass(), aMethodName, "User Input Data", "Expecting element: " + TIME_INTERVAL_XML_NODE_NAME + " in XML document, but element not found. Default values will be used; Automatic checking is turned off.");
         } else {
            // Selecting text() returns the text node, whose node value holds the digits. An
            // element with no text gives null and is handled like a missing element.
            Node anEveryNumberOfHoursNode = XPathAPI.selectSingleNode(aTimeIntervalNode,EVERY_NUMBER_OF_HOURS_XML_NODE_NAME + "/text()");
            if (anEveryNumberOfHoursNode == null) {
               WarningLogger.add(getClass(), aMethodName, "User Input Data", "In XML file, element " + EVERY_NUMBER_OF_HOURS_XML_NODE_NAME + " could not be found below node: " + aTimeIntervalNode.getNodeName() + ".  Default values will be used.  " + "Automatic checking is disabled.");
            } else {
               Tracer.inform(getClass(), aMethodName, "anEveryNumberOfHoursNode: " + anEveryNumberOfHoursNode.getNodeName() + " value: " + anEveryNumberOfHoursNode.getNodeValue());
               try{
                  // Integer parsing does not trim, so " 5" or "5.0" fails here. Input like "abc"
                  // logs this warning and then the one below, since the resulting 0 also fails
                  // that check.
                  m_everyNumberOfHours = new Integer(anEveryNumberOfHoursNode.getNodeValue()).intValue();
               } catch (NumberFormatException anException) {
                  WarningLogger.add(getClass(), aMethodName, "User Input Data", 
                                    "In XML file, element:  " + EVERY_NUMBER_OF_HOURS_XML_NODE_NAME 
                                    + " has an illegally formatted number for its value.  " 
                                    +"Automatic checking is turned off.");
                  m_everyNumberOfHours = 0;
               }
            }  
            // This check also runs after a missing value or a bad number, so those cases log a
            // second warning. A parsed "-3" becomes 0 here, and "0" is kept but still warned
            // about.
            if (m_everyNumberOfHours <= 0) {
               WarningLogger.add(getClass(), aMethodName, "User Input Data", 
                                 "In XML file, element: " + EVERY_NUMBER_OF_HOURS_XML_NODE_NAME + " could not be processed.  " + "Automatic checking is turned off.");
               m_everyNumberOfHours = 0;
            }
         }
      } catch (TransformerException anException) {
         // XPath failures are rethrown as FetchRuntimeException, with the parent node's name in
         // the message.
         throw new FetchRuntimeException("Error occurred while processing XML node below: " + anXmlNode.getNodeName(), anException);
      }
   }
   public void appendToXmlNode(Node aNode, DocumentImpl anXmlDocument) {
      Element aTimeInterval = Nodes.newElement(anXmlDocument,TIME_INTERVAL_XML_NODE_NAME);
      aNode.appendChild(aTimeInterval);
      // appendChild returns the node it added, so anHoursNode is the new EveryNumberOfHours
      // element.
      Node anHoursNode = aTimeInterval.appendChild(Nodes.newElement(anXmlDocument,EVERY_NUMBER_OF_HOURS_XML_NODE_NAME));
      // an element holds its value in a child text node, which the parsing constructor reads back
      anHoursNode.appendChild(anXmlDocument.createTextNode(String.valueOf(m_everyNumberOfHours)));
   }
   public int getEveryNumberOfHours() {
      return m_everyNumberOfHours;
   }
   public String toString() {
      // The constructors clamp negatives, so 0 is the only value that means checking is off.
      if (m_everyNumberOfHours == 0) {
         return "Automatic checking is turned off.  To turn on, set value of 'every number of hours' parameter to a positive number.";
      } else {
         return "Agents are automatically checked every " + getEveryNumberOfHours() + " hours.";
      }  
   }
}
