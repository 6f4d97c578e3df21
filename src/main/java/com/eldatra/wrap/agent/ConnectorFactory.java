/*
 * Builds Connector objects for the persistence layer. buildDescriptor marks Connector as
 * persistent with no key properties. buildObjectCustom takes an Agent, a source Wrapper and a
 * REQUEST DOM element from a map, reads the connector name from that element's first child, and
 * gets a RequestDeclaration by passing the same map to the factory registered for that class.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.document.request.RequestDeclaration;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConnectorFactory extends ObjectFactory {

   public ClassDescriptor buildDescriptor() {
      ClassDescriptor descriptor = new ClassDescriptor();
      descriptor.setDescribedClass(Connector.class);
      descriptor.setKeyPropertyNames(null);  // no persistent identity
      descriptor.setPersistent(true);
      descriptor.setPersistentLocation(101);
      descriptor.setPersistentFormat(201);
      return descriptor;
   }

   public PersistentObject buildObjectCustom(Object data) {
      try {
         Agent agent = (Agent)((Map)data).get("Agent");
         Wrapper sourceWrapper = (Wrapper)((Map)data).get("SourceWrapper");
         Element documentRootNode = (Element)((Map)data).get("DocumentRootNode");
         Nodes.validateName(documentRootNode, "REQUEST");
         // validateName is given the raw first child, which in DOM can be a whitespace text node
         // rather than the Name element.
         Node nameNode = Nodes.validateName(documentRootNode.getFirstChild(), "Name");
         String name = Nodes.getFirstChildValue(nameNode);
         ObjectFactory requestDeclFactory = ObjectFactory.getFactory(RequestDeclaration.class);
         // The request factory receives the whole map, not just the REQUEST element, so it reads
         // DocumentRootNode and any other entries itself.
         RequestDeclaration reqDecl = (RequestDeclaration)requestDeclFactory.buildObjectCustom(data);
         Connector connector = new Connector();
         connector.setAgent(agent);
         connector.setSourceWrapper(sourceWrapper);
         connector.setName(name);
         connector.setRequestDeclaration(reqDecl);
         return connector;
      }
      catch (Throwable e) {
         throw new FetchRuntimeException(e);
      }
   }

}
