package com.eldatra.wrap.extract;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class IdtFactory extends ObjectFactory {
    /**
     * Builds the <code>ClassDescriptor</code> for <code>Idt</code>.
     *
     * @return the <code>ClassDescriptor</code>.
     */
    public ClassDescriptor buildDescriptor() {
        ClassDescriptor descriptor = new ClassDescriptor();

        descriptor.setDescribedClass(Idt.class);

        // No key properties are set for the Idt descriptor.
        descriptor.setKeyPropertyNames(null);
        descriptor.setPersistent(true);
        descriptor.setPersistentLocation(101);
        descriptor.setPersistentFormat(201);

        return descriptor;
    }

    /**
     * Writes an <code>Idt</code> object to an <code>XMLDocument</code>.
     *
     * @param object       the <code>Idt</code> object to write.
     * @param elementName  the name to use for the encompassing element
     *                     (null defaults to "ExtractedData").
     * @param document     the document to write the element to.
     * @return the element node that was written.
     */
    public Node convertToXml(Object object, String elementName, Document document) {
        return ((Idt) object).toXmlNode(elementName, document);
    }

    /**
     * Reading an <code>Idt</code> from Xml is not implemented.
     *
     * @param node   the node to generate the object from.
     * @return always <code>null</code>.
     */
    public Object convertFromXml(Node node) {
        // Reading an Idt back from XML is not supported; the informant is notified and callers
        // always receive null.
        Informant.notYetImplemented();
        return null;
    }
}
