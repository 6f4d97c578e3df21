/*
 * Persistence factory for ExtractedNode: buildDescriptor registers the class as persistent with no
 * key properties, and convertToXml serialises a node through toXmlNode with default options.
 */
package com.eldatra.wrap.extract;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ExtractedNodeFactory extends ObjectFactory {

  public ClassDescriptor buildDescriptor() {
    ClassDescriptor descriptor = new ClassDescriptor();
    
    descriptor.setDescribedClass(ExtractedNode.class);
    descriptor.setKeyPropertyNames(null);
    descriptor.setPersistent(true);  
    descriptor.setPersistentLocation(101);
    descriptor.setPersistentFormat(201);
    
    return descriptor;
  }
  
  
  /**
   * Casts without a check, so a non-ExtractedNode argument throws ClassCastException; a null
   * nodeName falls back to the node's own name.
   */
  public Node convertToXml(Object object, String nodeName, Document doc) {
    ExtractedNode extractedNode = (ExtractedNode) object;
    return extractedNode.toXmlNode(nodeName, doc);
  }

  
  public Object convertFromXml(Node node) {
    Informant.notYetImplemented();
    return null;
  }

  
}  // ExtractedNodeFactory
