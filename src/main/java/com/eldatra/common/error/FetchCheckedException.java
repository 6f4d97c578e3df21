package com.eldatra.common.error;

import com.eldatra.common.util.javax.Throwables;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The project-wide checked exception. It may wrap another throwable and can write itself as XML:
 * its type, message, the details a subclass supplies and, if the subclass wants it, the stack trace.
 */
public class FetchCheckedException extends Exception implements Xmlizable {

   public FetchCheckedException() {
   }

   public FetchCheckedException(String message) {
      super(message);
   }

   public FetchCheckedException(Throwable wrapped) {
      // Exception(Throwable) sets the message to wrapped.toString() when wrapped is not null.
      super(wrapped);
   }

   public FetchCheckedException(String message, Throwable wrapped) {
      super(message, wrapped);
   }

   /** Returns the wrapped throwable, or null if there is none. */
   public Throwable getWrappedThrowable() {
      // Also returns a cause set later with initCause.
      return getCause();
   }

   /**
    * Returns an element (named after the class when nodeName is null) holding Type, Message,
    * the details of getDetailsAsXmlNode if any, and the StackTrace when shouldIncludeStackTrace.
    */
   public Node toXmlNode(String nodeName, Document xmlDoc, XmlOptions options) {
      if (nodeName == null) {
         String className = getClass().getName();
         // For example, "com.eldatra.common.error.FetchCheckedException" gives
         // "FetchCheckedException"; a nested class keeps its "$".
         nodeName = className.substring(className.lastIndexOf('.') + 1);
      }
      Element rootNode = xmlDoc.createElement(nodeName);
      appendTextElement(xmlDoc, rootNode, "Type", getClass().getName());
      // The no-argument constructor leaves the message null, which is written as an empty element.
      appendTextElement(xmlDoc, rootNode, "Message", getMessage() == null ? "" : getMessage());
      // A null name lets the details node name itself; the options reach only the details.
      Node details = getDetailsAsXmlNode(null, xmlDoc, options);
      if (details != null) {
         rootNode.appendChild(details);
      }
      // Children always come in the order Type, Message, details, StackTrace.
      if (shouldIncludeStackTrace()) {
         appendTextElement(xmlDoc, rootNode, "StackTrace", Throwables.getStackTraceAsString(this));
      }
      return rootNode;
   }

   /** Returns a node with details of this exception, or null when there are none (the default). */
   protected Node getDetailsAsXmlNode(String nodeName, Document xmlDoc, XmlOptions options) {
      return null;
   }

   /** Tells whether toXmlNode writes the stack trace; false by default. */
   protected boolean shouldIncludeStackTrace() {
      return false;
   }

   private static void appendTextElement(Document xmlDoc, Element parent, String name, String text) {
      Element element = xmlDoc.createElement(name);
      element.appendChild(xmlDoc.createTextNode(text));
      parent.appendChild(element);
   }
}
