/*
 * Gives the persistence layer a descriptor marking Document as persistent, and turns a Document
 * into XML by delegating to the Document's own toXmlNode.
 */
package com.eldatra.wrap.document.main;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;

import org.w3c.dom.Node;

public class DocumentFactory extends ObjectFactory {

    public ClassDescriptor buildDescriptor() {

        ClassDescriptor descriptor = new ClassDescriptor();

        descriptor.setDescribedClass(Document.class);
        descriptor.setKeyPropertyNames(null);
        descriptor.setPersistent(true);
        descriptor.setPersistentLocation(101);
        descriptor.setPersistentFormat(201);

        return descriptor;
    }

    /**
     * The object must be a Document; anything else fails the cast with ClassCastException.
     */
    public Node convertToXml(Object object, String nodeName, org.w3c.dom.Document xmlDoc) {
        return ((Document) object).toXmlNode(nodeName, xmlDoc);
    }

    public Object convertFromXml(Node node) {
        Informant.notYetImplemented();

        return null;
    }
}
