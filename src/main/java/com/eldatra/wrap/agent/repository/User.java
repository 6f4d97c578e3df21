/*
 * Name and email pair that is written to and read from a User XML element, with the values held in
 * two attributes. appendToXmlNode adds that element under a given parent. The parsing constructor,
 * by contrast, must be given the User element itself, not its parent.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.util.misc.Tracer;
import com.eldatra.other.dom.Nodes;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class User {
   private static final String EMAIL_ADDRESS_ATTRIBUTE_NAME = "emailAddress";
   private static final String NAME_ATTRIBUTE_NAME = "name";
   
   public static final String USER_XML_NODE_NAME = "User";
   
   private String m_emailAddress = "";
   private String m_name = "";
   
   /**
    * Both values are stored as given, with no check for null or empty.
    */
   public User(String anEmailAddress, String aName) {
      m_emailAddress = anEmailAddress;
      m_name=aName;
   }
   /**
    * Parsing constructor - Initialize a User from an xml element.
    */
   public User(Node aUserNode) {
      final String aMethodName = "Xml Constructor";
      Tracer.inform(getClass(), aMethodName, "aUserNode was passed in: " + aUserNode.getNodeName());
      // Both attributes must be present: getNamedItem returns null for a missing one, and the
      // getNodeValue call then throws NullPointerException.
      m_emailAddress = aUserNode.getAttributes().getNamedItem(EMAIL_ADDRESS_ATTRIBUTE_NAME).getNodeValue();
      m_name = aUserNode.getAttributes().getNamedItem(NAME_ATTRIBUTE_NAME).getNodeValue();
   }
   public void appendToXmlNode(Node aNode,DocumentImpl anXmlDocument) {
      Element aUser = Nodes.newElement(anXmlDocument, USER_XML_NODE_NAME);
      aUser.setAttribute(EMAIL_ADDRESS_ATTRIBUTE_NAME,m_emailAddress);
      aUser.setAttribute(NAME_ATTRIBUTE_NAME,m_name);
      aNode.appendChild(aUser);
   }
   public String getEmailAddress() {
      return m_emailAddress;
   }
   public String getName() {
      return m_name;
   }
   public void setEmailAddress(String anEmailAddress) {
      m_emailAddress = anEmailAddress;
   }   
   public void setName(String aName) {
      m_name = aName;
   }  
   /**
    * Formats as the name, a colon and a space, then the email address; toDisplayString returns the
    * same text.
    */
   public String toString() {
      return getName() + ": " +getEmailAddress();
   }
   public String toDisplayString() {
      return toString();
   }
}
